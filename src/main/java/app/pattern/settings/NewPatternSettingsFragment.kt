package app.pattern.settings

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.calc.AppResources
import app.calc.FlossUtils
import app.palette.seed.ColorDatabase
import app.pattern.image.DateHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.create_pattern_new.NewPatternActivity
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import org.jetbrains.anko.db.insert
import java.util.Locale

/**
 * Settings fragment used when the user chooses to create a new pattern by manually
 * specifying the grid dimensions.
 *
 * Allows the user to name their pattern, select the floss brand (mouline) from a spinner,
 * and enter width and height in stitches (between [MIN_PATTERN_WIDTH] and [MAX_PATTERN_WIDTH]).
 * On save, the on-screen configuration is written to the pattern database.
 *
 * @see NewPatternActivity.PatternSaveListener
 */
class NewPatternSettingsFragment : Fragment(), NewPatternActivity.PatternSaveListener {


    companion object {
        /**
         * Both width and height are checked against these same bounds.
         */
        private const val MIN_PATTERN_WIDTH = 20
        private const val MAX_PATTERN_WIDTH = 400
    }

    override fun canSavePattern(): Boolean = true

    /**
     * Reads the current UI values and writes the new pattern to the database.
     *
     *
     * @return The database row id of the created pattern, or `-1` on failure.
     */
    @ExperimentalStdlibApi
    private fun savePattern(): Int {
        var newId = -1
        val (width, height) = readPatternSize()
        // readPatternSize has already set an error on each invalid field, so returning here just
        // leaves the user on the form.
        if (height == -1 || width == -1) {
            return newId
        }

        var patternTitle =
            if (TextUtils.isEmpty((requireView().findViewById<TextInputEditText>(AppResources.ViewIds.patternTitleView).text)))
                resources.getString(R.string.pattern_title_default)
            else {
                val rawInput = requireView()
                    .findViewById<TextInputEditText>(AppResources.ViewIds.patternTitleView)
                    .text
                    .toString()

                // Surrounding whitespace is removed and only the first character is upper-cased,
                // using locale-independent rules.
                rawInput.trim().capitalize(Locale.ROOT)
            }

        // Floss
        val spinner = requireView().findViewById<Spinner>(AppResources.ViewIds.flossFirmSpinner)
        val selectedPosition = spinner.selectedItemPosition
        // The spinner position is turned into the floss key stored in the "mouline" column, so the
        // spinner order must match what FlossUtils expects.
        val flossKey = FlossUtils.getFlossKey(selectedPosition)

        // Every cell starts as -1, meaning no colour yet; for a 20x30 pattern the stored string is
        // 600 comma-separated -1 values.
        val indexedColorGrid = IntArray(width * height) { -1 }

        context?.let { context ->
            val db = ColorDatabase.getInstance(context)
            // A null database, or no attached context, leaves the id at -1, which the click
            // handler treats as failure.
            newId = db?.use {
                insert(
                    "pattern",
                    "title" to patternTitle,
                    "source" to "",
                    "mouline" to flossKey,
                    "width" to width,
                    "height" to height,
                    "color_count" to 0,
                    "created" to DateHelper.currentDate(),
                    "indexes" to indexedColorGrid.joinToString(","),
                    "colors" to "",
                    "pattern_type" to "ec_pattern"
                ).toInt()
            } ?: -1
        }
        return newId
    }

    /**
     * Reads and validates the width and height [TextInputEditText] fields.
     *
     * Values are considered valid when they are within [MIN_PATTERN_WIDTH] and [MAX_PATTERN_WIDTH].
     * Invalid values are replaced with `-1` and an error message is set on the field.
     *
     * @return [Pair] of (width, height) as [Int]; either value is `-1` if invalid.
     */
    private fun readPatternSize(): Pair<Int, Int> {
        var width = 0
        var height = 0
        val widthInput = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.widthPatternView)
        val heightInput = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.lengthPatternView)


        // An empty field becomes 0 and a non-number becomes -1; both fall below the minimum and
        // get the range error.
        width = if (TextUtils.isEmpty((widthInput.text)))
            0
        else {
            widthInput.text.toString().toIntOrNull() ?: -1
        }

        // Bounds are inclusive: 20 and 400 are accepted, 19 and 401 are not.
        if (width > MAX_PATTERN_WIDTH || width < MIN_PATTERN_WIDTH) {
            width = -1
            widthInput.error = resources.getString(
                R.string.pattern_setting_error,
                MIN_PATTERN_WIDTH,
                MAX_PATTERN_WIDTH
            )
        }

        // Height is validated even when width already failed, so both fields can show errors at
        // once.
        height = if (TextUtils.isEmpty(heightInput.text))
            0
        else{
            heightInput.text.toString().toIntOrNull() ?: -1
        }

        if (height > MAX_PATTERN_WIDTH || height < MIN_PATTERN_WIDTH) {
            height = -1
            heightInput.error = resources.getString(
                R.string.pattern_setting_error,
                MIN_PATTERN_WIDTH,
                MAX_PATTERN_WIDTH
            )
        }
        return Pair(width, height)
    }

    /**
     * Navigates to [PatternDetailActivity] for the pattern identified by [patternId] and
     * finishes the current host [Activity].
     *
     * @param patternId Database id of the pattern to open.
     */
    private fun openPatternDetail(patternId: Int) {

        val detailIntent = Intent(context?.applicationContext, PatternDetailActivity::class.java).apply {
            putExtra(
                "pattern_type",
                "ec_pattern"
            )
            putExtra("id", patternId)
        }
        // The application context lacks an activity task; it works here because startActivity is
        // called on the fragment.
        startActivity(detailIntent)
        // Finishing the host removes the settings screen from the back stack, so Back from the
        // detail screen skips it.
        activity?.finish()

    }

    @ExperimentalStdlibApi
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.new_pattern_settings, container, false)
        val createPatternButton = view.findViewById<MaterialButton>(AppResources.ViewIds.createPatternButton)
        createPatternButton.setOnClickListener {
            val patId = savePattern()
            // Navigation happens only after a successful insert; on -1 the field errors stay
            // visible.
            if (patId != -1) {
                openPatternDetail(patId)
            }
        }

        return view
    }
    override fun onPause() {
        super.onPause()
        // Hiding the keyboard on pause keeps it from staying open over the next screen.
        FlossUtils.hideKeyboard(this.activity, requireView())
    }


}
