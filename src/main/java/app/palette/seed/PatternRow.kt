/*
 * Holds one Int id; data class equality compares that id alone.
 */
package app.palette.seed

data class PatternRow(val id: Int)
