/*
 * Checks MainActivity's navigation: each menu button must start its screen with the right "tab"
 * extra. The last-pattern card must show the pattern named in the "last_pattern" preferences, open
 * it on a click, and hide or show itself as that database row changes between a pause and a
 * resume.
 */
package com.zalnerio.easycrossapp

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.palette.seed.ColorDatabase
import com.zalnerio.easycrossapp.calculator.CalculatorsActivity
import com.zalnerio.easycrossapp.create_pattern_menu.CreatePatternMenu
import com.zalnerio.easycrossapp.find_floss.FindFlossActivity
import com.zalnerio.easycrossapp.my.MyPatternsActivity
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clicks the view and returns the next intent Robolectric recorded as started, so the intents
     * are read back in click order.
     */
    private fun MainActivity.click(viewId: Int): Intent {
        findViewById<View>(viewId).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun menuButtonsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = listOf(R.id.createPatternMenu, R.id.calculatorsMenu, R.id.findFlossMenu, R.id.myPatternsMenu)
            .map { activity.click(it) }
        assertEquals(listOf(CreatePatternMenu::class.java, CalculatorsActivity::class.java, FindFlossActivity::class.java,
            MyPatternsActivity::class.java).map { it.name }, started.map { it.component?.className })
        // Calculators and floss search are opened at tab 0; the other two screens get no "tab"
        // extra, which is read here as -1.
        assertEquals(listOf(-1, 0, 0, -1), started.map { it.getIntExtra("tab", -1) })
    }

    @Test
    fun cardShowsTheLastPatternHidesItWhenRemovedOrGoneAndShowsItWhenRestored() {
        ColorDatabase.getInstance(app).use {
            insert("pat_pattern", "id" to 4, "title" to "Roses", "source" to "", "mouline" to "gamma",
                "width" to 30, "height" to 40, "color_count" to 12, "pattern_type" to "pat_pattern", "is_remove" to 0)
        }
        // Uses commit, not apply, so the preference is written before the activity reads it during
        // setup.
        app.getSharedPreferences("last_pattern", 0).edit().putInt("id", 4).putString("pattern_type", "pat_pattern").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("Roses", activity.findViewById<TextView>(R.id.titleView).text)
        // The stored mouline "gamma" is expected to appear capitalised as "Gamma" in the info
        // text.
        assertEquals(activity.getString(R.string.pattern_about, 30, 40, 12, "Gamma"),
            activity.findViewById<TextView>(R.id.patternInfoView).text)
        val opened = activity.click(R.id.lastPatternLayout)
        assertEquals(PatternDetailActivity::class.java.name, opened.component?.className)
        assertEquals(4, opened.getIntExtra("id", -1))
        assertEquals("pat_pattern", opened.getStringExtra("pattern_type"))

        // Each change is followed by a pause and a resume. After that the card must be invisible
        // while the row is marked removed, visible again once unmarked, and invisible once the row
        // is gone.
        listOf("UPDATE pat_pattern SET is_remove = 1" to View.INVISIBLE, "UPDATE pat_pattern SET is_remove = 0" to View.VISIBLE,
            "DELETE FROM pat_pattern" to View.INVISIBLE).forEach { (change, visibility) ->
            ColorDatabase.getInstance(app).use { execSQL(change) }
            controller.pause().resume()
            assertEquals(visibility, activity.findViewById<View>(R.id.lastPatternLayout).visibility)
        }
    }
}
