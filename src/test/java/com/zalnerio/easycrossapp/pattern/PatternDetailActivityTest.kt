/*
 * Opens the fixture pattern in PatternDetailActivity and drives it through touches on its page
 * grid, menu items passed to onOptionsItemSelected, and clicks in its colour card and palette
 * lists. The helpers turn a column and row into a touch point on 50 pixel cells, read a stored
 * value back, list the card's floss numbers with counts and take a page's bitmap. Results are
 * checked in the views, in PatternDetailActivity.editor, in the "last_pattern" preferences and in
 * the rows the activity writes when it saves or pauses.
 */
package com.zalnerio.easycrossapp.pattern

import android.app.Application
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.palette.seed.ColorDatabase
import app.pattern.palette.PaletteColorAdapter
import app.pattern.palette.PaletteEditorFragment
import app.pattern.palette.SelectPaletteFragment
import app.ui.cards.FlossColorAdapter
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.pattern.PatternFixture.idle
import com.zalnerio.easycrossapp.pattern.PatternFixture.item
import java.io.File
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class PatternDetailActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun storePattern() = PatternFixture.store(app)

    /**
     * Sends a down and an up event 10 pixels into the cell, inside cells of 50; for example,
     * column 2, row 1 is touched at (110, 60).
     */
    private fun tap(view: View, column: Int, row: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, column * 50f + 10, row * 50f + 10, 0)) }

    /**
     * Returns the first column of the first row as text; a query with no rows makes getString
     * throw.
     */
    private fun stored(sql: String): String = ColorDatabase.getInstance(app).use {
        rawQuery(sql, null).use { it.moveToFirst(); it.getString(0) }
    }

    /** Marks the card's second colour for replacing and opens the replace dialog: the colours it offers. */
    private fun replaceList(activity: PatternDetailActivity, card: RecyclerView): RecyclerView {
        // The long press marks card position 1; the replace menu then opens a
        // SelectPaletteFragment, which is taken as the last fragment.
        card.item(1).performLongClick()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.replaceColors))
        idle()
        val fragment = activity.supportFragmentManager.fragments.last() as SelectPaletteFragment
        return fragment.requireView().findViewById(R.id.paletteColorsRecyclerView)
    }

    /** Picks the edit palette's colour at [paletteIndex] and paints the black cell (row 1, column 2) with it. */
    private fun paintBlackCell(activity: PatternDetailActivity, paletteIndex: Int) {
        activity.findViewById<RecyclerView>(R.id.editPaletteList).item(paletteIndex).performClick()
        // Row 1, column 2 is index 1 × 12 + 2 = 14, the fixture's only black cell.
        tap(activity.findViewById<RecyclerView>(R.id.patternGrid).item(0), 2, 1)
    }

    /** The card's colours as floss number and count. */
    private fun counts(card: RecyclerView) = (card.adapter as FlossColorAdapter).let { colors ->
        (0 until colors.itemCount).map { colors.getColorAt(it)!!.let { c -> c.paletteNumber to c.count } } }

    private fun page(grid: RecyclerView, position: Int) =
        (grid.item(position).findViewById<ImageView>(R.id.cellImage).drawable as BitmapDrawable).bitmap

    @Test
    fun openingShowsPagesAndCardAndRemembersThePattern() {
        val activity = PatternFixture.open(app).get()
        assertEquals("Rose", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val grid = activity.findViewById<RecyclerView>(R.id.patternGrid)
        // 12 x 12 cells on pages of 10 give 2 x 2 pages, so 4 items.
        assertEquals(4, grid.adapter!!.itemCount)
        // Cells of 50 pixels: a whole page of 10, the right part page of 2 columns
        assertEquals(listOf(500, 500, 100, 500), listOf(page(grid, 0).width, page(grid, 0).height,
            page(grid, 1).width, page(grid, 1).height))
        val card = activity.findViewById<RecyclerView>(R.id.colorCardList)
        // Each line shows the symbol, the floss number and the capitalised title, then the count:
        // 143 red cells and 1 black.
        assertEquals(listOf("A 321 Floss 321: 143", "B 310 Floss 310: 1"),
            (0..1).map { card.item(it).findViewById<TextView>(R.id.flossView).text.toString() })
        val last = app.getSharedPreferences("last_pattern", 0)
        assertEquals(1 to "ec_pattern", last.getInt("id", 0) to last.getString("pattern_type", ""))
    }

    @Test
    fun aTapMarksACellAndLeavingStoresTheMarks() {
        val controller = PatternFixture.open(app)
        val grid = controller.get().findViewById<RecyclerView>(R.id.patternGrid)
        // Column 3, row 1 of the first page is index 15.
        tap(grid.item(0), 3, 1)
        // Past the 2 columns of the right part page: no cell
        tap(grid.item(1), 5, 0)
        // Pausing writes the done marks: 144 comma-separated values, with a 1 only at index 15.
        controller.pause()
        assertEquals(List(144) { if (it == 15) 1 else 0 }.joinToString(","),
            stored("SELECT ready_indexes FROM ready_stitches WHERE pattern_id = 1 AND pattern_type = 'ec_pattern'"))
    }

    @Test
    fun paintingACellAndSavingStoresTheNewIndexesAndColours() {
        val activity = PatternFixture.open(app).get()
        // The edit menu is chosen before the palette list and painting are used.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.editPattern))
        idle()
        val card = activity.findViewById<RecyclerView>(R.id.colorCardList)
        val blackCard = card.item(1)
        // The black cell painted black again: black keeps its one cell on the card
        paintBlackCell(activity, 1)
        // A long press on the card the repaint just replaced does nothing
        blackCard.performLongClick()
        idle()
        assertEquals(listOf("321" to 143, "310" to 1), counts(card))
        paintBlackCell(activity, 0)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.savePattern))
        // The black cell is red now, and black, with no cells, leaves the stored colours
        assertEquals(List(144) { 0 }.joinToString(","), stored("SELECT indexes FROM pattern WHERE id = 1"))
        // colors holds only colour id 1, red; black's id 2 is left out because it has no cells.
        assertEquals("1", stored("SELECT colors FROM pattern WHERE id = 1"))
        // Saving also writes an image file whose path is stored in source.
        assertTrue(File(stored("SELECT source FROM pattern WHERE id = 1")).exists())
    }

    @Test
    fun replacingAColourMovesItsCountAndDoneCellsToTheChosenOne() {
        val controller = PatternFixture.open(app)
        val activity = controller.get()
        // The black cell is marked done before black is replaced by red
        tap(activity.findViewById<RecyclerView>(R.id.patternGrid).item(0), 2, 1)
        idle()
        val card = activity.findViewById<RecyclerView>(R.id.colorCardList)
        // Position 0 of the offered list is red 321; choosing it folds black's one cell into red,
        // giving 144.
        replaceList(activity, card).item(0).performClick()
        idle()
        assertEquals(listOf("321" to 144), counts(card))
        // Black waits in the unused palette with no crosses, so added again it starts at 0
        assertEquals(0, PatternDetailActivity.editor.paletteColors.single { it.paletteNumber == "310" }.count)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.savePattern))
        controller.pause()
        assertEquals(List(144) { 0 }.joinToString(","), stored("SELECT indexes FROM pattern WHERE id = 1"))
        // The done mark on cell 14 survives the replacement.
        assertEquals(List(144) { if (it == 14) 1 else 0 }.joinToString(","),
            stored("SELECT ready_indexes FROM ready_stitches WHERE pattern_id = 1 AND pattern_type = 'ec_pattern'"))
    }

    @Test
    fun anAddedColourOfferedOnceAndReplacedLeavesTheCard() {
        val activity = PatternFixture.open(app).get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.addColors))
        idle()
        (activity.supportFragmentManager.fragments.single() as PaletteEditorFragment).apply {
            requireView().findViewById<RecyclerView>(R.id.paletteColorsRecyclerView).item(0).performClick() // B5200
            dismiss()
        }
        idle()
        // The black cell painted white: black leaves the card, white joins it
        activity.onOptionsItemSelected(RoboMenuItem(R.id.editPattern))
        idle()
        // Palette position 2 is white after the add, so cell 14 turns white.
        paintBlackCell(activity, 2)
        idle()
        // White is on the card now, so it is not among the editor's unused palette colours.
        assertTrue(PatternDetailActivity.editor.paletteColors.none { it.paletteNumber == "B5200" })
        val card = activity.findViewById<RecyclerView>(R.id.colorCardList)
        val offered = replaceList(activity, card)
        // The replace list offers red and black but not white, the colour being replaced.
        assertEquals(listOf("321", "310"), (offered.adapter as PaletteColorAdapter).let { colors ->
            (0 until colors.itemCount).map { colors.getItem(it)!!.paletteNumber } })
        offered.item(0).performClick()
        idle()
        assertEquals(listOf("321" to 144), counts(card))
    }

    @Test
    fun aSavedPatternOpensAgainWhenFewerThanElevenSymbolsAreUnused() {
        // Twelve symbols, A to L: the two on the card leave ten
        ColorDatabase.getInstance(app).use { execSQL("DELETE FROM symbol WHERE sign > 'L'") }
        // The pattern is saved and then opened again; with symbols A to L only, it must still show
        // both colours.
        PatternFixture.open(app).get().onOptionsItemSelected(RoboMenuItem(R.id.savePattern))
        val card = PatternFixture.open(app).get().findViewById<RecyclerView>(R.id.colorCardList)
        assertEquals(2, card.adapter!!.itemCount)
    }

    @Test
    fun theColourDialogsCloseWhenTheScreenIsRestoredAfterTheProcessWasKilled() {
        listOf(R.id.addColors, R.id.replaceColors).forEach { menu ->
            val controller = PatternFixture.open(app)
            val activity = controller.get()
            activity.findViewById<RecyclerView>(R.id.colorCardList).item(1).performLongClick()
            activity.onOptionsItemSelected(RoboMenuItem(menu))
            idle()
            // The state is saved while the dialog is open and handed to a new activity built from
            // the same intent, as after the process was killed; no fragment may come back.
            val state = Bundle().also { controller.saveInstanceState(it) }
            val restored = Robolectric.buildActivity(PatternDetailActivity::class.java, activity.intent).setup(state).get()
            idle()
            assertEquals(emptyList<Any>(), restored.supportFragmentManager.fragments)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBackStitchSitsOnItsCellsOnTheRightPageAtAZoomOfFractionalCells() {
        // 12 x 12 red cells at a zoom of 62.5 pixels a cell; a blue line down the left edge of column 11
        ColorDatabase.getInstance(app).use {
            insert("pat_pattern", "id" to 7, "title" to "Line", "mouline" to "dmc", "width" to 12, "height" to 12,
                "colors" to "0,FF0000,321,Red", "indexes" to List(144) { 0 }.joinToString(","), "scale" to 1.25,
                "backstitches" to "11,0,11,5,1,1,0000FF", "about" to "", "pattern_type" to "pat_pattern", "is_remove" to 0)
        }
        // Scale 1.25 on the 50 pixel cells gives the 62.5 pixels a cell.
        val intent = Intent(app, PatternDetailActivity::class.java).putExtra("id", 7).putExtra("pattern_type", "pat_pattern")
        val activity = Robolectric.buildActivity(PatternDetailActivity::class.java, intent).setup().get()
        idle()
        // Column 11 starts 62.5 pixels into the right page; the 10 pixel line covers 57.5 to 67.5
        val right = page(activity.findViewById(R.id.patternGrid), 1)
        // y 100 falls in row 1; x 59 lies on the line and x 70 in the red of column 11.
        assertEquals(listOf(0xFF0000FF.toInt(), 0xFFFF0000.toInt()), listOf(right.getPixel(59, 100), right.getPixel(70, 100)))
    }
}
