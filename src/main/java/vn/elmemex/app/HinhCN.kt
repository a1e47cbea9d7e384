package vn.elmemex.app

/** Hình chữ nhật: trái, trên, phải, dưới. */
data class HinhCN(val trai: Float, val tren: Float, val phai: Float, val duoi: Float) {
    /**
     * Values are not normalised, so this is negative when phai < trai.
     */
    val rong get() = phai - trai
    val cao get() = duoi - tren
}
