package app.pattern.db

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import app.pattern.renderWithLabels
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import java.io.File

/**
 * Files of the open pattern: its pages as a PDF, and pictures picked for it kept in app storage.
 */
class PatternExporter(private val context: Context) {

    /** Writes every 10 x 10 page of the open pattern, with its symbols, as one PDF page each. */
    fun export(): Uri {
        val editor = PatternDetailActivity.editor
        val document = PdfDocument()
        val paint = Paint().apply { textSize = LABEL_SIZE }
        // Pages run row by row across gridWidth and are numbered from 1.
        for (position in 0 until editor.gridWidth * editor.gridHeight) {
            val (bitmap, labels) = renderWithLabels(position)
            // Each PDF page takes the bitmap's pixel size as its size in points, so a cell is 11
            // points.
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, position + 1).create()
            )
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            // Each label is symbol, x, y and colour.
            labels.forEach {
                paint.color = it[3] as Int
                // Symbols are drawn on the page canvas as text, not into the bitmap.
                page.canvas.drawText(it[0] as String, it[1] as Float, it[2] as Float, paint)
            }
            document.finishPage(page)
        }
        // The file name is fixed, so each export overwrites the previous one.
        val file = File(context.cacheDir, "pdf/pattern.pdf")
        file.parentFile?.mkdirs()
        file.outputStream().use { document.writeTo(it) }
        // Closed only after writeTo, because a closed document can no longer be written.
        document.close()
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths set
        // up for this provider authority.
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    /** Copies the content at [uri] to a file of the app and gives that file's path. */
    fun pathFor(uri: Uri): String {
        val file = File(context.filesDir, "picked_${System.currentTimeMillis()}")
        // When no stream can be opened, nothing is written, but the path is still returned.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file.absolutePath
    }

    companion object {
        private const val LABEL_SIZE = 7f
    }
}
