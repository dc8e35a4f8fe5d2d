/*
 * Turns one page of the pattern grid, taken from the editor state on PatternDetailActivity, into a
 * Bitmap. Cell colours are flattened row by row for DateHelper.createBitmap, then grid lines and
 * backstitch segments are drawn over the result with a Canvas. renderBitmap also draws each cell's
 * symbol and scales with the editor zoom. renderWithLabels uses a fixed scale of 11 and returns
 * symbol positions next to the bitmap instead of drawing them. Both map a page index to a 10-unit
 * window of backstitch coordinates using the editor's gridWidth.
 */
package app.pattern

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import app.pattern.image.DateHelper
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Takes the low three bytes as red, green and blue, so any alpha byte is ignored; the result holds
 * hue, saturation and value in that order.
 */
fun toHsv(color: Int): FloatArray {
    val hsv = FloatArray(3)
    Color.RGBToHSV(
        (color shr 16) and 0xFF,
        (color shr 8) and 0xFF,
        color and 0xFF,
        hsv
    )
    return hsv
}
// Добавляет к цвету RGB непрозрачный альфа-канал.
fun toArgb(color: Int): Int {
    // Example: 0x123456 becomes "123456", parses back to 0x123456, and adding 0xFF000000 as a Long
    // then narrowing gives 0xFF123456.
    val hex = Integer.toHexString(color)
    return (Integer.parseInt(hex, 16) + 0xFF000000L).toInt()
}
// The same two, called on the colour: color.toArgb(), color.toHsv().
@JvmName("toArgbOf")
fun Int.toArgb(): Int = toArgb(this)
@JvmName("toHsvOf")
fun Int.toHsv(): FloatArray = toHsv(this)
/** Рисует одну картинку картины (страницу) с подписями и сеткой. */
fun renderBitmap(position: Int): Bitmap {
    val state = PatternDetailActivity
    // Rows of cells for this page; at least one row is required, since picture[0] fixes the width.
    val picture = state.editor.getVisibleRow(position)
    val h = picture.size
    val w = picture[0].size

    val flat = picture.flatten()
    // Fill per cell in row-major order: an empty symbol gets the state's empty colour, a ready
    // cell the ready colour, any other cell its own colour made opaque.
    val colors = flat.map { cross ->
        if (cross.symbol.isEmpty()) {
            state.emptyCellColor()
        } else if (cross.isReady) {
            state.readyCellColor()
        } else {
            toArgb(cross.color)
        }
    }

    val original_scale_to_adapt = 50f
    // Pixels per cell follow the editor zoom: scale 1.0 gives 50, and 0.4 gives 20.
    val actual_scale = original_scale_to_adapt * state.editor.scale
    val bmp = DateHelper.createBitmap(colors, w, h, actual_scale)

    val canvas = Canvas(bmp)
    val paint = Paint()
    // Integer width of one cell in the returned bitmap; it must be positive, because the grid loop
    // below uses it as a step.
    val cellSize = bmp.width / w

    val scale_boundary_to_draw_cross = 25
    // Symbols are drawn only above 25 pixels per cell, so zoom 0.6 (30) draws them and 0.4 (20)
    // does not; the text size is 30 at zoom 1.0 and scales with it.
    if (actual_scale > scale_boundary_to_draw_cross) {
        paint.textSize = 30f * actual_scale / original_scale_to_adapt

        var blacks = 0
        flat.forEachIndexed { i, cross ->
            with(paint) {
                if (cross.textColor == 1) {
                    color = Color.WHITE
                    blacks ++
                } else color = Color.BLACK
                // In selection mode only cells whose fill equals the editor's highLightColor get a
                // symbol; outside it, every non-empty symbol is drawn.
                val isHighlighted = if (state.isSelectionMode()) state.editor.highLightColor == colors[i] else true
                if (if (!state.isSelectionMode()) !cross.symbol.isEmpty() else isHighlighted)
                    // Cell i sits at column i % w and row i / w; with w = 10 and i = 23, the text
                    // starts a quarter cell into column 3, with its baseline three quarters down
                    // row 2.
                    canvas.drawText(cross.symbol, (i % w * cellSize).toFloat() + cellSize * 0.25f, (i / w).toFloat() * cellSize + cellSize * 0.75f, this)
            }
        }
        // The grid turns white when more than half the cells have textColor 1; below the symbol
        // threshold it is always black.
        paint.color = if (blacks > flat.size / 2) Color.WHITE else Color.BLACK
    } else {
        paint.color = Color.BLACK
    }
    // Each step draws one horizontal and one vertical line up to the longer side, so lines beyond
    // the shorter side fall off the canvas.
    for (v in cellSize until max(bmp.width, bmp.height) step cellSize) {
        canvas.drawLine(0f, v.toFloat(), bmp.width.toFloat(), v.toFloat(), paint)
        canvas.drawLine(v.toFloat(), 0f, v.toFloat(), bmp.height.toFloat(), paint)
    }
    val backStitches = state.editor.backStitches
    if (!backStitches.isNullOrEmpty()) {
        val parent_pic_width = state.editor.gridWidth
        // With gridWidth 3, position 4 is page column 1 and row 1, so the window starts at x 10, y
        // 10, and limit_source_x spans [10, 20).
        val source_quarter_bound_x = (position % parent_pic_width) * 10
        val limit_source_x = listOf(source_quarter_bound_x, source_quarter_bound_x + 10)
        val source_quarter_bound_y = (position / parent_pic_width) * 10
        val still_line_paint = Paint().apply { strokeWidth = 10f }
        val partial_line_paint = Paint().apply {
            strokeWidth = 3f; pathEffect = DashPathEffect(floatArrayOf(15f, 25f), 0f)
        }
        backStitches.forEach { segment ->
            still_line_paint.color = toArgb(segment.color)
            val segLen = sqrt((segment.startX - segment.endX).toDouble().pow(2) + (segment.startY - segment.endY).toDouble().pow(2)).toInt()
            val minX = min(segment.startX, segment.endX)
            val maxX = max(segment.startX, segment.endX)
            // A segment is kept if either x end lies in the window or its left end plus its
            // rounded-down length passes the window start; only x is tested.
            if (((minX >= limit_source_x[0] && minX < limit_source_x[1])
                        || (maxX >= limit_source_x[0] && maxX < limit_source_x[1])
                        || (minX + segLen > limit_source_x[0])
                        )
            ) {
                // A point value p adds (p - 1) % 3 half-cells across and (p - 1) / 3 half-cells
                // down, so p = 5 lands half a cell right and half a cell down.
                val start_X = (segment.startX) * actual_scale + ((segment.startPoint - 1) % 3) * actual_scale / 2
                val start_Y = (segment.startY) * actual_scale + ((segment.startPoint - 1) / 3) * actual_scale / 2
                val end_X = (segment.endX) * actual_scale + ((segment.endPoint - 1) % 3) * actual_scale / 2
                val end_Y = (segment.endY) * actual_scale + ((segment.endPoint - 1) / 3) * actual_scale / 2
                val globe_offset_x = source_quarter_bound_x * actual_scale
                val globe_offset_y = source_quarter_bound_y * actual_scale
                // Each segment is stroked twice: first as a 10-pixel line in its own opaque
                // colour, then as a dashed line on top in the paint's default colour.
                canvas.drawLine(
                    start_X - globe_offset_x,
                    start_Y - globe_offset_y,
                    end_X - globe_offset_x,
                    end_Y - globe_offset_y,
                    still_line_paint
                )
                canvas.drawLine(
                    start_X - globe_offset_x,
                    start_Y - globe_offset_y,
                    end_X - globe_offset_x,
                    end_Y - globe_offset_y,
                    partial_line_paint
                )
            }
        }
    }
    return bmp
}
/** Растровая страница + позиции подписей. */
fun renderWithLabels(position: Int): Pair<Bitmap, List<List<Any>>> {
    // Unlike renderBitmap, the fill ignores empty and ready cells, the scale is fixed at 11, and
    // no text is drawn.
    val state = PatternDetailActivity
    val picture = state.editor.getVisibleRow(position)
    val h = picture.size
    val w = picture[0].size

    val flat = picture.flatten()

    val colors = flat.map { cross ->
        toArgb(cross.color)
    }

    val bmp = DateHelper.createBitmap(colors, w, h, 11f)
    val canvas = Canvas(bmp)
    val paint = Paint()
    val cellSize = bmp.width / w

    // Each entry is [symbol, x, y, text colour] for one cell, with the baseline one pixel lower
    // than in renderBitmap.
    val codes = bmp to flat.mapIndexed { i, cross ->
        val color: Int
        if (cross.textColor == 1) {
            color = Color.WHITE
        } else color = Color.BLACK
        listOf(
            cross.symbol,
            (i % w * cellSize).toFloat() + cellSize * 0.25f, (i / w).toFloat() * cellSize + cellSize * 0.75f + 1,
            color
        )
    }

    // Uses the same majority rule, counting white entries; the cast holds because slot 3 is always
    // an Int.
    paint.color = if (codes.second.count{it[3] as Int == Color.WHITE} > flat.size / 2) Color.WHITE else Color.BLACK
    for (v in cellSize until max(codes.first.width, codes.first.height) step cellSize) {
        canvas.drawLine(0f, v.toFloat(), codes.first.width.toFloat(), v.toFloat(), paint)
        canvas.drawLine(v.toFloat(), 0f, v.toFloat(), codes.first.height.toFloat(), paint)
    }
    val backStitches = state.editor.backStitches
    if (!backStitches.isNullOrEmpty()) {
        val parent_pic_width = state.editor.gridWidth
        val source_quarter_bound_x = (position % parent_pic_width) * 10
        val limit_source_x = listOf(source_quarter_bound_x, source_quarter_bound_x + 10)
        val source_quarter_bound_y = (position / parent_pic_width) * 10
        val still_line_paint = Paint().apply { strokeWidth = 5f }
        val partial_line_paint = Paint().apply {
            strokeWidth = 1f; pathEffect = DashPathEffect(floatArrayOf(7f, 10f), 0f)
        }
        backStitches.forEach { segment ->
            still_line_paint.color = toArgb(segment.color)
            val segLen = sqrt((segment.startX - segment.endX).toDouble().pow(2) + (segment.startY - segment.endY).toDouble().pow(2)).toInt()
            val minX = min(segment.startX, segment.endX)
            val maxX = max(segment.startX, segment.endX)
            if (((minX >= limit_source_x[0] && minX < limit_source_x[1])
                        || (maxX >= limit_source_x[0] && maxX < limit_source_x[1])
                        || (minX + segLen > limit_source_x[0])
                        )
            ) {
                val original_scale_to_adapt = 11f
                val actual_scale = original_scale_to_adapt
                val start_X = (segment.startX) * actual_scale + ((segment.startPoint - 1) % 3) * actual_scale / 2
                val start_Y = (segment.startY) * actual_scale + ((segment.startPoint - 1) / 3) * actual_scale / 2
                val end_X = (segment.endX) * actual_scale + ((segment.endPoint - 1) % 3) * actual_scale / 2
                val end_Y = (segment.endY) * actual_scale + ((segment.endPoint - 1) / 3) * actual_scale / 2
                val globe_offset_x = (source_quarter_bound_x * cellSize).toFloat()
                val globe_offset_y = (source_quarter_bound_y * cellSize).toFloat()
                canvas.drawLine(
                    start_X - globe_offset_x,
                    start_Y - globe_offset_y,
                    end_X - globe_offset_x,
                    end_Y - globe_offset_y,
                    still_line_paint
                )
                canvas.drawLine(
                    start_X - globe_offset_x,
                    start_Y - globe_offset_y,
                    end_X - globe_offset_x,
                    end_Y - globe_offset_y,
                    partial_line_paint
                )
            }
        }
    }
    // first is the bitmap with grid and backstitches; second is the per-cell label list.
    return codes
}
