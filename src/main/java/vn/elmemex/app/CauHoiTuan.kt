/*
 * Holds one question's id and text, plus a nullable ve value.
 */
package vn.elmemex.app

data class CauHoiTuan(val id: String, val cau: String, val ve: String?)
