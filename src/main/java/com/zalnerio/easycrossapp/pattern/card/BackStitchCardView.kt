package com.zalnerio.easycrossapp.pattern.card

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.palette.seed.PaletteColor
import app.pattern.toArgb

/**
 * A backstitch sample on a colour card: one diagonal stitch across the view in the stitch's colour.
 */
class BackStitchCardView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint().apply { strokeWidth = STROKE_WIDTH }

    fun setStitch(stitch: PaletteColor) {
        paint.color = toArgb(stitch.color)
        // Redraws so the new colour shows at once rather than at the next unrelated redraw.
        invalidate()
    }

    /**
     * The line runs from the bottom-left corner to the top-right corner, because view y grows
     * downward. The stroke is STROKE_WIDTH pixels wide in the colour last given to setStitch.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawLine(0f, height.toFloat(), width.toFloat(), 0f, paint)
    }

    companion object {
        private const val STROKE_WIDTH = 6f
    }
}
