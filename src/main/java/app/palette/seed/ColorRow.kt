/*
 * Wraps a single Int id; two rows are equal when their ids match.
 */
package app.palette.seed

data class ColorRow(val id: Int)
