package vn.elmemex.app

import android.content.Context

/** Đặt lịch đích cho DongBoLich sau khi đã có quyền lịch. */
internal suspend fun datLichSauKhiCoQuyen(app: Context, lich: LichGoogle.Lich) = DongBoLich.datLichDich(app, lich)
