/*
 * Works out how many centimetres of fabric each side of a cross-stitch pattern needs, from its
 * size in crosses, the canvas count and the number of canvas threads per cross. The calculate
 * button runs onClick, which reads four whole-number fields and marks each blank or zero one with
 * an error. Only when all four are nonzero does it pass them to calculatePatterns and write both
 * figures into resultView. The shown result is kept across recreation through the saved-state
 * bundle under its own key, and onViewStateRestored shows the view only if non-empty text came
 * back.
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
import kotlin.math.ceil

class LinenFragment: Fragment(), View.OnClickListener {
    companion object {
        private const val INCH = 2.54F
        private const val RESULT_KEY = "result_key_linen"
    }

    // Converts the pattern size in crosses to centimetres of fabric
    private fun calculatePatterns(canvasNumber: Int, stringInCross: Int, length: Int, width: Int): Pair<Int, Int> {
        // canvasNumber / INCH gives threads per centimetre, and dividing by stringInCross turns
        // that into crosses per centimetre, so for 14 and 1 it is about 5.51.
        val crossSide = canvasNumber/ INCH/stringInCross

        // Dividing a size in crosses by crosses per centimetre gives centimetres, rounded up so a
        // partial centimetre counts as a whole one; a width of 100 gives 18.14, so 19.
        val longSideArea = ceil(width / crossSide).toInt()
        // A length of 80 gives 14.51, which rounds up to 15.
        val shortSideArea = ceil(length / crossSide).toInt()

        // The length-derived value comes first and the width-derived one second, which is the
        // order onClick passes them to the calculate_result string.
        return Pair(shortSideArea, longSideArea)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?   {
        return inflater.inflate(R.layout.linen_form, container, false).also {
            FlossUtils.hideKeyboard(activity)
            it.findViewById<MaterialButton>(R.id.calculateButton).setOnClickListener(this)
            // This opts the fragment into options-menu callbacks from its host activity.
            setHasOptionsMenu(true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val resultView = requireView().findViewById<TextView>(R.id.resultView)
        // Only a visible result is stored, so the restore step below sees no key after a
        // calculation that never ran.
        if(resultView.visibility == View.VISIBLE)
            outState.putString(RESULT_KEY, resultView.text.toString())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val resultView = requireView().findViewById<TextView>(R.id.resultView)
        resultView.visibility =
            if(savedInstanceState?.getString(RESULT_KEY).isNullOrEmpty())
                // A missing or empty string keeps the result hidden, as on a first launch.
                View.INVISIBLE
            else
                View.VISIBLE

        resultView.text = savedInstanceState?.getString(RESULT_KEY)
    }

    override fun onClick(v: View?) {
        val patternEditText = requireView().findViewById<TextInputEditText>(R.id.canvasNumberView)
        val patternNumberText = patternEditText.text
        // A blank field counts as 0, so the zero check below reports blank and zero input alike.
        val patternNumber = if(TextUtils.isEmpty(patternNumberText)) 0 else patternNumberText.toString().toInt()
        if(patternNumber == 0)
            patternEditText.error = resources.getString(R.string.input_value)

        val stringInCrossEditText = requireView().findViewById<TextInputEditText>(R.id.stringInCrossView)
        val stringInCrossText = stringInCrossEditText.text
        val stringInCross = if(TextUtils.isEmpty(stringInCrossText)) 0 else stringInCrossText.toString().toInt()
        if(stringInCross == 0)
            stringInCrossEditText.error = resources.getString(R.string.input_value)

        val lengthEditText = requireView().findViewById<TextInputEditText>(R.id.lengthPatternView)
        val lengthText = lengthEditText.text
        val length = if(TextUtils.isEmpty(lengthText)) 0 else lengthText.toString().toInt()
        if(length == 0)
            lengthEditText.error = resources.getString(R.string.input_value)

        val widthEditText = requireView().findViewById<TextInputEditText>(R.id.widthPatternView)
        val widthText = widthEditText.text
        val width = if(TextUtils.isEmpty(widthText)) 0 else widthText.toString().toInt()
        if(width == 0)
            widthEditText.error = resources.getString(R.string.input_value)

        // All four checks run before this point, so each bad field is flagged at once, and the
        // division in calculatePatterns never gets a zero canvasNumber or stringInCross.
        if(width != 0 && patternNumber != 0 && stringInCross != 0 && length != 0) {
            val result = calculatePatterns(canvasNumber = patternNumber, stringInCross = stringInCross, length = length, width = width)

            val resultView = requireView().findViewById<TextView>(R.id.resultView)
            resultView.text = resources.getString(R.string.calculate_result, result.first, result.second)
            resultView.visibility = View.VISIBLE

            // The keyboard is dismissed only on a successful calculation, so it stays open while
            // errors are shown.
            FlossUtils.hideKeyboard(activity, requireView())
        }
    }
}
