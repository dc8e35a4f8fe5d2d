/*
 * Holds one stitch pattern, loaded through a delegate chosen by the type string, and lets the
 * screen edit it cell by cell. The pattern is shown as tiles of 10 by 10 cells, numbered row by
 * row across gridWidth tiles. paintCell, toggleStitch and getVisibleRow turn a tile number plus an
 * in-tile x and y into a place in the delegate's flat crosses list. Edits write to that flat list
 * and then rebuild the delegate's row view with splitRows, so row reads see the change. Colors
 * move between the color card, which holds symbols and cell counts, and the unused paletteColors
 * list, which is kept sorted by hue.
 */
package app.pattern.db

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import app.pattern.image.DateHelper
import app.palette.seed.ColorDatabase
import app.palette.seed.Cross
import app.palette.seed.PaletteColor
import app.palette.seed.Pattern
import app.palette.seed.PatternColor
import app.palette.seed.SymbolRecord
import app.pattern.toArgb
import app.pattern.toHsv
import app.drasanix.Pattern.BackStitch
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import java.io.File
import kotlin.math.min
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

data class PatternObject(
    private val db: ColorDatabase,
    private val type: String,
    private val id: Int,
) {

    var selectedColor: PatternColor? = null

    var highLightColor = 0

    var scaleFactor = 1f
        set(value) {
            // Only an increase is capped, and only while zoom is limited: going from 1.0 to 2.0
            // yields 1.4. Any other change, including an increase with unlimited zoom, is only
            // held at or above 0.2.
            field = if (value > field && !PatternDetailActivity.isZoomUnlimited()) {
                value.coerceAtMost(SCALE_RATIO_MAX)
            } else {
                value.coerceAtLeast(SCALE_RATIO_MIN)
            }
        }

    /**
     * Painting with this color clears a cell's symbol, and paintCell never adds this color to the
     * card.
     */
    val emptyColor = PatternColor(EMPTY_ID, 0xFFFFFF, 0, "", "", 0, "\ufe0f\ufe0f-")

    /**
     * replaceColors drops the replaced colors from this list as well.
     */
    val newPaletteColors = mutableListOf<PatternColor>()

    var paletteColors: MutableList<PatternColor> = mutableListOf()
        private set

    private val patternType = type

    /**
     * "pat_pattern" uses PatternRecord, and every other type string falls back to PatternData.
     */
    private val patternDelegate: BasePattern =
        when (type) {
            "pat_pattern" -> PatternRecord(db, id)
            else -> PatternData(db, id)
        }

    private var pattern: Pattern? = null

    var gridWidth = 0
        private set

    var gridHeight = 0
        private set

    init {
        // With no pattern from the delegate, both grid sizes stay 0 and hasPattern returns false.
        // The tile math in paintCell and getVisibleRow divides by gridWidth, so it needs a loaded
        // pattern.
        patternDelegate.pattern?.let { pattern ->
            this.pattern = pattern
            paletteColors = patternDelegate.additionalPaletteColors
            pattern.let {
                // Tiles round up, so a width of 25 cells gives 3 tile columns, and the last column
                // is 5 cells wide.
                gridWidth = Math.ceil((it.width).toDouble() / 10).toInt()
                gridHeight = Math.ceil((it.height).toDouble() / 10).toInt()
            }
            // A stored scale passes through the scaleFactor setter, so it is clamped the same way
            // as a user zoom.
            pattern.scale?.let { scaleFactor = it }
        }
    }

    val patternTypeValue: String get() = patternType

    /**
     * Counts card entries, but reports 0 when no pattern is loaded, even if the card has entries.
     */
    val symbolCount: Int get() = pattern?.let { colorCards.size } ?: 0

    private val crosses get() = patternDelegate.crosses

    private val patternCrosses get() = patternDelegate.patternCrosses

    val backStitches: List<BackStitch>?
        get() {
            // An empty list is reported as null, so callers only need a null check.
            if (patternDelegate.backstitches?.isEmpty() == true) {
                return null
            }
            return patternDelegate.backstitches
        }

    val colorCards: MutableList<PatternColor> get() = patternDelegate.colorCard ?: mutableListOf()

    // signs from the symbol table that no palette color uses yet
    private val unusedSymbolNames: List<String>
        get() {
            // Reads the whole symbol table on every access.
            val allSigns = db.use {
                select("symbol", "sign").exec {
                    parseList(classParser<SymbolRecord>())
                }
            }

            val usedNames = patternDelegate.colorCard?.map { it.symbol } ?: emptyList()

            return allSigns
                .filter { symbol -> symbol.sign !in usedNames }
                .map { it.sign }
        }

    val scale: Float get() = scaleFactor

    val startOffset: Int get() = pattern?.position ?: 0

    val previewPath: String get() = pattern?.source ?: ""

    val floss: String get() = pattern?.mouline ?: ""

    val height: Int get() = pattern?.height ?: 0

    val width: Int get() = pattern?.width ?: 0

    val title: String get() = patternDelegate.title ?: ""

    // paints a cell with the current color and updates the palette counts
    fun paintCell(position: Int, x: Int, y: Int) {
        // With no selection, the first card color is used.
        val cell = selectedColor ?: colorCards[0]
        val paletteColorsNames = colorCards.map { it.paletteNumber }
        // A color not yet on the card gets the first free symbol and leaves the unused palette;
        // first() throws when every symbol is already in use. The empty color never joins the card.
        if (cell.paletteNumber !in paletteColorsNames && cell.id != EMPTY_ID) {
            cell.symbol = unusedSymbolNames.first()
            patternDelegate.colorCard?.add(cell)
            paletteColors.remove(cell)
        }

        // Example: width 25 gives gridWidth 3. Position 4 with x 2 and y 3 is tile row 1, column
        // 1. That gives 250 + 75 + 10 + 2 = 337, which is row 13, column 12.
        val index = position / gridWidth * width * 10 + (y * width + position % gridWidth * 10) + x
        // The old cross is read before the write so that its color can be decremented below. An
        // index past the list ends the call without painting.
        val oldCross = try {
            crosses[index]
        } catch (e: IndexOutOfBoundsException) {
            return
        }
        val cross = Cross(
            if (cell.id != EMPTY_ID) cell.symbol else "",
            cell.color,
            cell.textColor,
            false
        )
        crosses[index] = cross
        // The row view is rebuilt from the flat list after the write.
        patternDelegate.patternCrosses = patternDelegate.splitRows(patternDelegate.crosses, width)
        // decreases the count of the color that was in the cell
        val oldColorIndex = colorCards.indexOfFirst { it.symbol == oldCross.symbol }
        if (oldColorIndex != -1) {
            colorCards[oldColorIndex].count -= 1
            // when one of the palette color will be used 0 times it will delete and save to unused,
            // unless it is the color painted again
            if (colorCards[oldColorIndex].count == 0 && colorCards[oldColorIndex] != cell) {
                addColorIfMissing(colorCards[oldColorIndex])
                colorCards.removeAt(oldColorIndex)
            }
        }
        // increases the count of the painted color
        val selectedColorIndex = colorCards.indexOf(cell)
        // The empty color is never on the card, so painting with it only decrements the old color.
        if (selectedColorIndex == -1) {
            return
        }
        colorCards[selectedColorIndex].count += 1
    }

    // toggles the marked state of a cell
    fun toggleStitch(position: Int, x: Int, y: Int) {
        // Uses the same tile-to-index mapping as paintCell, but here an index past the list is not
        // caught.
        val index = position / gridWidth * width * 10 + (y * width + position % gridWidth * 10) + x
        crosses[index].isReady = !crosses[index].isReady
    }

    fun scrollTo(position: Int, scrollPosition: Int) {
        patternDelegate.scrollTo(position, scrollPosition, scaleFactor)
    }

    // replaces the selected colors with another color in every cell
    fun replaceColors(selected: List<PatternColor>, change: PatternColor) {
        // Each cell is built with the marked flag false, so it matches a cross once that cross's
        // own flag is also cleared below.
        val oldCells = selected.map {
            Cross(
                it.symbol,
                it.color,
                it.textColor,
                false,
            )
        }
        val paletteColorsNames = patternDelegate.colorCard?.map { it.paletteNumber } ?: emptyList()
        if (change.paletteNumber !in paletteColorsNames) {
            // Throws when no symbol is free.
            change.symbol = unusedSymbolNames[0]
            patternDelegate.colorCard?.add(change)
            paletteColors.remove(change)
        }
        val newCell = Cross(
            change.symbol,
            change.color,
            change.textColor,
            false,
        )

        // Every cell of a selected color takes the new color, whether marked or not, and keeps
        // its marked flag.
        patternDelegate.crosses = (patternDelegate.crosses.map { cross ->
            if (oldCells.contains(cross.copy(isReady = false))) newCell.copy(isReady = cross.isReady) else cross
        }).toMutableList()
        patternDelegate.patternCrosses = patternDelegate.splitRows(patternDelegate.crosses, width)
        // The replaced colors' counts move onto the target, so replacing colors with 3 and 4
        // crosses adds 7.
        val target = patternDelegate.colorCard[patternDelegate.colorCard.indexOf(change)]
        target.count += selected.sumBy { it.count }
        patternDelegate.colorCard.removeAll(selected)
        newPaletteColors.removeAll(selected)
        // The replaced colors leave for the unused palette with no crosses left.
        selected.forEach {
            it.count = 0
            addColorIfMissing(it)
        }
    }

    private fun addColorIfMissing(cell: PatternColor) {
        // Dedupes by palette number, so a color that is already listed keeps its entry and its
        // symbol.
        if (paletteColors.any { it.paletteNumber == cell.paletteNumber }) return

        // The symbol is cleared so that unusedSymbolNames can give it out again.
        cell.symbol = ""
        paletteColors.add(cell)
        // Sorts by hue, with ties broken by saturation. The property then points at a new list, so
        // a reference taken earlier no longer follows it.
        paletteColors = paletteColors.asSequence()
            .sortedWith(
                compareBy(
                    { toHsv(it.color)[0] },
                    { toHsv(it.color)[1] })
            ).toMutableList()
    }

    fun finishPattern(context: Context) {
        // The thumbnail is saved before the delegate redraws.
        saveThumbnail(context)
        patternDelegate.redraw()
    }

    fun savePattern(context: Context) {
        saveThumbnail(context)
        patternDelegate.reset()
        // Signs are saved through the database obtained from the context, not through the
        // constructor's db.
        patternDelegate.saveSigns(ColorDatabase.getInstance(context))
    }

    fun getVisibleRow(row: Int): List<List<Cross>> {
        // The tile's first column and first row, in cells.
        val tileLeft = (row % gridWidth) * 10
        val tileTop = (row / gridWidth) * 10
        return patternCrosses?.slice(tileTop until min(tileTop + 10, patternDelegate.patternCrosses!!.size))?.map {
            it.subList(
                tileLeft,
                min(tileLeft + 10, patternDelegate.patternCrosses!![0].size)
            )
        } ?: emptyList()
    }

    fun copyUriToPath(context: Context, uri: Uri) =
        PatternExporter(context).pathFor(uri)

    fun getAboutSections(): List<String> =
        patternDelegate.about
            ?.split(";")
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

    fun hasPattern() = pattern != null

    fun buildExportUri(context: Context): Uri {
        return PatternExporter(context).export()
    }

    fun reloadData() {
        // Writes the marked-cell state through db.
        patternDelegate.saveReadyIndexes(db)
    }

    fun drawBackStitches(bitmap: Bitmap, thumbnailSize: Float) {
        val canvas = Canvas(bitmap)
        if (backStitches.isNullOrEmpty().not()) {
            // Points 1 to 9 name a 3 by 3 grid over a cell, in half-cell steps. Point 1 is the
            // top-left corner, point 5 the center and point 9 the bottom-right corner. For
            // example, point 6 gives offsets 2 and 1, which is one full cell right and half a cell
            // down.
            val paint = Paint().apply {
                color = Color.BLACK
                strokeWidth = 3f
            }
            val thickness = thumbnailSize / 2
            backStitches?.forEach { line ->
                val x0 = (line.startX * thumbnailSize).toFloat() + thickness * ((line.startPoint - 1) % 3).toFloat()
                val y0 = (line.startY * thumbnailSize).toFloat() + thickness * ((line.startPoint - 1) / 3).toFloat()
                val x1 = (line.endX * thumbnailSize).toFloat() + thickness * ((line.endPoint - 1) % 3).toFloat()
                val y1 = (line.endY * thumbnailSize).toFloat() + thickness  * ((line.endPoint - 1) / 3).toFloat()
                canvas.drawLine(x0, y0, x1, y1, paint)
            }
        }
    }

    private fun saveThumbnail(context: Context) {
        // Scales the height to 600, so a pattern of 120 rows gets cells of size 5.
        val cellSize=  MAX_PREVIEW_HEIGHT / height
        val bitmap = renderBitmap(cellSize)
        val canvas = Canvas(bitmap)
        // Back stitches are drawn only for "pat_pattern" types, with a thinner line than
        // drawBackStitches uses.
        if (patternType == "pat_pattern" && patternDelegate.backstitches.isNullOrEmpty().not()) {
            val paint = Paint().apply {
                color = Color.BLACK
                strokeWidth = 2f
            }
            val thickness = cellSize / 2
            patternDelegate.backstitches?.forEach { line ->
                val x0 = (line.startX * cellSize).toFloat() + thickness * ((line.startPoint - 1) % 3).toFloat()
                val y0 = (line.startY * cellSize).toFloat() + thickness * ((line.startPoint - 1) / 3).toFloat()
                val x1 = (line.endX * cellSize).toFloat() + thickness * ((line.endPoint - 1) % 3).toFloat()
                val y1 = (line.endY * cellSize).toFloat() + thickness * ((line.endPoint - 1) / 3).toFloat()
                canvas.drawLine(x0, y0, x1, y1, paint)
            }
        }
        // The previous thumbnail file, if it exists, is deleted before the new path is stored.
        pattern?.source.takeIf { it != null && File(it).exists() }?.let {
            File(it).delete()
        }
        pattern?.source = DateHelper.saveBitmap(
            context,
            bitmap = bitmap
        )
    }

    fun getPaletteBackstitch(): List<PaletteColor>? {
        // Both null and empty lists give null.
        if (backStitches.isNullOrEmpty()) return null
        val backstitchColors = backStitches!!.map { it.color }
        // Keeps only colors used by more than two back stitches, each listed once.
        val paletteIntColors = backstitchColors.filter { bc ->
            backStitches!!.count { it.color == bc } > 2
        }.distinct()
        return paletteIntColors.map {
            // A color that is not on the card falls back to the first card color, and first()
            // throws on an empty card.
            val paletteColor = colorCards.firstOrNull { cc -> cc.color == it } ?: colorCards.first()
            PaletteColor(
                paletteColor.id,
                paletteColor.color,
                paletteColor.textColor,
                paletteColor.paletteNumber,
                paletteColor.title,
            )
        }
    }

    /**
     * Each cross color goes through toArgb, and the rows are flattened in row order for
     * createBitmap. With no rows, the fallback list has size 0, because its size comes from the
     * same null.
     */
    fun renderBitmap(cellSize: Float) = patternDelegate.patternCrosses
        ?.map { it.map { cross -> cross.color.toArgb() } }
        ?.let { grid ->
            DateHelper.createBitmap(
                grid.flatten(),
                width,
                height,
                cellSize
            )
        } ?: DateHelper.createBitmap(
        List(patternDelegate.patternCrosses?.size ?: 0) { 0 },
        width,
        height,
        cellSize
    )

    companion object {
        const val DEFAULT_CELL_SIZE = 50f
        // These two bounds are the ones the scaleFactor setter applies.
        const val SCALE_RATIO_MAX = 1.4f
        const val SCALE_RATIO_MIN = 0.2f
        // saveThumbnail divides this by the row count to get its cell size.
        const val MAX_PREVIEW_HEIGHT = 600f
        private const val EMPTY_ID = -1
    }
}
