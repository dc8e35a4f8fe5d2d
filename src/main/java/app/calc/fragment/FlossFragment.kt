/*
 * Works out how many centimetres of floss a cross-stitch design needs from three whole-number
 * inputs, and shows the figure in a result view. Tapping the calculate button runs onClick, which
 * reads and checks the fields, passes them to calculateLength and writes a formatted string into
 * resultView. The result text survives recreation through the saved-state bundle.
 * onSaveInstanceState stores it only while the view is visible, and onViewStateRestored shows or
 * hides the view depending on whether that text came back.
 */
package app.calc.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.calc.FlossUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.zalnerio.easycrossapp.R
import kotlin.math.hypot

class FlossFragment: Fragment(), View.OnClickListener {
    companion object {
        private const val INCH = 2.54F
        private const val RESULT_KEY = "result_key_floss"
    }

    // Thread per cross is two cell sides plus two diagonals, in centimetres
    private fun calculateLength(canvasNumber: Int, crossCount: Int, additional: Int): Int {
        // The canvas count per inch gives the cell side in centimetres, so for a count of 14 it is
        // 2.54 / 14 ≈ 0.181.
        val squareSide = (INCH / canvasNumber).toDouble()
        // hypot of two equal sides is the cell diagonal, so for a count of 14 this is 2 × (0.181 +
        // 0.257) ≈ 0.876 cm per cross.
        val crossLength = 2 * (INCH / canvasNumber + hypot(squareSide, squareSide).toFloat())
        // The per-cross length is scaled by additional and crossCount and then truncated, so 0.876
        // × 2 × 1000 gives 1752.
        return (crossLength * additional * crossCount).toInt()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  {
        return inflater.inflate(R.layout.floss_form, container, false)
            .also {
                // This runs while the view is being built, so only the activity is passed and no
                // view is given.
                FlossUtils.hideKeyboard(activity)
                it.findViewById<MaterialButton>(R.id.calculateButton).setOnClickListener(this)
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val resultView = requireView().findViewById<TextView>(R.id.resultView)
        // Only a shown result is saved, so a hidden view leaves no key in the bundle.
        if(resultView.visibility == View.VISIBLE)
            outState.putString(RESULT_KEY, resultView.text.toString())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val resultView = requireView().findViewById<TextView>(R.id.resultView)
        // An absent or empty saved string keeps the view hidden; otherwise the view reappears with
        // the saved text.
        resultView.visibility =
            if(savedInstanceState?.getString(RESULT_KEY).isNullOrEmpty())
                View.INVISIBLE
            else
                View.VISIBLE

        resultView.text = savedInstanceState?.getString(RESULT_KEY)
    }

    override fun onClick(v: View?) {
        val patternEditText = requireView().findViewById<TextInputEditText>(R.id.canvasNumberView)
        val patternNumberText = patternEditText.text
        // Empty text becomes 0, so the single zero check below catches both a blank field and an
        // entered zero.
        val patternNumber = if(TextUtils.isEmpty(patternNumberText)) 0 else patternNumberText.toString().toInt()
        if(patternNumber == 0)
            patternEditText.error = resources.getString(R.string.input_value)

        val crossCountEditText = requireView().findViewById<TextInputEditText>(R.id.crossCountView)
        val crossCountText = crossCountEditText.text
        val crossCount = if(TextUtils.isEmpty(crossCountText)) 0 else crossCountText.toString().toInt()
        if(crossCount == 0)
            crossCountEditText.error = resources.getString(R.string.input_value)

        val additionalEditText = requireView().findViewById<TextInputEditText>(R.id.additionalView)
        val additionalText = additionalEditText.text
        val additional = if(TextUtils.isEmpty(additionalText)) 0 else additionalText.toString().toInt()
        if(additional == 0)
            additionalEditText.error = resources.getString(R.string.input_value)

        // Each field is checked on its own, so every missing value shows its error at once, and
        // the calculation runs only when all three are nonzero.
        if(additional != 0 && patternNumber != 0 && crossCount != 0) {
            val result = calculateLength(canvasNumber = patternNumber, crossCount = crossCount, additional = additional)

            val resultView = requireView().findViewById<TextView>(R.id.resultView)
            resultView.text = resources.getString(R.string.floss_length_result, result)
            resultView.visibility = View.VISIBLE

            // The keyboard is hidden only after a result is shown, so with invalid input it stays
            // up while the fields are corrected.
            FlossUtils.hideKeyboard(activity, requireView())
        }
    }
}
