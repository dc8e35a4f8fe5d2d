/*
 * Exercises the org.jetbrains.anko.db helpers (insert, select, update, delete, transaction and
 * classParser) on ColorDatabase's own tables. Every call goes through db.use, which keeps one open
 * database for nested callers and closes it when the outermost call ends. The tests check that
 * classParser fills a constructor by column position, that named arguments are bound as values,
 * and that a failing transaction leaves no rows.
 */
package app.palette.seed

import android.app.Application
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The query library on the app's own tables. */
@RunWith(RobolectricTestRunner::class)
class QueryLibraryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = ColorDatabase.getInstance(app)

    /**
     * Colour 0 and title "t" are filler; the tests read only palette_number and company.
     */
    private fun addColor(number: String, company: String) = db.use {
        insert("colors", "color" to 0, "palette_number" to number, "title" to "t", "company" to company)
    }

    /**
     * Ordering by palette_number makes list comparisons independent of row order.
     */
    private fun numbers(company: String) = db.use {
        select("colors").column("palette_number").whereArgs("company={c}", "c" to company)
            .orderBy("palette_number").exec { parseList(classParser<String>()) }
    }

    @Test
    fun classParserFillsTheConstructorInColumnOrder() {
        val id = db.use {
            // Passing null writes SQL NULL into those columns.
            insert("pattern", "width" to 20, "height" to 30, "colors" to "4,5", "indexes" to "0,-1",
                "mouline" to "dmc", "scale" to 1.5, "source" to null,
                "position" to null, "scrollPosition" to null)
        }
        val pattern = db.use {
            // The columns are listed in the order of Pattern's constructor parameters; classParser
            // fills by position, so reordering them changes which field gets which value.
            select("pattern").columns("id", "width", "height", "colors", "indexes", "mouline", "position",
                "scale", "scrollPosition", "source", "backstitches")
                .whereArgs("id={id}", "id" to id).exec { parseOpt(classParser<Pattern>()) }
        }
        // INTEGER gives Int, REAL gives Float, NULL gives null.
        assertEquals(Pattern(id.toInt(), 20, 30, "4,5", "0,-1", "dmc", null, 1.5f, null, null, null), pattern)
    }

    /**
     * color holds NULL while ColorValue takes a non-null number, so parsing is expected to throw
     * IllegalStateException.
     */
    @Test(expected = IllegalStateException::class)
    fun classParserRefusesNullForANonNullNumber() {
        db.use { insert("colors", "palette_number" to "1", "color" to null) }
        db.use { select("colors", "color").exec { parseList(classParser<ColorValue>()) } }
    }

    @Test
    fun namedValuesAreBoundAsValues() {
        addColor("1", "dmc")
        addColor("2", "it's")
        // A quote in a value and text that would widen the query stay values.
        assertEquals(listOf("2"), numbers("it's"))
        // This text would make the where clause always true if it were pasted into the SQL, so as
        // a bound value it matches no company.
        assertEquals(emptyList<String>(), numbers("x' or '1'='1"))

        val updated = db.use {
            // n is the Int 1, compared against the text "1" in palette_number, and is still
            // expected to match that one row.
            update("colors", "company" to "dmc_old").whereArgs("company={c} and palette_number={n}", "c" to "dmc", "n" to 1).exec()
        }
        assertEquals(1, updated)
        assertEquals(listOf("1"), numbers("dmc_old"))

        // delete returns the number of rows it removed, here the single "it's" row.
        assertEquals(1, db.use { delete("colors", "company={c}", "c" to "it's") })
        assertEquals(emptyList<String>(), numbers("it's"))
        // No row has id 99, so parseOpt gives null instead of throwing.
        assertNull(db.use { select("colors").whereArgs("id={id}", "id" to 99).exec { parseOpt(classParser<PatternRow>()) } })
    }

    @Test
    fun useKeepsTheDatabaseOpenForNestedCallersAndClosesAfterTheLast() {
        // The inner use must not close the database that the outer block is still using; returning
        // it lets isOpen be checked after the outer use ends.
        val outer = db.use {
            db.use { addColor("1", "dmc") }
            assertTrue(isOpen)
            this
        }
        assertFalse(outer.isOpen)
    }

    @Test
    fun aFailingTransactionWritesNothing() {
        // runCatching swallows the error("stop") so that the empty result can be checked
        // afterwards.
        runCatching {
            db.use { transaction { insert("colors", "company" to "dmc"); error("stop") } }
        }
        assertEquals(emptyList<String>(), numbers("dmc"))
    }
}
