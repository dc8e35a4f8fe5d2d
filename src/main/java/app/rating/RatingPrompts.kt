package app.rating

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import androidx.appcompat.app.AlertDialog
import app.palette.seed.ColorDatabase
import com.zalnerio.easycrossapp.R
import org.jetbrains.anko.db.select

/**
 * Asks the user to rate the app once it was opened MIN_TIMES_LAUNCH times and DAYS_TO_NEXT_ASK days
 * passed since the last ask. The counts are kept in the rate_prompt table, in its row [ROW].
 */
object RatingPrompts {

    private const val ROW = 1
    /**
     * One day in milliseconds, 86,400,000. It is a Long, so DAYS_TO_NEXT_ASK * DAY is worked out
     * in Long.
     */
    private const val DAY = 24L * 60L * 60L * 1000L
    private const val STORE_PAGE = "https://play.google.com/store/apps/details?id="

    /** The database was made: the count starts. */
    fun onCreated(db: ColorDatabase) = startCount(db)

    /** The database was upgraded: the count starts again. */
    fun onUpgraded(db: ColorDatabase) = startCount(db)

    /**
     * INSERT OR REPLACE works whether or not the row exists. Each upgrade sets the count to 0 and
     * last_asked to now, so the first ask waits the full number of days again.
     */
    private fun startCount(db: ColorDatabase) = db.use {
        execSQL("INSERT OR REPLACE INTO rate_prompt (id, times_launched, last_asked) VALUES (?, 0, ?)",
            arrayOf(ROW, System.currentTimeMillis()))
    }

    /**
     * Counts an opening of [activity]; when the prompt is due, it is shown over [activity] after
     * TIME_BEFORE_SHOW, if the activity is still open then.
     */
    fun onOpened(db: ColorDatabase, activity: Activity) {
        val due = db.use {
            // The count is raised before it is read, so this opening already counts.
            execSQL("UPDATE rate_prompt SET times_launched = times_launched + 1 WHERE id = ?", arrayOf(ROW))
            select("rate_prompt", "times_launched", "last_asked").whereArgs("id = {id}", "id" to ROW).exec {
                // With no row, moveToFirst is false and the prompt is not due.
                moveToFirst() && getInt(0) >= MIN_TIMES_LAUNCH &&
                    System.currentTimeMillis() - getLong(1) >= DAYS_TO_NEXT_ASK * DAY
            }
        }
        if (due) object : CountDownTimer(TIME_BEFORE_SHOW, TIMER_ITERATION) {
            override fun onTick(millisUntilFinished: Long) {
                // Cancelling stops the timer, so onFinish never runs for a destroyed activity.
                if (activity.isDestroyed) cancel()
            }

            override fun onFinish() {
                // A finishing activity is skipped too, because a dialog over it would close at
                // once.
                if (!activity.isFinishing && !activity.isDestroyed) ask(db, activity)
            }
        }.start()
    }

    /** The wait for the next ask counts from this one, whatever the answer. */
    private fun ask(db: ColorDatabase, activity: Activity) {
        // The time is stored before the dialog shows, so a later dismissal or answer doesn't
        // change the wait.
        db.use { execSQL("UPDATE rate_prompt SET last_asked = ? WHERE id = ?", arrayOf(System.currentTimeMillis(), ROW)) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + activity.packageName)))
            }
            .setNegativeButton(R.string.rate_later, null)
            .show()
    }
}
