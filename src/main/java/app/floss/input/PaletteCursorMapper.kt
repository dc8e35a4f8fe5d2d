package app.floss.input

import android.database.Cursor
import app.palette.seed.SeedColor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

/**
 * This parses every row of the cursor into a SeedColor through Anko's class parser. Column
 * order must match the constructor.
 */
object PaletteCursorMapper : (Cursor) -> List<SeedColor> {
    override fun invoke(cursor: Cursor): List<SeedColor> {
        return cursor.parseList(classParser<SeedColor>())
    }

}
