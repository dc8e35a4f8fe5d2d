package app.palette.seed

/** A row of pattern or pat_pattern as the pattern screen reads it; [source] is the preview image path. */
data class Pattern(
    val id: Int,
    val width: Int,
    val height: Int,
    val colors: String,
    val indexes: String,
    val mouline: String,
    val position: Int?,
    val scale: Float?,
    val scrollPosition: Int?,
    var source: String?,
    val backstitches: String?
)
