package vn.elmemex.app

/** Thời gian làm xong (ngày): trung vị, phân vị 85 và số mẫu. */
data class ThoiGianTk(val trungVi: Double?, val p85: Double?, val soMau: Int)
