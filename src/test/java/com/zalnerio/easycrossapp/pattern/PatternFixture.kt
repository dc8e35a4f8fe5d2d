/*
 * Seeds ColorDatabase with three dmc colours, the symbols A to O and the Rose pattern. It then
 * opens the pattern in PatternDetailActivity with its id and type and lets the main looper run.
 * store has to run before open, as the detail tests arrange with @Before.
 */
package com.zalnerio.easycrossapp.pattern

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.palette.seed.ColorDatabase
import org.jetbrains.anko.db.insert
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A stored 12 x 12 dmc pattern "Rose" (four pages, the right and bottom ones part pages): every
 * cell red 321 but cell 14 (row 1, column 2), black 310; white B5200 is a dmc colour not on it.
 */
object PatternFixture {
    /**
     * use<Unit> makes the block's result Unit, whatever its last call returns.
     */
    fun store(context: Context) = ColorDatabase.getInstance(context).use<Unit> {
        listOf(Triple(1, 0xFF0000, "321"), Triple(2, 0x000000, "310"), Triple(3, 0xFFFFFF, "B5200"))
            .forEach { (id, color, number) ->
                insert("colors", "id" to id, "color" to color, "text_color" to if (id == 3) 0 else 1,
                    "palette_number" to number, "title" to "floss $number", "company" to "dmc")
            }
        "ABCDEFGHIJKLMNO".forEach { insert("symbol", "sign" to it.toString()) }
        // colors lists colour ids 1 and 2, so 0 in indexes means red and 1 means black; position
        // 14 holds the only 1.
        insert("pattern", "id" to 1, "title" to "Rose", "mouline" to "dmc", "width" to 12, "height" to 12,
            "colors" to "1,2", "indexes" to List(144) { if (it == 14) 1 else 0 }.joinToString(","),
            "created" to "01.01.2024 10:00", "pattern_type" to "ec_pattern", "is_remove" to 0)
    }

    fun open(context: Context): ActivityController<PatternDetailActivity> {
        val intent = Intent(context, PatternDetailActivity::class.java)
            .putExtra("id", 1).putExtra("pattern_type", "ec_pattern")
        return Robolectric.buildActivity(PatternDetailActivity::class.java, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the view of a bound holder; the !! throws for a position that is not laid out.
     */
    fun RecyclerView.item(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView
}
