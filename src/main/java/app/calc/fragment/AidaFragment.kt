/*
 * Turns a canvas count and a pattern length and width, typed into three fields, into whole-number
 * length and width values in centimetres, shown in a result view. A click on the calculate button
 * runs onClick, which reads and checks each field, then formats the Pair from toGridCells. The
 * only state kept across recreation is the result text: it is saved under RESULT_KEY while visible
 * and restored, together with its visibility, in onActivityCreated.
 */
package app.calc.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.calc.AppResources
import app.calc.FlossUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.zalnerio.easycrossapp.R
import kotlin.math.ceil

class AidaFragment : Fragment(), View.OnClickListener {

    companion object {
        private const val RESULT_KEY = "result_key_aida"
        /**
         * Dividing the count by this turns a per-inch density into a per-centimetre one.
         */
        private const val INCH = 2.54f
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.aida_form, container, false)
        FlossUtils.hideKeyboard(activity)

        val calculateButton = view.findViewById<MaterialButton>(R.id.calculateButton)
        calculateButton.setOnClickListener(this)

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val text: TextView = requireView().findViewById(AppResources.ViewIds.resultView)
        // Only a visible result is saved, so nothing is stored before the first successful
        // calculation.
        if (text.visibility == View.VISIBLE) {
            outState.putString(RESULT_KEY, text.text.toString())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val text: TextView = requireView().findViewById(AppResources.ViewIds.resultView)
        // A null bundle on a first start, or a missing or empty entry, leaves the view invisible.
        text.visibility = if (savedInstanceState?.getString(RESULT_KEY) != null && !savedInstanceState.getString(RESULT_KEY)!!.isEmpty()) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        text.text = savedInstanceState?.getString(RESULT_KEY)
    }

    override fun onClick(v: View?) {
        var canvasCount = 0
        var canvasLength = 0
        var canvasWidth = 0

        val canvasCountEditText = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.canvasNumberView)
        val canvasCountText = canvasCountEditText.text
        // An empty field becomes 0 and is handled like a typed zero: it gets an error and blocks
        // the result.
        canvasCount = if (TextUtils.isEmpty(canvasCountText)) 0 else canvasCountText.toString().toInt()
        if (canvasCount == 0) {
            canvasCountEditText.error = resources.getString(R.string.input_value)
        }

        val canvasLengthEditText = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.lengthPatternView)
        val canvasLengthText = canvasLengthEditText.text
        canvasLength = if (TextUtils.isEmpty(canvasLengthText)) 0 else canvasLengthText.toString().toInt()
        if (canvasLength == 0) {
            canvasLengthEditText.error = resources.getString(R.string.input_value)
        }

        val canvasWidthEditText = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.widthPatternView)
        val canvasWidthText = canvasWidthEditText.text
        canvasWidth = if (TextUtils.isEmpty(canvasWidthText)) 0 else canvasWidthText.toString().toInt()
        if (canvasWidth == 0) {
            canvasWidthEditText.error = resources.getString(R.string.input_value)
        }

        // Every field is checked before this test, so one click flags all empty or zero fields at
        // once.
        if (canvasWidth != 0 && canvasCount != 0 && canvasLength != 0) {
            // Length comes first in the Pair and is passed first to the result string.
            val (aidaLength, aidaWidth) = toGridCells(canvasCount, canvasLength, canvasWidth)
            val result = requireView().findViewById<TextView>(AppResources.ViewIds.resultView)
            result.text = resources.getString(
                R.string.calculate_result,
                aidaLength,
                aidaWidth
            )
            result.visibility = View.VISIBLE
            FlossUtils.hideKeyboard(activity, requireView())
        }
    }

    /**
     * Divides each size by the per-centimetre density and rounds up, so a part centimetre counts
     * as whole. For count 14, length 100 and width 70, the density is 14 / 2.54 ≈ 5.512. Then 100
     * / 5.512 ≈ 18.14 gives 19 and 70 / 5.512 = 12.7 gives 13, which yields Pair(19, 13).
     */
    private fun toGridCells(canvasCount: Int, canvasLength: Int, canvasWidth: Int): Pair<Int, Int> {
        val stitchsPerCm = canvasCount.toFloat() / INCH
        val aidaWidth = ceil((canvasWidth.toFloat() / stitchsPerCm).toDouble())
            .toInt()
        val aidaLength = ceil((canvasLength.toFloat() / stitchsPerCm).toDouble())
            .toInt()
        return Pair(aidaLength, aidaWidth)
    }

}
