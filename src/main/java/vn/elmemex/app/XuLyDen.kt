package vn.elmemex.app

import org.json.JSONObject

/** Một dòng trong danh vụ xử lý của công văn đến. */
data class XuLyDen(
  val so: String,
  val luc: String,
  val thaoTac: String,
  val chuyenToi: String,
  val yKien: String,
  val nhan: String,
) {
  /** Dòng hiển thị: lấy "nhan" nếu có, không thì tự ghép. */
  val dongHien: String
    get() {
      if (nhan.isNotBlank()) return nhan
      // Example: blank thaoTac, chuyenToi "Phòng A" and luc "08:00" give "Đã xử lý cho Phòng A lúc
      // 08:00".
      var dong = listOfNotNull(
        thaoTac.ifBlank { "Đã xử lý" },
        chuyenToi.ifBlank { null }?.let { "cho $it" },
        luc.ifBlank { null }?.let { "lúc $it" },
      ).joinToString(" ")
      if (yKien.isNotBlank()) dong += ": «$yKien»"
      return dong
    }

  companion object {
    fun tuJson(o: JSONObject): XuLyDen? {
      val d = XuLyDen(
        so = o.chuoi("so").trim(),
        luc = o.chuoi("luc").trim(),
        thaoTac = o.chuoi("thao_tac").trim(),
        chuyenToi = o.chuoi("chuyen_toi").trim(),
        yKien = o.chuoi("y_kien").trim(),
        nhan = o.chuoi("nhan").trim(),
      )
      // A row holding only a time is dropped; luc alone is not enough to keep it.
      if (d.so.isBlank() && d.nhan.isBlank() && d.thaoTac.isBlank() && d.chuyenToi.isBlank() && d.yKien.isBlank())
        return null
      return d
    }
  }
}
