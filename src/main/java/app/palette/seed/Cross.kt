package app.palette.seed

/** One cell of a pattern; an empty cell has an empty [symbol]. */
data class Cross(val symbol: String, val color: Int, val textColor: Int, var isReady: Boolean)
