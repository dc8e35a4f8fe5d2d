// Replaces Anko's SQLite library (org.jetbrains.anko:anko-sqlite): row parsers and the class parser.
package org.jetbrains.anko.db

import android.database.Cursor
import java.lang.reflect.InvocationTargetException

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> = readRows { parser.parseRow(readColumns()) }

fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> = readRows { parser.parseRow(readColumnsMap()) }

/** Null for no row; more than one row is an error. */
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? = readRows { parser.parseRow(readColumns()) }.atMostOne()

fun <T : Any> Cursor.parseOpt(parser: MapRowParser<T>): T? = readRows { parser.parseRow(readColumnsMap()) }.atMostOne()

private fun <T> List<T>.atMostOne(): T? =
    if (size > 1) throw IllegalStateException("parseOpt accepts only cursors with no row or one") else firstOrNull()

/**
 * Unlike Anko, whose parse functions close the cursor when done, this stub leaves the cursor open
 * and past its last row, so the caller must close it.
 */
private fun <T> Cursor.readRows(row: Cursor.() -> T): List<T> {
    moveToPosition(-1)
    val list = ArrayList<T>(count)
    while (moveToNext()) list.add(row())
    return list
}

private fun Cursor.value(i: Int): Any? = when (getType(i)) {
    Cursor.FIELD_TYPE_INTEGER -> getLong(i)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
    Cursor.FIELD_TYPE_STRING -> getString(i)
    Cursor.FIELD_TYPE_BLOB -> getBlob(i)
    else -> null
}

private fun Cursor.readColumns(): Array<Any?> = Array(columnCount) { value(it) }

private fun Cursor.readColumnsMap(): Map<String, Any?> = (0 until columnCount).associate { getColumnName(it) to value(it) }

/**
 * Fills a constructor of [T] taking as many values as the row has columns, in column order: an
 * INTEGER column fills an Int (or Long), a REAL one a Float (or Double), TEXT a String, and NULL a
 * nullable parameter.
 */
inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

@PublishedApi
internal fun <T> classParser(clazz: Class<T>): RowParser<T> = object : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        for (ctor in clazz.constructors) {
            if (ctor.isSynthetic || ctor.parameterCount != columns.size) continue
            val args = ctor.parameterTypes.mapIndexed { i, type -> cast(columns[i], type) }
            if (args.any { it === NoFit }) continue
            try {
                @Suppress("UNCHECKED_CAST")
                return ctor.newInstance(*args.toTypedArray()) as T
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        throw IllegalStateException("No constructor of ${clazz.name} takes ${columns.map { it?.javaClass?.simpleName }}")
    }
}

private object NoFit

private fun cast(value: Any?, type: Class<*>): Any? {
    val boxed = type.kotlin.javaObjectType
    return when {
        value == null -> if (type.isPrimitive) NoFit else null
        boxed.isInstance(value) -> value
        value is Long && boxed == Integer::class.java -> value.toInt()
        value is Double && boxed == java.lang.Float::class.java -> value.toFloat()
        else -> NoFit
    }
}
