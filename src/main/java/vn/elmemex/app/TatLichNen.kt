package vn.elmemex.app

import android.content.Context

// Tắt đồng bộ lịch (chạy ở nền).
internal suspend fun tatLichNen(ctx: Context, xoaLich: Boolean) {
    // xoaLich is passed straight through; this wrapper adds no thread switch.
    DongBoLich.tat(ctx, xoaLich)
}
