/*
 * Drives ImportPatActivity under Robolectric with real files in the cache directory and checks
 * what a .pat import stores, opens and shows. pick writes the file, clicks the load area and
 * answers the document picker it expects to be started. It then drains the main looper so that
 * work posted there is finished before the checks. The tests cover a valid file stored in
 * pat_pattern with its detail screen opened, a broken .pat file, a file of another format, and
 * PatFileParser's isValid on single-field faults.
 */
package app.drasanix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.palette.seed.ColorDatabase
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.pat.ImportPatActivity
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import java.io.File
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatImportTest {
    /**
     * A grid 3 wide and 2 high, so six cell entries, each an index into the two colours or -1. The
     * second colour's name holds a comma, and the backstitch line has seven fields ending in a hex
     * colour.
     */
    private val rose = """
        title: Rose
        about: A small rose: red and green
        firm: dmc
        width: 3
        height: 2
        color: FF0000,321,Red
        color: 00FF00,699,Green, dark
        cells: 0,1,-1,1,0,0
        backstitch: 0,0,2,1,1,9,000000
    """.trimIndent()

    /** Opens the screen, taps the load area and answers the picker with the file. */
    private fun pick(name: String, text: String): Activity {
        val activity = Robolectric.buildActivity(ImportPatActivity::class.java).setup().get()
        val file = File(activity.cacheDir, name).apply { writeText(text) }
        activity.findViewById<View>(R.id.loadFileLayout).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idling runs whatever the result handling posted to the main thread before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Counts every row of pat_pattern, so it is zero only when nothing was stored.
     */
    private fun rowCount(activity: Activity) =
        ColorDatabase.getInstance(activity).use { select("pat_pattern", "id").exec { count } }

    @Test
    fun validFileIsStoredAndItsDetailOpens() {
        val activity = pick("rose.pat", rose)

        val detail = shadowOf(activity).nextStartedActivity
        // The detail screen is asked for with the table name as the pattern type and the new row's
        // id, and the import screen closes.
        assertEquals(PatternDetailActivity::class.java.name, detail.component?.className)
        assertEquals("pat_pattern", detail.getStringExtra("pattern_type"))
        assertTrue(activity.isFinishing)
        val id = detail.getIntExtra("id", 0)
        val row = ColorDatabase.getInstance(activity).use {
            select("pat_pattern", "width", "height", "colors", "indexes", "backstitches", "about", "mouline", "source")
                .whereArgs("id={id}", "id" to id)
                .exec { moveToFirst(); List(columnCount) { getString(it) } }
        }
        // Colours are stored as index,hex,code,name entries joined by ";", keeping the comma in
        // "Green, dark". The last column, source, is checked separately as the path of an existing
        // file.
        assertEquals(listOf("3", "2", "0,FF0000,321,Red;1,00FF00,699,Green, dark", "0,1,-1,1,0,0",
            "0,0,2,1,1,9,000000", "A small rose: red and green", "dmc"), row.dropLast(1))
        assertTrue(File(row.last()).exists())
        // The stored forms read back as PatternRecord reads them
        val green = Pattern.PaletteEntry.parse(row[2].split(";")[1])
        // Reading back restores the index, the colour as an int (hex 00FF00), the code and the
        // full name.
        assertEquals(listOf(1, 0x00FF00, "699", "Green, dark"), listOf(green.index, green.color, green.code, green.name))
        val line = Pattern.BackStitch.parse(row[4])
        // The hex 000000 reads back as colour 0.
        assertEquals(listOf(0, 0, 2, 1, 1, 9, 0), listOf(line.startX, line.startY, line.endX, line.endY, line.startPoint, line.endPoint, line.color))
    }

    @Test
    fun brokenPatFileShowsTheParsingErrorAndStoresNothing() {
        // Five cells for a 3 by 2 grid is one short.
        val activity = pick("rose.pat", rose.replace("cells: 0,1,-1,1,0,0", "cells: 0,1,-1,1,0"))

        assertEquals(activity.getString(R.string.pat_parsing_error),
            activity.findViewById<TextView>(R.id.attentionTextView).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sendPatEmailButton).visibility)
        // The screen stays open and the load area keeps its listener, so another file can be
        // tried.
        assertFalse(activity.isFinishing)
        assertEquals(0, rowCount(activity))
        assertTrue(activity.findViewById<View>(R.id.loadFileLayout).hasOnClickListeners())
    }

    @Test
    fun otherFileShowsTheWrongFormatMessageAndCanBePickedAgain() {
        val activity = pick("notes.txt", "just some notes")

        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.pat_wrong_format), snackbarText.text.toString())
        // Unlike the parse error, the wrong-format case hides the email button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sendPatEmailButton).visibility)
        assertTrue(activity.findViewById<View>(R.id.loadFileLayout).hasOnClickListeners())
    }

    @Test
    fun aFileMissingAFieldOrPointingPastThePaletteDoesNotParse() {
        // In order: no about line, index 2 past the two colours, -2 below the -1 empty mark, a ";"
        // inside a colour line, a four-field backstitch and a non-numeric width.
        val broken = listOf(
            rose.replace("about: A small rose: red and green\n", ""),
            rose.replace("cells: 0,1,-1,1,0,0", "cells: 0,1,2,1,0,0"),
            rose.replace("cells: 0,1,-1,1,0,0", "cells: 0,1,-2,1,0,0"),
            rose.replace(",Red", ",Red;Rose"),
            rose.replace("backstitch: 0,0,2,1,1,9,000000", "backstitch: 0,0,2,1"),
            rose.replace("width: 3", "width: three")
        )
        val app = RuntimeEnvironment.getApplication()
        fun isValid(text: String) = PatFileParser(app, Uri.fromFile(File(app.cacheDir, "a.pat").apply { writeText(text) })).isValid
        broken.forEach { assertFalse(it, isValid(it)) }
        // A file with its backstitch line removed still parses, so that line is optional.
        assertTrue(isValid(rose.replace("backstitch: 0,0,2,1,1,9,000000", "")))
    }
}
