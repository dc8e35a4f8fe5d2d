/*
 * Shows a list of PatternColor entries as coloured cards in a RecyclerView and passes taps to an
 * overridable hook. The list is replaced as a whole through updateColors, which redraws every
 * card. Each card also reads PatternDetailActivity.editor when it is bound, for the selected
 * colour and the floss label, so a change there appears only after a rebind.
 */
package app.pattern.palette

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.palette.seed.PatternColor
import app.pattern.toArgb
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity

open class PaletteColorAdapter : RecyclerView.Adapter<PaletteColorAdapter.ColorViewHolder>() {

    /**
     * Changed only through updateColors; getItem and getItemCount read it.
     */
    protected var colors: List<PatternColor> = listOf()

    /**
     * Gets null when the tapped position maps to no item, for example adapterPosition being
     * NO_POSITION (-1) while a layout is pending, since getOrNull(-1) returns null.
     */
    open fun onColorClick(item: PatternColor?, position: Int) {}

    inner class ColorViewHolder(card: CardView) : RecyclerView.ViewHolder(card) {

        init {
            // The listener is set once for each holder, so the position is read when the tap
            // happens rather than saved at bind time.
            itemView.setOnClickListener {
                onColorClick(getItem(adapterPosition), adapterPosition)
            }
        }

        fun bind(item: PatternColor?) {
            item?.let {
                val colorTextView: TextView = itemView.findViewById(R.id.flossView)

                // A textColor of 1 gives white text, and any other value gives black.
                colorTextView.setTextColor(
                    if (it.textColor == 1) Color.WHITE else Color.BLACK
                )

                // Only the card whose paletteNumber matches the editor's selected colour gets a
                // border. The else branch clears it because holders are reused for other
                // positions.
                if (it.paletteNumber == PatternDetailActivity.editor.selectedColor?.paletteNumber) {
                    itemView.findViewById<TextView>(R.id.flossView).background = AppCompatResources.getDrawable(
                        itemView.context,
                        R.drawable.border
                    )
                } else {
                    itemView.findViewById<TextView>(R.id.flossView).background = null
                }

                // For example, floss "X" and paletteNumber "310" format "[X] 310" into
                // palette_number. An empty floss leaves out the bracketed prefix.
                val brand = if (PatternDetailActivity.editor.floss.isNotEmpty()) "[${PatternDetailActivity.editor.floss}] " else ""
                itemView.findViewById<TextView>(R.id.flossView).text =
                    itemView.resources.getString(R.string.palette_number, brand + it.paletteNumber)
                itemView.setBackgroundColor(it.color.toArgb())
            }
        }
    }

    /**
     * Returns null for an empty list or a position out of range instead of throwing.
     */
    fun getItem(position: Int): PatternColor? = if (colors.isEmpty()) null else colors.getOrNull(position)

    @SuppressLint("DefaultLocale")
    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.editor_color_card, parent, false)
        return ColorViewHolder(view as CardView)
    }

    fun updateColors(list: List<PatternColor>) {
        // List equality compares the elements, so passing a list with the same contents skips the
        // full redraw.
        if (list != colors) {
            this.colors = list
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = colors.size

}
