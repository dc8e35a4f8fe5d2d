/*
 * Parses the ready_stitches row into ReadyIndexes by constructor, matching the selected column
 * order, or yields null when no row matched.
 */
package app.pattern.db

import android.database.Cursor
import app.pattern.core.data.ReadyIndexes
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object ReadyStitchesMapper : (Cursor) -> ReadyIndexes? {
    override fun invoke(cursor: Cursor): ReadyIndexes? {
        return cursor.parseOpt(classParser<ReadyIndexes>())
    }
}
