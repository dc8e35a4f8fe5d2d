/*
 * Shows a full-width dialog with two colour grids built from the constructor lists: a selectable
 * grid and a grid of colours to change. Typing in the search field rebuilds the selectable grid
 * from a filtered copy of its list. Tapping a colour hands it to the listener's matches and closes
 * the dialog. Views looked up by id are cached until the view is destroyed. The instance is
 * retained so its lists and listener survive configuration changes.
 */
package app.pattern.palette

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.calc.AppResources
import app.palette.seed.PatternColor
import app.pattern.ColorFilter
import app.pattern.PaletteAdapter

import com.zalnerio.easycrossapp.R

import java.util.HashMap

/**
 * The system re-creates a dialog with no arguments after the process was killed; it then has no
 * colours and no listener, and closes.
 */
class SelectPaletteFragment(
    itemsForChange: List<PatternColor> = emptyList(),
    itemsForSelect: List<PatternColor> = emptyList(),
    clickColorInterface: ColorFilter? = null
) : androidx.fragment.app.DialogFragment() {

    private val changeItems = itemsForChange
    private val selectItems = itemsForSelect
    private val colorListener = clickColorInterface
    /**
     * Starts as the full selectable list and is replaced on every change to the search text.
     */
    private var filteredItems = selectItems

    private var cachedViews: HashMap<Int, View?>? = null

    /**
     * On a miss, finds the view in the root view and caches it; returns null without caching when
     * there is no root view yet.
     */
    fun getCachedView(i: Int): View? {
        if (cachedViews == null) {
            cachedViews = HashMap()
        }

        var view = cachedViews!![i]
        if (view == null) {
            // No cached entry: look it up in the fragment's root view, if it exists
            val root = this.view ?: return null
            view = root.findViewById(i)
            cachedViews!![i] = view
        }
        return view
    }

    fun clearCachedViews() {
        cachedViews?.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog re-created by the system has no listener, so it dismisses itself at once.
        if (colorListener == null) dismissAllowingStateLoss()
    }

    @SuppressLint("DefaultLocale")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps this instance, with its constructor lists and listener, across configuration
        // changes.
        this.retainInstance = true
        return inflater.inflate(R.layout.palette_select_layout, container, false)
    }

    override fun onDestroyView() {
        // For a retained instance, clears the dismiss message so that tearing down the view sends
        // no dismiss notification.
        dialog?.takeIf { retainInstance }?.apply { setDismissMessage(null) }
        super.onDestroyView()
        clearCachedViews()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val orientation = resources.configuration.orientation
        // Portrait gives 4 columns; landscape or an undefined orientation gives 6.
        val collumnNumber = if (orientation == Configuration.ORIENTATION_PORTRAIT) 4 else 6

        view.findViewById<RecyclerView>(AppResources.ViewIds.paletteColorsRecyclerView).apply {
            layoutManager = GridLayoutManager(context, collumnNumber)
            adapter = object: PaletteAdapter(selectItems) {
                override fun onColorClicked(item: PatternColor) {
                    onColorPicked(item)
                }
            }
        }

        view.findViewById<RecyclerView>(AppResources.ViewIds.changeColorsRecyclerView)?.apply {
            layoutManager = GridLayoutManager(context, 4)
            adapter = PaletteAdapter(changeItems, false)
        }

        view.findViewById<EditText>(R.id.search_floss_text)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val text = s.toString()
                    // Case-sensitive substring match on the palette number: "31" keeps "310" and
                    // "1314", and empty text keeps every item.
                    filteredItems = selectItems.filter {
                        it.paletteNumber.contains(text, ignoreCase = false)
                    }

                    view.findViewById<RecyclerView>(AppResources.ViewIds.paletteColorsRecyclerView).apply {
                        // A new adapter over the filtered list is set on each keystroke, so the
                        // grid always shows the latest filter result.
                        adapter = object: PaletteAdapter(filteredItems) {
                            override fun onColorClicked(item: PatternColor) {
                                onColorPicked(item)
                            }
                        }
                        adapter?.notifyDataSetChanged()
                    }

                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
    }

    private fun onColorPicked(item: PatternColor) {
        // Without a listener the pick is dropped, but the dialog still closes.
        colorListener?.matches(item)
        dialog?.dismiss()
    }
}
