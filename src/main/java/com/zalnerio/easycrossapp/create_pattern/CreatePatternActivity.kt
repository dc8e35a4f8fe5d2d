/*
 * Hosts the picture-to-pattern flow in one container, starting with SettingsFragment on a first
 * start and letting the fragment manager restore whatever is shown after recreation. Back and the
 * toolbar's Up both go through onBackPressed. That method first tells the current fragment, if it
 * implements PatternCallback, and then goes back.
 */
package com.zalnerio.easycrossapp.create_pattern

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.pattern.image.SettingsFragment
import app.settings.LocaleHelper
import com.zalnerio.easycrossapp.R

/** Makes a pattern from a picture: the form (SettingsFragment), then PatternPreviewFragment. */
class CreatePatternActivity : AppCompatActivity() {

    /** A fragment shown here that hears of Back before the screen goes back. */
    interface PatternCallback {
        /**
         * The result is not read by the activity; the screen goes back after the call either way.
         */
        fun onBackPressed(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_pattern_activity)
        val toolbar = findViewById<Toolbar>(R.id.createPatternToolbar)
        toolbar.title = resources.getString(R.string.from_picture)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, SettingsFragment())
                .commit()
        }
    }

    /**
     * Up takes the same path as Back, so the fragment is told in both cases.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed(); return true
    }

    override fun onBackPressed() {
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as? PatternCallback)?.onBackPressed()
        super.onBackPressed()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase))
    }
}
