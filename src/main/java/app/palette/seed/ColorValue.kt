/*
 * Wraps a single Int colour; equality and hashing use only it.
 */
package app.palette.seed

data class ColorValue(val color: Int)
