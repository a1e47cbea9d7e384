package vn.elmemex.app

/** Câu hỏi nhanh: [nhan] là nhãn ngắn, [cau] là câu đầy đủ. */
data class CauHoiNhanh(val nhan: String, val cau: String)
