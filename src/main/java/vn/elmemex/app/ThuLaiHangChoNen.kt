package vn.elmemex.app

import android.content.Context

// Thử lại hàng chờ (nền).
internal suspend fun thuLaiHangChoNen(ctx: Context, id: String): Int {
    // Returns the Int from DongBoOpWorker.thuLai unchanged, without switching threads.
    return DongBoOpWorker.thuLai(ctx, id)
}
