package com.zalnerio.easycrossapp

import android.app.Application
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
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun started(activity: MainActivity, viewId: Int): Intent {
        activity.findViewById<View>(viewId).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun menuButtonsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(CreatePatternMenu::class.java.name, started(activity, R.id.createPatternMenu).component?.className)
        listOf(R.id.calculatorsMenu to CalculatorsActivity::class.java, R.id.findFlossMenu to FindFlossActivity::class.java)
            .forEach { (button, screen) ->
                val intent = started(activity, button)
                assertEquals(screen.name, intent.component?.className)
                assertEquals(0, intent.getIntExtra("tab", -1))
            }
        assertEquals(MyPatternsActivity::class.java.name, started(activity, R.id.myPatternsMenu).component?.className)
    }

    @Test
    fun cardShowsTheLastPatternHidesItWhenRemovedAndShowsItAgainWhenRestored() {
        ColorDatabase.getInstance(app).use {
            insert("pat_pattern", "id" to 4, "title" to "Roses", "source" to "", "mouline" to "gamma",
                "width" to 30, "height" to 40, "color_count" to 12, "pattern_type" to "pat_pattern", "is_remove" to 0)
        }
        app.getSharedPreferences("last_pattern", 0).edit().putInt("id", 4).putString("pattern_type", "pat_pattern").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val card = activity.findViewById<View>(R.id.lastPatternLayout)
        assertEquals("Roses", activity.findViewById<TextView>(R.id.titleView).text)
        assertEquals(activity.getString(R.string.pattern_about, 30, 40, 12, "Gamma"),
            activity.findViewById<TextView>(R.id.patternInfoView).text)
        val opened = started(activity, R.id.lastPatternLayout)
        assertEquals(PatternDetailActivity::class.java.name, opened.component?.className)
        assertEquals(4, opened.getIntExtra("id", -1))
        assertEquals("pat_pattern", opened.getStringExtra("pattern_type"))

        fun setRemoved(flag: Int) {
            ColorDatabase.getInstance(app).use { execSQL("UPDATE pat_pattern SET is_remove = ?", arrayOf(flag)) }
            controller.pause().resume()
        }
        setRemoved(1)
        assertEquals(View.INVISIBLE, card.visibility)
        setRemoved(0)
        assertEquals(View.VISIBLE, card.visibility)
        ColorDatabase.getInstance(app).use { execSQL("DELETE FROM pat_pattern") }
        controller.pause().resume()
        assertEquals(View.INVISIBLE, card.visibility)
    }
}
