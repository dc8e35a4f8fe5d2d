/*
 * Shows a read-only list of pattern entries as card rows. bind fills each card's title, size and
 * floss text, basket marker and image. Taps, and the swipe actions reported by
 * BasketSwipeCallback, go to open hooks that do nothing here, so a subclass must supply that
 * behaviour. The adapter never changes the list itself.
 */
package basket.pattern

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import app.calc.AppResources
import app.calc.FlossUtils
import app.palette.seed.PatternEntry

import com.zalnerio.easycrossapp.R

open class PatternAdapter(
    private val patterns: List<PatternEntry>,
    private val basketState: Boolean
) : RecyclerView.Adapter<PatternAdapter.PatternViewHolder>() {

    inner class PatternViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // A row without a valid position, such as -1, gets null from getPatternAt, so no
                // selection is reported.
                val pattern = getPatternAt(adapterPosition)

                pattern?.let {
                    onPatternSelected(
                        patternId = it.id,
                        patternType = it.patternType
                    )
                }
            }
        }

        fun bind(pattern: PatternEntry?) {
            // === Заголовок ===
            val title = itemView.findViewById<TextView>(AppResources.ViewIds.titleView)
            // Every field is read with ?., so a null entry still binds, with null passed into the
            // string formats.
            title.text = itemView.resources.getString(
                R.string.title,
                pattern?.title
            )

            // === Информация о вышивке ===
            val aboutText = itemView.findViewById<TextView>(AppResources.ViewIds.patternInfoView)
            aboutText.text = itemView.resources.getString(
                R.string.pattern_about,
                pattern?.width,
                pattern?.height,
                pattern?.colorCount,
                FlossUtils.getFlossFirmName(
                    itemView.context,
                    pattern?.mouline
                )
            )

            // === Отображение иконки "в корзине" ===
            val inBasketIcon = itemView.findViewById<ImageView>(AppResources.ViewIds.basketIcon)
            // This visibility also drives BasketSwipeCallback.getMovementFlags, which allows a
            // right swipe (restore) only on rows where the icon is visible.
            inBasketIcon.visibility =
                if (basketState && pattern?.isRemove == 1) View.VISIBLE else View.GONE

            // === Изображение ===
            val imageView = itemView.findViewById<ImageView>(AppResources.ViewIds.patternImage)
            // The image is decoded from the file path in source on every bind.
            val currentImage = BitmapFactory.decodeFile(pattern?.source)
            imageView.setImageBitmap(currentImage)
        }
    }

    override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
        holder.bind(getPatternAt(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatternViewHolder {
        // The cast requires the root of card_pattern to be a CardView; otherwise creating the row
        // throws ClassCastException.
        val cardView = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_pattern, parent, false) as CardView
        return PatternViewHolder(cardView)
    }

    override fun getItemCount(): Int = patterns.size
    /**
     * getOrNull turns an out-of-range index into null instead of throwing.
     */
    private fun getPatternAt(index: Int): PatternEntry? = patterns.getOrNull(index)

    open fun onPatternSelected(patternId: Int, patternType: String) {}
    open fun onItemDeleted(position: Int) {}
    open fun onItemRestored(position: Int) {}
}
