package app.floss.input

import android.database.Cursor
import app.palette.seed.PaletteEntry
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

/**
 * This parses every row of the cursor into a PaletteEntry through Anko's class parser. Column
 * order must match the constructor.
 */
object PaletteCursorMapper : (Cursor) -> List<PaletteEntry> {
    override fun invoke(cursor: Cursor): List<PaletteEntry> {
        return cursor.parseList(classParser<PaletteEntry>())
    }

}
