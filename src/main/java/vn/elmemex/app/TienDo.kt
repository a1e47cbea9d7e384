package vn.elmemex.app

/** Tiến độ: phần trăm = số đã xong / tổng. */
data class TienDo(val xong: Int, val dangLam: Int, val chuaLam: Int, val quaHan: Int) {
    val tong get() = xong + dangLam + chuaLam + quaHan
    /**
     * A zero total yields 0 instead of dividing by zero; 8 of 12 rounds to 67.
     */
    val phanTram get() = if (tong == 0) 0 else Math.round(xong * 100f / tong)

    /** Dòng hiện gọn, ví dụ: "8/12 · 67%". */
    val nhan get() = "${xong}/${tong} · ${phanTram}%"
}
