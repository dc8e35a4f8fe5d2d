/*
 * Opens MainActivity under Robolectric, switches the bottom navigation to the settings item and
 * clicks the Russian option in the SettingsDialog that the switch brings up. It then checks three
 * things: the choice is kept under "lang" in the "locale" preferences, the first activity was
 * destroyed, and the activity the controller now returns runs in Russian.
 */
package app.settings

import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalnerio.easycrossapp.MainActivity
import com.zalnerio.easycrossapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {

    @Test
    fun choosingALanguageStoresItAndBringsTheAppBackInIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val before = controller.get()
        before.findViewById<BottomNavigationView>(R.id.mainBottomNav).selectedItemId = R.id.settingsMenu
        // Runs the fragment work the selection posted; without it the SettingsDialog lookup below
        // finds no fragment and single() throws.
        shadowOf(Looper.getMainLooper()).idle()
        before.supportFragmentManager.fragments.filterIsInstance<SettingsDialog>().single()
            .requireView().findViewById<View>(R.id.russianLanguage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ru", RuntimeEnvironment.getApplication().getSharedPreferences("locale", 0).getString("lang", null))
        assertTrue(before.isDestroyed)
        assertEquals("ru", controller.get().resources.configuration.locales[0].language)
    }
}
