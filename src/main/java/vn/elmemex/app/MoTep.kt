package vn.elmemex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DuThaoActivity.moTep(hop: AlertDialog, t: TepLenh, l: LenhXuLy, app: Context) {
    // Dismissing in finally closes the dialog even when loading throws or the coroutine is
    // cancelled.
    val (file, mime, loi) = try { withContext(Dispatchers.IO) { taiTepNen(app, l, t) } }
        finally { try { hop.dismiss() } catch (_: Exception) {} }
    // A null file means loading failed; blank error text falls back to a network-error message.
    if (file == null) {
        Toast.makeText(this, "Chưa tải được tệp: ${loi.ifBlank { "lỗi mạng" }}",
            Toast.LENGTH_LONG).show(); return
    }
    when {
        // Any one sign of PDF (flag, mime type or file header) sends it to the in-app viewer.
        t.laPdf || mime.contains("pdf", ignoreCase = true) || batDauBangPdf(file) ->
            startActivity(Intent(this, XemPdfActivity::class.java)
                .putExtra("duong_dan", file.absolutePath)
                .putExtra("tieu_de", "Dự thảo ${l.soVb.ifBlank { t.ten }}"))
        else -> try {
            // Parameters are dropped, e.g. "text/plain; charset=utf-8" becomes "text/plain".
            var m = mime.substringBefore(';').trim()
            if (m.isBlank() || m == "application/octet-stream")
                // A blank or generic type is guessed from the extension, then from the Word flag.
                m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    file.extension.lowercase()) ?: when {
                    t.laWord -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    else -> "application/octet-stream"
                }
            // The authority is the package name plus ".tep"; the read grant lets the outside app
            // open the URI.
            val uri = FileProvider.getUriForFile(this, "$packageName.tep", file)
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, m).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Máy chưa có app mở tệp Word (cài Microsoft Word hoặc WPS)",
                Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            NhatKy.w("lenh", "mở tệp dự thảo bằng app ngoài lỗi", e)
            Toast.makeText(this, "Không mở được tệp: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
