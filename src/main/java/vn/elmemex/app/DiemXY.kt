package vn.elmemex.app

/** Một điểm trên khung vẽ (px). */
data class DiemXY(val x: Float, val y: Float)
