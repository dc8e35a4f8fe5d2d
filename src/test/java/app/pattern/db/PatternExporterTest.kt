/*
 * Checks that exporting a pattern to PDF writes one PDF page per pattern page. ShadowPdfDocument
 * takes the place of the platform's native PDF writer: it gives each page a real Canvas, and when
 * the document is written it emits a short text with one MediaBox line per page. The test reads
 * that file from the cache through the intent the export starts and compares the page sizes.
 */
package app.pattern.db

import android.app.Application
import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import app.calc.OPEN_PDF_IN_FILE
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.pattern.PatternFixture
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.fakes.RoboMenuItem

/** Robolectric has no PDF writer: this one writes each finished page's size. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Robolectric injects the shadowed PdfDocument here, and nativeWriteTo reads its pages.
     */
    @RealObject
    private lateinit var document: PdfDocument

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun nativeFinishPage(handle: Long) {}

    /**
     * Clearing the list drops the canvases kept since each page started.
     */
    @Implementation
    protected fun nativeClose(handle: Long) = pageCanvases.clear()

    @Implementation
    protected fun nativeWriteTo(handle: Long, out: OutputStream, chunk: ByteArray) = out.write(
        document.pages.joinToString("", "%PDF-1.4\n", "%%EOF\n") {
            "<< /Type /Page /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>\n"
        }.toByteArray()
    )

    companion object {
        /** Each page's canvas stays referenced until the document is closed, so its native memory is not freed. */
        private val pageCanvases = mutableListOf<Canvas>()

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(handle: Long, width: Int, height: Int, left: Int, top: Int, right: Int,
                                      bottom: Int): Long = Canvas().also { pageCanvases.add(it) }.nativeCanvasWrapper
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class PatternExporterTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun exportWritesOnePdfPagePerPatternPage() {
        PatternFixture.store(app)
        // With this mode, the started intent carries the view intent for the PDF under
        // EXTRA_INTENT, as a chooser does.
        app.getSharedPreferences("download_pdf_mode", 0).edit().putString("open_pdf_mode", OPEN_PDF_IN_FILE).commit()
        val activity = PatternFixture.open(app).get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.exportPattern))
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The wrapped view intent must be typed as a PDF.
        assertEquals("application/pdf", view.type)
        // The provider's "pdf" path is the cache's pdf folder
        val pdf = File(app.cacheDir, view.data!!.path!!).readText()
        // Pages of 11-pixel cells: whole, right, bottom, corner
        assertEquals(listOf("0 0 110 110", "0 0 22 110", "0 0 110 22", "0 0 22 22"),
            Regex("MediaBox \\[([^]]*)]").findAll(pdf).map { it.groupValues[1] }.toList())
    }
}
