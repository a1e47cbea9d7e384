package vn.elmemex.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tải kết quả việc theo mã hiện tại và lưu vào bộ đệm khi thành công.
 * Đồng thời làm mới danh sách lệnh (tối đa 30s một lần).
 */
internal suspend fun ViecActivity.taiKetQua(app: Context?): MayChu.KetQua = withContext(Dispatchers.IO) {
    val qua = MayChu.viec(app!!, ma)
    qua.json()?.let { if (qua.ok) KhoDem.luu(app!!, KhoDem.viec(ma), it.toString()) }
    // Command list refreshes only after a successful fetch, at most every 30 s.
    if (qua.ok && System.currentTimeMillis() - lanTaiLenh > 30_000) {
        // Stamped before loading, so a failing reload also waits.
        lanTaiLenh = System.currentTimeMillis()
        KhoLenh.taiDs(app!!)
    }
    qua
}
