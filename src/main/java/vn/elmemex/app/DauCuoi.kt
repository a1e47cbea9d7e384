/*
 * Immutable record: Long id, two strings, trucTuyen flag, nullable lanCuoi.
 */
package vn.elmemex.app

data class DauCuoi(val id: Long, val loai: String, val ten: String, val trucTuyen: Boolean, val lanCuoi: String?)
