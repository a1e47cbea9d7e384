package vn.elmemex.app

import android.content.Context

// Số nhắc còn chờ và nhắc kế tiếp.
suspend fun duLieuNhac(ctx: Context): Pair<Int, Nhac?> = HenNhac.soConCho(ctx) to HenNhac.keTiep(ctx)
