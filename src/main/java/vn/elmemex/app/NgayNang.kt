/*
 * Pairs a calendar date with an integer count; equality compares both.
 */
package vn.elmemex.app

import java.time.LocalDate

data class NgayNang(val ngay: LocalDate, val so: Int)
