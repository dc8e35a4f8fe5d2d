/*
 * Exercises CalculatorsActivity, whose "tab" extra picks the calculator. Tab 0 gives the fabric
 * size for a pattern, 1 the crosses a piece of fabric holds, 2 the thread length and 3 the linen
 * size. open builds the activity with that extra through the whole start-up. calculate fills the
 * given fields, presses the calculate button and returns the result view that each test reads.
 */
package com.zalnerio.easycrossapp.calculator

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.zalnerio.easycrossapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CalculatorsActivityTest {

    /**
     * Each test starts from a fresh activity; tab 3 can be reached through this extra or by
     * selecting the tab afterwards, as the linen test does.
     */
    private fun open(tab: Int): ActivityController<CalculatorsActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), CalculatorsActivity::class.java)
            .putExtra("tab", tab)
        return Robolectric.buildActivity(CalculatorsActivity::class.java, intent).setup()
    }

    /** Fills the fields (id to text), presses the button and returns the result view. */
    private fun calculate(activity: CalculatorsActivity, vararg fields: Pair<Int, String>): TextView {
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<View>(R.id.calculateButton).performClick()
        return activity.findViewById(R.id.resultView)
    }

    @Test
    fun aidaGivesFabricSizeAndKeepsItAcrossRecreation() {
        val controller = open(0)
        val result = calculate(controller.get(), R.id.canvasNumberView to "14",
            R.id.lengthPatternView to "140", R.id.widthPatternView to "70")
        // At count 14, 140 and 70 crosses span 10 and 5 inches, which is 25.4 and 12.7 cm; the
        // expected result is 26 and 13.
        val expected = controller.get().getString(R.string.calculate_result, 26, 13)
        assertEquals(expected, result.text.toString())
        assertEquals(View.VISIBLE, result.visibility)

        // recreate goes through saving and restoring instance state, so both the text and the
        // visibility of the result must carry over.
        controller.recreate()
        val restored = controller.get().findViewById<TextView>(R.id.resultView)
        assertEquals(expected, restored.text.toString())
        assertEquals(View.VISIBLE, restored.visibility)
    }

    @Test
    fun crossGivesCrossesOnFabric() {
        val activity = open(1).get()
        val result = calculate(activity, R.id.canvasNumberView to "14",
            R.id.lengthCanvasView to "30", R.id.widthCanvasView to "20")
        // 30 cm is 11.81 inches, and times 14 that is 165.4; 20 cm gives 110.2. The expected
        // result is 165 and 110.
        assertEquals(activity.getString(R.string.calculate_cross_result, 165, 110), result.text.toString())
    }

    @Test
    fun flossGivesThreadLength() {
        val activity = open(2).get()
        // a cross of count 14 takes 2 * (0.181 + 0.257) cm; twice that for 100 crosses is 175.2
        val result = calculate(activity, R.id.canvasNumberView to "14",
            R.id.crossCountView to "100", R.id.additionalView to "2")
        assertEquals(activity.getString(R.string.floss_length_result, 175), result.text.toString())
    }

    @Test
    fun linenTabSelectedGivesLinenSize() {
        val activity = open(0).get()
        activity.findViewById<TabLayout>(R.id.calculatorTabs).getTabAt(3)!!.select()
        // Runs the work posted by the tab selection before the linen fields are filled.
        shadowOf(Looper.getMainLooper()).idle()
        // count 32 over 2 threads is 6.3 crosses per cm: 100 and 50 crosses need 15.9 and 7.9 cm
        val result = calculate(activity, R.id.canvasNumberView to "32", R.id.stringInCrossView to "2",
            R.id.lengthPatternView to "100", R.id.widthPatternView to "50")
        assertEquals(activity.getString(R.string.calculate_result, 16, 8), result.text.toString())
    }

    @Test
    fun emptyAndZeroFieldsAreMarkedAndNothingIsComputed() {
        val activity = open(3).get()
        // The thread count is 0 and the pattern width is left empty. Only these two fields must
        // get the input_value error; the valid count gets none, and the result stays invisible
        // with no text.
        val result = calculate(activity, R.id.canvasNumberView to "32", R.id.stringInCrossView to "0",
            R.id.lengthPatternView to "100")
        val inputValue = activity.getString(R.string.input_value)
        assertEquals(inputValue, activity.findViewById<EditText>(R.id.stringInCrossView).error.toString())
        assertEquals(inputValue, activity.findViewById<EditText>(R.id.widthPatternView).error.toString())
        assertNull(activity.findViewById<EditText>(R.id.canvasNumberView).error)
        assertEquals(View.INVISIBLE, result.visibility)
        assertEquals("", result.text.toString())
    }
}
