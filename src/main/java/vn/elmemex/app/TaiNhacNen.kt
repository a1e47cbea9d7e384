package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Tải lời nhắc mới rồi hẹn lại; báo kết quả bằng Toast.
internal suspend fun CaiDatFragment.taiNhacNen(ctx: Context) {
    val taiMoi = withContext(Dispatchers.IO) { HenNhac.taiVaHen(ctx) }
    val msg = when {
        taiMoi -> "Đã tải và hẹn lại lời nhắc"
        BanQuyen.dungDongBo(ctx) -> "Hết bản quyền — không tải nhắc mới"
        else -> "Không tải được — dùng lời nhắc đã lưu"
    }
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    // The view can be gone after the IO wait, so redraw only if it still exists.
    if (view != null) veNhac()
}
