/*
 * A menu screen whose three buttons each open a separate activity: picture conversion, a blank
 * grid or a .pat import. The activity is the single click listener for all three, and onClick
 * chooses the target by the clicked view's id.
 */
package com.zalnerio.easycrossapp.create_pattern_menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.settings.LocaleHelper
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.create_pattern.CreatePatternActivity
import com.zalnerio.easycrossapp.create_pattern_new.NewPatternActivity
import com.zalnerio.easycrossapp.pat.ImportPatActivity

/** The three ways to make a pattern: from a picture, a blank grid and a .pat file. */
class CreatePatternMenu : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_pattern_menu)
        val toolbar = findViewById<Toolbar>(R.id.createPatternMenuToolbar)
        toolbar.title = resources.getString(R.string.create_pattern_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        findViewById<View>(R.id.fromPictureButton).setOnClickListener(this)
        findViewById<View>(R.id.blankGridButton).setOnClickListener(this)
        findViewById<View>(R.id.patFileButton).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Only two ids are matched; any other id, or a null view, falls to the .pat import screen,
        // so patFileButton needs no branch of its own.
        val target = when (view?.id) {
            R.id.fromPictureButton -> CreatePatternActivity::class.java
            R.id.blankGridButton -> NewPatternActivity::class.java
            else -> ImportPatActivity::class.java
        }
        // The context only names the component. startActivity runs on this activity, so the chosen
        // screen opens on top of the menu and Back returns here.
        startActivity(Intent(applicationContext, target))
    }

    /**
     * Up behaves as Back and closes the menu.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed(); return true
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase))
    }
}
