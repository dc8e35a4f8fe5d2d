package app.pattern

import app.palette.seed.PatternColor2

/**
 * Receives a complete list of colours to apply.
 */
interface ColorSink {
    fun applyColors(colors: List<PatternColor2>)
}
