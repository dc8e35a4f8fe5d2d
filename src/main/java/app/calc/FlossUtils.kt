/*
 * Defines shared preference keys, color codes, PDF, language and pattern-type strings and the
 * floss brand identifiers, plus a helper object built on them. The helper converts a floss
 * identifier or integer key into a localized firm name or back into an identifier, toggles the
 * soft keyboard for an activity's window, and picks a contrast index for a color.
 */
package app.calc

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.zalnerio.easycrossapp.R
import java.util.Locale

const val EMAIL_TO = "contact@app.example"
const val LAST_PATTERN = "last_pattern"
const val READY_COLOR_KEY = "ready_color"
const val COLOR_GRAY = 0
const val COLOR_BLACK = 1
const val COLOR_GREEN = 2
const val COLOR_YELLOW = 3
const val COLOR_PURPLE = 4

const val BASKET_STATE = "basket_state"
const val SWIPE_THRESHOLD = 100
const val SWIPE_VELOCITY_THRESHOLD = 100f

const val DMC_FLOSS = "dmc"
const val GAMMA_FLOSS = "gamma"
const val PNK_FLOSS = "pnk"
const val ANCHOR_FLOSS = "anchor"
const val MADEIRA_FLOSS = "madeira"
const val DMC_WOOL = "dmc_wool"
val FLOSS_LIST = listOf(
        DMC_FLOSS,
        GAMMA_FLOSS,
        PNK_FLOSS,
        ANCHOR_FLOSS,
        MADEIRA_FLOSS,
        DMC_WOOL,
)
const val DOWNLOAD_PDF_MODE = "download_pdf_mode"
const val OPEN_PDF_MODE = "open_pdf_mode"
const val OPEN_PDF_IN_FILE = "open_pdf"
const val SAVE_PDF_IN_FILE = "save_pdf"

const val ENGLISH_LANGUAGE = "en"
const val RUSSIAN_LANGUAGE = "ru"
const val BRAZILIAN_LANGUAGE = "pt_BR"
const val ITALIAN_LANGUAGE = "it"
const val SPAIN_LANGUAGE = "es"

const val EASYCROSS_PATTERN_TYPE = "ec_pattern"
const val PAT_PATTERN_TYPE = "pat_pattern"
const val PATTERN_TYPE = "pattern_type"


object FlossUtils {
    fun getFlossFirmName(context: Context, flossName: String?): String {
        // The index order here matches getFlossKey, so key 5 round-trips to pnk. PNK, null and any
        // unknown name all land on 5, so the floss_firms array needs at least six entries.
        val flossIndex = when (flossName) {
            DMC_FLOSS -> 0
            GAMMA_FLOSS -> 1
            ANCHOR_FLOSS -> 2
            MADEIRA_FLOSS -> 3
            DMC_WOOL -> 4
            else -> 5
        }

        return context.resources.getStringArray(R.array.floss_firms)[flossIndex]
                .capitalize(Locale.getDefault())
    }

    /**
     * Reverse mapping for the indices above: any key outside 0..4, such as -1 or 7, yields pnk.
     */
    fun getFlossKey(flossKey: Int) = when (flossKey) {
                    0 -> DMC_FLOSS
                    1 -> GAMMA_FLOSS
                    2 -> ANCHOR_FLOSS
                    3 -> MADEIRA_FLOSS
                    4 -> DMC_WOOL
                    else -> PNK_FLOSS
        }.lowercase(Locale.ROOT)

    fun hideKeyboard(activity: Activity?, view: View? = null) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
        as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
        // Setting the window's input mode keeps the keyboard hidden when the window regains focus,
        // not just for this one call.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    fun showKeyboard(activity: Activity?) {
        // The number field takes focus as its screen opens; this mode shows the keyboard for it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    // Returns 0 for light colors and 1 for dark ones, based on perceived luminance
    fun getContrastColorIndex(color: Int): Int {
        val redX = Color.red(color) * 0.299
        val greenX = Color.green(color) * 0.587
        val blueX = Color.blue(color) * 0.114
        // Uses Rec. 601 luma weights, inverted into 0..1. For example, white (255,255,255) gives 1
        // - 255/255 = 0, so the result is 0. Pure blue (0,0,255) gives 1 - 29.07/255 ≈ 0.886, so
        // the result is 1.
        val grayScaleX = 1 - (redX + greenX + blueX) / 255

        return if (grayScaleX < 0.5) 0
            else 1
    }
}
