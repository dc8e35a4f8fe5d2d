/*
 * Selects the sign column of every symbol row as SymbolRecords; loadSigns runs it through db.use
 * to get the full list.
 */
package app.pattern.db

import android.database.sqlite.SQLiteDatabase
import app.palette.seed.SymbolRecord
import org.jetbrains.anko.db.select

internal object SymbolsQuery : (SQLiteDatabase) -> List<SymbolRecord> {
    override fun invoke(database: SQLiteDatabase): List<SymbolRecord> {
        return database
                .select("symbol", "sign")
                .exec(SymbolsMapper)
    }
}
