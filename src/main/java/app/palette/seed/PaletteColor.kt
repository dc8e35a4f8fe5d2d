package app.palette.seed

/** A floss colour of one firm. */
data class PaletteColor(
    val id: Int,
    val color: Int,
    val textColor: Int,
    val paletteNumber: String,
    val title: String
)
