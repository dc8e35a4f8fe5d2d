/*
 * Drives the FAQ dialog through the main screen under Robolectric, either against a local
 * FaqServer or against a port where nothing listens. Each test first points
 * FaqRepository.serverUrl at the port and then opens the dialog with openFaqs. It waits with
 * awaitFetch until the background fetch's result has been posted to the main looper, and only then
 * checks the texts found by walking the view tree.
 */
package app.faqs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalnerio.easycrossapp.MainActivity
import com.zalnerio.easycrossapp.R
import faqserver.FaqServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaqsDialogTest {

    /**
     * The language goes into the "locale" preferences under "lang" before the activity is built,
     * so it is in place when the activity is created. Selecting the FAQ tab adds the dialog, and
     * idling the main looper runs that pending transaction, so single() finds exactly one
     * FaqsDialog.
     */
    private fun openFaqs(lang: String): FaqsDialog {
        RuntimeEnvironment.getApplication().getSharedPreferences("locale", 0).edit().putString("lang", lang).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.mainBottomNav).selectedItemId = R.id.faqMenu
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<FaqsDialog>().single()
    }

    /** Lets the IO fetch end and its result reach the main thread. */
    private fun awaitFetch(done: () -> Boolean) {
        // Makes at most 100 rounds 50 ms apart, about five seconds, and returns quietly when time
        // runs out, leaving the caller's assertion to fail.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun listsTheQuestionsOfTheAppLanguageFromTheServer() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = FaqServer.start(0)
        try {
            FaqRepository.serverUrl = "http://localhost:${server.address.port}/faq"
            val list = openFaqs("ru").requireView().findViewById<RecyclerView>(R.id.faqsList)
            awaitFetch { (list.adapter?.itemCount ?: 0) > 0 }
            // Laying the list out by hand creates its item views, which texts reads; without it
            // the adapter has items but the list has no children.
            list.layout(0, 0, 1000, 2000)
            assertTrue(texts(list).contains("Как сделать схему из картинки?"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun showsTheOfflineNoticeAndClosesWhenNoServerRuns() {
        val server = FaqServer.start(0)
        // Stopping the server at once leaves a port that refuses connections, which is the offline
        // case.
        server.stop(0)
        FaqRepository.serverUrl = "http://localhost:${server.address.port}/faq"
        val dialog = openFaqs("en")
        val notice = dialog.getString(R.string.no_internet)
        val shown = { texts(dialog.dialog!!.window!!.decorView).contains(notice) }
        awaitFetch(shown)
        assertTrue(shown())
        // Advancing the looper clock five seconds runs the delayed close, after which the fragment
        // is no longer added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(dialog.isAdded)
    }

    /**
     * Collects the text of every TextView below view, depth first; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
