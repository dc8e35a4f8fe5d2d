/*
 * Parses at most one PatternSign row through PatternSignMapper, yielding null when the cursor is
 * empty.
 */
package app.pattern.db

import android.database.Cursor
import app.pattern.core.data.PatternSign
import org.jetbrains.anko.db.parseOpt

internal object PatternSignQuery : (Cursor) -> PatternSign? {

    override fun invoke(cursor: Cursor): PatternSign? {
        return cursor.parseOpt(PatternSignMapper())
    }
}
