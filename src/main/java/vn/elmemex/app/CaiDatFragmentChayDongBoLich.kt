package vn.elmemex.app

import android.content.Context

/** Gọi lõi đồng bộ vào lịch đang chọn; trả về lỗi nếu có. */
private suspend fun chayDongBoLich(ctx: Context): String? = DongBoLich.chay(ctx)
