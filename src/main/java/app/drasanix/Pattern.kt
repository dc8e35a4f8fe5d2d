package app.drasanix

/**
 * A parsed .pat file. Colors are RGB without alpha, as the rest of the app keeps them; an index
 * of -1 is an empty cell.
 */
class Pattern(
    val title: String,
    val about: String,
    val firm: String,
    val width: Int,
    val height: Int,
    val palette: List<PaletteEntry>,
    val indexes: List<Int>,
    val backStitches: List<BackStitch>
) {

    /** One floss of the palette, stored in pat_pattern as "index,RRGGBB,code,name". */
    class PaletteEntry(val color: Int, val code: String, val name: String, val index: Int) {
        /**
         * hex keeps six digits with leading zeros, so blue 0x0000FF is written as 0000FF.
         */
        override fun toString() = "$index,${hex(color)},$code,$name"

        companion object {
            // The name comes last and may hold commas
            fun parse(s: String): PaletteEntry {
                // For example, "2,FF0000,321,Red, dark" splits after the third comma and gives the
                // name "Red, dark".
                val parts = s.split(",", limit = 4)
                // A line with fewer than four parts throws here.
                return PaletteEntry(parts[1].trim().toInt(16), parts[2].trim(), parts[3].trim(), parts[0].trim().toInt())
            }
        }
    }

    /**
     * A line from point startPoint of cell (startX, startY) to point endPoint of cell (endX, endY);
     * points 1 to 9 are a 3 by 3 grid of anchors in a cell. Stored as
     * "startX,startY,endX,endY,startPoint,endPoint,RRGGBB".
     */
    class BackStitch(
        val startX: Int, val startY: Int, val endX: Int, val endY: Int,
        val startPoint: Int, val endPoint: Int, val color: Int
    ) {
        override fun toString() = "$startX,$startY,$endX,$endY,$startPoint,$endPoint,${hex(color)}"

        companion object {
            fun parse(s: String): BackStitch {
                // The first seven values are read; fewer throws, and extra ones are ignored.
                val p = s.split(",").map { it.trim() }
                return BackStitch(p[0].toInt(), p[1].toInt(), p[2].toInt(), p[3].toInt(),
                    p[4].toInt(), p[5].toInt(), p[6].toInt(16))
            }
        }
    }

    companion object {
        /**
         * Masking drops any alpha bits, so the text is always six hex digits.
         */
        private fun hex(color: Int) = String.format("%06X", color and 0xFFFFFF)
    }
}
