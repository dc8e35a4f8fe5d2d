// Replaces Anko's SQLite library (org.jetbrains.anko:anko-sqlite), which no Maven repository serves:
// the open helper shared by nested and concurrent callers, and insert, delete and transaction.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var users = 0
    private var db: SQLiteDatabase? = null

    /**
     * Runs [f] on the open database. The database is opened by the first of the callers running at
     * once, nested or on other threads, and closed when the last of them returns.
     */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (++users == 1) db = writableDatabase
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (--users == 0) db?.close()
    }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

/** [whereClause] may name values as {name}; each is bound as a parameter from [args]. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    // The values are bound as ? parameters here; Anko writes them into the SQL text instead.
    val (sql, values) = bindNamedArgs(whereClause, args)
    return delete(tableName, sql.ifEmpty { null }, values)
}

/** Commits what [code] wrote unless it throws; nested calls join the outer transaction. */
inline fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

internal fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { cv ->
    for ((key, value) in this) {
        // Boolean, Short, Byte and ByteArray values throw here; Anko stores them.
        when (value) {
            null -> cv.putNull(key)
            is Int -> cv.put(key, value)
            is Long -> cv.put(key, value)
            is Float -> cv.put(key, value)
            is Double -> cv.put(key, value)
            is String -> cv.put(key, value)
            else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
        }
    }
}

private val namedArg = Regex("\\{([^}]+)\\}")

/** Turns each {name} of [clause] into a ? and lists the named values in that order, as bound values. */
internal fun bindNamedArgs(clause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val named = args.toMap()
    val values = ArrayList<String>()
    val sql = namedArg.replace(clause) {
        val key = it.groupValues[1]
        values.add(named[key]?.toString() ?: throw IllegalStateException("Can't find a value for key $key"))
        "?"
    }
    return sql to values.toTypedArray()
}
