/*
 * Lists the user's saved patterns from two database tables, newest first, and lets the user open
 * one or swipe it into or out of a basket, with a Snackbar to undo the swipe. A swipe first
 * changes only the in-memory list through updatePatternState and records the entry in lastSwiped.
 * The database is written later by commitRemovalForSlot or commitRestoreForSlot, when the Snackbar
 * is dismissed without undo or when a newer swipe arrives while it is still shown. The isRemove
 * flag drives the flow: 0 means not removed, 1 means in the basket, and 2 marks a basket entry
 * that is pending permanent deletion.
 */
package com.zalnerio.easycrossapp.my

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calc.AppResources
import basket.pattern.BasketSwipeCallback
import basket.pattern.PatternAdapter
import app.palette.seed.ColorDatabase
import app.palette.seed.PatternEntry
import app.settings.LocaleHelper
import app.pattern.image.DateHelper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.create_pattern.CreatePatternActivity
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class MyPatternsActivity : AppCompatActivity() {

    /**
     * Action tags passed from the swipe handlers to showSnackbar and undoAction, and compared in
     * updatePatternState to pick the state change.
     */
    companion object {
        private const val REMOVE = "remove"
        private const val RESTORE = "restore"
    }

    private lateinit var patterns: MutableList<PatternEntry>
    private var patternAdapter: PatternAdapter? = null
    /**
     * Index and entry of the most recent change that is not yet committed to the database.
     * undoAction and both commit methods read it, and each new swipe overwrites it.
     */
    private var lastSwiped: Pair<Int, PatternEntry>? = null
    /**
     * The current undo Snackbar. Whether it is still shown decides if a pending action must be
     * committed before a new swipe or on back press.
     */
    private var snackbar: Snackbar? = null

    /**
     * Guards openPatternDetail against repeated taps for three seconds.
     */
    private var patternClicked = false
    /**
     * When true, basket entries stay in the list and a first removal only marks them. When false,
     * basket entries are filtered out and removed entries leave the list.
     */
    private var basketStateChecked = false

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val basketPrefs = getSharedPreferences("basket_state", MODE_PRIVATE)
        // Read before loadPatterns runs, because loadPatterns filters on it.
        basketStateChecked = basketPrefs?.getBoolean("basket_state", false) ?: false
        var computedPatterns = loadPatterns("pattern")
        val secondPatterns = loadPatterns("pat_pattern")
        computedPatterns = computedPatterns.plus(secondPatterns)
        // Both tables are merged before sorting so entries of either type interleave by creation
        // time. Each created value must match this format, or SimpleDateFormat.parse throws a
        // ParseException.
        computedPatterns = computedPatterns.sortedByDescending {
            SimpleDateFormat("dd.MM.yyyy HH:mm").parse(it.created) }
        patterns = computedPatterns.toMutableList()
        // With nothing to show, the empty layout with a create button replaces the list. The ad
        // view and toolbar lookups below run for either layout.
        if (computedPatterns.isEmpty()) {
            setContentView(R.layout.my_patterns_empty_activity)
            val createPatternButton: MaterialButton = findViewById(R.id.create_pattern_button)
            createPatternButton.setOnClickListener {
                val newActivityIntent = Intent(applicationContext, CreatePatternActivity::class.java)
                startActivity(newActivityIntent)
            }
        } else {
            setContentView(R.layout.my_patterns_activity)
            // The adapter callbacks route taps, deletions and restores back to the activity
            // methods below.
            patternAdapter = object : PatternAdapter(patterns, basketStateChecked){
                override fun onPatternSelected(patternId: Int, patternType: String) {
                    openPatternDetail(patternId, patternType) }
                override fun onItemDeleted(position: Int) {
                    moveToTrash(position) }
                override fun onItemRestored(position: Int) {
                    restorePattern(position) }
            }
            val orientation: Int = resources.configuration.orientation
            val isTablet: Boolean = resources.getBoolean(R.bool.isTablet)
            // For example, a phone in landscape or any tablet gets a two-column grid, and only a
            // phone in portrait gets a single column.
            val layoutManager = if (orientation == Configuration.ORIENTATION_PORTRAIT && !isTablet) {
                LinearLayoutManager(this)
            } else {
                GridLayoutManager(this, 2)
            }
            val patternRecyclerView = findViewById<RecyclerView>(AppResources.ViewIds.patternsRecycler)
            patternRecyclerView.layoutManager = layoutManager
            patternRecyclerView.adapter = patternAdapter
            // Swipe gestures are handled by BasketSwipeCallback, which is given the adapter.
            val itemTouchHelper = patternAdapter?.let { BasketSwipeCallback(it, this) }
                ?.let { ItemTouchHelper(it) }
            itemTouchHelper?.attachToRecyclerView(patternRecyclerView)
        }
        MobileAds.initialize(this) {}
        val adRequest = AdRequest.Builder().build()
        val adView = findViewById<AdView>(AppResources.ViewIds.adView)
        adView.loadAd(adRequest)
        val toolbar = findViewById<Toolbar>(R.id.myPatternToolbar)
        toolbar.title = resources.getString(R.string.my_patterns)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Reads the listed columns of the given table into PatternEntry objects. classParser maps
     * columns to constructor parameters by position, so the column order here must match the
     * PatternEntry constructor.
     */
    private fun loadPatterns(tableName: String): List<PatternEntry> {
        var patterns: List<PatternEntry> = ColorDatabase.getInstance(this).use {
            select(
                tableName, "id", "title", "source", "mouline", "width", "height",
                "color_count", "created", "pattern_type", "is_remove", "removed_date"
            )
                .exec {
                    parseList(classParser<PatternEntry>())
                }
        }
        // With the basket hidden, entries flagged 1 are dropped so only entries outside the basket
        // are listed.
        if (!basketStateChecked && patterns.isNotEmpty()) patterns = patterns.filter { it.isRemove != 1 }
        return patterns
    }

    /**
     * Open chosen pattern detail activity
     * */
    private fun openPatternDetail(patternId: Int, patternType: String) {
        if (!patternClicked) {
            patternClicked = true
            val newActivityIntent = Intent(applicationContext, PatternDetailActivity::class.java)
            newActivityIntent.putExtra("pattern_type", patternType)
            newActivityIntent.putExtra("id", patternId)
            // The activity finishes before the detail screen starts, so this list is not kept
            // underneath it.
            finish()
            startActivity(newActivityIntent)
            // The guard resets after 3000 ms.
            Handler().postDelayed({ patternClicked = false }, 3000)
        }
    }

    /**
     * Move item to trash and show undo Snackbar
     * */
    fun moveToTrash(position: Int) {
        // The message is chosen before updatePatternState changes the flag. An entry not yet in
        // the basket reports that it was added to the trash, and one already there reports
        // deletion.
        val message = if (patterns[position].isRemove != 1) R.string.added_to_trash
        else R.string.pattern_deleted
        updatePatternState(position, REMOVE)
        patternAdapter?.notifyDataSetChanged()
        showSnackbar(message, REMOVE)
    }

    /**
     * Restore element from the basket and show undo Snackbar
     * */
    private fun restorePattern(position: Int) {
        updatePatternState(position, RESTORE)
        patternAdapter?.notifyDataSetChanged()
        showSnackbar(R.string.pattern_restored, RESTORE)
    }

    /**
     * Update the removal state of the pattern at [position] for the given action
     * and remember it for a possible undo
     * */
    private fun updatePatternState(position: Int, action: String) {
        // If the previous undo Snackbar is still shown, commit its own action first: a restore left
        // its entry at 0, a removal at 1 or 2. The new Snackbar replaces it as a consecutive
        // dismissal, which does not commit again.
        if (lastSwiped != null && snackbar != null && snackbar!!.isShown) {
            if (lastSwiped!!.second.isRemove == 0) commitRestoreForSlot() else commitRemovalForSlot()
        }
        // Trace: with the basket hidden, swiping the entry at index 3 with flag 0 removes it from
        // the list, sets the flag to 1 and stores (3, entry). Swiping it later in the basket view,
        // where its flag is 1, also removes it but sets the flag to 2, so commitRemovalForSlot
        // deletes it.
        val lastItem = if (action == RESTORE) { patterns[position].isRemove = 0; patterns[position] } else {
            if (action == REMOVE && basketStateChecked && patterns[position].isRemove != 1) {
                patterns[position].isRemove = 1; patterns[position]
            } else if (action == REMOVE && !basketStateChecked && patterns[position].isRemove != 1) {
                val pattern = patterns.removeAt(position); pattern.isRemove = 1; pattern
            } else {
                val pattern = patterns.removeAt(position); pattern.isRemove = 2; pattern
            }
        }
        // The index is kept so that undo can put the entry back at the same place.
        lastSwiped = Pair(position, lastItem)
    }

    /**
     * Undo action performed from Snackbar
     * */
    private fun undoAction(action: String) {
        if (lastSwiped != null) {
            val lastItem = lastSwiped!!.second; val position = lastSwiped!!.first
            // Undoing a restore sets the flag back to 1. A restore never takes the entry out of
            // the list, so the stored index still points at it as long as the list has not changed
            // since.
            if (action == RESTORE) { patterns[position].isRemove = 1 } else {
                // An entry that stayed in the list (a first removal with the basket shown) only
                // clears its flag. One that updatePatternState took out is inserted again with the
                // flag it had: 1 when it came out of the basket (marked 2), else 0.
                if (patterns.contains(lastItem)) { lastItem.isRemove = 0 } else {
                    lastItem.isRemove = if (lastItem.isRemove == 2) 1 else 0; patterns.add(position, lastItem) }
            }; patternAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Show the Snackbar for undoing recent actions
     * @see undoAction
     * */
    private fun showSnackbar(msg: Int, action: String) {
        // The Snackbar is anchored to the recycler view, which exists only in the non-empty
        // layout, where swipes can happen.
        snackbar = Snackbar.make(findViewById(AppResources.ViewIds.patternsRecycler), msg, Snackbar.LENGTH_LONG)
        val rootView = snackbar?.view
        val textView = rootView?.findViewById<TextView>(R.id.snackbar_action)
        textView?.apply {
            // The undo action text is shown in mixed case and underlined.
            isAllCaps = false; paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
        snackbar?.setAction(R.string.cancel_delete) { undoAction(action) }
        snackbar?.setActionTextColor(ContextCompat.getColor(snackbar!!.context, R.color.primaryLightColor))
        snackbar?.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                super.onDismissed(snackbar, event)
                when (event) {
                    // DISMISS_EVENT_ACTION is left out on purpose: pressing undo must not commit
                    // the action to the database. A consecutive dismissal is left out too, because
                    // updatePatternState has committed this action before a newer Snackbar replaced it.
                    DISMISS_EVENT_TIMEOUT, DISMISS_EVENT_SWIPE, DISMISS_EVENT_MANUAL -> {
                        when (action) {
                            RESTORE -> commitRestoreForSlot()
                            REMOVE -> commitRemovalForSlot() }
                        // After the commit, an empty list triggers recreate, so onCreate reloads
                        // from the database and shows the empty layout.
                        if (patterns.isEmpty()) recreate()
                    }
                }
            }
        })
        snackbar?.show()
    }

    /**
     * Commit the last removal: move the pattern to the basket, or delete it
     * from the database and its file when it was already in the basket
     * */
    private fun commitRemovalForSlot() {
        if (lastSwiped != null) {
            val entry = lastSwiped!!.second
            if (entry.isRemove != 2) {
                // A flag other than 2 means a first removal: the row is marked is_remove 1 and
                // given the current date as its removal date.
                val tableName = if (entry.patternType == "pat_pattern") "pat_pattern" else "pattern"
                ColorDatabase.getInstance(this).use {
                    update(
                        tableName, "is_remove" to 1, "removed_date" to
                                DateHelper.currentDate()
                    ).whereArgs("id={patternId}", "patternId" to entry.id).exec()
                }
            } else {
                // Flag 2 means permanent deletion. The source file is deleted first if it exists,
                // then the pattern row and its rows in ready_stitches and pattern_sign, which are
                // matched by both id and type.
                if (entry.source != null && File(entry.source).exists()) File(entry.source).delete()
                ColorDatabase.getInstance(this).use {
                    val tableName = if (entry.patternType == "ec_pattern") "pattern" else "pat_pattern"
                    delete(tableName, "id={patternId}",
                        "patternId" to entry.id)
                    delete("ready_stitches", "pattern_id={patternId} and pattern_type={patternType}",
                        "patternId" to entry.id, "patternType" to entry.patternType)
                    delete("pattern_sign", "pattern_id={patternId} and pattern_type={patternType}",
                        "patternId" to entry.id, "patternType" to entry.patternType)
                }
            }
        }
    }

    /**
     * Restore pattern from the basket in the database
     * */
    private fun commitRestoreForSlot() {
        if (lastSwiped != null) {
            val entry = lastSwiped!!.second
            ColorDatabase.getInstance(this).use {
                val tableName = if (entry.patternType == "pat_pattern") "pat_pattern" else "pattern"
                // Restoring clears the flag and resets removed_date for the row of this entry's
                // table.
                update(tableName, "is_remove" to 0, "removed_date" to "")
                    .whereArgs("id={patternId}", "patternId" to entry.id).exec()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed(); return true
    }

    override fun attachBaseContext(newBase: Context?) {
        // Uses the language saved in the locale preferences, or else the language of the current
        // locale of newBase.
        val lang = newBase
            ?.getSharedPreferences("locale", MODE_PRIVATE)
            ?.getString("lang", LocaleHelper.getLocale(newBase)?.language)
            ?: LocaleHelper.getLocale(newBase)?.language!!
        super.attachBaseContext(if (newBase != null) LocaleHelper.setLocale(newBase, lang) else null)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Dismissing a Snackbar that is still shown is a manual dismissal, so onDismissed commits
        // the pending action when the user leaves instead of dropping it.
        if (lastSwiped != null && snackbar != null && snackbar!!.isShown) {
            CoroutineScope(Dispatchers.Main).launch {
                snackbar?.dismiss()
            }
        }
    }
}
