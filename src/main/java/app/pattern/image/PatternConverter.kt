package app.pattern.image

import android.content.Context
import android.net.Uri
import app.palette.seed.ColorDatabase
import app.palette.seed.ColorEntry
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import java.io.File

/**
 * Turns the result of [ImageColorQuantizer] into a stored pattern: floss colours instead of
 * cluster colours, and the picked image kept with the app.
 */
object PatternConverter {

    /**
     * Replaces each cluster centre with the nearest colour of the [floss] firm.
     *
     * @return the distinct `colors` ids of the pattern, and [indexes] re-pointed from cluster
     * indexes to positions in those ids (clusters matched to the same floss share a position).
     */
    fun convert(
        context: Context,
        floss: String,
        centres: List<DoubleArray>,
        indexes: List<Int>
    ): Pair<List<Int>, List<Int>> {
        // Only the colours of the chosen firm are candidates for matching.
        val flossColors = ColorDatabase.getInstance(context).use {
            select("colors", "id", "l", "a", "b")
                .whereArgs("company={company}", "company" to floss)
                .exec { parseList(classParser<ColorEntry>()) }
        }
        // labs keeps the order of flossColors, because the index that nearest returns is used to
        // read the row back from flossColors.
        val labs = flossColors.map { doubleArrayOf(it.first, it.second, it.third) }
        val palette = mutableListOf<Int>()
        // An empty centre is a cluster no pixel belongs to, so it gets no palette position.
        val positions = centres.map { centre ->
            if (centre.isEmpty()) -1 else {
                val nearest = ColorMatcher.instance.nearest(LabColorConverter.labToColor(centre), labs, 1)
                val id = flossColors[nearest.first()].paletteId
                // Ids go in the order they are first matched, and a repeat reuses its position:
                // matches 7, 3, 7 give palette [7, 3] and positions [0, 1, 0].
                if (id !in palette) palette.add(id)
                palette.indexOf(id)
            }
        }
        // Each value in indexes is a cluster index, so it must be below centres.size.
        return Pair(palette, indexes.map { positions[it] })
    }

    /** Copies the picture at [uri] into the app's files directory and returns the copy's path. */
    fun getSource(context: Context, uri: Uri): String {
        // The name carries the time, so each call makes a new file next to earlier copies.
        val file = File(context.filesDir, "source_${System.currentTimeMillis()}")
        // If the stream can't be opened, nothing is written and the returned path names no file.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file.absolutePath
    }
}
