package vn.elmemex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Chia sẻ nội dung ra ngoài bằng Intent ACTION_SEND, có đường mở thẳng Zalo.
 */
object ChiaSe {

    const val ZALO = "com.zing.zalo"

    /** Mở Zalo với nội dung đã điền sẵn. Nếu không mở được Zalo thì đưa bảng chọn chung. */
    fun guiZalo(c: Context, chu: String) {
        try {
            c.startActivity(yDinh(chu).setPackage(ZALO))
            NhatKy.i("chia-se", "mở Zalo với tin soạn sẵn (${chu.length} ký tự)")
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(c, "Máy chưa cài Zalo — chọn ứng dụng khác để gửi", Toast.LENGTH_SHORT).show()
            chiaSe(c, chu, "Gửi tin nhắc qua…")
        } catch (e: Exception) {
            NhatKy.w("chia-se", "mở Zalo lỗi", e)
            chiaSe(c, chu, "Gửi tin nhắc qua…")
        }
    }

    fun chiaSe(c: Context, chu: String, tieuDe: String = "Chia sẻ qua…") {
        try {
            // A chooser failure is logged and shown as a toast, never thrown to the caller.
            c.startActivity(Intent.createChooser(yDinh(chu), tieuDe))
        } catch (e: Exception) {
            NhatKy.w("chia-se", "mở bảng chia sẻ lỗi", e)
            Toast.makeText(c, "Không mở được bảng chia sẻ", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Plain text only, with no subject or attachment.
     */
    private fun yDinh(chu: String) = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, chu)
}
