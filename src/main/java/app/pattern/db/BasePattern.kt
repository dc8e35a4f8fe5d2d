/*
 * Keeps per-pattern progress in two SQLite tables, keyed by the pattern's type and id: stitch
 * ready flags go in ready_stitches and colour-card symbols in pattern_sign, each stored as one
 * comma-joined string. Saves try an update and insert only when no row changed, so repeated saves
 * reuse one row. Subclasses hold the in-memory state and supply drawing and scrolling.
 */
package app.pattern.db

import app.palette.seed.Cross
import app.palette.seed.Pattern
import app.palette.seed.PatternColor
import app.palette.seed.ColorDatabase
import app.palette.seed.SymbolRecord
import app.drasanix.Pattern.BackStitch
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

abstract class BasePattern(private val type: String, private val id: Int) {
    open var title: String? = null
    open var about: String? = null

    abstract val colorCard: MutableList<PatternColor>
    abstract var symbols: List<SymbolRecord>
    abstract var patternCrosses: List<List<Cross>>
    abstract var crosses: MutableList<Cross>
    abstract var backstitches: List<BackStitch>
    abstract var pattern: Pattern?
    abstract var readyIndexes: List<Boolean>
    abstract var additionalPaletteColors: MutableList<PatternColor>

    abstract fun redraw()
    abstract fun reset()
    abstract fun scrollTo(position: Int, scrollPosition: Int, scaleFactor: Float)

    fun saveReadyIndexes(db: ColorDatabase) {
        // Each cross becomes 1 or 0 in list order, so ready, not ready, ready is stored as
        // "1,0,1".
        val indexes = crosses.map { if (it.isReady) 1 else 0 }.joinToString(",")
        val result = db.use {
            update("ready_stitches", "ready_indexes" to indexes)
                    .whereArgs("(pattern_id={id}) and (pattern_type={_type})", "id" to id, "_type" to type)
                    .exec()
        }
        // No row was updated, so this pattern has none yet
        if (result == 0)
            db.use {
                insert("ready_stitches", "pattern_id" to id, "ready_indexes" to indexes, "pattern_type" to type)
            }
    }

    fun splitRows(line: List<Cross>, width: Int): List<List<Cross>> {
        // The row count uses integer division, so leftover crosses are dropped: ten crosses at
        // width 4 give rows 0–3 and 4–7, and the last two are lost. A width of 0 throws
        // ArithmeticException.
        return (1..line.size / width).map { line.subList((it - 1) * width, it * width) }
    }

    /**
     * Reverses saveReadyIndexes, turning "1,0,1" into true, false, true. The fallback list has one
     * entry per comma-separated item in pattern.indexes, or none when pattern or its indexes is
     * null.
     */
    fun loadReadyIndexes(db: ColorDatabase): List<Boolean> {
        val indexes = db.use {
            select("ready_stitches")
                    .whereArgs("(pattern_id={id}) and (pattern_type={_type})", "id" to id, "_type" to type)
                    .columns("ready_indexes", "pattern_id")
                    .exec(ReadyStitchesMapper)
        }?.indexes
        // Without a stored row every stitch starts as not ready
        return indexes?.let { it.split(",").map { i -> i.toInt() == 1 } }
                ?: List(pattern?.indexes?.split(",")?.size ?: 0) { false }
    }

    /**
     * Reads this pattern's saved signs through PatternSignQuery and the full symbol list through
     * SymbolsQuery, returning the full list when no row is saved. The unused-symbol test is a
     * substring check against the joined sign string.
     */
    fun loadSigns(db: ColorDatabase): List<SymbolRecord> {
        val sign = db.use {
            select("pattern_sign", "sign", "pattern_id")
                    .whereArgs("(pattern_id={id}) and (pattern_type={_type})", "id" to id, "_type" to type)
                    .exec(PatternSignQuery)
        }
        val allSymbols = db.use(SymbolsQuery)
        val patternSign = sign?.sign?.split(",")?.map { SymbolRecord(it) }
        // The pattern's own signs first, then up to eleven symbols it doesn't use
        return patternSign?.plus(allSymbols.filter { it.sign !in sign!!.sign }.take(11)) ?: allSymbols
    }

    fun saveSigns(db: ColorDatabase) {
        // Signs follow colour-card order, which loadSigns keeps when it splits them back.
        val signs = colorCard.joinToString(",") { it.symbol }
        val result = db.use {
            update("pattern_sign", "sign" to signs)
                    .whereArgs("(pattern_id={id}) and (pattern_type={_type})", "id" to id, "_type" to type)
                    .exec()
        }
        // No row was updated, so this pattern has none yet
        if (result == 0)
            db.use {
                insert("pattern_sign", "pattern_id" to id, "sign" to signs, "pattern_type" to type)
            }
    }
}
