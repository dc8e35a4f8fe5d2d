package app.palette.seed

/** A row of pattern or pat_pattern as the pattern lists show it. */
data class PatternEntry(
    val id: Int,
    val title: String?,
    val source: String?,
    val mouline: String?,
    val width: Int,
    val height: Int,
    val colorCount: Int,
    val created: String?,
    val patternType: String,
    var isRemove: Int?,
    val removedDate: String?
)
