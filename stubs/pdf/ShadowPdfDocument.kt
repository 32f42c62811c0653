// Stand-in for Android's PDF renderer, which Robolectric does not have (PdfDocument's native half).
// Each page is drawn with the real Canvas onto a bitmap; writeTo writes a real PDF 1.4 file with
// every page as an image, plus the page's drawn text as an invisible, searchable text layer.
package uk.co.galravik.nettools.stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class DrawnPage(val bitmap: Bitmap, val texts: MutableList<Triple<Float, Float, String>>)

    private val pages = mutableListOf<DrawnPage>()

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val page = DrawnPage(Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888), mutableListOf())
        page.bitmap.eraseColor(android.graphics.Color.WHITE)
        val canvas = object : Canvas(page.bitmap) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                page.texts += Triple(x, y, text)
                super.drawText(text, x, y, paint)
            }
        }
        pages += page
        val ctor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(canvas, pageInfo)
    }

    /**
     * Does nothing here; Android's PdfDocument ends drawing on the page and throws if it is not
     * the current one.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {}

    /**
     * Does nothing here, so writeTo still works afterwards; Android's PdfDocument throws
     * IllegalStateException from writeTo once closed.
     */
    @Implementation
    protected fun close() {}

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val objects = mutableListOf<ByteArray>()
        fun add(body: ByteArray): Int = objects.add(body).let { objects.size }
        fun text(s: String) = s.toByteArray(Charsets.ISO_8859_1)
        val kids = mutableListOf<Int>()
        add(text("<< /Type /Catalog /Pages 2 0 R >>"))
        add(ByteArray(0)) // the page tree, filled in below
        val font = add(text("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"))
        pages.forEach { page ->
            val w = page.bitmap.width
            val h = page.bitmap.height
            val rgb = ByteArrayOutputStream().also { bytes ->
                DeflaterOutputStream(bytes).use { z ->
                    for (y in 0 until h) for (x in 0 until w) page.bitmap.getPixel(x, y).let { z.write(it shr 16); z.write(it shr 8); z.write(it) }
                }
            }.toByteArray()
            val image = add(text("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size} >>\nstream\n") + rgb + text("\nendstream"))
            val content = buildString {
                append("q $w 0 0 $h 0 0 cm /Im0 Do Q\n")
                page.texts.forEach { (x, y, s) ->
                    // WinAnsi bytes, one char each, so the em dash and the like survive.
                    val escaped = String(s.toByteArray(charset("windows-1252")), Charsets.ISO_8859_1).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    append("BT /F1 8 Tf 3 Tr 1 0 0 1 $x ${h - y} Tm ($escaped) Tj ET\n")
                }
            }
            val stream = add(text("<< /Length ${text(content).size} >>\nstream\n") + text(content) + text("endstream"))
            kids += add(text("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 $image 0 R >> /Font << /F1 $font 0 R >> >> /Contents $stream 0 R >>"))
        }
        objects[1] = text("<< /Type /Pages /Kids [${kids.joinToString(" ") { "$it 0 R" }}] /Count ${kids.size} >>")
        val file = ByteArrayOutputStream()
        file.write(text("%PDF-1.4\n"))
        val offsets = objects.mapIndexed { i, body ->
            file.size().also { file.write(text("${i + 1} 0 obj\n") + body + text("\nendobj\n")) }
        }
        val xref = file.size()
        file.write(text("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n"))
        offsets.forEach { file.write(text(String.format("%010d 00000 n \n", it))) }
        file.write(text("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n"))
        out.write(file.toByteArray())
    }
}
