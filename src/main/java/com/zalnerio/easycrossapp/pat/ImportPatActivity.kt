/*
 * Hosts PatLoadFragment in its container on a first start. Back and Up share onBackPressed, where
 * a fragment implementing Listener can keep the screen open.
 */
package com.zalnerio.easycrossapp.pat

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.drasanix.PatLoadFragment
import app.settings.LocaleHelper
import com.zalnerio.easycrossapp.R

/** Hosts PatLoadFragment, which picks a .pat file and imports it. */
class ImportPatActivity : AppCompatActivity() {

    /** A fragment shown here decides whether Back leaves the screen. */
    interface Listener {
        /**
         * True lets the screen go back; false keeps it open.
         */
        fun shouldHandleBack(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.import_pat_activity)
        val toolbar = findViewById<Toolbar>(R.id.importPatToolbar)
        toolbar.title = resources.getString(R.string.pat_import_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.patFragmentContainer, PatLoadFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed(); return true
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.patFragmentContainer)
        // Other fragments, and an empty container (null is not a Listener), never block Back.
        if (fragment !is Listener || fragment.shouldHandleBack()) super.onBackPressed()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase))
    }
}
