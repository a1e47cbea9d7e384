package vn.elmemex.app

import kotlin.math.roundToInt

/**
 * Thang đo: giá trị đỉnh và bước giữa hai vạch.
 */
data class ThangDo(val dinh: Double, val buoc: Double) {

    /** Số vạch: đỉnh chia bước, làm tròn; 0 khi bước ≤ 0. */
    val soVach: Int
        get() = if (buoc <= 0) 0 else (dinh / buoc).roundToInt()
}
