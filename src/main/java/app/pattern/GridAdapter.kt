/*
 * Shows a list of integers as a grid of square card cells. Binding blocks until the holder renders
 * a bitmap on a background dispatcher, sets it into the cell image and widens the shared maxSide.
 * Each cell's width and height are then set to maxSide, which only grows and is shared by all
 * adapter instances.
 */
package app.pattern

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.calc.AppResources
import com.zalnerio.easycrossapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.math.max

open class GridAdapter(
    private val grid: List<Int>
) : RecyclerView.Adapter<GridAdapter.CellViewHolder>() {

    inner class CellViewHolder(cardView: CardView) : RecyclerView.ViewHolder(cardView) {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        
        /**
         * A null position renders as item 0.
         */
        suspend fun bind(itemPosition: Int?) {
            val bitmap = scope.async {
                renderBitmap(itemPosition ?: 0)
            }.await()

            itemView.apply {
                // Only when the bitmap is exactly 10 wide does the refreshLayout hook run, before
                // the image is set.
                if (bitmap.width == 10) refreshLayout()
                val icon = findViewById<ImageView>(AppResources.ViewIds.cellImage)

                icon.setImageBitmap(bitmap)

                // Example: widths 80 then 60 keep maxSide at 80, so the second cell is 80 square
                // too.
                maxSide = max(bitmap.width, maxSide)
                layoutParams.width = maxSide
                layoutParams.height = maxSide
            }
        }
    }

    override fun getItemCount(): Int {
        return grid.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_cross, parent, false) as CardView
        return CellViewHolder(view)
    }

    override fun onBindViewHolder(holder: CellViewHolder, position: Int) {
        val item = getGridItem(position)
        // Because bind suspends, runBlocking holds this call until the bitmap is set.
        runBlocking {
            holder.bind(item)
        }
    }

    open fun refreshLayout() {
    }

    /**
     * Null only for an empty grid.
     */
    private fun getGridItem(position: Int): Int? {
        return if (grid.isNotEmpty()) grid[position]
        else null
    }

    companion object {
        // Largest bitmap width seen so far; every cell is sized to it.
        var maxSide: Int = 0
    }
}
