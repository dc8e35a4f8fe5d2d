package app.palette.seed

/** A colour of a pattern with the number of its crosses and the symbol drawn for it. */
data class PatternColor(
    val id: Int,
    val color: Int,
    val textColor: Int,
    val paletteNumber: String,
    val title: String,
    var count: Int,
    var symbol: String
)
