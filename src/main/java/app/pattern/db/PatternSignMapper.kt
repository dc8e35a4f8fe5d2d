/*
 * Builds a PatternSign from a row map; getValue throws if the sign or pattern_id column is absent.
 */
package app.pattern.db

import app.pattern.core.data.PatternSign
import org.jetbrains.anko.db.MapRowParser

internal class PatternSignMapper : MapRowParser<PatternSign> {

    override fun parseRow(columns: Map<String, Any?>): PatternSign {
        val patternId = columns.getValue("pattern_id").toString().toInt()
        return PatternSign(columns.getValue("sign").toString(), patternId)
    }
}
