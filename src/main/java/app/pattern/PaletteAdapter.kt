package app.pattern

import app.palette.seed.PatternColor2
import app.pattern.palette.PaletteColorAdapter

/**
 * A palette adapter over a given list; a tap on a colour reaches onColorClicked unless the list
 * is only shown ([clickable] false).
 */
open class PaletteAdapter(
    colors: List<PatternColor2>,
    private val clickable: Boolean = true
) : PaletteColorAdapter() {

    init {
        // Kept by reference, so a list the caller changes shows after notifyDataSetChanged.
        this.colors = colors
    }

    open fun onColorClicked(item: PatternColor2) {}

    override fun onColorClick(item: PatternColor2?, position: Int) {
        if (clickable && item != null) onColorClicked(item)
    }
}
