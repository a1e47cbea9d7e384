package vn.elmemex.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File

/**
 * Xem một tệp văn bản đã tải về (extra "file", "loai", "maVb"): PDF mở trong [XemPdfActivity],
 * loại khác mở bằng app ngoài qua FileProvider — như [moTep] làm với tệp dự thảo.
 */
class VanBanActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(intent.getStringExtra("file").orEmpty())
        val loai = intent.getStringExtra("loai").orEmpty()
        val maVb = intent.getStringExtra("maVb").orEmpty()
        // Màn này chỉ chuyển tiếp sang trình xem rồi đóng lại.
        if (!file.exists()) {
            Toast.makeText(this, "Không thấy tệp văn bản", Toast.LENGTH_LONG).show()
            finish(); return
        }
        NhatKy.i("vb", "mở tệp VB $maVb: ${file.name} ($loai)")
        when {
            // Either sign of PDF (type or file header) sends it to the in-app viewer.
            loai.contains("pdf", ignoreCase = true) || batDauBangPdf(file) ->
                startActivity(Intent(this, XemPdfActivity::class.java)
                    .putExtra(XemPdfActivity.EXTRA_DUONG_DAN, file.absolutePath)
                    .putExtra(XemPdfActivity.EXTRA_TIEU_DE, "Văn bản gốc"))
            else -> try {
                // Parameters are dropped; a blank or generic type is guessed from the extension.
                var m = loai.substringBefore(';').trim()
                if (m.isBlank() || m == "application/octet-stream")
                    m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                        ?: "application/octet-stream"
                val uri = FileProvider.getUriForFile(this, "$packageName.tep", file)
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, m).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "Máy chưa có app mở được tệp này", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                NhatKy.w("vb", "mở tệp văn bản bằng app ngoài lỗi", e)
                Toast.makeText(this, "Không mở được tệp: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        finish()
    }
}
