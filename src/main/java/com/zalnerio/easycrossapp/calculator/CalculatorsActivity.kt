/*
 * Shows one calculator fragment at a time under a row of four tabs, in the saved app language.
 * onCreate picks the starting tab from the saved state or, on a first start, from the "tab" extra.
 * It adds the tabs, puts the matching fragment in the container and only then attaches the tab
 * listener, which swaps in a fresh fragment on each change. onSaveInstanceState writes the
 * selected tab back under the same key that onCreate reads.
 */
package com.zalnerio.easycrossapp.calculator

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.calc.AppResources
import app.calc.fragment.AidaFragment
import app.calc.fragment.CrossFragment
import app.calc.fragment.FlossFragment
import app.calc.fragment.LinenFragment
import com.google.android.material.tabs.TabLayout
import app.settings.LocaleHelper
import com.zalnerio.easycrossapp.R

/**
 * The four calculators, one tab each; the extra "tab" picks the tab shown first.
 */
class CalculatorsActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase))
    }

    companion object {
        private const val TAB_KEY = "tab"
        /**
         * Titles in tab order; index i must match the fragment that calculator(i) returns.
         */
        private val TAB_TITLES = intArrayOf(R.string.aida_tab, R.string.cross_tab, R.string.floss_tab, R.string.linen_tab)
    }

    /**
     * Any position other than 1 to 3 gives the Aida calculator, so the default 0 and an
     * out-of-range extra such as 7 both show AidaFragment.
     */
    private fun calculator(position: Int): Fragment = when (position) {
        1 -> CrossFragment()
        2 -> FlossFragment()
        3 -> LinenFragment()
        else -> AidaFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calculators_activity)
        val toolbar = findViewById<Toolbar>(AppResources.ViewIds.toolbar)
        toolbar.title = resources.getString(R.string.calculators_title)
        setSupportActionBar(toolbar)

        val tabs = findViewById<TabLayout>(R.id.calculatorTabs)
        // Saved state wins over the extra: a screen opened with tab 2 and then moved to tab 1
        // comes back on tab 1 after a rotation.
        val selected = savedInstanceState?.getInt(TAB_KEY) ?: intent.getIntExtra(TAB_KEY, 0)
        TAB_TITLES.forEachIndexed { index, title ->
            tabs.addTab(tabs.newTab().setText(title), index == selected)
        }
        // After a configuration change the fragment manager brings back the shown calculator with
        // its result, so a new one is put only on the first start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.calculatorContainer, calculator(selected))
                .commit()
        }
        // Attached after the tabs are added, so marking the starting tab selected does not run a
        // second replace.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.calculatorContainer, calculator(tab.position))
                    .commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            // Tapping the open tab again keeps the current fragment and its result.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(TAB_KEY, findViewById<TabLayout>(R.id.calculatorTabs).selectedTabPosition)
    }
}
