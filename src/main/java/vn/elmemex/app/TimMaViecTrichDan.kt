package vn.elmemex.app

import android.content.Context

/** Xác định trích dẫn thuộc việc nào, theo docId hoặc theo số văn bản giao. Trả về mã việc
 *  hoặc null. */
private fun timMaViecTrichDan(t: TrichDanHoi, app: Context): String? {
    // A docId with no matching job still falls back to the number lookup.
    if (t.docId != null) {
        val ma = KenhAWord.timViecTheoDocId(app, t.docId)
        if (ma != null) return ma
    }
    val so = t.so
    if (so != null) {
        // Only the stored number is trimmed before the case-insensitive match, and the first
        // matching job wins.
        val viec = KhoViec.tatCa(app).firstOrNull { v -> v.vbGiao.any { it.so.trim().equals(so, ignoreCase = true) } }
        if (viec != null) return viec.ma
    }
    return null
}
