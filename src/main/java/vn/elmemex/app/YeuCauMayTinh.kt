package vn.elmemex.app

/** Một yêu cầu máy tính. */
data class YeuCauMayTinh(
  val ma: String,
  val tenMay: String,
  val loai: String,
  val tenLoai: String,
  val maMayRutGon: String,
  val taoLuc: Long?,
  val ipGanDung: String,
  val hetHan: Long?,
  val canhBao: String,
)
