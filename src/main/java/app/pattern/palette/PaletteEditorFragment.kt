/*
 * Shows two grids and a search box. One grid holds the palette colours not yet chosen, the other
 * holds the colours already on the card, and the search box narrows the first grid by palette
 * number. Tapping an available colour moves it to the card list, records it in newColors and
 * refreshes both grids. Both grids are built over the fragment's own lists and refreshed with
 * notifyDataSetChanged after those lists change. When the view is destroyed, the picks go to the
 * sink.
 */
package app.pattern.palette

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.pattern.ColorSink
import app.pattern.PaletteAdapter
import app.palette.seed.PatternColor
import com.zalnerio.easycrossapp.R

/**
 * Dialog for picking palette colours; colours added here are handed to the sink when the view is
 * destroyed. Re-created by the system with no arguments after the process was killed, it has no
 * sink and closes.
 */
class PaletteEditorFragment(
    colors: List<PatternColor> = emptyList(),
    palette: List<PatternColor> = emptyList(),
    private val paletteAddInterface: ColorSink? = null
) : androidx.fragment.app.DialogFragment() {
    /**
     * Colours on the card. This starts as a copy of the colors argument and grows only through
     * selectColor.
     */
    private val colorCard: MutableList<PatternColor>
    /**
     * Palette colours not yet chosen. selectColor removes each picked colour from this list.
     */
    private val paletteAvailable: MutableList<PatternColor>

    /**
     * Search result given to the palette grid after typing. At first it is the whole palette
     * argument.
     */
    private var filteredPalette: List<PatternColor>

    /**
     * Holds only the colours picked in this dialog. The sink gets this list rather than colorCard,
     * so colours that were already on the card are not sent.
     */
    private val newColors = mutableListOf<PatternColor>()

    init {
        colorCard = colors.toMutableList()
        paletteAvailable = palette.toMutableList()
        filteredPalette = palette
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a sink the picks have nowhere to go. dismissAllowingStateLoss also works after
        // the state has been saved.
        if (paletteAddInterface == null) dismissAllowingStateLoss()
    }

    @SuppressLint("DefaultLocale")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps this instance, with its constructor lists and sink, across configuration changes.
        retainInstance = true
        return inflater.inflate(R.layout.palette_select_layout, container, false)
    }

    override fun onDestroyView() {
        dialog?.let {
            // For a retained instance, this clears the dismiss message so tearing down the view
            // does not deliver it.
            if (retainInstance) it.setDismissMessage(null)
        }
        // The picks reach the sink on every view teardown, whatever the way the dialog closes.
        paletteAddInterface?.applyColors(newColors)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            val dialog = dialog
            if (dialog != null) {
                val window: Window? = dialog.window
                // Makes the dialog as wide as the screen, with its height fitted to the content.
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val orientation = resources.configuration.orientation

        view.findViewById<RecyclerView>(R.id.paletteColorsRecyclerView).apply {
            // Six rows that scroll sideways. Taps go to selectColor.
            layoutManager = GridLayoutManager(context, 6, GridLayoutManager.HORIZONTAL, false)
            adapter = object : PaletteAdapter(paletteAvailable) {
                override fun onColorClicked(item: PatternColor) {
                    selectColor(item)
                }
            }
        }

        view.findViewById<RecyclerView>(R.id.selectedColorsRecyclerView)?.apply {
            // The card grid has ITEM_BY_ROW (10) columns.
            layoutManager = GridLayoutManager(context, ITEM_BY_ROW)
            adapter = PaletteAdapter(colorCard, false)
        }

        view.findViewById<EditText>(R.id.search_floss_text)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This is a case-sensitive substring match. For example, typing "31" keeps "310"
                // and "3310". An empty box matches every available colour.
                filteredPalette = paletteAvailable
                    .filter { it.paletteNumber.contains(s.toString()) }

                view.findViewById<RecyclerView>(R.id.paletteColorsRecyclerView).apply {
                    // A new adapter is built over the filtered list on each text change.
                    adapter = object : PaletteAdapter(filteredPalette) {
                        override fun onColorClicked(item: PatternColor) {
                            selectColor(item)
                        }
                    }
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun selectColor(item: PatternColor) {
        // Duplicates are ignored, so tapping a colour already on the card changes nothing.
        if (colorCard.contains(item)) return

        colorCard.add(item)
        newColors.add(item)

        view?.findViewById<RecyclerView>(R.id.selectedColorsRecyclerView)?.adapter?.notifyDataSetChanged()

        // Only paletteAvailable shrinks here. After a search, the grid shows filteredPalette,
        // which is a separate list and keeps the colour until the text changes again.
        paletteAvailable.remove(item)
        view?.findViewById<RecyclerView>(R.id.paletteColorsRecyclerView)?.adapter?.notifyDataSetChanged()
    }

    companion object {
        private const val ITEM_BY_ROW = 10
    }
}
