/*
 * Fills a local palette database from CSV assets bundled with the app, and brings older databases
 * up to date. seedDatabase stores the symbol signs, then hands each palette file to seedFromCsv.
 * seedFromCsv turns every CSV line into one colors row with Lab values and a contrast index,
 * inside one transaction per file. upgradeColors reads row counts and one marker row to decide,
 * per company, whether existing rows are renamed with an _old suffix, deleted or left alone, and
 * which files are imported again.
 */
package app.palette.seed

import android.content.Context
import app.calc.FlossUtils
import app.pattern.image.ImageColorQuantizer
import java.io.BufferedReader
import java.io.InputStreamReader
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

object PaletteSeeder {

    // Each CSV line: palette number, title, color value
    private fun seedFromCsv(context: Context, fileName: String, company: String) {
        val reader = BufferedReader(InputStreamReader(context.assets.open(fileName)))
        var line = ""
        // Because the inserts run inside one transaction, an exception on a malformed line stops
        // that file, and none of its rows are committed.
        reader.use { ColorDatabase.getInstance(context).use {
            transaction {
                while (reader.readLine()?.also { line = it } != null) {
                    // Fields are taken by position after a plain comma split, so a title
                    // containing a comma moves the color into a different field and toInt fails.
                    val fields = line.split(",")
                    // A line such as " 310 , Black , 123 " gives palette number "310", title
                    // "Black" and color 123.
                    val color = fields[2].trim().toInt()
                    // The result is keyed by the input color, so lab[color] holds its l, a and b
                    // values. A missing entry stores nulls.
                    val lab = ImageColorQuantizer.buildLabMap(listOf(color))

                    // palette_number is stored as trimmed text, so leading zeros survive;
                    // upgradeColors later matches '0730' as text.
                    insert(
                        "colors",
                        "color" to color,
                        "l" to lab[color]?.get(0),
                        "a" to lab[color]?.get(1),
                        "b" to lab[color]?.get(2),
                        "text_color" to FlossUtils.getContrastColorIndex(color),
                        "palette_number" to fields[0].trim(),
                        "title" to fields[1].trim(),
                        "company" to company
                    )
                }
            }
        } }
    }

    /**
     * Expected to run on an empty database: it inserts without checking for existing rows, so a
     * second call duplicates every symbol and color.
     */
    fun seedDatabase(context: Context) {
        val reader = BufferedReader(InputStreamReader(context.assets.open("symbols.csv")))
        var line = ""
        reader.use { ColorDatabase.getInstance(context).use {
            transaction {
                while (reader.readLine()?.also { line = it } != null) {
                    // Only the first field is stored; the ordinal in the second field is read only
                    // by upgradeColors.
                    insert("symbol", "sign" to line.split(",")[0])
                }
            }
        } }
        // Both gamma files go under one company. upgradeColors uses a count of 580 gamma rows to
        // tell whether g_2.csv was imported.
        seedFromCsv(context, "g_1.csv", "gamma")
        seedFromCsv(context, "g_2.csv", "gamma")
        seedFromCsv(context, "p.csv", "pnk")
        seedFromCsv(context, "a.csv", "anchor")
        seedFromCsv(context, "d.csv", "dmc")
        seedFromCsv(context, "m.csv", "madeira")
        seedFromCsv(context, "d_w.csv", "dmc_wool")

    }

