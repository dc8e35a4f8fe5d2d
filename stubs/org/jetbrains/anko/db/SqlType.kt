// Replaces Anko's SQLite library (org.jetbrains.anko:anko-sqlite): a column's type and constraints.
package org.jetbrains.anko.db

interface SqlType {
    companion object Creator {
        /**
         * Every name yields a SqlTypeImpl; the name is not checked or changed here.
         */
        fun create(name: String) : SqlType {
            return SqlTypeImpl(name)
        }
    }

    val name: String

    operator fun plus(m: SqlTypeModifier) : SqlType
    fun render() : String
}

/**
 * A column type, optionally followed by its constraints: SqlTypeImpl("INTEGER") plus
 * "PRIMARY KEY" renders "INTEGER PRIMARY KEY".
 */
private class SqlTypeImpl(override val name: String) : SqlType {

    override fun plus(m: SqlTypeModifier): SqlType =
        SqlTypeImpl("$name ${m.modifier}".trim())

    override fun render(): String = name
}
