package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sau khi user cấp quyền Lịch → tải danh sách lịch + đồng bộ ngay (nếu bật).
internal suspend fun CaiDatFragment.sauKhiCoQuyenLichNen(ctx: Context) {
    // Calendar lookup runs on the IO dispatcher; the UI work below resumes on the caller's
    // context.
    val ds = withContext(Dispatchers.IO) { LichGoogle.dsLich(ctx) }
    if (ds.isEmpty()) {
        Toast.makeText(ctx, "Máy chưa có tài khoản Google nào có lịch ghi được", Toast.LENGTH_LONG).show()
        // With no calendars, still redraw, then stop before any default is chosen.
        veLich(); return
    }
    // Lịch mặc định = cal AWord (hoặc lịch đầu tiên)
    if (DongBoLich.idLich(ctx) == -1L || ds.none { it.id == DongBoLich.idLich(ctx) }) {
        // ds is non-empty here, so first() cannot throw; names are accent-stripped before
        // matching.
        val macDinh = ds.firstOrNull { PhanTichLenh.boDau(it.ten).contains("thu ky aword") } ?: ds.first()
        withContext(Dispatchers.IO) { datLichMacDinh(ctx, macDinh) }
    }
    if (DongBoLich.bat(ctx)) dongBoLichNgay()
    veLich()
}
