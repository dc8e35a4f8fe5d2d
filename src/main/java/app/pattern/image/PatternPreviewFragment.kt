/*
 * Turns an image into a preview pattern and saves it. onCreateView reads the settings from the
 * fragment arguments, disables the save button and starts spinning the placeholder image. onStart
 * fills the size, floss-count and floss-firm labels and launches ImageColorQuantizer on a
 * background coroutine. applyPatternResult then shows the bitmap on the main thread and keeps the
 * indexes and centres. onClick converts these into a row of the pattern table and opens
 * MyPatternsActivity. The save button stays disabled until a result arrives, so the save path only
 * runs on filled lists.
 */
package app.pattern.image

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.graphics.Bitmap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.calc.AppResources
import app.calc.FlossUtils
import app.palette.seed.ColorDatabase
import com.google.android.material.snackbar.Snackbar
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.create_pattern.CreatePatternActivity
import com.zalnerio.easycrossapp.my.MyPatternsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.insert

class PatternPreviewFragment : Fragment(), View.OnClickListener,
    CreatePatternActivity.PatternCallback {

    private var uri: Uri = Uri.EMPTY
    private var title: String = ""
    private var colorCount: Int = 0
    private var patternWidth: Int = 0
    private var patternHeight: Int = 0
    private var flossKey: Int = 0
    /**
     * Palette index for each pattern cell, taken from the quantizer result; its size divided by
     * the width gives the height.
     */
    private var indexes: List<Int> = mutableListOf()
    /**
     * Palette colours returned by the quantizer; their count replaces the requested colour count
     * in the floss label.
     */
    private var centres: List<DoubleArray> = listOf()
    private var job: Job? = null
    /**
     * Background scope for quantization, cancelled as a whole in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Pivot at 0.5 of the view's own size in both axes, so the placeholder spins about its centre.
     */
    private val rotateAnimation = RotateAnimation(
        0f, 360f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    )

    /**
     * Keys for the argument bundle read in onCreateView.
     */
    companion object {
        const val COLOR_COUNT = "colorCount"
        const val PATTERN_WIDTH = "patternWidth"
        const val PATTERN_HEIGHT = "patternHeight"
        const val URI_PATH = "uri"
        const val FLOSS = "floss"
        const val TITLE = "title"
        private const val ANIMATION_DURATION = 4000L
    }

    /**
     * Must run on the main thread because it changes views; onStart calls it through
     * withContext(Dispatchers.Main).
     */
    private fun applyPatternResult(output: Triple<Bitmap, List<Int>, List<DoubleArray>>) {
        indexes = output.second
        centres = output.third
        // Height comes from the result rather than the argument, e.g. 4000 indexes with width 50
        // give height 80.
        patternHeight = indexes.size / patternWidth

        view?.also {
            val flossCountTextView = it.findViewById<TextView>(AppResources.ViewIds.FLOSS_COUNT_VIEW)
            flossCountTextView.text =
                it.context?.resources?.getString(
                    R.string.floss_count,
                    centres.size
                )

            val saveButton = it.findViewById<Button>(AppResources.ViewIds.SAVE_PATTERN_BUTTON)
            val saveButtonText = it.context?.resources?.getString(R.string.save_pattern)
            saveButton.text = saveButtonText
            saveButton.isEnabled = true

            val patternImageView =
                it.findViewById<ImageView>(AppResources.ViewIds.PATTERN_IMAGE_VIEW)
            // Stops the spinner, lets the image fill its parent and drops the placeholder
            // background before showing the bitmap.
            if (patternImageView != null) {
                patternImageView.animation = null
                patternImageView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                patternImageView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                patternImageView.background = null
                patternImageView.setImageBitmap(output.first)
            }
        }
    }

    /**
     * True when no job exists yet or the last one has completed or been cancelled.
     */
    private fun isJobFree() = job?.isActive != true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_create_pattern_preview, container, false)

        arguments?.also {
            colorCount = it.getInt(COLOR_COUNT)
            patternWidth = it.getInt(PATTERN_WIDTH)
            patternHeight = it.getInt(PATTERN_HEIGHT)
            flossKey = it.getInt(FLOSS)
            uri = Uri.parse(it.getString(URI_PATH))
            title = it.getString(TITLE).toString()
        }

        val saveButton = view.findViewById<Button>(AppResources.ViewIds.SAVE_PATTERN_BUTTON)
        saveButton.text = saveButton.resources.getString(R.string.wait)
        // Stays disabled until applyPatternResult enables it, so onClick cannot save before
        // centres and indexes exist.
        saveButton.isEnabled = false
        saveButton.setOnClickListener(this)

        // preview image
        rotateAnimation.interpolator = LinearInterpolator()
        // Linear and endless, so the placeholder turns at a steady one revolution per 4000 ms
        // until applyPatternResult clears it.
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.duration = ANIMATION_DURATION
        view.findViewById<ImageView>(AppResources.ViewIds.PATTERN_IMAGE_VIEW)
            .startAnimation(rotateAnimation)
        return view
    }

    /**
     * Cancels a running quantization and returns true in every case.
     */
    override fun onBackPressed(): Boolean {
        if (job?.isActive == true) job?.cancel()
        return true
    }

    override fun onDestroy() {
        // A quantization still running ends with the fragment; a new fragment starts its own.
        scope.cancel()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // onStart runs each time the fragment becomes visible, so these labels are refilled then.
        // Until a result arrives, the floss count shows the requested colorCount.
        val patternSizeTextView = requireView().findViewById<TextView>(AppResources.ViewIds.PATTERN_SIZE_VIEW)
        patternSizeTextView.text = resources.getString(R.string.pattern_size, patternWidth, patternHeight)

        val flossCountTextView = requireView().findViewById<TextView>(AppResources.ViewIds.FLOSS_COUNT_VIEW)
        flossCountTextView.text = resources.getString(R.string.floss_count, colorCount)

        // flossKey is used as a position in the floss_firms array.
        val flossFirmName = resources.getStringArray(R.array.floss_firms)[flossKey]
        val flossFirmTextView = requireView().findViewById<TextView>(AppResources.ViewIds.FLOSS_FIRM_VIEW)
        flossFirmTextView.text = resources.getString(R.string.floss_firm, flossFirmName)

        // Prevents a second quantization while one is running. A finished job also counts as free,
        // so each later onStart quantizes the image again.
        if (isJobFree()) {
            job = scope.launch {
                try {
                    // quantize returns the pattern bitmap, the per-cell indexes and the palette
                    // centres as a Triple.
                    val pixels = ImageColorQuantizer(
                        context?.contentResolver,
                        uri, colorCount, patternWidth
                    ).quantize()
                    withContext(Dispatchers.Main) {
                        applyPatternResult(pixels)
                    }
                } catch (e: Exception) {
                    // This catch runs on the Default dispatcher, so the snackbar and the fragment
                    // transaction are passed to the main thread.
                    withContext(Dispatchers.Main) {
                    // Any exception during quantization shows the file-not-found message and
                    // replaces this fragment with SettingsFragment, on the back stack as
                    // "settings".
                    Snackbar.make(requireView(), R.string.file_not_found, Snackbar.LENGTH_LONG)
                        .setActionTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.primaryColor
                            )
                        )
                        .show()
                    activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.setCustomAnimations(
                            R.anim.enter,
                            R.anim.exit,
                            R.anim.pop_enter,
                            R.anim.pop_exit
                        )
                        ?.replace(R.id.fragment_container, SettingsFragment())
                        ?.addToBackStack("settings")
                        ?.commit()
                    }
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    override fun onClick(view: View?) {
        when (view?.id) {
            // The clicked view's id is matched against the save button's id; other ids do nothing.
            requireView().findViewById<Button>(AppResources.ViewIds.SAVE_PATTERN_BUTTON).id -> {
                val flossKeyName = FlossUtils.getFlossKey(flossKey)
                // Maps the quantized centres onto the chosen floss set and returns the processed
                // palette plus the index list to store.
                val (paletteProcessed, rgbIndexes) = PatternConverter.convert(
                    requireContext(),
                    flossKeyName, centres, indexes
                )
                context?.also { ctx ->
                    ColorDatabase.getInstance(ctx)?.use {
                        // Both lists are stored as comma-joined strings, and color_count is the
                        // processed palette size, not the requested colorCount.
                        insert(
                            "pattern",
                            "title" to title.trim(),
                            "source" to PatternConverter.getSource(requireContext(), uri),
                            "mouline" to flossKeyName,
                            "width" to patternWidth,
                            "height" to patternHeight,
                            "color_count" to paletteProcessed.size,
                            "created" to DateHelper.currentDate(),
                            "indexes" to rgbIndexes.joinToString(","),
                            "colors" to paletteProcessed.joinToString(","),
                            "pattern_type" to "ec_pattern"
                        )
                    }
                }
                // Intent
                val activityIntent = Intent(context?.applicationContext, MyPatternsActivity::class.java)
                // Finishing the activity afterwards keeps Back from returning to this preview.
                startActivity(activityIntent)
                activity?.finish()
            }
        }
    }
}
