/*
 * Shows a list of PatternColor entries as cards whose text gives palette number, symbol, title
 * and, when positive, the count, over the color's own background. onCreateViewHolder inflates a
 * card, and onBindViewHolder fetches the entry through getColorAt and passes it to the holder's
 * bind, which also hides the check mark. A long press flips that check mark and passes the entry
 * to onItemLongClick. The check state exists only in the card's view, so rebinding a recycled card
 * clears it.
 */
package app.ui.cards

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.calc.AppResources
import app.palette.seed.PatternColor
import app.pattern.toArgb
import com.zalnerio.easycrossapp.R
import java.util.Locale

open class FlossColorAdapter(private val colors: List<PatternColor>) : RecyclerView.Adapter<FlossColorAdapter.FlossColorHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlossColorHolder =
        FlossColorHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.floss_color_card, parent, false) as CardView
        )

    override fun onBindViewHolder(holder: FlossColorHolder, position: Int) =
        holder.bind(getColorAt(position))

    override fun getItemCount(): Int = colors.size

    /**
     * getOrNull gives null for any index outside the list, including -1, so both binding and the
     * long press handle stale positions without throwing.
     */
    fun getColorAt(index: Int): PatternColor? = colors.getOrNull(index)

    inner class FlossColorHolder(card: CardView) : RecyclerView.ViewHolder(card) {
        init {
            // A long press toggles the check mark and reports the item.
            itemView.setOnLongClickListener {
                // adapterPosition is NO_POSITION (-1) while the item is being removed or rebound,
                // and getColorAt then gives null, so the press does nothing.
                getColorAt(adapterPosition)?.let { color ->
                    val check = itemView.findViewById<ImageView>(AppResources.ViewIds.checked)
                    check.visibility = if (check.visibility == View.GONE) View.VISIBLE else View.GONE
                    // Runs after the check mark has already been flipped.
                    onItemLongClick(color)
                }
                // Returning true marks the long press as consumed.
                true
            }
        }

        fun bind(flossColor: PatternColor?) {
            // A null entry leaves the card showing whatever its previous bind set.
            flossColor ?: return
            val context = itemView
            // Only a textColor of 1 selects white; 0 or any other value selects black.
            val textColor = if (flossColor.textColor == 1) Color.WHITE else Color.BLACK
            context.findViewById<TextView>(AppResources.ViewIds.flossView).apply {
                setTextColor(textColor)
                // A count of zero or below picks add_floss_info, which takes three arguments and
                // leaves the count out.
                text = if (flossColor.count > 0) {
                    this.context.resources.getString(
                        R.string.floss_info,
                        flossColor.paletteNumber,
                        flossColor.count,
                        flossColor.symbol,
                        flossColor.title.capitalize(Locale.getDefault())
                    )
                } else {
                    this.context.resources.getString(
                        R.string.add_floss_info,
                        flossColor.paletteNumber,
                        flossColor.symbol,
                        flossColor.title.capitalize(Locale.getDefault())
                    )
                }
            }
            // Holders are reused, so without this reset a card checked for one color would still
            // show the mark after being bound to another.
            context.findViewById<ImageView>(AppResources.ViewIds.checked).visibility = View.GONE
            context.setBackgroundColor(flossColor.color.toArgb())
        }
    }

    /**
     * Empty open hook; subclasses override it to act on the long-pressed entry.
     */
    open fun onItemLongClick(item: PatternColor) {}
}
