/*
 * Receives a whole list of PatternColor values to apply at once.
 */
package app.pattern

import app.palette.seed.PatternColor

interface ColorSink {
    fun applyColors(colors: List<PatternColor>)
}
