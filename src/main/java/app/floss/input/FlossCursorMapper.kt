/*
 * Turns every cursor row into a ColorEntry through Anko's class parser, for use in findPaletteIds.
 */
package app.floss.input

import android.database.Cursor
import app.palette.seed.ColorEntry
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FlossCursorMapper : (Cursor) -> List<ColorEntry> {
    override fun invoke(cursor: Cursor): List<ColorEntry> {
        return cursor.parseList(classParser<ColorEntry>())
    }

}
