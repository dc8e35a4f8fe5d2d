/*
 * Loads one pattern row by its id through the database helper and builds from it the color card,
 * the per-cell crosses, those crosses split into rows, and a sorted list of other colors from the
 * same thread company. Construction runs the whole load once and fills the overridden properties
 * that this class and its base share. reset, scrollTo and redraw later write parts of that same
 * row back.
 */
package app.pattern.db

import app.drasanix.Pattern.BackStitch
import app.palette.seed.Cross
import app.palette.seed.PaletteColor
import app.palette.seed.Pattern
import app.palette.seed.PatternColor
import app.palette.seed.ColorDatabase
import app.palette.seed.SymbolRecord
import app.pattern.toHsv
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class PatternData(private val db: ColorDatabase, private val id: Int) :
    BasePattern("ec_pattern", id) {

    /**
     * Walks the comma-separated indexes one cell at a time, so the n-th cross pairs with
     * readyIndexes[n]. colorCard and readyIndexes must be loaded first. With no pattern loaded,
     * the result is an empty list.
     */
    private fun buildCrosses() : MutableList<Cross> {
        val src = pattern?.indexes ?: return ArrayList()
        val crosses = ArrayList<Cross>()

        // each entry is an index into the color card, -1 for an empty cell
        for ((n, entry) in src.split(",").withIndex()) {
            val index = entry.trim().toInt()
            // getOrNull returns null for -1 or any out-of-range index, so those cells become blank
            // white crosses instead of throwing. For example, indexes "0,-1" give a card-0 cross
            // and then a blank one.
            val found = colorCard.getOrNull(index) is PatternColor
            crosses.add(if (index != -1 && found) {
                val color = colorCard[index]
                Cross(color.symbol, color.color, color.textColor, readyIndexes[n])
            } else {
                Cross("", 0xFFFFFF, 0, false)
            })
        }

        return crosses
    }


    private fun emptyColor() : PaletteColor {
        return PaletteColor(-1, 0xFFFFFF, 0, "", "")
    }

    /**
     * Returns colors from the pattern's mouline company that the card lacks, compared by palette
     * number. They are ordered by the first value of toHsv, then by the second.
     */
    private fun loadAdditionalColors() : MutableList<PatternColor> {
        return db.use {
            val query = select("colors", "id", "color", "text_color", "palette_number", "title")
            val company = pattern?.mouline ?: ""
            return@use query
                .whereArgs("company={companyName}", "companyName" to company)
                .exec { parseList(classParser<PaletteColor>()) }.map { pColor ->
                    PatternColor(
                        pColor.id,
                        pColor.color,
                        pColor.textColor,
                        pColor.paletteNumber,
                        pColor.title,
                        0,
                        ""
                    )
                }.filter {b ->
                    !colorCard.map { it.paletteNumber }.contains(b.paletteNumber)
                }.sortedWith(compareBy({ it.color.toHsv()[0] }, { it.color.toHsv()[1] }))
                .toMutableList()
        }
    }

    /**
     * Fetches all listed colors in one query, then rebuilds the card in the order of the stored id
     * list, because the query's result order is not tied to that list.
     */
    private fun loadColorCard() : MutableList<PatternColor> {
        val all = db.use {
            val query = select("colors", "id", "color", "text_color", "palette_number", "title")
            return@use query
                .whereArgs("id IN (${pattern?.colors})")
                .exec {
                    parseList(classParser<PaletteColor>())
                }
        }
        val src = pattern?.colors ?: return ArrayList()
        val palette = ArrayList<PatternColor>()

        for ((n, colorId) in src.split(",").withIndex()) {
            // number of crosses that use this palette position
            val quantity = pattern?.indexes?.split(",")?.count { it == n.toString() } ?: 0
            // An id with no matching row keeps its slot as an emptyColor with id -1, so card
            // positions still line up with the indexes.
            val color = all.firstOrNull { it.id == colorId.toInt() } ?: emptyColor()
            // symbols[n] expects at least as many symbols as there are palette positions.
            palette.add(
                PatternColor(color.id, color.color, color.textColor, color.paletteNumber, color.title, quantity, symbols[n].sign)
            )
        }

        return palette
    }

    private fun loadPattern() {
        pattern = db.use {
            select("pattern")
                .columns(
                    "id", "width", "height", "colors",
                    "indexes", "mouline", "position","scale",
                    "scrollPosition", "source", "backstitches"
                )
                .whereArgs("id={id}", "id" to id)
                .exec {
                    parseOpt(classParser<Pattern>())
                }
        }
        // The order of these steps matters: symbols feed the card, the card and ready flags feed
        // the crosses, the crosses feed the rows, and the card is needed to filter the extra
        // colors. If no row exists, the lateinit properties stay unset.
        val p = pattern
        if (p != null) {
            symbols = loadSigns(db)
            colorCard = if (p.colors.isEmpty()) ArrayList() else loadColorCard()
            readyIndexes = loadReadyIndexes(db)
            crosses = buildCrosses()
            patternCrosses = splitRows(crosses, p.width)
            additionalPaletteColors = loadAdditionalColors()
            title = db.use {
                select("pattern", "title").whereArgs("id={id}", "id" to id).exec { parseOpt(classParser<String>()) }
            }
        }
    }

    /**
     * Drops card colors that no cross uses and renumbers each cross by matching its color value to
     * the first remaining color with that value. For example, a card [A count 2, B count 0, C
     * count 1] keeps [A, C], and a cross colored C is stored as 1.
     */
    override fun reset() {
        val usedColors = ArrayList<PatternColor>()

        colorCard.forEach {
            if (it.count > 0) {
                usedColors.add(it)
            }
        }

        val indexes = crosses.map {
            if (it.symbol != "") {
                usedColors.indexOfFirst { pColor -> it.color == pColor.color }
            } else {
                -1
            }
        }

        db.use {
            return@use update("pattern",
                "source" to pattern?.source,
                "indexes" to indexes.joinToString(","),
                "colors" to usedColors.joinToString(",") { it.id.toString() },
                "color_count" to usedColors.size
            ).whereArgs("id={id}", "id" to id).exec()
        }
    }

    /**
     * Saves only the view position, scroll offset and zoom.
     */
    override fun scrollTo(position: Int, scrollPosition: Int, scaleFactor: Float) {
        db.use {
            return@use update("pattern",
                "position" to position,
                "scrollPosition" to scrollPosition,
                "scale" to scaleFactor,
            ).whereArgs("id={id}", "id" to id).exec()
        }
    }

    override var pattern: Pattern? = null
    override lateinit var symbols: List<SymbolRecord>
    override lateinit var colorCard: MutableList<PatternColor>
    override lateinit var readyIndexes: List<Boolean>
    override lateinit var crosses: MutableList<Cross>
    override lateinit var patternCrosses: List<List<Cross>>
    override lateinit var additionalPaletteColors: MutableList<PatternColor>
    override var backstitches: List<BackStitch> = emptyList()

    /**
     * Sits after the property initializers, so pattern = null runs before loadPattern and does not
     * overwrite the loaded value.
     */
    init {
        loadPattern()
    }

    /**
     * Saves only the source column.
     */
    override fun redraw() {
        db.use {
            return@use update("pattern", "source" to pattern?.source)
                .whereArgs("id={id}", "id" to id).exec()
        }
    }
}
