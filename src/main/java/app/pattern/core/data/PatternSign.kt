package app.pattern.core.data

/** The comma-joined symbols of a pattern's colours. */
data class PatternSign(val sign: String, val patternId: Int)
