package vn.elmemex.app

import android.content.Context

/** Lấy mã đặt lại từ máy chủ. */
internal suspend fun layKetQuaMaDatLai(app: Context): MayChu.KetQua = MaDatLai.lay(app)
