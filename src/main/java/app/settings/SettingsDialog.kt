/*
 * Shows a full-screen settings dialog for four preferences: app language, the "ready" color, the
 * PDF mode and whether the basket is shown. Each preference lives in its own SharedPreferences
 * file. onCreateView reads each stored value, marks the matching view and only then attaches
 * listeners. User input goes through onClick, onCheckedChanged or the switch lambda into the save
 * helpers, which write the new value and show a "settings saved" snackbar. onCheckedChanged finds
 * its radio buttons through a lazily filled view cache, which onDestroyView empties.
 */
package app.settings

import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.calc.COLOR_BLACK
import app.calc.COLOR_GRAY
import app.calc.COLOR_GREEN
import app.calc.COLOR_PURPLE
import app.calc.COLOR_YELLOW
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.zalnerio.easycrossapp.R

/**
 * Controls settings of the application
 * */
class SettingsDialog : DialogFragment(), View.OnClickListener,
    RadioGroup.OnCheckedChangeListener {

    /**
     * Maps view ids to views found in this fragment's view. It is created on the first
     * getCachedView call and emptied in onDestroyView, so no entry outlives the view hierarchy it
     * came from.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Stores "save_pdf" or "open_pdf" under "open_pdf_mode". onCreateView reads this key to decide
     * which PDF button is checked and whether the PDF section is shown at all.
     */
    private fun savePdfMode(action: String) {
        activity?.application?.getSharedPreferences("download_pdf_mode", MODE_PRIVATE)?.edit()
            ?.run {
                putString("open_pdf_mode", action)
                apply()
            }
    }

    /**
     * The value is written before recreate() so that it is already stored when the activity is
     * rebuilt. dismiss() then closes this dialog.
     */
    private fun saveLanguage(lang: String) {
        activity?.application?.getSharedPreferences("locale", MODE_PRIVATE)?.edit()
            ?.run {
                putString("lang", lang)
                apply()
            }
        activity?.recreate()
        dismiss()
    }


    /**
     * colorIndex is one of the imported COLOR_* constants. onCreateView reads it back with
     * COLOR_GRAY as the default when nothing is stored.
     */
    private fun saveReadyColor(colorIndex: Int) {
        activity?.application?.getSharedPreferences("ready_color", MODE_PRIVATE)?.edit()
            ?.run {
                putInt(COLOR, colorIndex)
                apply()
            }
    }

    /**
     * Unlike the color and PDF helpers, this one shows its own snackbar, because the switch
     * listener has no other place to do so.
     */
    private fun saveBasketState(isChecked: Boolean) {
        activity?.application?.getSharedPreferences("basket_state", MODE_PRIVATE)?.edit()
            ?.run {
                putBoolean("basket_state", isChecked)
                apply()
            }
        showSettingsSavedSnackbar()
    }

    private fun showSettingsSavedSnackbar() {
        Snackbar.make(requireView(), R.string.settings_saved, BaseTransientBottomBar.LENGTH_SHORT)
            .show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Keeps this fragment instance across configuration changes instead of creating a new one.
        setRetainInstance(true)
        val settingsView = inflater.inflate(R.layout.settings_dialog, container, false)
        val toolbar = settingsView.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = toolbar.resources.getString(R.string.settings)


        // Uses the stored language if there is one, otherwise the language of LocaleHelper's
        // locale. If the activity is null, the elvis branch applies and the `!!` throws when that
        // locale is null as well.
        val lang = activity?.getSharedPreferences("locale", MODE_PRIVATE)?.getString("lang", LocaleHelper.getLocale(requireContext())?.language)
            ?: LocaleHelper.getLocale(activity)?.language!!

        // The current language gets a check mark, the others become clickable
        val checkIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_done_outline)
        // Branch order matters because of the substring tests. For example, "en_US" matches the
        // first branch. A stored "pt_BR", or a device value "pt", reaches the third branch,
        // because "pt_BR" contains it. "ru" and any other unmatched value fall to the Russian
        // branch. Only the languages that are not current get a click listener.
        when {
            lang.contains("en") -> {
                settingsView.findViewById<TextView>(R.id.englishLanguage)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null)
                settingsView.findViewById<TextView>(R.id.spaneLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.russianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.brazilianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.italianLanguage).setOnClickListener(this)
            }
            lang.contains("es") -> {
                settingsView.findViewById<TextView>(R.id.spaneLanguage)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null)
                settingsView.findViewById<TextView>(R.id.englishLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.russianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.brazilianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.italianLanguage).setOnClickListener(this)
            }
            "pt_BR".contains(lang) -> {
                settingsView.findViewById<TextView>(R.id.brazilianLanguage)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null)
                settingsView.findViewById<TextView>(R.id.englishLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.russianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.spaneLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.italianLanguage).setOnClickListener(this)
            }
            "it".contains(lang) -> {
                settingsView.findViewById<TextView>(R.id.italianLanguage)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null)
                settingsView.findViewById<TextView>(R.id.englishLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.russianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.brazilianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.spaneLanguage).setOnClickListener(this)
            }
            else -> {
                settingsView.findViewById<TextView>(R.id.russianLanguage)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null)
                settingsView.findViewById<TextView>(R.id.englishLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.spaneLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.brazilianLanguage).setOnClickListener(this)
                settingsView.findViewById<TextView>(R.id.italianLanguage).setOnClickListener(this)
            }
        }

        // If nothing is stored or no activity is attached, COLOR_GRAY is used, and it falls into
        // the else branch that checks original_color.
        val color = activity?.getSharedPreferences("ready_color", MODE_PRIVATE)
                ?.getInt(COLOR, COLOR_GRAY) ?: COLOR_GRAY
        when (color) {
            COLOR_BLACK -> settingsView.findViewById<RadioButton>(R.id.blackForReady).isChecked = true
            COLOR_YELLOW -> settingsView.findViewById<RadioButton>(R.id.yellowForReady).isChecked = true
            COLOR_PURPLE -> settingsView.findViewById<RadioButton>(R.id.purpleForReady).isChecked = true
            COLOR_GREEN -> settingsView.findViewById<RadioButton>(R.id.greenForReady).isChecked = true
            else -> settingsView.findViewById<RadioButton>(R.id.original_color).isChecked = true
        }

        // The listener is attached only after the initial check is set. This way, restoring the
        // stored color does not save it again or show a snackbar.
        settingsView.findViewById<RadioGroup>(R.id.color_setting).setOnCheckedChangeListener(this)

        val savePDFFlag = activity?.getSharedPreferences("download_pdf_mode", MODE_PRIVATE)
                ?.getString("open_pdf_mode", "") ?: ""
        when (savePDFFlag) {
            "save_pdf" -> settingsView.findViewById<RadioButton>(R.id.savePdfSettings).isChecked = true
            "open_pdf" -> settingsView.findViewById<RadioButton>(R.id.openPdfSettings).isChecked = true
            else -> {
                // The PDF title and group stay visible only when the stored mode is exactly
                // "save_pdf" or "open_pdf". An empty or unknown value hides both.
                settingsView.findViewById<TextView>(R.id.pdfSettingsTitle).visibility = View.GONE
                settingsView.findViewById<RadioGroup>(R.id.pdfSettings).visibility =
                        View.GONE
            }
        }
        // onClick has no branch for original_color or blackForReady, so clicking them only shows
        // the snackbar. Their color is saved through onCheckedChanged.
        settingsView.findViewById<RadioButton>(R.id.original_color).setOnClickListener(this)
        settingsView.findViewById<RadioButton>(R.id.blackForReady).setOnClickListener(this)
        settingsView.findViewById<RadioButton>(R.id.openPdfSettings).setOnClickListener(this)
        settingsView.findViewById<RadioButton>(R.id.savePdfSettings).setOnClickListener(this)

        val basketState =
            activity?.getSharedPreferences("basket_state", MODE_PRIVATE)?.getBoolean("basket_state", false)
                ?: false
        // The switch state is set before its listener is added, so the initial value does not call
        // saveBasketState.
        settingsView.findViewById<SwitchCompat>(R.id.showBasketSwitcher).isChecked = basketState
        settingsView.findViewById<SwitchCompat>(R.id.showBasketSwitcher).setOnCheckedChangeListener {
            _, isChecked -> saveBasketState(isChecked)
        }

        return settingsView
    }
    override fun onStart() {
        super.onStart()
        // Called in onStart because the dialog window exists by then. MATCH_PARENT in both
        // directions makes the dialog fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT)
    }

    /**
     * The branch conditions are not constants, so they are evaluated top to bottom, each time
     * through getCachedView. A cached view's id equals the R.id it was looked up by. The `!!`
     * throws if that view is not found, and any other checked id saves COLOR_GRAY.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            getCachedView(R.id.blackForReady)!!.id -> {
                saveReadyColor(COLOR_BLACK)
                showSettingsSavedSnackbar()
            }
            getCachedView(R.id.yellowForReady)!!.id -> {
                saveReadyColor(COLOR_YELLOW)
                showSettingsSavedSnackbar()
            }
            getCachedView(R.id.purpleForReady)!!.id -> {
                saveReadyColor(COLOR_PURPLE)
                showSettingsSavedSnackbar()
            }
            getCachedView(R.id.greenForReady)!!.id -> {
                saveReadyColor(COLOR_GREEN)
                showSettingsSavedSnackbar()
            }
            else -> {
                saveReadyColor(COLOR_GRAY)
                showSettingsSavedSnackbar()
            }
        }
    }

    /**
     * Language ids save the language and recreate the activity. PDF ids save the mode. Any other
     * or null id saves nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.englishLanguage -> saveLanguage("en")
            R.id.russianLanguage -> saveLanguage("ru")
            R.id.brazilianLanguage -> saveLanguage("pt_BR")
            R.id.italianLanguage -> saveLanguage("it")
            R.id.spaneLanguage -> saveLanguage("es")

            R.id.savePdfSettings -> savePdfMode("save_pdf")
            R.id.openPdfSettings -> savePdfMode("open_pdf")

        }
        // Runs for every click, including ids with no branch above.
        showSettingsSavedSnackbar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Kotlin's getOrPut treats a stored null as missing. So an id that findViewById could not
     * resolve, or that was looked up while getView() was null, is searched for again on the next
     * call instead of staying null.
     */
    fun getCachedView(id:Int): View?{
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache.getOrPut(id){
            getView()?.findViewById(id)
        }
    }

    companion object{
        private const val COLOR = "color"
    }
}
