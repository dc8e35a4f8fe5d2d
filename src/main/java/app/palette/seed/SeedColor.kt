package app.palette.seed

/** A floss colour of any firm; [firmName] is the firm shown to the user, set after reading. */
data class SeedColor(
    val pk: Int,
    val color: Int,
    val textColor: Int,
    val paletteNumber: String,
    val title: String,
    val company: String
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy starts
     * with an empty firmName.
     */
    var firmName: String = ""
}
