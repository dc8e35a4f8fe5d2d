/*
 * Turns horizontal swipes on pattern rows into delete and restore actions and paints a coloured
 * band with an icon behind each row as it slides. ItemTouchHelper asks getMovementFlags for each
 * row; that reads the basket icon PatternAdapter.bind shows or hides, so only rows marked as in
 * the basket can be swiped right. A finished swipe reaches onSwiped, which passes the row position
 * to the adapter's onItemDeleted or onItemRestored hooks. Dragging is switched off.
 */
package basket.pattern

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import app.calc.AppResources

import com.zalnerio.easycrossapp.R

class BasketSwipeCallback(
    private val adapter: PatternAdapter,
    context: Context
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * The drawables are loaded once, when the callback is built, and reused on every frame. The
     * icon can be null, so the sizes below fall back to 0.
     */
    private val iconBasket = ContextCompat.getDrawable(context, R.drawable.ic_delete)
    private val backgroundBasket = ColorDrawable(ContextCompat.getColor(context, R.color.primaryColor))

    private val iconRestore = ContextCompat.getDrawable(context, R.drawable.ic_restore_24px)
    private val backgroundRestore = ColorDrawable(ContextCompat.getColor(context, R.color.greenColor))

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        when (direction) {
            ItemTouchHelper.LEFT -> adapter.onItemDeleted(position)
            ItemTouchHelper.RIGHT -> adapter.onItemRestored(position)
        }
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Swipe permission comes from the row's view, not from its data. The basket icon is
        // VISIBLE only when PatternAdapter.bind saw basketState true and isRemove == 1. These
        // flags, set per row, replace the LEFT|RIGHT passed to the SimpleCallback constructor.
        val inBasketIcon = viewHolder.itemView.findViewById<ImageView>(AppResources.ViewIds.basketIcon)

        // Определяем направление свайпа в зависимости от состояния корзины
        val swipeDirection = if (inBasketIcon.visibility == View.VISIBLE)
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        else
            ItemTouchHelper.LEFT

        return makeMovementFlags(0, swipeDirection)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        val item = viewHolder.itemView
        when {
            dX < 0 -> { // Удаление
                // The band runs from the row's right edge back to 30 pixels past the moved edge.
                // For example, right 1080 and dX -300 give a band from 750 to 1080.
                backgroundBasket.setBounds(item.right + dX.toInt() - 30, item.top, item.right, item.bottom)

                // The icon is centred vertically and set in from the edge by its own height. A 200
                // px row at top 0 with a 48x48 icon gives icon top 76 and bottom 124; with right
                // 1080 it spans 984 to 1032.
                val iconMargin = (item.bottom - item.top - (iconBasket?.minimumHeight ?: 0)) / 2
                val iconWidth = iconBasket?.minimumWidth ?: 0
                val iconHeight = iconBasket?.minimumHeight ?: 0

                iconBasket?.setBounds(
                    item.right - iconWidth - iconHeight,
                    item.top + iconMargin,
                    item.right - iconHeight,
                    item.top + iconMargin + iconHeight
                )

                backgroundBasket.draw(c)
                iconBasket?.draw(c)
            }
            dX > 0 -> { // Восстановление
                // This mirrors the left case. The band grows from the left edge by dX plus 30, and
                // the icon sits one icon-height in from the left.
                backgroundRestore.setBounds(item.left, item.top, item.left + dX.toInt() + 30, item.bottom)

                val iconMargin = (item.bottom - item.top - (iconRestore?.minimumHeight ?: 0)) / 2
                val iconHeight = iconRestore?.minimumHeight ?: 0
                val iconWidth = iconRestore?.minimumWidth ?: 0

                iconRestore?.setBounds(
                    item.left + iconHeight,
                    item.top + iconMargin,
                    item.left + iconHeight + iconWidth,
                    item.top + iconMargin + iconHeight
                )

                backgroundRestore.draw(c)
                iconRestore?.draw(c)
            }
            else -> backgroundBasket.setBounds(0, 0, 0, 0)
        }
    }
}
