package app.palette.seed

import android.content.Context

const val DB_VERSION = 23

const val DB_NAME = "easycross"

/**
 * Every read calls PatternDatabase.getInstance with this Context; nothing is cached here.
 */
inline val Context.database : PatternDatabase
    get() = PatternDatabase.getInstance(this)
