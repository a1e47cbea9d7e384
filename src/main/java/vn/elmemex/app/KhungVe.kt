package vn.elmemex.app

/**
 * Khung vẽ theo trái/trên/rộng/cao; phải và dưới tính ra từ đó.
 */
data class KhungVe(val trai: Float, val tren: Float, val rong: Float, val cao: Float) {
    /**
     * Computed on every read: trai 10 and rong 5 give phai 15.
     */
    val phai get() = trai + rong
    val duoi get() = tren + cao
}
