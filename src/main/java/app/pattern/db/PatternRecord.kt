package app.pattern.db

import app.calc.FlossUtils
import app.palette.seed.Cross
import app.palette.seed.PatternColor
import app.palette.seed.ColorDatabase
import app.palette.seed.SymbolRecord
import app.drasanix.Pattern
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

/**
 * Loads one row of the "pat_pattern" table as soon as it is built, and writes edits back to that
 * same row, keyed by patternId. The lateinit grid fields are set only when the row exists, so
 * reading them for a missing id throws UninitializedPropertyAccessException.
 */
class PatternRecord : BasePattern {
    private val database: ColorDatabase
    private val patternId: Int
    override lateinit var colorCard: MutableList<PatternColor>
    override lateinit var crosses: MutableList<Cross>
    override lateinit var patternCrosses: List<List<Cross>>
    override var pattern: app.palette.seed.Pattern? = null
    override lateinit var symbols: List<SymbolRecord>
    override lateinit var readyIndexes: List<Boolean>

    // Stores the used colors and every cross's index into them
    override fun reset() {
        // Colors with no stitches are dropped, so the saved indexes point into this shorter list.
        // For example, with counts [3,0,5], a cross in the third color is saved as 1. A cross is
        // matched to the first used color with the same color value, and gets -1 if none matches.
        val usedColors = colorCard
            .filter { it.count > 0 }
        val indexes = crosses
            .map {
                if (it.symbol != "")
                    usedColors.indexOfFirst { c -> c.color == it.color }
                else -1
            }
        val colors = usedColors
            .mapIndexed { i, c -> Pattern.PaletteEntry(c.color, c.paletteNumber, c.title, i).toString() }
        database.use {
            update(
                "pat_pattern",
                "source" to pattern?.source,
                "indexes" to indexes.joinToString(","),
                "colors" to colors.joinToString(";"),
                "color_count" to usedColors.size
            )
                .whereArgs("id={id}", "id" to patternId)
                .exec()
        }
    }

    /**
     * Saves only the view state (cell position, scroll offset and zoom) to the database; in-memory
     * fields are not changed.
     */
    override fun scrollTo(position: Int, scrollPosition: Int, scaleFactor: Float) {
        database.use {
            update("pat_pattern",
                    "position" to position, "scrollPosition" to scrollPosition, "scale" to scaleFactor
                )
                .whereArgs("id={id}", "id" to patternId)
                .exec()
        }
    }

    override lateinit var  additionalPaletteColors: MutableList<PatternColor>
    override lateinit var  backstitches: List<Pattern.BackStitch>

    constructor(database: ColorDatabase, patternId: Int) : super("pat_pattern", patternId) {
        this.database = database
        this.patternId = patternId
        // Loading runs inside the constructor, so every field below is filled, or left unset,
        // before the object is returned.
        loadFromDatabase()
    }

    private fun buildBackstitches(): List<Pattern.BackStitch> {
        val backstitchString = pattern?.backstitches ?: return emptyList()
        // An empty string would split into one empty element, which parse would then be given, so
        // it is caught here first.
        if (backstitchString.isEmpty()) return emptyList()
        return backstitchString.split(";")
            .map { Pattern.BackStitch.parse(it) }
    }

    private fun buildCrosses(): MutableList<Cross> {
        val indexString = pattern?.indexes
        val list: MutableList<Cross> = ArrayList()
        // With no stored indexes the grid is empty. Otherwise the i-th cell reads readyIndexes[i],
        // so readyIndexes needs at least one entry per cell.
        if (indexString != null) {
            list.addAll(
                indexString.split(",")
                    .mapIndexed { i, s ->
                        val colorIndex = s.trim().toInt()
                        // -1 marks an empty cell
                        if (colorIndex == -1)
                            // An empty cell has no symbol, a white color and is never marked
                            // ready.
                            Cross("", 0xFFFFFF, 0, false)
                        else {
                            // colorIndex points into colorCard by position, so colorCard must be
                            // built before crosses.
                            val color = colorCard[colorIndex]
                            Cross(
                                color.symbol,
                                color.color,
                                color.textColor,
                                readyIndexes[i]
                            )
                        }
                    }
            )
        }
        return list
    }

    private fun buildColorCard(): MutableList<PatternColor> {
        val paletteString = pattern?.colors
        val list: MutableList<PatternColor> = ArrayList()
        // Each palette entry's stitch count is the number of cells whose index equals the entry's
        // position in the string. For example, with indexes "0,2,0,-1", entry 0 gets 2 and entry 1
        // gets 0.
        paletteString?.split(";")
            ?.map { p -> Pattern.PaletteEntry.parse(p) }
            ?.forEachIndexed { i, c ->
                val index = c.index
                var stitches = 0
                val split = pattern?.indexes?.split(",")
                if (split != null && split.isNotEmpty()) {
                    stitches = split.count { it.trim() == i.toString() }
                }
                // The entry is inserted at its stored index rather than appended. Each stored
                // index must not exceed the list's current size, or add throws.
                list.add(index, PatternColor(
                    i, c.color,
                    FlossUtils.getContrastColorIndex(c.color),
                    c.code, c.name, stitches,
                    symbols[i].sign
                ))
            }
        return list
    }

    private fun loadFromDatabase() {
        this.pattern = database.use {
            select("pat_pattern")
                .columns("id", "width", "height",
                    "colors", "indexes", "mouline",
                    "position", "scale", "scrollPosition",
                    "source", "backstitches"
                )
                .whereArgs("id={id}", "id" to patternId)
                .exec {
                    // parseOpt gives null when no row matches, which leaves pattern null and skips
                    // the building steps below.
                    parseOpt(classParser<app.palette.seed.Pattern>())
                }
        }

        val currentPattern = this.pattern
        if (currentPattern != null) {
            // The order is needed: the color card reads symbols, and the crosses read both
            // colorCard and readyIndexes.
            this.symbols = loadSigns(database)
            this.colorCard = buildColorCard()
            this.readyIndexes = loadReadyIndexes(database)
            this.crosses = buildCrosses()
            this.patternCrosses = splitRows(this.crosses, currentPattern.width)
            additionalPaletteColors = ArrayList()
            backstitches = buildBackstitches()
        }

        // about and title are read even when the pattern row was not found.
        database.use {
            transaction {
                about = select("pat_pattern")
                    .columns("about")
                    .whereArgs("id={id}", "id" to patternId)
                    .exec { parseOpt(classParser<String>()) }
                title = select("pat_pattern")
                    .columns("title")
                    .whereArgs("id={id}", "id" to patternId)
                    .exec { parseOpt(classParser<String>()) }

            }
        }

    }

    /**
     * Writes back only the source column; the grid, colors and view state are left as stored.
     */
    override fun redraw() {
        val source = pattern?.source
        database.use {
            update("pat_pattern", "source" to source)
                .whereArgs("id={id}", "id" to patternId)
                .exec()
        }
    }
}
