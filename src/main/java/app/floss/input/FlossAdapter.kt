/*
 * Shows seed colors as a list of cards and reports taps. setColors swaps in a new list and redraws
 * only when it differs from the current one. Each holder sets the card's text color, info text and
 * background from its item. A tap maps the holder's current position back to an item through
 * getItem and passes it to onItemClick, which subclasses override.
 */
package app.floss.input

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.calc.AppResources.ViewIds
import app.palette.seed.SeedColor
import app.pattern.toArgb
import com.zalnerio.easycrossapp.R

open class FlossAdapter : RecyclerView.Adapter<FlossAdapter.FlossViewHolder>() {
    private var colors: List<SeedColor> = emptyList()

    /**
     * The list is compared by equality, element by element, so passing an equal list skips the
     * redraw. Any difference redraws every row, since no finer change events are sent.
     */
    fun setColors(list: List<SeedColor>) {
        if (list != colors) {
            colors = list
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return colors.size
    }

    /** Null for a position outside the list. */
    fun getItem(position: Int): SeedColor? = colors.getOrNull(position)

    inner class FlossViewHolder(card: CardView) : RecyclerView.ViewHolder(card) {
        init {
            // adapterPosition is NO_POSITION (-1) while an item is being removed or rebound, and
            // getItem then gives null, so the tap does nothing.
            itemView.setOnClickListener {
                // The click listener is set once per holder. It looks up the item at tap time, so
                // it follows whatever the holder is bound to now.
                getItem(adapterPosition)?.also(::onItemClick)
            }
        }

        fun bind(item: SeedColor?) {
            item?.let {
                itemView.run {
                    // A textColor of 1 gives white text. Any other value gives black.
                    findViewById<TextView>(ViewIds.flossView).setTextColor(if (it.textColor == 1) Color.WHITE else Color.BLACK)
                    findViewById<TextView>(ViewIds.flossView).text =
                        findViewById<TextView>(ViewIds.flossView).context.resources.getString(R.string.floss_full_info,
                            it.paletteNumber, it.firmName, it.title)
                    setBackgroundColor(it.color.toArgb())
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    override fun onBindViewHolder(holder: FlossViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlossViewHolder {
        val card = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.card_palette_color, parent, false) as CardView

        // Inflating with attachToRoot false lets the parent's params be replaced. Each card then
        // fills the cell width and wraps its height.
        card.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        return FlossViewHolder(card)
    }

    /**
     * The default ignores taps.
     */
    open fun onItemClick(item: SeedColor) = Unit
}
