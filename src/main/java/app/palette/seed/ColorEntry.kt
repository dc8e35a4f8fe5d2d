package app.palette.seed

/** A colour id with its L*a*b* values ([first], [second], [third] are l, a, b). */
data class ColorEntry(val paletteId: Int, val first: Double, val second: Double, val third: Double)
