// Replaces Anko's SQLite library (org.jetbrains.anko:anko-sqlite): column constraints.
package org.jetbrains.anko.db

interface SqlTypeModifier {
    companion object Creator {
        /**
         * Wraps the given text as a SqlTypeModifierImpl, with no parsing or validation.
         */
        fun create(modifier: String) : SqlTypeModifier {
            return SqlTypeModifierImpl(modifier)
        }
    }

    val modifier : String
}

/**
 * Column constraints as written, e.g. "PRIMARY KEY AUTOINCREMENT".
 */
private class SqlTypeModifierImpl(override val modifier: String) : SqlTypeModifier
