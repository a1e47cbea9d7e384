package vn.elmemex.app

import java.time.LocalDate

/**
 * Một ô trên lịch nhiệt.
 *
 * - ngay  : ngày của ô.
 * - cot   : cột của ô.
 * - hang  : hàng của ô.
 */
data class ONhiet(val ngay: LocalDate, val cot: Int, val hang: Int)
