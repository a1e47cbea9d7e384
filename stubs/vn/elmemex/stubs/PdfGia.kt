// Đứng thay pdfium cho PdfRenderer dưới Robolectric (nó không có thư viện này): dùng @Config(shadows = [PdfGia::class]).
package vn.elmemex.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Đứng thay thư viện pdfium (Robolectric không có): đọc số trang và khổ trang (MediaBox) từ tệp PDF;
 * vẽ thì chỉ để trang giấy trống. Tệp không phải PDF → IOException như pdfium.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class PdfGia {
    private var trang: List<Pair<Int, Int>> = emptyList()
    @Implementation fun __constructor__() {}
    @Implementation fun create(fd: ParcelFileDescriptor, p: LoadParams?) {
        val s = String(FileInputStream(fd.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!s.startsWith("%PDF")) throw IOException("không phải PDF")
        // Mỗi đối tượng /Type /Page là một trang; khổ theo MediaBox của nó (không có thì khổ Letter).
        trang = s.split(Regex("""\bendobj\b""")).filter { Regex("""/Type\s*/Page(?!s)""").containsMatchIn(it) }.map { o ->
            Regex("""/MediaBox\s*\[\s*(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)""").find(o)?.groupValues
                ?.map { it.toFloatOrNull() ?: 0f }?.let { (it[3] - it[1]).toInt() to (it[4] - it[2]).toInt() } ?: (612 to 792)
        }
    }
    @Implementation fun getNumPages() = trang.size
    @Implementation fun getPageWidth(i: Int) = trang[i].first
    @Implementation fun getPageHeight(i: Int) = trang[i].second
    @Implementation fun retainPage(i: Int) {}
    @Implementation fun releasePage(i: Int) {}
    @Implementation fun ensurePdfDestroyed() {}
    @Implementation fun renderPage(i: Int, b: Bitmap, r: Rect?, m: Matrix?, p: RenderParams?, f: Boolean) {}
}
