/*
 * Pairs a LocalDate with two integer counts, xong and han.
 */
package vn.elmemex.app

import java.time.LocalDate

data class NhietTk(val ngay: LocalDate, val xong: Int, val han: Int)
