/*
 * Checks how PaletteSeeder fills ColorDatabase from the bundled CSV assets, both on a new database
 * and on one made with the previous schema version. status() tells which of the two cases the
 * database opened in. Each firm's row count is compared with the line count of its asset file,
 * since every line is expected to become one row. The upgrade test writes the old tables by hand
 * before ColorDatabase opens the file, so that opening it takes the upgrade path.
 */
package app.palette.seed

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import com.zalnerio.easycrossapp.MainActivity
import com.zalnerio.easycrossapp.R
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaletteSeederTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each line of an asset is expected to become one row, so line counts are the expected row
     * counts.
     */
    private fun lines(asset: String) = app.assets.open(asset).bufferedReader().readLines().size

    /**
     * The company is passed as a named argument, so it is bound as a value.
     */
    private fun count(company: String) = ColorDatabase.getInstance(app).use {
        select("colors", "id").whereArgs("company={c}", "c" to company).exec { count }
    }

    @Test
    fun firstLaunchSeedsEveryFirmAndTheSymbols() {
        val db = ColorDatabase.getInstance(app)
        // "created_db" means this open created the file; seeding happens only after this check.
        assertEquals("created_db", db.use { db.status() })

        PaletteSeeder.seedDatabase(app)

        // Gamma is seeded from two files, so its count is the sum of both.
        assertEquals(lines("g_1.csv") + lines("g_2.csv"), count("gamma"))
        // The firm name is each assertion's message, so a failure names the firm.
        listOf("p.csv" to "pnk", "a.csv" to "anchor", "d.csv" to "dmc", "m.csv" to "madeira", "d_w.csv" to "dmc_wool")
            .forEach { (file, company) -> assertEquals(company, lines(file), count(company)) }
        // The symbols go to the symbol table, one row per line of symbols.csv.
        assertEquals(lines("symbols.csv"), db.use { select("symbol").exec { count } })
        // Black gets its L*a*b* values and the light text colour.
        val black = db.use {
            select("colors", "l", "text_color").whereArgs("company='dmc' and palette_number='310'")
                .exec { moveToFirst(); getDouble(0) to getInt(1) }
        }
        // Pure black has L* of about 0, within 0.01, and text_color 1.
        assertEquals(0.0, black.first, 0.01)
        assertEquals(1, black.second)
    }

    @Test
    fun upgradeMovesTheOldDmcAsideSeedsAnchorMadeiraAndDmcAndKeepsOldPatternsOpening() {
        // A database of the previous version: an older colors table holding one dmc colour, and an
        // older pattern table holding one pattern.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB_NAME).apply { parentFile?.mkdirs() }, null).apply {
            // This older colors table has no l, a, b or text_color columns, so the upgrade has to
            // add them.
            execSQL("CREATE TABLE colors (id INTEGER PRIMARY KEY AUTOINCREMENT, color INTEGER, palette_number TEXT, title TEXT, company TEXT)")
            execSQL("CREATE TABLE symbol (id INTEGER PRIMARY KEY AUTOINCREMENT, sign TEXT)")
            execSQL("INSERT INTO colors (color, palette_number, title, company) VALUES (0, '310', 'Black', 'dmc')")
            execSQL("INSERT INTO colors (color, palette_number, title, company) VALUES (0, '0730', 'Pink', 'gamma')")
            execSQL("CREATE TABLE pattern (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, source TEXT, mouline TEXT, " +
                "width INTEGER, height INTEGER, color_count INTEGER, created TEXT, colors TEXT, indexes TEXT)")
            execSQL("INSERT INTO pattern (title, source, mouline, width, height, color_count, created, colors, indexes) " +
                "VALUES ('Old rose', '', 'dmc', 1, 1, 1, '01.01.2020 10:00', '1', '0')")
            // A stored version one below DB_VERSION makes the helper run its upgrade when
            // ColorDatabase opens the file.
            version = DB_VERSION - 1
            close()
        }
        val db = ColorDatabase.getInstance(app)
        // "upgraded_db" means the open ran the upgrade and not the create.
        assertEquals("upgraded_db", db.use { db.status() })

        PaletteSeeder.upgradeColors(app)

        // The one older dmc row now sits under dmc_old.
        assertEquals(1, count("dmc_old"))
        // g_2.csv brings its own 0730, so the older one is moved aside.
        assertEquals(1, count("gamma_old"))
        assertEquals(lines("a.csv"), count("anchor"))
        assertEquals(lines("m.csv"), count("madeira"))
        assertEquals(lines("d.csv"), count("dmc"))

        // Anchor rows now exist, so a second upgrade renames and seeds none of them again.
        PaletteSeeder.upgradeColors(app)
        // The counts are unchanged after the second run: one dmc_old row and one row per asset
        // line.
        assertEquals(listOf(1, lines("a.csv"), lines("d.csv")), listOf("dmc_old", "anchor", "dmc").map(::count))

        // The main screen reads the old row, with the columns the upgrade added, onto its card.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The pattern row written before the upgrade is read by the main screen, and its
        // last-pattern card is shown.
        assertEquals("Old rose", main.findViewById<TextView>(R.id.titleView).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lastPatternLayout).visibility)
    }
}
