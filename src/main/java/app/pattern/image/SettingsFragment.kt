/*
 * Collects the inputs for a pattern made from a picture and hands them to PatternPreviewFragment
 * as arguments. A tap on the picture view launches a content picker, and onActivityResult keeps
 * the chosen Uri and shows the decoded picture. The create button runs openPreview. It checks both
 * numeric fields and requires a picked picture. It then derives the pattern height from the
 * picture's proportions and swaps the preview into the fragment container, with this form kept on
 * the back stack.
 */
package app.pattern.image

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.calc.AppResources
import app.calc.FlossUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.zalnerio.easycrossapp.R
import kotlin.math.roundToInt

/**
 * The form of a pattern made from a picture: title, floss firm, width in crosses, number of
 * colours and the picture. Going on opens [PatternPreviewFragment] with these values.
 */
class SettingsFragment : Fragment(), View.OnClickListener {

    /**
     * Uri.EMPTY stands for "nothing picked yet", and openPreview compares against it.
     */
    private var pickedUri: Uri = Uri.EMPTY

    companion object {
        /**
         * onActivityResult matches this code, so results of other requests are ignored.
         */
        private const val PICK_IMAGE_REQUEST_CODE = 43
        /**
         * Bounds for the width field; readNumber passes both bounds into the error text, so 500 is
         * refused with a message naming 20 and 400.
         */
        private const val MIN_PATTERN_WIDTH = 20
        private const val MAX_PATTERN_WIDTH = 400
        /**
         * Bounds for the colour count field, used the same way: any count from 2 to 50 is
         * accepted.
         */
        private const val MIN_COLOR_COUNT = 2
        private const val MAX_COLOR_COUNT = 50
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_create_pattern_settings, container, false)
        view.findViewById<ImageView>(R.id.pictureView).setOnClickListener(this)
        view.findViewById<MaterialButton>(AppResources.ViewIds.createPatternButton).setOnClickListener(this)
        return view
    }

    override fun onClick(view: View?) {
        // A null view has a null id, which matches neither branch, so the tap does nothing.
        when (view?.id) {
            R.id.pictureView -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
            }
            AppResources.ViewIds.createPatternButton -> openPreview()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, or one that returns no Uri, leaves the earlier picture and Uri as they
        // were.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && uri != null) {
            pickedUri = uri
            // Decodes the whole picture for display; if the stream can't be opened, the view is
            // given a null bitmap.
            requireView().findViewById<ImageView>(R.id.pictureView).setImageBitmap(
                requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            )
        }
    }

    /** The number in [fieldId] when it lies in [min]..[max]; otherwise the field gets [error] and -1. */
    private fun readNumber(fieldId: Int, min: Int, max: Int, error: Int): Int {
        val field = requireView().findViewById<TextInputEditText>(fieldId)
        // Empty or non-numeric text becomes -1, which is below every minimum used here, so that
        // text also gets the error.
        val number = field.text.toString().toIntOrNull() ?: -1
        if (number in min..max) return number
        field.error = resources.getString(error, min, max)
        return -1
    }

    private fun openPreview() {
        // Both fields are read before any return, so every invalid field shows its error after the
        // same tap.
        val width = readNumber(AppResources.ViewIds.widthPatternView, MIN_PATTERN_WIDTH, MAX_PATTERN_WIDTH, R.string.pattern_setting_error)
        val colorCount = readNumber(R.id.colorCountView, MIN_COLOR_COUNT, MAX_COLOR_COUNT, R.string.color_count_error)
        // Without a picture, only the snackbar shows, along with any field errors already set
        // above.
        if (pickedUri == Uri.EMPTY) {
            Snackbar.make(requireView(), R.string.choose_picture, Snackbar.LENGTH_LONG).show()
            return
        }
        if (width == -1 || colorCount == -1) return

        val titleText = requireView().findViewById<TextInputEditText>(AppResources.ViewIds.patternTitleView).text
        val title = if (TextUtils.isEmpty(titleText)) resources.getString(R.string.pattern_title_default) else titleText.toString()
        // The picture's height at the pattern's width, scaled as ImageColorQuantizer scales it;
        // a picture that can't be read gives 0, and the preview reports it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // decoded; if the picture can't be opened or read, outWidth stays at or below 0.
        requireContext().contentResolver.openInputStream(pickedUri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // For example, a 1000 x 750 picture at width 100 gives 750 * (100 / 1000) = 75 rows.
        val height = if (bounds.outWidth > 0) (bounds.outHeight * (width.toFloat() / bounds.outWidth)).roundToInt() else 0

        FlossUtils.hideKeyboard(activity, view)
        val preview = PatternPreviewFragment()
        preview.arguments = Bundle().apply {
            putString(PatternPreviewFragment.TITLE, title)
            // The firm is passed as the spinner's item position, not as its label.
            putInt(PatternPreviewFragment.FLOSS, requireView().findViewById<Spinner>(AppResources.ViewIds.flossFirmSpinner).selectedItemPosition)
            putInt(PatternPreviewFragment.PATTERN_WIDTH, width)
            putInt(PatternPreviewFragment.PATTERN_HEIGHT, height)
            putInt(PatternPreviewFragment.COLOR_COUNT, colorCount)
            // The Uri travels in the bundle as its string form.
            putString(PatternPreviewFragment.URI_PATH, pickedUri.toString())
        }
        // Because of addToBackStack, Back returns to this form, and the pop animations play on
        // that return.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(R.id.fragment_container, preview)
            .addToBackStack("preview")
            .commit()
    }
}
