package vn.elmemex.app

import android.content.Context

/**
 * The gioi_han query parameter limits the requested list to 50 entries.
 */
suspend fun danhSachKetQua(app: Context): MayChu.KetQua = MayChu.hop(app, "/api/hop?gioi_han=50")
