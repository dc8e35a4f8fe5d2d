/*
 * Walks the rating prompt through launches and elapsed time. Each open builds MainActivity, idle
 * advances the main looper's clock, and lastAskedDaysAgo moves the stored last-asked time back.
 * ShadowDialog.getShownDialogs counts every dialog shown since the test began, so each expected
 * count includes the earlier ones.
 */
package app.rating

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.palette.seed.ColorDatabase
import com.zalnerio.easycrossapp.MainActivity
import org.junit.Assert.assertEquals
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

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun shownAfterCountdown(): Int {
        // One minute beyond TIME_BEFORE_SHOW, so any countdown that is running has ended.
        idle(TIME_BEFORE_SHOW + 60000)
        return ShadowDialog.getShownDialogs().size
    }

    private fun lastAskedDaysAgo(days: Long) = ColorDatabase.getInstance(RuntimeEnvironment.getApplication()).use {
        // Subtracts days times 86,400,000 ms; for example, one day is 86,400,000.
        execSQL("UPDATE rate_prompt SET last_asked = last_asked - ?", arrayOf(days * 24 * 60 * 60 * 1000))
    }

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Idling for zero runs the tasks already due, finishing what the click set off.
        idle(0)
    }

    @Test
    fun promptAppearsOverAnOpenScreenOnlyAfterEnoughOpensAndDays() {
        open() // the first start makes the database and starts the count
        lastAskedDaysAgo(DAYS_TO_NEXT_ASK + 1)
        // Together with the first start, this comes to one open short of MIN_TIMES_LAUNCH.
        repeat(MIN_TIMES_LAUNCH - 1) { open() }
        assertEquals(0, shownAfterCountdown())
        open().pause().stop().destroy() // due, but closed before the countdown ends
        assertEquals(0, shownAfterCountdown())

        open()
        // Still one second short of the countdown, so nothing is shown yet.
        idle(TIME_BEFORE_SHOW - 1000)
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        assertEquals(1, shownAfterCountdown())
        // A negative answer still counts as an ask, so the next open is not due.
        answer(DialogInterface.BUTTON_NEGATIVE)
        open() // asked just now
        assertEquals(1, shownAfterCountdown())

        // Moving the last ask back DAYS_TO_NEXT_ASK days makes the prompt due again.
        lastAskedDaysAgo(DAYS_TO_NEXT_ASK)
        val activity = open().get()
        assertEquals(2, shownAfterCountdown())
        answer(DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // A positive answer opens the store page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.packageName, store.dataString)
        open() // rated just now: the wait counts from this ask too
        assertEquals(2, shownAfterCountdown())
    }
}
