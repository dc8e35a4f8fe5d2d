/*
 * Parses every cursor row into a SymbolRecord by constructor, returning an empty list when there
 * are no rows.
 */
package app.pattern.db

import android.database.Cursor
import app.palette.seed.SymbolRecord
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object SymbolsMapper : (Cursor) -> List<SymbolRecord> {
    override fun invoke(cursor: Cursor): List<SymbolRecord> {
        return cursor.parseList(classParser<SymbolRecord>())
    }
}
