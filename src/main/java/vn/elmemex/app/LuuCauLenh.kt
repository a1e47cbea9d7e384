/*
 * Saves a named command through KhoMauLenh on Dispatchers.IO, then reports the result with a
 * toast.
 */
package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lưu câu lệnh vào "Câu lệnh của tôi" rồi báo kết quả. */
internal suspend fun luuCauLenh(app: Context, xong: (Boolean) -> Unit, ten: String, cau: String, loai: String?) {
    val luu = withContext(Dispatchers.IO) { KhoMauLenh.luu(app, ten, cau, loai) }
    // On an error, the function returns early and xong is never called.
    if (luu.loi != null) {
        Toast.makeText(app, "Chưa lưu được: ${luu.loi}", Toast.LENGTH_LONG).show()
        return
    }
    Toast.makeText(app,
        if (luu.trenMay) "Đã lưu trên điện thoại này (máy chủ chưa hỗ trợ lưu chung)"
        else "Đã lưu vào Câu lệnh của tôi — dùng được trên mọi thiết bị",
        Toast.LENGTH_LONG).show()
    // xong receives true only for a save kept on this device.
    xong(luu.trenMay)
}
