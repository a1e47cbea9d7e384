package vn.elmemex.app

/** Một yêu cầu kết nối: tiêu đề, nội dung và đường dẫn. */
data class YeuCauKetNoi(
  val tieuDe: String,
  val noiDung: String,
  val duongDan: String,
)
