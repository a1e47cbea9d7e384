package vn.elmemex.app

import android.content.Context

// Tải danh sách hiện diện trên kênh AWord (nền)
internal suspend fun taiHienDienKenh(ctx: Context): List<DauCuoi>? =
    KenhAWord.taiHienDien(ctx)
