/*
 * Turns a canvas count and a canvas length and width in centimetres into whole-number length and
 * width values, shown in a result view. A click on the calculate button runs onClick, which reads
 * and checks three fields, then formats the Pair from toPixelSize. The result text is the only
 * state kept across recreation: it is saved under RESULT_KEY while visible and restored, with its
 * visibility, in onActivityCreated.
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

class CrossFragment : Fragment(), View.OnClickListener {
    
    companion object {
        private const val RESULT_KEY = "result_key_cross"
        private const val INCH = 2.54f // 1 дюйм = 2.54 см
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.cross_form, container, false)
        FlossUtils.hideKeyboard(activity)

        val calculateButton = view.findViewById<MaterialButton>(R.id.calculateButton)
        // The fragment is the listener, so onClick serves only this button.
        calculateButton.setOnClickListener(this)

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val text: TextView = requireView().findViewById(AppResources.ViewIds.resultView)
        // A hidden result is not saved, so a recreated fragment shows nothing until a result was
        // displayed.
        if (text.visibility == View.VISIBLE) {
            outState.putString(RESULT_KEY, text.text.toString())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        val text: TextView = requireView().findViewById(AppResources.ViewIds.resultView)
        // The view is shown only when the bundle holds a non-empty result; a first start with a
        // null bundle keeps it invisible.
        text.visibility = if (savedInstanceState?.getString(RESULT_KEY) != null && !savedInstanceState.getString(RESULT_KEY)!!.isEmpty()) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        
        // With no saved result this sets null, so the view is also left empty.
        text.text = savedInstanceState?.getString(RESULT_KEY)
    }

    override fun onClick(v: View?) {
        var canvasCount = 0
        var canvasLength = 0
        var canvasWidth = 0

        val canvasCountEditText = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.canvasNumberView)
        val canvasCountText = canvasCountEditText.text
        // Empty text maps to 0, which is treated like a typed zero and marks the field with an
        // error.
        canvasCount = if (TextUtils.isEmpty(canvasCountText)) 0 else canvasCountText.toString().toInt()
        if (canvasCount == 0) {
            canvasCountEditText.error = resources.getString(R.string.input_value)
        }

        val canvasLengthEditText = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.lengthCanvasView)
        val canvasLengthText = canvasLengthEditText.text
        canvasLength = if (TextUtils.isEmpty(canvasLengthText)) 0 else canvasLengthText.toString().toInt()
        if (canvasLength == 0) {
            canvasLengthEditText.error = resources.getString(R.string.input_value)
        }

        val canvasWidthEditText = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.widthCanvasView)
        val canvasWidthText = canvasWidthEditText.text
        canvasWidth = if (TextUtils.isEmpty(canvasWidthText)) 0 else canvasWidthText.toString().toInt()
        if (canvasWidth == 0) {
            canvasWidthEditText.error = resources.getString(R.string.input_value)
        }

        // Each field is checked beforehand, so every empty or zero field shows its error from one
        // click.
        if (canvasWidth != 0 && canvasCount != 0 && canvasLength != 0) {
            val (crossLength, crossWidth) = toPixelSize(canvasCount, canvasLength, canvasWidth)
            val result = requireView().findViewById<TextView>(AppResources.ViewIds.resultView)
            result.text = resources.getString(
                R.string.calculate_cross_result,
                crossLength,
                crossWidth
            )
            result.visibility = View.VISIBLE
            FlossUtils.hideKeyboard(activity, requireView())
        }
    }

    /**
     * Multiplies each size by the per-centimetre density and truncates with toInt, so fractions
     * are dropped rather than rounded up. For count 14, length 20 and width 15, the density is 14
     * / 2.54 ≈ 5.512. Then 20 × 5.512 ≈ 110.24 gives 110 and 15 × 5.512 ≈ 82.68 gives 82, which
     * yields Pair(110, 82).
     */
    private fun toPixelSize(canvasCount: Int, canvasLength: Int, canvasWidth: Int): Pair<Int, Int> {
        val stitchsPerCm = canvasCount.toFloat() / INCH
        val crossLength = (canvasLength * stitchsPerCm).toInt()
        val crossWidth = (canvasWidth * stitchsPerCm).toInt()
        return Pair(crossLength, crossWidth)
    }
}
