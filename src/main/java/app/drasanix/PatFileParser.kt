package app.drasanix

import android.content.Context
import android.net.Uri
import app.palette.seed.ColorDatabase
import app.pattern.image.DateHelper
import app.pattern.toArgb
import org.jetbrains.anko.db.insert

/**
 * Reads a .pat file: text lines "key: value" with the keys title, about, firm, width, height,
 * cells (width x height palette indexes, -1 for an empty cell), one "color: RRGGBB,code,name" line
 * per palette entry and any number of "backstitch: startX,startY,endX,endY,startPoint,endPoint,RRGGBB"
 * lines. A file that cannot be read or does not follow this layout is not valid.
 */
class PatFileParser(private val context: Context?, uri: Uri) {

    /**
     * Parsed once, when the parser is built. A null context or stream, or any exception while
     * reading or parsing, leaves this null and the file not valid.
     */
    private val pattern: Pattern? = try {
        context?.contentResolver?.openInputStream(uri)?.use { parse(it.reader().readText()) }
    } catch (e: Exception) {
        null
    }

    val isValid: Boolean get() = pattern != null

    /** Stores the pattern in pat_pattern with a preview image and returns its row id. */
    fun patternId(): Int? {
        val pattern = pattern ?: return null
        val ctx = context ?: return null
        // Empty cells (-1) are drawn white in the preview; every other index was checked against
        // the palette size while parsing.
        val cells = pattern.indexes.map { if (it == -1) toArgb(0xFFFFFF) else toArgb(pattern.palette[it].color) }
        // The cell size makes the preview 600 pixels high. For example, a height of 40 gives 15
        // pixels a cell.
        val bitmap = DateHelper.createBitmap(cells, pattern.width, pattern.height, MAX_PREVIEW_HEIGHT / pattern.height)
        val source = DateHelper.saveBitmap(ctx, bitmap)
        // The insert's result is the new row id as a Long, and that id is then narrowed to an Int.
        return ColorDatabase.getInstance(ctx).use {
            insert(
                "pat_pattern",
                "title" to pattern.title,
                "about" to pattern.about,
                "source" to source,
                "mouline" to pattern.firm,
                "width" to pattern.width,
                "height" to pattern.height,
                "color_count" to pattern.palette.size,
                "created" to DateHelper.currentDate(),
                "pattern_type" to "pat_pattern",
                "colors" to pattern.palette.joinToString(";"),
                "indexes" to pattern.indexes.joinToString(","),
                "backstitches" to pattern.backStitches.joinToString(";")
            )
        }.toInt()
    }

    companion object {
        private const val MAX_PREVIEW_HEIGHT = 600f

        // Any missing field or malformed number throws, so the file does not parse
        private fun parse(text: String): Pattern? {
            // Lines without a colon are dropped. A value keeps everything after the first colon,
            // so a title may hold colons. A repeated key keeps all its values in file order.
            val fields = text.lines().filter { it.contains(":") }
                .groupBy({ it.substringBefore(":").trim() }, { it.substringAfter(":").trim() })
            // Takes the first value of a repeated key; getValue throws for a missing key.
            fun field(key: String) = fields.getValue(key).first()
            // ";" separates the stored palette entries, so a code or name may not hold one
            val colors = fields.getValue("color")
            if (colors.any { it.contains(";") }) return null
            // The line's position becomes the entry's index, which is what the numbers in cells
            // refer to.
            val palette = colors.mapIndexed { i, c -> Pattern.PaletteEntry.parse("$i,$c") }
            val width = field("width").toInt()
            val height = field("height").toInt()
            val indexes = field("cells").split(",").map { it.trim().toInt() }
            // For example, 3 x 2 needs exactly six values, each from -1 up to the last palette
            // index.
            if (indexes.size != width * height || indexes.any { it < -1 || it >= palette.size }) return null
            // Back stitches are optional; a file without any gives an empty list.
            val backStitches = fields["backstitch"].orEmpty().map { Pattern.BackStitch.parse(it) }
            return Pattern(field("title"), field("about"), field("firm"), width, height, palette, indexes, backStitches)
        }
    }
}
