/*
 * Shows a list of PaletteColor back stitches as cards, each with a BackStitchCardView drawing the
 * stitch and a label giving palette number and title. onCreateViewHolder inflates card_backstitch,
 * and onBindViewHolder fetches the stitch through getStitchAt and passes it to the holder's bind.
 * Unlike the floss cards, these cards have no long-press handling.
 */
package app.ui.cards

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.calc.AppResources
import app.palette.seed.PaletteColor
import app.pattern.toArgb
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.pattern.card.BackStitchCardView

open class StitchAdapter(private val stitches: List<PaletteColor>) : RecyclerView.Adapter<StitchAdapter.StitchHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StitchHolder =
        StitchHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.card_backstitch, parent, false) as CardView
        )

    override fun onBindViewHolder(holder: StitchHolder, position: Int) =
        holder.bind(getStitchAt(position))

    override fun getItemCount(): Int = stitches.size

    /**
     * Returns null only when the list is empty; an index outside a non-empty list reaches the list
     * access and throws IndexOutOfBoundsException.
     */
    fun getStitchAt(index: Int): PaletteColor? =
        if (stitches.isEmpty()) null else stitches[index]

    inner class StitchHolder(card: CardView) : RecyclerView.ViewHolder(card) {
        fun bind(stitch: PaletteColor?) {
            // A null stitch leaves the card's earlier content in place.
            stitch ?: return
            val context = itemView
            context.findViewById<BackStitchCardView>(AppResources.ViewIds.backStitchView).setStitch(stitch)
            context.findViewById<TextView>(AppResources.ViewIds.layoutLocaleInt).apply {
                text = itemView.context.resources.getString(
                    R.string.floss_sign_with_number,
                    stitch.paletteNumber,
                    stitch.title
                )
                // The color fills only the label's background, not the whole card.
                setBackgroundColor(stitch.color.toArgb())
                // A textColor of 1 gives white text, and any other value gives black.
                val textColor = if (stitch.textColor == 1) Color.WHITE else Color.BLACK
                setTextColor(textColor)
            }
        }
    }
}
