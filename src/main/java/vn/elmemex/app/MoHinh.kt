package vn.elmemex.app

/**
 * Model trả lời: id, nhãn và mô tả.
 */
data class MoHinh(val id: String, val nhan: String, val moTa: String)
