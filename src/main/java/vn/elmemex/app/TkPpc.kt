package vn.elmemex.app

/** Tiến độ ppc. */
data class TkPpc(val keHoach: Int, val xong: Int, val tyLe: Double?)
