package vn.elmemex.app

/**
 * Lỗi gắn với một trường cụ thể: [truong] là tên trường, [chu] đi kèm lỗi đó.
 */
data class LoiTruong(val truong: String, val chu: String)
