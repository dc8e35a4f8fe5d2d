package app.pattern.image

import androidx.core.graphics.ColorUtils

/**
 * Finds the colours nearest to a given one by their Euclidean distance in L*a*b*.
 */
class ColorMatcher private constructor() {

    /**
     * Returns the indexes into [labs] of the [count] arrays nearest to [rgb], nearest first. The
     * alpha bits of [rgb] are ignored.
     */
    fun nearest(rgb: Int, labs: List<DoubleArray>, count: Int): List<Int> {
        // If count exceeds the size of labs, every index is returned; a negative count throws.
        val lab = DoubleArray(3)
        ColorUtils.colorToLAB(rgb, lab)
        // The sort is stable, so equally near colours keep their order in labs.
        return labs.indices.sortedBy { ColorUtils.distanceEuclidean(lab, labs[it]) }.take(count)
    }

    companion object {
        val instance = ColorMatcher()
    }
}
