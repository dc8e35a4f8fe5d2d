/*
 * Hosts the blank-grid flow, putting NewPatternSettingsFragment in the container on a first start.
 * Back and Up both pass through onBackPressed, where a fragment implementing PatternSaveListener
 * can hold the screen by returning false from canSavePattern.
 */
package com.zalnerio.easycrossapp.create_pattern_new

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.pattern.settings.NewPatternSettingsFragment
import app.settings.LocaleHelper
import com.zalnerio.easycrossapp.R

/** Makes a blank pattern from the size given in NewPatternSettingsFragment. */
class NewPatternActivity : AppCompatActivity() {

    /** A fragment shown here tells whether leaving it may go on. */
    interface PatternSaveListener {
        fun canSavePattern(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_pattern_activity)
        val toolbar = findViewById<Toolbar>(R.id.newPatternToolbar)
        toolbar.title = resources.getString(R.string.blank_grid)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // After recreation the fragment manager restores the current fragment, so no fragment is
        // added again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, NewPatternSettingsFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed(); return true
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // A fragment that doesn't implement the interface never blocks Back. One that does and
        // returns false swallows the press, and the screen stays as it is.
        if (fragment !is PatternSaveListener || fragment.canSavePattern()) super.onBackPressed()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase))
    }
}
