/*
 * Runs the app's home screen: it asks for the listed permissions, starts analytics, and on launch
 * either seeds or upgrades the palette database in the background or runs the normal rating
 * prompt. It opens the tool screens from the menu buttons and the bottom navigation bar. On every
 * resume it reads the last opened pattern's id and type from shared preferences, loads that row
 * from the database, and shows it as a tappable card. A short flag with a delayed reset keeps a
 * quick double tap on that card from opening the detail screen twice.
 */
package com.zalnerio.easycrossapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.calc.FlossUtils
import app.palette.seed.ColorDatabase
import app.palette.seed.PaletteSeeder
import app.palette.seed.PatternEntry
import app.faqs.FaqsDialog
import app.rating.RatingPrompts
import app.settings.LocaleHelper
import app.settings.SettingsDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.zalnerio.easycrossapp.calculator.CalculatorsActivity
import com.zalnerio.easycrossapp.create_pattern_menu.CreatePatternMenu
import com.zalnerio.easycrossapp.find_floss.FindFlossActivity
import com.zalnerio.easycrossapp.my.MyPatternsActivity
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

/**
 * Acts as the click listener for the four menu buttons and the last-pattern card, and as the
 * bottom navigation listener.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener,
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Set when the last-pattern card is tapped; cleared 3000 ms later by a delayed post, or when
     * the screen resumes.
     */
    private var lastPatternClicked = false
    /**
     * Replaced in onResume before the card can be tapped, because the card's click listener is
     * only attached there.
     */
    private var lastPatternId = -1
    private var lastPatternType = ""
    private val requiredPermissions = listOf(
        android.Manifest.permission.ACCESS_NETWORK_STATE,
        android.Manifest.permission.INTERNET,
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Requests only the permissions not yet granted. Returns false when a request dialog was
     * issued and true when nothing was missing; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private fun requestPermissionsIfNeeded(): Boolean = requiredPermissions.filter {
        ContextCompat.checkSelfPermission(applicationContext, it) != PackageManager.PERMISSION_GRANTED
    }.toTypedArray().let {
        if (it.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                it,
                MULTIPLE_PERMISSIONS
            )
            false
        } else
            true
    }

    /**
     * Handles three menu items and returns false for any other, so the navigation view leaves that
     * item unselected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.emailMenu -> {
                Intent(Intent.ACTION_SEND).apply {
                    type = "message/rfc822"
                    putExtra(
                        Intent.EXTRA_EMAIL, arrayOf(
                            "feedback@mail.example"
                        )
                    )
                    putExtra(Intent.EXTRA_SUBJECT, "")
                }.let {
                    // Shows the chooser only if some installed app can handle the email intent;
                    // otherwise a snackbar explains why nothing opened.
                    if (it.resolveActivity(packageManager) != null)
                        startActivity(
                            Intent.createChooser(
                                it,
                                resources.getString(R.string.send_email_via)
                            )
                        )
                    else
                        Snackbar.make(
                            findViewById(R.id.mainLayout),
                            resources.getString(R.string.no_program_for_action),
                            Snackbar.LENGTH_LONG
                        )
                            .show()
                }
            }
            R.id.faqMenu -> FaqsDialog().show(supportFragmentManager, "")
            R.id.settingsMenu -> SettingsDialog().show(supportFragmentManager, "")
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Applies the saved language before super binds the base context, so this activity's resources
     * load in that language.
     */
    override fun attachBaseContext(newBase: Context?) {

        val sharedPreferencesLocale = newBase?.getSharedPreferences("locale", MODE_PRIVATE)

        // A language stored under "lang" in the "locale" preferences wins; if none is stored, the
        // current locale's language is used.
        val lang =
            sharedPreferencesLocale?.getString("lang", LocaleHelper.getLocale(newBase)?.language)
                ?: LocaleHelper.getLocale(newBase)?.language!!

        super.attachBaseContext(newBase?.let { LocaleHelper.setLocale(it, lang) })
    }

    /**
     * Each button opens its own screen. The last-pattern card is also routed here, but only after
     * onResume has found a visible pattern.
     */
    override fun onClick(view: View?) {

        when (view?.id) {

            R.id.createPatternMenu -> Intent(
                applicationContext,
                CreatePatternMenu::class.java
            ).let {
                startActivity(it)
            }
            R.id.calculatorsMenu -> Intent(
                applicationContext,
                CalculatorsActivity::class.java
            ).apply {
                // Asks the target screen to open at tab index 0.
                putExtra("tab", 0)
            }.let {
                startActivity(it)
            }
            R.id.findFlossMenu -> Intent(
                applicationContext,
                FindFlossActivity::class.java
            ).apply {
                putExtra("tab", 0)
            }.let {
                startActivity(it)
            }
            R.id.myPatternsMenu -> Intent(
                applicationContext,
                MyPatternsActivity::class.java
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }.let {
                startActivity(it)
            }
            R.id.lastPatternLayout -> {
                if (!lastPatternClicked) {
                    Intent(
                        applicationContext,
                        PatternDetailActivity::class.java
                    ).apply {
                        // Id and type come from the values loaded in onResume, so the detail
                        // screen opens the same row shown on the card.
                        putExtra("id", lastPatternId)
                        putExtra("pattern_type", lastPatternType)
                    }.let {
                        startActivity(it)
                    }
                    // Ignore repeated taps for a few seconds so the pattern opens only once
                    lastPatternClicked = true
                    // The Handler here runs its reset on the main thread, so the flag is read and
                    // written on a single thread.
                    Handler().postDelayed({
                        lastPatternClicked = false
                    }, 3000)
                }
            }
        }
    }

    /**
     * Sets the layout, requests permissions, and starts analytics. Then it checks the database
     * status and registers listeners; the last-pattern card is filled later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        requestPermissionsIfNeeded()
        // The analytics activation is launched as a coroutine on the main dispatcher, so it runs
        // on the main thread after the current frame of work.
        CoroutineScope(Dispatchers.Main).launch {
            val config = YandexMetricaConfig.newConfigBuilder(YANDEX_API_KEY).build()
            YandexMetrica.activate(this@MainActivity.applicationContext, config)
            YandexMetrica.enableActivityAutoTracking(this@MainActivity.application)
        }

        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // Status "created_db" seeds the palette, "upgraded_db" upgrades the colors, and any other
        // value falls through to the normal rating prompt. For example, on a first launch the
        // status is "created_db", so seeding starts, the status is reset, onCreated runs, and
        // return@use skips onOpened.
        ColorDatabase.getInstance(this).use {

            when (ColorDatabase.getInstance(this@MainActivity).status()) {
                "created_db" -> {
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        PaletteSeeder.seedDatabase(this@MainActivity)
                    }

                    // The status is reset at once, without waiting for the background seeding to
                    // finish, so the next launch takes the normal path even if seeding is still
                    // running.
                    ColorDatabase.getInstance(this@MainActivity).setStatus("")
                    RatingPrompts.onCreated(ColorDatabase.getInstance(this@MainActivity))
                    return@use
                }
                "upgraded_db" -> {
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        PaletteSeeder.upgradeColors(this@MainActivity)
                    }

                    ColorDatabase.getInstance(this@MainActivity).setStatus("")
                    RatingPrompts.onUpgraded(ColorDatabase.getInstance(this@MainActivity))

                    return@use
                }
            }
            RatingPrompts.onOpened(ColorDatabase.getInstance(this@MainActivity), this@MainActivity)
        }

        // The last-pattern card's listener is not set here, because onResume attaches it only when
        // a pattern is shown.
        setSupportActionBar(findViewById(R.id.patternsToolbar))
        findViewById<Button>(R.id.createPatternMenu).setOnClickListener(this)
        findViewById<Button>(R.id.calculatorsMenu).setOnClickListener(this)
        findViewById<Button>(R.id.findFlossMenu).setOnClickListener(this)
        findViewById<Button>(R.id.myPatternsMenu).setOnClickListener(this)
        findViewById<BottomNavigationView>(R.id.mainBottomNav).setOnNavigationItemSelectedListener(this)
    }

    /**
     * If any permission in the returned list is still not granted, the activity closes. For
     * example, if storage read is denied while the others are granted, finish is called.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MULTIPLE_PERMISSIONS -> {
                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices) {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                permissions[i]
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            super.finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to this screen, so the card reflects whatever pattern was opened most
     * recently elsewhere.
     */
    override fun onResume() {
        super.onResume()

        // With no saved values, id 1 and type "ec_pattern" are used.
        lastPatternId = getSharedPreferences("last_pattern",
            MODE_PRIVATE)?.getInt("id", 1) ?: 1

        lastPatternType = getSharedPreferences(
            "last_pattern",
            MODE_PRIVATE
        )
            ?.getString("pattern_type", "ec_pattern") ?: "ec_pattern"

        // Only type "pat_pattern" reads its own table; every other type, such as "ec_pattern",
        // reads from "pattern".
        val tableName = if (lastPatternType != "pat_pattern") "pattern" else "pat_pattern"

        // parseOpt yields null when no row matches the id, which hides the card below.
        ColorDatabase.getInstance(this).use {
            select(tableName)
                .whereArgs("id=$lastPatternId")
                .columns("id", "title", "source", "mouline", "width", "height",
                    "color_count", "created", "pattern_type",
                    "is_remove", "removed_date")
                .exec {
                    parseOpt(classParser<PatternEntry>())
                }

        }.let { lastPatternResult ->
            if (lastPatternResult != null) {
                // A row with isRemove equal to 1 counts as removed, so the card is hidden even
                // though the row still exists.
                if (lastPatternResult.isRemove != 1) {
                    findViewById<TextView>(R.id.titleView).text = lastPatternResult.title
                    findViewById<TextView>(R.id.patternInfoView).text = resources.getString(
                        R.string.pattern_about,
                        lastPatternResult.width, lastPatternResult.height,
                        lastPatternResult.colorCount,
                        FlossUtils.getFlossFirmName(
                            this,
                            lastPatternResult.mouline
                        )
                    )
                    findViewById<ImageView>(R.id.lastPatternImage)
                        .setImageBitmap(BitmapFactory.decodeFile(lastPatternResult.source))
                    // The click listener is attached only on the visible path, so a hidden card
                    // never opens a pattern.
                    findViewById<FrameLayout>(R.id.lastPatternLayout).setOnClickListener(this)
                    findViewById<FrameLayout>(R.id.lastPatternLayout).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.lastPatternLayout).visibility = View.INVISIBLE
                }
            } else {
                findViewById<FrameLayout>(R.id.lastPatternLayout).visibility = View.INVISIBLE
            }
        }

        // Clears any pending tap guard so the card responds right away after returning to this
        // screen.
        lastPatternClicked = false
    }

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        private const val MULTIPLE_PERMISSIONS = 10
        private const val YANDEX_API_KEY = "YOUR_YANDEX_METRICA_API_KEY"
    }
}
