/*
 * Checks the blank-grid form. create fills in the title, width and height and presses create, and
 * rows reads every stored pattern row back as strings. A valid form is expected to store one row,
 * open that row's detail screen and finish the form. A size out of range is expected to mark both
 * fields and store nothing.
 */
package app.pattern.settings

import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import app.palette.seed.ColorDatabase
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.create_pattern_new.NewPatternActivity
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewPatternSettingsTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun create(title: String, width: String, height: String): NewPatternActivity {
        val activity = Robolectric.buildActivity(NewPatternActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.patternTitleView).setText(title)
        activity.findViewById<EditText>(R.id.widthPatternView).setText(width)
        activity.findViewById<EditText>(R.id.lengthPatternView).setText(height)
        activity.findViewById<View>(R.id.createPatternButton).performClick()
        return activity
    }

    private fun rows(): List<List<String?>> = ColorDatabase.getInstance(context).use {
        select("pattern", "id", "title", "width", "height", "colors", "indexes").exec {
            // Sizes the list by the cursor's count and moves to the next row before each read, so
            // rows come in cursor order.
            List(count) { moveToNext(); List(6) { i -> getString(i) } }
        }
    }

    @Test
    fun blankPatternIsStoredAndOpened() {
        // The title " rose " is expected to be stored trimmed and capitalised.
        val activity = create(" rose ", "30", "40")

        val row = rows().single()
        // The colors column is empty because a blank pattern has no floss yet.
        assertEquals(listOf("Rose", "30", "40", ""), row.subList(1, 5))
        val cells = row[5]!!.split(",")
        // 30 times 40 gives 1200 cells, each holding -1, with no colour index.
        assertEquals(1200, cells.size)
        assertTrue(cells.all { it == "-1" })
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(PatternDetailActivity::class.java.name, detail.component?.className)
        // The detail screen is given the new row's id.
        assertEquals(row[0]!!.toInt(), detail.getIntExtra("id", -1))
        assertEquals("ec_pattern", detail.getStringExtra("pattern_type"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sizeOutOfRangeMarksBothFieldsAndStoresNothing() {
        // 19 is below 20 and 401 is above 400, so both fields are out of range.
        val activity = create("", "19", "401")

        // The message is formatted with the bounds 20 and 400.
        val error = context.getString(R.string.pattern_setting_error, 20, 400)
        assertEquals(error, activity.findViewById<EditText>(R.id.widthPatternView).error)
        assertEquals(error, activity.findViewById<EditText>(R.id.lengthPatternView).error)
        assertEquals(emptyList<Any>(), rows())
        // Nothing is started when the form is refused.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
