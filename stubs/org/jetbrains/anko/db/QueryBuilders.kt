// Replaces Anko's SQLite library (org.jetbrains.anko:anko-sqlite): the select and update builders.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName).columns(*columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private val columns = ArrayList<String>()
    private var orderBy: String? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun column(name: String): SelectQueryBuilder = apply { columns.add(name) }

    fun columns(vararg names: String): SelectQueryBuilder = apply { columns.addAll(names) }

    // A second call replaces the order here; Anko adds to it.
    fun orderBy(value: String): SelectQueryBuilder = apply { orderBy = value }

    /** [select] is used as written. */
    fun whereArgs(select: String): SelectQueryBuilder = apply { selection = select }

    /** Each {name} of [select] is bound as a parameter from [args]. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder = apply {
        // The values are bound as ? parameters here; Anko writes them into the SQL text.
        bindNamedArgs(select, args).let { (sql, values) -> selection = sql; selectionArgs = values }
    }

    /** Runs the query (every column when none was named) and gives [f] the cursor, closed afterwards. */
    fun <T> exec(f: Cursor.() -> T): T =
        db.query(tableName, columns.toTypedArray().takeIf { it.isNotEmpty() }, selection, selectionArgs,
            null, null, orderBy).use { it.f() }
}

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    /** [select] is used as written. */
    fun whereArgs(select: String): UpdateQueryBuilder = apply { selection = select }

    /** Each {name} of [select] is bound as a parameter from [args]. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder = apply {
        bindNamedArgs(select, args).let { (sql, values) -> selection = sql; selectionArgs = values }
    }

    /** Gives the number of rows changed; without whereArgs every row. */
    fun exec(): Int = db.update(tableName, values.toContentValues(), selection, selectionArgs)
}
