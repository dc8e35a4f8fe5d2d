package app.pattern

import app.palette.seed.PatternColor
import app.pattern.palette.PaletteColorAdapter

/**
 * A palette adapter over a given list; a tap on a colour reaches onColorClicked unless the list
 * is only shown ([clickable] false).
 */
open class PaletteAdapter(
    colors: List<PatternColor>,
    private val clickable: Boolean = true
) : PaletteColorAdapter() {

    init {
        // Kept by reference, so a list the caller changes shows after notifyDataSetChanged.
        this.colors = colors
    }

    /**
     * Does nothing by default; subclasses override it to react to a tap.
     */
    open fun onColorClicked(item: PatternColor) {}

    override fun onColorClick(item: PatternColor?, position: Int) {
        // Taps on a null item, and all taps when clickable is false, stop here.
        if (clickable && item != null) onColorClicked(item)
    }
}
