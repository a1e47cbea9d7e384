package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Hiện 300 dòng cuối của file nhatky/app-<ngày>.txt hôm nay.
suspend fun CaiDatFragment.xemNhatKy(app: Context) {
    val f = java.io.File(java.io.File(app.filesDir, "nhatky"), "app-${TgVN.homNay()}.txt")
    val txt = withContext(Dispatchers.IO) {
        try {
            // Only the last 300 lines are shown; read errors become the shown text instead of
            // being thrown.
            if (f.exists()) f.readLines(Charsets.UTF_8).takeLast(300).joinToString("\n")
            else "(chưa có dòng nào hôm nay)"
        } catch (e: Exception) { "Không đọc được nhật ký: ${e.message}" }
    }
    hienNhatKy(txt)
}