    // Moves outdated palette rows aside and re-imports palettes and symbols that are missing or incomplete
    fun upgradeColors(context: Context) {
        ColorDatabase.getInstance(context).use {
            val dmc: List<ColorRow> =
                select("colors").column("id")
                    .whereArgs("company=={dmcCompany}", "dmcCompany" to "dmc")
                    .exec { parseList(classParser<ColorRow>()) }
            // Any dmc row means palettes were seeded before.
            val hasDmc = dmc.isNotEmpty()

            val anchor: List<ColorRow> =
                select("colors").column("id")
                    .whereArgs("company=={anchorCompany}", "anchorCompany" to "anchor")
                    .exec { parseList(classParser<ColorRow>()) }
            // Any anchor row means this upgrade step already ran, so the block at 84 renames dmc
            // rows at most once.
            val hasBeenUpdated = anchor.isNotEmpty()

            // Existing dmc rows become dmc_old before d.csv is imported again, so both sets stay
            // in the table.
            if (hasDmc && !hasBeenUpdated) {
                update("colors", "company" to "dmc_old")
                    .whereArgs("company=={dmcCompany}", "dmcCompany" to "dmc").exec()
            }

            if (!hasBeenUpdated) {
                seedFromCsv(context, "a.csv", "anchor")
                seedFromCsv(context, "m.csv", "madeira")
                seedFromCsv(context, "d.csv", "dmc")
            }

            val symbols: List<SymbolRecord> =
                select("symbol").column("sign")
                    .exec { parseList(classParser<SymbolRecord>()) }
            // Fewer than 150 symbols means the list is incomplete. Rows with id above 60 are
            // removed, and the csv entries numbered above 60 are inserted again.
            if (symbols.size < 150) {
                // Deleting ids above 60 before inserting the lines numbered above 60 keeps those
                // signs from being stored twice.
                delete("symbol", "id > {signId}", "signId" to 60)
                val reader = BufferedReader(InputStreamReader(context.assets.open("symbols.csv")))
                var line = ""
                reader.use { ColorDatabase.getInstance(context).use {
                    transaction {
                        while (reader.readLine()?.also { line = it } != null) {
                            val fields = line.split(",")
                            // The loop stops at the first line whose second field is not an
                            // integer, and no later line is read.
                            val i = fields[1].toIntOrNull() ?: break
                            if (i > 60) {
                                insert("symbol", "sign" to fields[0])
                            }
                        }
                    }
                } }
            }

            val woolQuery = "company=='dmc_wool' and palette_number==7999"
            val dmcWool: ColorValue? = select("colors").column("color")
                .whereArgs(woolQuery).exec { parseOpt(classParser<ColorValue>()) }

            // When the 7999 row holds 1385764, the dmc_wool set is treated as outdated.
            if (dmcWool != null && dmcWool.color == 1385764) {
                val query = "mouline=={dmcCompany}"
                val wools: List<PatternRow> =
                    select("pattern").column("id")
                        .whereArgs(query, "dmcCompany" to "dmc_wool")
                        .exec { parseList(classParser<PatternRow>()) }

                // Rows still named by a pattern's mouline are kept as dmc_wool_old. Unreferenced
                // rows are deleted.
                if (wools.isNotEmpty()) {
                    update("colors", "company" to "dmc_wool_old")
                        .whereArgs("company=={dmcCompany}", "dmcCompany" to "dmc_wool").exec()
                } else {
                    delete("colors", "company=={dmcCompany}", "dmcCompany" to "dmc_wool")
                }
            }

            // Re-imports when no 7999 row exists or when the check at 121 cleared the outdated
            // set. A 7999 row with any other color leaves dmc_wool untouched.
            if (dmcWool == null || dmcWool.color == 1385764) {
                seedFromCsv(context, "d_w.csv", "dmc_wool")
            }

            val gammaQuery = "company=='gamma'"
            val gamma: List<PatternRow> =
                select("colors").column("id")
                    .whereArgs(gammaQuery)
                    .exec { parseList(classParser<PatternRow>()) }

            // Fewer than 580 gamma rows means g_2.csv was never imported. It brings its own 0730,
            // so an older 0730 row, one of those counted above, is moved aside.
            if (gamma.size < 580) {
                seedFromCsv(context, "g_2.csv", "gamma")
                // Gamma ids are read before the import. If the highest old id is 900, only 0730
                // rows up to 900 become gamma_old, and the 0730 just inserted from g_2.csv keeps
                // company gamma. With no old rows, lastOld is 0.
                val query = "company=={gammaCompany} and palette_number=='0730' and id<={lastOld}"
                update("colors", "company" to "gamma_old")
                    .whereArgs(query, "gammaCompany" to "gamma", "lastOld" to (gamma.maxOfOrNull { it.id } ?: 0)).exec()
            }

            val pnkQuery = "company=='pnk'"
            val pnk: List<PatternRow> =
                select("colors").column("id")
                    .whereArgs(pnkQuery)
                    .exec { parseList(classParser<PatternRow>()) }

            // Fewer than 500 pnk rows marks the set as outdated. Rows named by patterns become
            // pnk_old, the rest are deleted, and p.csv is always imported again.
            if (pnk.size < 500) {
                val query = "mouline=={pnkCompany}"
                val patterns: List<PatternRow> =
                    select("pattern").column("id")
                        .whereArgs(query, "pnkCompany" to "pnk")
                        .exec { parseList(classParser<PatternRow>()) }

                if (patterns.isNotEmpty()) {
                    update("colors", "company" to "pnk_old")
                        .whereArgs("company=={pnkCompany}", "pnkCompany" to "pnk").exec()
                } else {
                    delete("colors", "company=={pnkCompany}", "pnkCompany" to "pnk")
                }
                seedFromCsv(context, "p.csv", "pnk")
            }
        }
    }
}
