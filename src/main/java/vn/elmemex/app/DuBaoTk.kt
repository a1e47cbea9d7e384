package vn.elmemex.app

/** Cả 3 số đầu đều có thể thiếu (null). */
data class DuBaoTk(val nangSuatTuan: Double?, val tuanDeHet: Double?,
                   val ngayHetDuKien: String?, val ghiChu: String)
