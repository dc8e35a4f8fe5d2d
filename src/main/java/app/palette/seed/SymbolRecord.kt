/*
 * Holds one String sign; two records are equal when their signs are.
 */
package app.palette.seed

data class SymbolRecord(val sign: String)
