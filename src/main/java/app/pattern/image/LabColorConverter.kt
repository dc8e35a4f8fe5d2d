package app.pattern.image

import androidx.core.graphics.ColorUtils

/**
 * Converts colours between RGB integers and CIE L*a*b* (D65), the space the pattern colours are
 * clustered and matched in.
 */
object LabColorConverter {

    /** Fills [outLab] with the L*a*b* values of [color] and returns it. */
    fun colorToLab(color: Int, outLab: DoubleArray = DoubleArray(3)): DoubleArray {
        // outLab must hold at least three values. The same array is filled and returned, so a
        // caller can reuse it.
        ColorUtils.colorToLAB(color, outLab)
        return outLab
    }

    /** The opaque RGB colour nearest to the given L*a*b* values. */
    fun labToColor(l: Double, a: Double, b: Double): Int = ColorUtils.LABToColor(l, a, b)

    /**
     * Only the first three values are read; a shorter array throws.
     */
    fun labToColor(lab: DoubleArray): Int = labToColor(lab[0], lab[1], lab[2])
}
