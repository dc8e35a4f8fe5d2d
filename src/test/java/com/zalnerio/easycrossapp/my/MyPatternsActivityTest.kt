/*
 * Drives MyPatternsActivity over rows inserted into two tables, "pattern" and "pat_pattern". The
 * basket mode is chosen through the "basket_state" preference before start-up. Swipes are made by
 * calling BasketSwipeCallback.onSwiped directly and undo by clicking the snackbar action. Pending
 * changes are written by moving the main looper past the snackbar's time. The tests read the list
 * through bound view holders and the database through raw queries.
 */
package com.zalnerio.easycrossapp.my

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.palette.seed.ColorDatabase
import basket.pattern.BasketSwipeCallback
import basket.pattern.PatternAdapter
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.create_pattern.CreatePatternActivity
import java.io.File
import java.time.Duration
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyPatternsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Rows of "pattern" are typed ec_pattern and rows of any other table pat_pattern; dates use
     * the form day.month.year hour:minute.
     */
    private fun addPattern(table: String, id: Int, title: String, created: String,
                           isRemove: Int = 0, removedDate: String = "", source: String = "") {
        val type = if (table == "pattern") "ec_pattern" else "pat_pattern"
        ColorDatabase.getInstance(app).use {
            insert(table, "id" to id, "title" to title, "source" to source, "mouline" to "dmc",
                "width" to 10, "height" to 20, "color_count" to 3, "created" to created,
                "pattern_type" to type, "is_remove" to isRemove, "removed_date" to removedDate)
        }
    }

    /**
     * Collects one value per cursor row, in cursor order; the sequence ends at the first null, so
     * row must not return null.
     */
    private fun <T> rows(sql: String, row: (android.database.Cursor) -> T): List<T> =
        ColorDatabase.getInstance(app).use {
            rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }
        }

    /**
     * The preference is committed before the build so the activity starts in the chosen mode; the
     * idle runs the work start-up posted.
     */
    private fun start(basketShown: Boolean = false): MyPatternsActivity {
        app.getSharedPreferences("basket_state", 0).edit().putBoolean("basket_state", basketShown).commit()
        val activity = Robolectric.buildActivity(MyPatternsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun recycler(activity: MyPatternsActivity) = activity.findViewById<RecyclerView>(R.id.patternsRecycler)

    /**
     * Idles first so pending list changes are laid out. Each position needs a bound view holder or
     * the !! throws; the few rows these tests use all qualify.
     */
    private fun titles(activity: MyPatternsActivity): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = recycler(activity)
        return (0 until recycler.adapter!!.itemCount).map {
            recycler.findViewHolderForAdapterPosition(it)!!.itemView
                .findViewById<TextView>(R.id.titleView).text.toString()
        }
    }

    /**
     * Calls onSwiped on a new callback for the list's adapter instead of dragging; the direction
     * is LEFT unless given.
     */
    private fun swipe(activity: MyPatternsActivity, position: Int, direction: Int = ItemTouchHelper.LEFT) {
        val recycler = recycler(activity)
        BasketSwipeCallback(recycler.adapter as PatternAdapter, activity)
            .onSwiped(recycler.findViewHolderForAdapterPosition(position)!!, direction)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun undo(activity: MyPatternsActivity) =
        activity.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()

    /**
     * Five seconds of main-looper time outlast the snackbar, so its dismissal runs and the swiped
     * change is written; the database checks come after this.
     */
    private fun waitForSnackbarTimeout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun listsBothTablesNewestFirstWithoutRemovedOnes() {
        addPattern("pattern", 1, "A", "10.02.2021 09:00")
        addPattern("pattern", 2, "C", "02.01.2022 08:00")
        addPattern("pattern", 3, "Removed", "03.01.2022 08:00", isRemove = 1, removedDate = "04.01.2022 08:00")
        addPattern("pat_pattern", 1, "B", "10.02.2021 11:30")

        // The order goes by date, not by text: C (2.1.2022), then B (10.2.2021 11:30), then A
        // (9:00). Compared as strings, "10.02.2021" would sort before "02.01.2022". The removed
        // row is left out, and id 1 appears once from each table.
        assertEquals(listOf("C", "B", "A"), titles(start()))
    }

    @Test
    fun basketSwipeThenDismissWritesRemovalToTheRightTable() {
        addPattern("pattern", 1, "Kept", "01.01.2021 10:00")
        addPattern("pat_pattern", 1, "Swiped", "01.01.2022 10:00")
        val activity = start()

        val card = recycler(activity).findViewHolderForAdapterPosition(0)!!
        BasketSwipeCallback(recycler(activity).adapter as PatternAdapter, activity).onSwiped(card, ItemTouchHelper.LEFT)
        // A tap on the card on its way out opens nothing.
        card.itemView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("Kept"), titles(activity))
        waitForSnackbarTimeout()

        // Id 1 exists in both tables. Only the swiped pat_pattern row gets is_remove 1 and a
        // removal date of the form dd.mm.yyyy hh:mm.
        val removed = rows("select is_remove, removed_date from pat_pattern where id = 1") { it.getInt(0) to it.getString(1) }
        assertEquals(1, removed.single().first)
        assertTrue(removed.single().second.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        assertEquals(listOf(0), rows("select is_remove from pattern where id = 1") { it.getInt(0) })
    }

    @Test
    fun deleteFromBasketRemovesOnlyThatPatternsRows() {
        val image = File(app.filesDir, "pattern1.png").apply { writeText("png") }
        addPattern("pattern", 1, "InBasket", "01.01.2022 10:00", 1, "02.01.2022 10:00", image.path)
        addPattern("pattern", 2, "Other", "01.01.2021 10:00")
        addPattern("pat_pattern", 1, "Pat", "01.01.2020 10:00")
        ColorDatabase.getInstance(app).use {
            // The row whose id equals the deleted pattern's id belongs to another pattern.
            for ((id, owner) in listOf(1 to (2 to "ec_pattern"), 2 to (1 to "pat_pattern"), 3 to (1 to "ec_pattern"))) {
                // Rows 1, 2 and 3 belong to ec 2, pat 1 and ec 1; only row 3 matches the deleted
                // pattern by both pattern_id and type.
                insert("ready_stitches", "id" to id, "pattern_id" to owner.first, "ready_indexes" to "1", "pattern_type" to owner.second)
                insert("pattern_sign", "id" to id, "pattern_id" to owner.first, "sign" to "1", "pattern_type" to owner.second)
            }
        }
        val activity = start(basketShown = true)

        // In the basket, a left swipe on the removed pattern deletes it, and the list then holds
        // Other and Pat.
        swipe(activity, 0)
        assertEquals(listOf("Other", "Pat"), titles(activity))
        waitForSnackbarTimeout()

        // After the timeout the image file and the pattern row are gone, while the pat_pattern row
        // with the same id stays. Of the stitch and sign rows, only row 3 is deleted.
        assertFalse(image.exists())
        assertEquals(listOf(2), rows("select id from pattern") { it.getInt(0) })
        assertEquals(listOf(1), rows("select id from pat_pattern") { it.getInt(0) })
        for (table in listOf("ready_stitches", "pattern_sign")) {
            assertEquals(listOf(1, 2), rows("select id from $table order by id") { it.getInt(0) })
        }
    }

    @Test
    fun undoPutsTheListBackAndWritesNothing() {
        addPattern("pattern", 1, "Old", "01.01.2021 10:00")
        addPattern("pattern", 2, "New", "01.01.2022 10:00")
        val activity = start()

        swipe(activity, 0)
        assertEquals(listOf("Old"), titles(activity))
        undo(activity)
        assertEquals(listOf("New", "Old"), titles(activity))
        waitForSnackbarTimeout()

        assertEquals(listOf(0, 0), rows("select is_remove from pattern") { it.getInt(0) })
    }

    @Test
    fun undoInTheBasketPutsAPatternBackOnceWithItsMark() {
        addPattern("pattern", 1, "Restored", "01.01.2022 10:00", 1, "02.01.2022 10:00")
        addPattern("pattern", 2, "Deleted", "01.01.2021 10:00", 1, "02.01.2022 10:00")
        val activity = start(basketShown = true)

        // Both patterns start out removed. A right swipe on Restored is followed by a left swipe
        // on the top card and an undo, after which each pattern must be listed once, Restored
        // first.
        swipe(activity, 0, ItemTouchHelper.RIGHT)
        swipe(activity, 0)
        undo(activity)
        assertEquals(listOf("Restored", "Deleted"), titles(activity))

        // Deleted, still marked removed, is swiped left and the swipe is undone. It must return in
        // place with its basket icon visible, and its row keeps is_remove 1.
        swipe(activity, 1)
        undo(activity)
        assertEquals(listOf("Restored", "Deleted"), titles(activity))
        assertEquals(View.VISIBLE, recycler(activity).findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<View>(R.id.basketIcon).visibility)
        waitForSnackbarTimeout()
        assertEquals(listOf(1), rows("select is_remove from pattern where id = 2") { it.getInt(0) })
    }

    @Test
    fun aSwipeWhileTheUndoBarShowsWritesTheEarlierOneWithItsOwnAction() {
        listOf("Alpha", "Beta", "Gamma", "Delta").forEachIndexed { i, title ->
            addPattern("pattern", i + 1, title, "01.01.202${4 - i} 10:00") }
        val hidden = start()
        swipe(hidden, 0)
        swipe(hidden, 0)
        // The second swipe comes while the first one's bar shows. Undo takes back only the second
        // swipe, on Beta, and Alpha's removal is still written.
        undo(hidden)
        waitForSnackbarTimeout()
        assertEquals(listOf(1, 0), rows("select is_remove from pattern where id < 3 order by id") { it.getInt(0) })
        assertEquals(listOf("Beta", "Gamma", "Delta"), titles(start()))

        val shown = start(basketShown = true)
        // With the basket shown, all four are listed with the removed Alpha first. A right swipe
        // on Alpha and a left swipe on Gamma at position 2 must each write its own action: Alpha
        // goes back to 0 and Gamma to 1.
        swipe(shown, 0, ItemTouchHelper.RIGHT)
        swipe(shown, 2)
        waitForSnackbarTimeout()
        assertEquals(listOf(0, 0, 1, 0), rows("select is_remove from pattern order by id") { it.getInt(0) })
        assertEquals(listOf("Alpha", "Beta", "Delta"), titles(start()))
    }

    @Test
    fun emptyDatabaseShowsTheCreateButton() {
        val activity = start()

        assertNull(activity.findViewById<View>(R.id.patternsRecycler))
        activity.findViewById<View>(R.id.create_pattern_button).performClick()
        assertEquals(CreatePatternActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)
    }
}
