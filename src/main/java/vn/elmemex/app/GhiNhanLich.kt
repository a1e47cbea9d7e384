/*
 * Immutable value of an id, a start time in ms and vanTay.
 */
package vn.elmemex.app

data class GhiNhanLich(val id: Long, val batDauMs: Long, val vanTay: String)
