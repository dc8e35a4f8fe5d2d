/*
 * Shows one stored pattern as a grid of pages with its colour card, palette, backstitches and
 * notes, and lets the user mark, paint, recolour, zoom, save, finish and export it. onCreate loads
 * the pattern into a PatternObject held in the companion, next to the selection flag, zoom limit
 * and ready colour, which the static accessors expose; each new screen resets them. Cell touches,
 * card taps and menu actions change that editor and then redraw the lists they affect. showCard
 * rebuilds the card and palette whenever the set of colours may have changed. onPause hands the
 * first visible page and the sideways scroll to editor.scrollTo, and onCreate scrolls to
 * editor.startOffset.
 */
package com.zalnerio.easycrossapp.pattern

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calc.COLOR_BLACK
import app.calc.COLOR_GRAY
import app.calc.COLOR_GREEN
import app.calc.COLOR_PURPLE
import app.calc.COLOR_YELLOW
import app.calc.DOWNLOAD_PDF_MODE
import app.calc.EASYCROSS_PATTERN_TYPE
import app.calc.LAST_PATTERN
import app.calc.OPEN_PDF_IN_FILE
import app.calc.OPEN_PDF_MODE
import app.calc.PATTERN_TYPE
import app.calc.READY_COLOR_KEY
import app.calc.SAVE_PDF_IN_FILE
import app.palette.seed.ColorDatabase
import app.palette.seed.PatternColor
import app.pattern.ColorFilter
import app.pattern.ColorSink
import app.pattern.GridAdapter
import app.pattern.db.PatternObject
import app.pattern.palette.PaletteColorAdapter
import app.pattern.palette.PaletteEditorFragment
import app.pattern.palette.SelectPaletteFragment
import app.pattern.toArgb
import app.ui.cards.FlossColorAdapter
import app.ui.cards.StitchAdapter
import app.settings.LocaleHelper
import com.zalnerio.easycrossapp.R

/**
 * A pattern's screen: its 10 x 10 pages and colour card. A tap marks a cell ready, or paints it in
 * edit mode; a tap on a card colour highlights its cells, a long press marks it for replacing.
 * Opened with the extras "id" and "pattern_type".
 */
class PatternDetailActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase))
    }

    private lateinit var gridView: RecyclerView
    private lateinit var paletteView: RecyclerView
    private lateinit var cardView: RecyclerView
    /**
     * Decides what a cell tap does: paint when true, toggle the ready mark when false. The menu
     * flips it.
     */
    private var editMode = false
    /**
     * Card colours long-pressed since the card was last built. showCard clears the list because
     * each new card adapter starts with no marks.
     */
    private val longPressed = mutableListOf<PatternColor>()
    /**
     * Set by exportPdf and read in onActivityResult as the file to copy from. It is not kept in
     * saved state, so a recreated screen has none.
     */
    private var exportUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "id" reads as 0 and a missing type as the EasyCross type; in both cases
        // hasPattern below decides whether the screen stays.
        val id = intent.getIntExtra("id", 0)
        val type = intent.getStringExtra(PATTERN_TYPE) ?: EASYCROSS_PATTERN_TYPE
        // For example, a 720 dp wide tablet gets unlimited zoom and a 411 dp phone does not.
        zoomUnlimited = resources.configuration.smallestScreenWidthDp >= TABLET_WIDTH_DP
        // The flag lives in the companion and would otherwise carry over from the previous screen.
        selectionMode = false
        // The stored choice is mapped to a drawing colour; a missing or unknown value gives gray.
        readyColor = when (getSharedPreferences(READY_COLOR_KEY, MODE_PRIVATE).getInt("color", COLOR_GRAY)) {
            COLOR_BLACK -> Color.BLACK
            COLOR_GREEN -> Color.GREEN
            COLOR_YELLOW -> Color.YELLOW
            COLOR_PURPLE -> PURPLE
            else -> Color.GRAY
        }
        editor = PatternObject(ColorDatabase.getInstance(this), type, id)
        // Returning before setContentView leaves the lateinit views unset, so onPause checks
        // hasPattern before it touches them.
        if (!editor.hasPattern()) {
            finish()
            return
        }
        // Only a pattern that exists is remembered as the last one opened.
        getSharedPreferences(LAST_PATTERN, MODE_PRIVATE).edit()
            .putInt("id", id).putString(PATTERN_TYPE, type).apply()

        setContentView(R.layout.pattern_detail_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = editor.title

        gridView = findViewById(R.id.patternGrid)
        // Each item is a whole page, so the span is the number of pages across: a grid 3 pages
        // wide and 2 high gives 6 items, 3 per row.
        gridView.layoutManager = GridLayoutManager(this, editor.gridWidth)
        gridView.adapter = object : GridAdapter(List(editor.gridWidth * editor.gridHeight) { it }) {
            override fun onBindViewHolder(holder: CellViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // Every event is consumed and only ACTION_UP acts. x and y are relative to the
                // page view, and position is the page index bound here.
                holder.itemView.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) onCellTouched(position, event.x, event.y)
                    true
                }
            }
        }
        resizeGrid()
        gridView.scrollToPosition(editor.startOffset)

        paletteView = findViewById(R.id.editPaletteList)
        paletteView.adapter = object : PaletteColorAdapter() {
            // Stores the choice on the editor and redraws the whole palette list so the new choice
            // shows.
            override fun onColorClick(item: PatternColor?, position: Int) {
                editor.selectedColor = item
                notifyDataSetChanged()
            }
        }
        cardView = findViewById(R.id.colorCardList)
        showCard()
        // The backstitch list stays hidden when the pattern has none (null).
        editor.getPaletteBackstitch()?.let { stitches ->
            findViewById<RecyclerView>(R.id.backStitchList).apply {
                visibility = View.VISIBLE
                adapter = StitchAdapter(stitches)
            }
        }
        // Sections are shown as paragraphs split by a blank line; with no sections the view stays
        // hidden.
        editor.getAboutSections().takeIf { it.isNotEmpty() }?.let { sections ->
            findViewById<TextView>(R.id.aboutView).apply {
                visibility = View.VISIBLE
                text = sections.joinToString("\n\n")
            }
        }
    }

    /** Stores the ready marks, the first page shown, the sideways scroll and the zoom. */
    override fun onPause() {
        super.onPause()
        if (!editor.hasPattern()) return
        editor.reloadData()
        // findFirstVisibleItemPosition gives -1 when nothing is laid out, and that becomes page 0.
        val page = (gridView.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
        editor.scrollTo(page.coerceAtLeast(0), findViewById<HorizontalScrollView>(R.id.gridScroll).scrollX)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pattern_detail_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.editPattern -> {
                editMode = !editMode
                paletteView.visibility = if (editMode) View.VISIBLE else View.GONE
            }
            // Each step multiplies the scale factor by 1.25 and zoom out divides by it, so 1.0
            // goes to 1.25 and back to 1.0.
            R.id.zoomIn -> zoom(ZOOM_STEP)
            R.id.zoomOut -> zoom(1 / ZOOM_STEP)
            // The dialog gets the colours now on the card and the palette to choose from.
            // applyColors adds the picked colours not already in newPaletteColors and rebuilds the
            // card.
            R.id.addColors -> PaletteEditorFragment(cardColors(), editor.paletteColors, object : ColorSink {
                override fun applyColors(colors: List<PatternColor>) {
                    editor.newPaletteColors.addAll(colors.filter { it !in editor.newPaletteColors })
                    showCard()
                }
            }).show(supportFragmentManager, null)
            R.id.replaceColors -> {
                // Long-pressed colours no longer on the card are dropped; with none left, the item
                // does nothing.
                val selected = longPressed.filter { it in editor.colorCards }
                // Candidates are the card and palette colours, one per palette number, minus any
                // whose number is selected. Selecting 321, with card 321 and 699 and palette 321
                // and 310, offers 699 and 310.
                if (selected.isNotEmpty()) SelectPaletteFragment(
                    selected, (editor.colorCards + editor.paletteColors).distinctBy { it.paletteNumber }
                        .filter { color -> selected.none { it.paletteNumber == color.paletteNumber } },
                    object : ColorFilter {
                        override fun matches(color: PatternColor): Boolean {
                            // The picked colour goes to replaceColors with the selection. The card
                            // and all pages are then redrawn, and showCard also clears the long
                            // presses.
                            editor.replaceColors(selected, color)
                            showCard()
                            gridView.adapter?.notifyDataSetChanged()
                            return true
                        }
                    }).show(supportFragmentManager, null)
            }
            R.id.savePattern -> {
                editor.savePattern(this)
                Toast.makeText(this, R.string.pattern_saved, Toast.LENGTH_SHORT).show()
            }
            R.id.finishPattern -> {
                editor.finishPattern(this)
                finish()
            }
            R.id.exportPattern -> {
                // An empty stored mode means no choice was made yet, so the user is asked.
                // exportPdf stores the answer, and later exports skip the question.
                val mode = getSharedPreferences(DOWNLOAD_PDF_MODE, MODE_PRIVATE).getString(OPEN_PDF_MODE, "")
                if (mode.isNullOrEmpty()) AlertDialog.Builder(this)
                    .setMessage(R.string.pdf_mode_question)
                    .setPositiveButton(R.string.open_pdf) { _, _ -> exportPdf(OPEN_PDF_IN_FILE) }
                    .setNegativeButton(R.string.save_pdf) { _, _ -> exportPdf(SAVE_PDF_IN_FILE) }
                    .show()
                else exportPdf(mode)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns unless a document was picked and an export file exists to copy from.
        val target = data?.data ?: return
        val source = exportUri ?: return
        if (requestCode == SAVE_PDF_REQUEST && resultCode == RESULT_OK) {
            // Copies the written PDF byte for byte into the picked document; a null stream on
            // either side skips the copy.
            contentResolver.openOutputStream(target)?.use { out ->
                contentResolver.openInputStream(source)?.use { it.copyTo(out) }
            }
        }
    }

    /** Writes the PDF, then opens it or lets the user save it; the choice is kept for Settings. */
    private fun exportPdf(mode: String) {
        getSharedPreferences(DOWNLOAD_PDF_MODE, MODE_PRIVATE).edit().putString(OPEN_PDF_MODE, mode).apply()
        val uri = editor.buildExportUri(this)
        exportUri = uri
        if (mode == OPEN_PDF_IN_FILE) {
            // The read grant lets the chosen viewer open the file behind the uri.
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, PDF_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(view, editor.title))
        } else {
            // CREATE_DOCUMENT lets the user pick where to save, with the title plus ".pdf" as the
            // suggested name; onActivityResult does the copy.
            val save = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(PDF_TYPE).putExtra(Intent.EXTRA_TITLE, editor.title + ".pdf")
            startActivityForResult(save, SAVE_PDF_REQUEST)
        }
    }

    private fun onCellTouched(position: Int, x: Float, y: Float) {
        val page = editor.getVisibleRow(position)
        // Example: a cell size of 20 at scale 1.5 is 30 px, so a touch at x 95, y 40 is column 3,
        // row 1 of that page.
        val cellSize = PatternObject.DEFAULT_CELL_SIZE * editor.scale
        val column = (x / cellSize).toInt()
        val row = (y / cellSize).toInt()
        // A touch past a part page at the right or bottom edge is on no cell.
        if (row >= page.size || column >= page[0].size) return
        if (editMode) {
            editor.paintCell(position, column, row)
            // The card is rebuilt because painting may change which colours it lists.
            showCard()
        } else {
            editor.toggleStitch(position, column, row)
        }
        // Only the touched page is redrawn.
        gridView.adapter?.notifyItemChanged(position)
    }

    private fun zoom(ratio: Float) {
        editor.scaleFactor = editor.scaleFactor * ratio
        resizeGrid()
        // resizeGrid and the full redraw make every page take the new size.
        gridView.adapter?.notifyDataSetChanged()
    }

    /** The grid is as wide as its pages in a row, each 10 cells at the current zoom. */
    private fun resizeGrid() {
        GridAdapter.maxSide = 0
        // The page width is rounded before it is multiplied, so every page is a whole number of
        // pixels. A cell of 20 at scale 1.25 gives 250 px per page, and 3 pages across give 750
        // px.
        gridView.layoutParams.width = editor.gridWidth * (10 * PatternObject.DEFAULT_CELL_SIZE * editor.scale).toInt()
        gridView.requestLayout()
    }

    /** The card's colours, then the added ones not yet painted. */
    private fun cardColors(): List<PatternColor> = editor.colorCards + editor.newPaletteColors
        .filter { added -> editor.colorCards.none { it.paletteNumber == added.paletteNumber } }

    private fun showCard() {
        longPressed.clear()
        // The palette list gets the same colours, plus the editor's empty colour at the end.
        val colors = cardColors()
        cardView.adapter = object : FlossColorAdapter(colors) {
            override fun onBindViewHolder(holder: FlossColorHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // The click reads the colour at the bound position and highlights it.
                holder.itemView.setOnClickListener { getColorAt(position)?.let { highlight(it) } }
            }

            override fun onItemLongClick(item: PatternColor) {
                // Toggles the mark: a first long press adds the colour and a second removes it.
                if (!longPressed.remove(item)) longPressed.add(item)
            }
        }
        (paletteView.adapter as PaletteColorAdapter).updateColors(colors + editor.emptyColor)
    }

    /** Only the chosen colour's cells show symbols; choosing it again shows them all. */
    private fun highlight(color: PatternColor) {
        val argb = toArgb(color.color)
        // Tapping red turns selection on for red, and tapping red again turns it off. Tapping
        // green while red is on keeps selection on and moves it to green.
        selectionMode = !(selectionMode && editor.highLightColor == argb)
        editor.highLightColor = argb
        gridView.adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Static, so code outside the activity can reach the open pattern. Reading it before any
         * onCreate throws, as with any unset lateinit.
         */
        lateinit var editor: PatternObject
        private var selectionMode = false
        private var zoomUnlimited = false
        private var readyColor = Color.GRAY

        /** Cells with no colour, apart from white floss. */
        fun emptyCellColor() = EMPTY_CELL_COLOR

        /** Cells marked ready, in the colour Settings stores. */
        fun readyCellColor() = readyColor

        /**
         * True while one colour's cells are highlighted.
         */
        fun isSelectionMode() = selectionMode

        /** Large screens may zoom in past SCALE_RATIO_MAX. */
        fun isZoomUnlimited() = zoomUnlimited

        private const val EMPTY_CELL_COLOR = 0xFFEEEEEE.toInt()
        private const val PURPLE = 0xFF800080.toInt()
        /**
         * The smallest screen width, in dp, from which zoomUnlimited is set.
         */
        private const val TABLET_WIDTH_DP = 600
        private const val ZOOM_STEP = 1.25f
        private const val PDF_TYPE = "application/pdf"
        /**
         * Request code that onActivityResult checks for the save picker.
         */
        private const val SAVE_PDF_REQUEST = 1
    }
}
