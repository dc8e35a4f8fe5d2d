/*
 * Wraps a value in single quotes so it can go into an SQL IN list.
 */
package app.floss.input

object QuoteStringFunction : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence {
        return "\'$value\'"
    }

}
