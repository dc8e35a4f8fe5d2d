package app.rating

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.palette.seed.ColorDatabase
import com.zalnerio.easycrossapp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RatingPromptsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets the countdown run [minutes] past its length. */
    private fun countDown(minutes: Long = 1) = shadowOf(Looper.getMainLooper())
        .idleFor(Duration.ofMillis(TIME_BEFORE_SHOW).plusMinutes(minutes))

    private fun dialogs() = ShadowDialog.getShownDialogs().size

    /** Moves the last ask [days] days into the past. */
    private fun lastAskedDaysAgo(days: Long) = ColorDatabase.getInstance(app).use {
        execSQL("UPDATE rate_prompt SET last_asked = last_asked - ?", arrayOf(days * 24 * 60 * 60 * 1000))
    }

    @Test
    fun promptAppearsOnlyAfterEnoughOpensAndDays() {
        open() // the first start makes the database and starts the count
        lastAskedDaysAgo(DAYS_TO_NEXT_ASK + 1)
        repeat(MIN_TIMES_LAUNCH - 1) { open() }
        countDown()
        assertEquals(0, dialogs())

        val activity = open()
        countDown(-1)
        assertEquals(0, dialogs())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        open() // asked just now: enough opens, too few days
        countDown()
        assertEquals(1, dialogs())

        lastAskedDaysAgo(DAYS_TO_NEXT_ASK)
        val next = open()
        countDown()
        assertEquals(2, dialogs())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(next).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("id=" + activity.packageName))
    }

    @Test
    fun noPromptOverAClosedScreen() {
        open()
        lastAskedDaysAgo(DAYS_TO_NEXT_ASK + 1)
        repeat(MIN_TIMES_LAUNCH - 1) { open() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.pause().stop().destroy()
        countDown()
        assertEquals(0, dialogs())
    }
}
