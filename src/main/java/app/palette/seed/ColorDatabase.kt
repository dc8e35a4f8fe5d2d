package app.palette.seed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.SqlType
import org.jetbrains.anko.db.SqlTypeModifier

const val DB_VERSION = 23

const val DB_NAME = "easycross"

/**
 * Every read calls ColorDatabase.getInstance with this Context; nothing is cached here.
 */
inline val Context.database : ColorDatabase
    get() = ColorDatabase.getInstance(this)

/**
 * The app's database. Opening it makes the schema ("created_db") or brings an older one to it
 * ("upgraded_db"); MainActivity reads that status to seed or upgrade the palettes.
 */
class ColorDatabase private constructor(private val appContext: Context) :
    ManagedSQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {

    @Volatile
    private var currentStatus = ""

    fun status(): String = currentStatus

    fun setStatus(status: String) {
        currentStatus = status
    }

    override fun onCreate(db: SQLiteDatabase) {
        makeSchema(db)
        setStatus("created_db")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        makeSchema(db)
        setStatus("upgraded_db")
    }

    /** Creates the missing tables and adds the missing columns of the others. */
    private fun makeSchema(db: SQLiteDatabase) {
        for ((table, columns) in SCHEMA) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $table (${columns.joinToString { "${it.first} ${it.second}" }})")
            val present = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                List(c.count) { c.moveToNext(); c.getString(c.getColumnIndexOrThrow("name")) }
            }
            columns.filter { it.first !in present }
                .forEach { db.execSQL("ALTER TABLE $table ADD COLUMN ${it.first} ${it.second}") }
        }
    }

    companion object {
        private var instance: ColorDatabase? = null

        /**
         * One helper per process. A new application context (each Robolectric test has one) gets a
         * new helper, so tests need no reset.
         */
        @Synchronized
        fun getInstance(context: Context): ColorDatabase {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.appContext === app } ?: ColorDatabase(app).also { instance = it }
        }

        private fun column(type: String, constraint: String = "") =
            (SqlType.create(type) + SqlTypeModifier.create(constraint)).render()

        private val KEY = column("INTEGER", "PRIMARY KEY AUTOINCREMENT")
        // A column added to an older table gives its rows the value of a new row: numbers 0.
        private val INTEGER = column("INTEGER", "DEFAULT 0")
        private val REAL = column("REAL")
        private val TEXT = column("TEXT")

        private fun pattern(type: String) = listOf(
            "id" to KEY, "title" to TEXT, "source" to TEXT, "mouline" to TEXT, "width" to INTEGER,
            "height" to INTEGER, "color_count" to INTEGER, "created" to TEXT,
            "pattern_type" to column("TEXT", "DEFAULT '$type'"),
            "is_remove" to INTEGER, "removed_date" to TEXT, "colors" to TEXT, "indexes" to TEXT,
            "position" to INTEGER, "scale" to REAL, "scrollPosition" to INTEGER, "backstitches" to TEXT
        )

        private val SCHEMA = mapOf(
            "colors" to listOf(
                "id" to KEY, "color" to INTEGER, "l" to REAL, "a" to REAL, "b" to REAL,
                "text_color" to INTEGER, "palette_number" to TEXT, "title" to TEXT, "company" to TEXT
            ),
            "symbol" to listOf("id" to KEY, "sign" to TEXT),
            "pattern" to pattern("ec_pattern"),
            "pat_pattern" to pattern("pat_pattern") + ("about" to TEXT),
            "ready_stitches" to listOf(
                "id" to KEY, "pattern_id" to INTEGER, "ready_indexes" to TEXT, "pattern_type" to TEXT
            ),
            "pattern_sign" to listOf("id" to KEY, "pattern_id" to INTEGER, "sign" to TEXT, "pattern_type" to TEXT),
            "rate_prompt" to listOf(
                "id" to column("INTEGER", "PRIMARY KEY"), "times_launched" to INTEGER, "last_asked" to INTEGER
            )
        )
    }
}
