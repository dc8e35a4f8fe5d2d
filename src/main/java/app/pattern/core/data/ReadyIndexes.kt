package app.pattern.core.data

/** The comma-joined ready flags (1 or 0) of a pattern's cells. */
data class ReadyIndexes(val indexes: String, val patternId: Int)
