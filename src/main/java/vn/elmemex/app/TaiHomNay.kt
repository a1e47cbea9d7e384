package vn.elmemex.app

import android.content.Context
import java.time.LocalDate

/** Tải + cache bản “Hôm nay”. null = hôm nay mặc định; có = một ngày xem lại, KHÔNG ghi đè cache hôm nay. */
internal suspend fun taiHomNay(ngay: LocalDate?, app: Context): MayChu.KetQua =
    if (ngay == null) MayChu.homNay(app).also { r ->
        r.json()?.let { if (r.ok) KhoDem.luu(app, "hom_nay", it.toString()) }
    } else MayChu.homNayNgay(app, ngay.toString())
