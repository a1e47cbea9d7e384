package vn.elmemex.app

import android.content.Context

/** Tải lại bộ mẫu theo mã việc (chạy trong IO). */
internal suspend fun moHopTaiLaiMoi(app: Context?, ch: HopGiaoXuLy.CauHinh, ep: Boolean) =
    KhoMauLenh.tai(app!!, ch.maViecMau, ep)
