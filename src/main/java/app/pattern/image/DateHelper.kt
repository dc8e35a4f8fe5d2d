package app.pattern.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates of the pattern rows and the bitmaps of pattern grids.
 */
object DateHelper {

    /** Now, in the form the pattern rows keep and MyPatternsActivity parses: "dd.MM.yyyy HH:mm". */
    fun currentDate(): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date())

    /**
     * Draws [colors], row-major with [width] cells a row, as squares of [cellSize] pixels on a
     * mutable bitmap of width x height cells.
     */
    fun createBitmap(colors: List<Int>, width: Int, height: Int, cellSize: Float): Bitmap {
        // Pixel sizes are truncated. For example, 7 cells at 11.5 pixels give 80 pixels, not 80.5.
        val bitmap = Bitmap.createBitmap(
            (width * cellSize).toInt(), (height * cellSize).toInt(), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val paint = Paint()
        // A colour with zero alpha leaves its square transparent, so colours are passed as opaque
        // ARGB. Colours beyond width x height are clipped.
        colors.forEachIndexed { i, color ->
            val left = i % width * cellSize
            val top = i / width * cellSize
            paint.color = color
            canvas.drawRect(left, top, left + cellSize, top + cellSize, paint)
        }
        return bitmap
    }

    /** Writes [bitmap] as a PNG in the app's files directory and returns the file's path. */
    fun saveBitmap(context: Context, bitmap: Bitmap): String {
        // A millisecond timestamp names each file, so every save makes a new file.
        val file = File(context.filesDir, "pattern_${System.currentTimeMillis()}.png")
        // The quality of 100 has no effect for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
