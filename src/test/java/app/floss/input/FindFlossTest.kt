/*
 * Checks the find-floss screen against colours written straight into the colors table. addColor
 * stores each colour with L*a*b* values from ColorUtils, and start opens the activity and runs
 * pending main-looper work. shown returns whichever fragment sits in the empty container, and
 * numbers reads palette numbers from the FlossAdapter's items. One test narrows the grid by typing
 * until a single match opens the result fragment; the other taps a colour and waits for its
 * nearest colours.
 */
package app.floss.input

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.palette.seed.ColorDatabase
import com.google.android.material.textfield.TextInputEditText
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.find_floss.FindFlossActivity
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FindFlossTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * ColorUtils.colorToLAB fills lab as L, a, b in that order, which go into the l, a and b
     * columns.
     */
    private fun addColor(number: String, company: String, color: Int) {
        val lab = DoubleArray(3).also { ColorUtils.colorToLAB(color, it) }
        ColorDatabase.getInstance(app).use {
            insert("colors", "color" to color, "l" to lab[0], "a" to lab[1], "b" to lab[2],
                "text_color" to 0, "palette_number" to number, "title" to "T$number", "company" to company)
        }
    }

    private fun start(): FindFlossActivity =
        Robolectric.buildActivity(FindFlossActivity::class.java).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun shown(activity: FindFlossActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_empty_container)

    /**
     * Reads the adapter's items rather than child views, so rows that are not laid out still
     * count.
     */
    private fun numbers(list: RecyclerView): List<String> =
        (0 until list.adapter!!.itemCount).map { (list.adapter as FlossAdapter).getItem(it)!!.paletteNumber }

    @Test
    fun typingNarrowsTheGridAndASingleMatchOpensTheResult() {
        addColor("310", "dmc", 0x000000)
        addColor("3100", "gamma", 0x111111)
        addColor("150", "anchor", 0x222222)
        // The dmc_old row is expected to be missing from the grid.
        addColor("3101", "dmc_old", 0x333333)
        val activity = start()
        val grid = shown(activity)!!.requireView()
        val list = grid.findViewById<RecyclerView>(R.id.flossList)
        val input = grid.findViewById<TextInputEditText>(R.id.flossNumber)
        // Only the firms of FLOSS_LIST are listed.
        assertEquals(setOf("310", "3100", "150"), numbers(list).toSet())

        // A number matches anywhere in the floss number. A card tapped before the list is laid out
        // again opens nothing.
        val card = list.getChildAt(0)
        // "10" occurs in "310" and "3100" but not in "150", so two remain and the grid stays on
        // screen.
        input.setText("10")
        card.performClick()
        assertEquals(setOf("310", "3100"), numbers(list).toSet())
        assertTrue(shown(activity) is FlossNumberFragment)

        // "100" occurs only in "3100", a single match; idling runs the fragment swap to the result
        // screen.
        input.setText("100")
        shadowOf(Looper.getMainLooper()).idle()
        val result = shown(activity)
        assertTrue(result is FlossByNumberResultFragment)
        val info = result!!.requireView().findViewById<TextView>(R.id.flossInfo).text.toString()
        // The info text is also the failure message, so a mismatch shows what was displayed; the
        // firm is expected to show as "Gamma" for company "gamma".
        assertTrue(info, info.startsWith("3100 Gamma"))
    }

    @Test
    fun aTappedColourListsTheTenNearestOthersNearestFirst() {
        val firms = listOf("dmc", "gamma", "pnk", "anchor", "madeira", "dmc_wool")
        addColor("310", "dmc", 0x000000)
        // Greys from light to dark, so neither the row order nor the firm order is the nearest order.
        for (level in 12 downTo 1) addColor("g$level", firms[level % firms.size], level * 0x101010)
        // Same colour as 310 but under dmc_old, so it must not appear among the results.
        addColor("old", "dmc_old", 0x000000)
        val activity = start()
        val grid = shown(activity)!!.requireView().findViewById<RecyclerView>(R.id.flossList)
        // Scrolling to black's position first makes sure a view holder exists there to click.
        val black = numbers(grid).indexOf("310")
        grid.scrollToPosition(black)
        shadowOf(Looper.getMainLooper()).idle()
        grid.findViewHolderForAdapterPosition(black)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val results = shown(activity)!!.requireView().findViewById<RecyclerView>(R.id.resultList)
        // Polls for up to ten seconds, 20 ms apart, idling the main looper so that the result
        // posted by the search reaches the adapter.
        val deadline = System.currentTimeMillis() + 10_000
        while (results.adapter!!.itemCount == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Ten greys from g1 to g10, darkest first; black itself, dmc_old's black and the two
        // lightest greys are left out.
        assertEquals((1..10).map { "g$it" }, numbers(results))
    }
}
