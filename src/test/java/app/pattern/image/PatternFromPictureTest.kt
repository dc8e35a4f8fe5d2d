/*
 * Runs the create-from-picture flow end to end under Robolectric with native graphics, so bitmaps,
 * pixels and PNG encoding are real. goOn fills the form, answers the picture picker with a file
 * URI and presses create. idleUntil then runs main-looper tasks one at a time until the expected
 * state appears, sleeping while the looper is idle so background work can post results. Colours
 * are stored with Lab values from LabColorConverter, and the saved pattern row is read back for
 * title, firm, size, colour ids and per-cell indexes. The other tests cover the menu, an
 * unreadable file, a failure while the activity is being recreated, and the clustering step alone.
 */
package app.pattern.image

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.palette.seed.ColorDatabase
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.create_pattern.CreatePatternActivity
import com.zalnerio.easycrossapp.create_pattern_menu.CreatePatternMenu
import com.zalnerio.easycrossapp.create_pattern_new.NewPatternActivity
import com.zalnerio.easycrossapp.my.MyPatternsActivity
import com.zalnerio.easycrossapp.pat.ImportPatActivity
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PatternFromPictureTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Three opaque colours, one for each ten-column stripe of the test picture.
     */
    private val areas = listOf(0xFFC83232.toInt(), 0xFF32A050.toInt(), 0xFF3250C8.toInt())

    private fun idleUntil(condition: () -> Boolean) {
        // Waits up to 30 seconds; the final assertTrue fails the test if the condition never held.
        val end = System.currentTimeMillis() + 30_000
        val looper = shadowOf(Looper.getMainLooper())
        // One task at a time, so what shows only for a while is seen too.
        while (!condition() && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
        }
        assertTrue(condition())
    }

    private fun addColor(color: Int, company: String): Int = ColorDatabase.getInstance(context).use {
        val lab = LabColorConverter.colorToLab(color)
        // insert returns the new row id; these ids are what a saved pattern lists as its colours.
        insert("colors", "color" to color, "l" to lab[0], "a" to lab[1], "b" to lab[2], "company" to company).toInt()
    }

    /** Fills the form (Gamma, 30 crosses, three colours, the picture at [uri]) and goes on. */
    private fun goOn(uri: Uri): CreatePatternActivity {
        val activity = Robolectric.buildActivity(CreatePatternActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.patternTitleView).setText("Stripes")
        // Position 1 is the firm the save check expects to find stored as "gamma".
        activity.findViewById<Spinner>(R.id.flossFirmSpinner).setSelection(1)
        activity.findViewById<EditText>(R.id.widthPatternView).setText("30")
        activity.findViewById<EditText>(R.id.colorCountView).setText("3")
        activity.findViewById<View>(R.id.pictureView).performClick()
        // Answering the GET_CONTENT request with RESULT_OK and the uri hands the picture over the
        // way a user's choice would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        activity.findViewById<View>(R.id.createPatternButton).performClick()
        return activity
    }

    @Test
    fun menuOpensTheThreeWays() {
        val menu = Robolectric.buildActivity(CreatePatternMenu::class.java).setup().get()
        listOf(
            R.id.fromPictureButton to CreatePatternActivity::class.java,
            R.id.blankGridButton to NewPatternActivity::class.java,
            R.id.patFileButton to ImportPatActivity::class.java
        ).forEach { (button, target) ->
            menu.findViewById<View>(button).performClick()
            // Each click's started intent is taken off in turn, so each check sees the activity
            // its own button started.
            assertEquals(target.name, shadowOf(menu).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun pictureOfThreeAreasSavesPatternInFlossOfTheChosenFirm() {
        // A 30 by 12 picture in which x / 10 picks the stripe, for example x = 25 gives areas[2].
        val bitmap = Bitmap.createBitmap(30, 12, Bitmap.Config.ARGB_8888)
        for (x in 0 until 30) for (y in 0 until 12) bitmap.setPixel(x, y, areas[x / 10])
        val file = File(context.cacheDir, "areas.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // DMC gets the exact colours so that a match by firm can be told apart from a match by
        // nearest colour.
        areas.forEach { addColor(it, "dmc") }
        // Gamma's colours are near the areas' but not equal; DMC's equal ones must not be taken.
        val gammaIds = areas.map { addColor(it + 0x030303, "gamma") }

        val activity = goOn(Uri.fromFile(file))
        // The save button being enabled is the sign that processing has finished.
        idleUntil { activity.findViewById<Button>(R.id.savePatternButton)?.isEnabled == true }
        val save = activity.findViewById<Button>(R.id.savePatternButton)
        // Three colours, and 30 by 12 crosses: the width comes from the form and the height keeps
        // the picture's 30:12 ratio.
        assertEquals(context.getString(R.string.floss_count, 3), activity.findViewById<TextView>(R.id.flossCountView).text)
        assertEquals(context.getString(R.string.pattern_size, 30, 12), activity.findViewById<TextView>(R.id.patternSizeView).text)
        save.performClick()

        assertEquals(MyPatternsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val row = ColorDatabase.getInstance(context).use {
            select("pattern", "title", "mouline", "width", "height", "colors", "indexes", "source").exec {
                // Reads the first pattern row's seven columns as strings, width and height
                // included.
                moveToFirst(); List(7) { getString(it) }
            }
        }
        assertEquals(listOf("Stripes", "gamma", "30", "12"), row.take(4))
        val colors = row[4].split(",").map { it.toInt() }
        // The saved colours are the gamma rows, not the equal DMC ones.
        assertEquals(gammaIds.toSet(), colors.toSet())
        val indexes = row[5].split(",").map { it.toInt() }
        // 30 times 12 gives 360 cells.
        assertEquals(360, indexes.size)
        // Cell i lies in column i % 30 and stripe column / 10; for example, i = 45 is column 15,
        // stripe 1, so colors[index] must be gammaIds[1].
        indexes.forEachIndexed { i, index -> assertEquals(gammaIds[i % 30 / 10], colors[index]) }
        // source names a picture file that was written and is not empty.
        assertTrue(File(row[6]).length() > 0)
    }

    @Test
    fun unreadablePictureReturnsToTheForm() {
        val file = File(context.cacheDir, "broken.png")
        // Text saved under a .png name cannot be decoded as a picture.
        file.writeText("not a picture")
        val activity = goOn(Uri.fromFile(file))

        // The snackbar goes away by itself, so it is looked for on the way.
        var snackbarShown = false
        idleUntil {
            // Checked at every step, because the snackbar disappears later on.
            snackbarShown = snackbarShown || context.getString(R.string.file_not_found) in texts(activity.window.decorView)
            // SettingsFragment back in fragment_container means the form is shown again.
            snackbarShown && activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is SettingsFragment
        }
        ColorDatabase.getInstance(context).use {
            // The failure stores no pattern row.
            assertEquals(0, select("pattern", "id").exec { count })
        }
    }

    @Test
    fun aPictureThatFailsWhileTheScreenIsRebuiltEndsWithTheOldScreen() {
        val file = File(context.cacheDir, "broken.png")
        file.writeText("not a picture")
        val errors = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught errors from other threads are collected instead of ending the run; the previous
        // handler is put back before the assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        val activity = goOn(Uri.fromFile(file))
        // The failed run waits for the main thread; the screen is rebuilt before it gets there.
        Thread.sleep(500)
        activity.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // Gives the failed run time to reach the main thread after the rebuild.
        Thread.sleep(500)
        Thread.setDefaultUncaughtExceptionHandler(previous)
        // No thread may fail with an uncaught error.
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun clusteringPutsEqualColoursInOneCluster() {
        val labs = listOf(areas[0], areas[1], areas[0], areas[2], areas[1]).map { LabColorConverter.colorToLab(it) }
        // Asks for four clusters for three distinct colours; the result gives the centres and each
        // Lab value's cluster index.
        val (centres, clusterFor) = ColorClustering.colorClusters.cluster(labs, 4)

        // labs[0] and labs[2] come from the same colour, as do labs[1] and labs[4].
        assertEquals(clusterFor[labs[0]], clusterFor[labs[2]])
        assertEquals(clusterFor[labs[1]], clusterFor[labs[4]])
        assertEquals(3, labs.map { clusterFor[it] }.toSet().size)
        // Four clusters for three colours: one of them has no colour and no centre.
        assertEquals(4, centres.size)
        assertEquals(1, centres.count { it.isEmpty() })
        // Every colour's own cluster has a centre.
        assertTrue(labs.none { centres[clusterFor[it]!!].isEmpty() })
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
