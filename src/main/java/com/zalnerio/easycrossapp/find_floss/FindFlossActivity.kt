package com.zalnerio.easycrossapp.find_floss

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.calc.AppResources
import app.floss.input.FlossNumberFragment
import app.settings.LocaleHelper
import com.zalnerio.easycrossapp.R

/**
 * Finds a floss by its number: FlossNumberFragment fills the container, and the result screen
 * replaces it on the back stack.
 */
class FindFlossActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.find_floss_activity)
        val toolbar = findViewById<Toolbar>(AppResources.ViewIds.toolbar)
        toolbar.title = resources.getString(R.string.find_floss_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // After a recreation the fragment manager restores the shown fragment and its back stack.
        if (savedInstanceState == null) {
            // The container is empty on first start, so the fragment is added; the result screen
            // later replaces it.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_empty_container, FlossNumberFragment())
                .commit()
        }
    }

    // Up goes back like the back button, so an open result returns to the number grid first.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so both the number grid and the result use the saved language.
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase))
    }
}
