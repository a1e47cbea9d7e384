package vn.elmemex.app

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

/**
 * Trạng thái xử lý một việc trên máy tính (vd "Đang soạn", "Đã đưa lên iOffice").
 */
data class XuLyMayTinh(val trangThai: String, val ghiChu: String, val luc: String?) {

  /** Dòng hiển thị gọn trên thẻ việc đến. */
  fun dongHien(homNay: LocalDate): String {
    val nhanTrangThai = when (trangThai) {
      "da_dua_len" -> "Đã đưa dự thảo lên iOffice"
      "dang_soan" -> "Đang soạn trên máy tính"
      "da_soan" -> "Đã soạn dự thảo trên máy tính"
      else -> "Máy tính: " + trangThai.ifBlank { "đang xử lý" }
    }
    val thoiDiem = TgVN.docIso(luc)
    val gio = when {
      thoiDiem != null -> {
        val z = Instant.ofEpochMilli(thoiDiem).atZone(TgVN.MUI)
        // The date is added only when the moment falls on a day other than homNay in TgVN.MUI,
        // giving e.g. "09:05 03/04".
        val ngayKhac = if (z.toLocalDate() != homNay)
          String.format(" %02d/%02d", z.dayOfMonth, z.monthValue) else ""
        "%02d:%02d%s".format(z.hour, z.minute, ngayKhac)
      }
      // When luc does not parse as ISO, the first H:MM found in the raw text is shown; no match
      // shows no time.
      luc != null -> Regex("(\\d{1,2}):(\\d{2})").find(luc)?.value
      else -> null
    }
    return listOfNotNull(
      nhanTrangThai + (gio?.let { " $it" } ?: ""),
      ghiChu.ifBlank { null },
    ).joinToString(" · ")
  }

  companion object {
    /** Đọc từ JSON; null nếu không có hoặc chỉ là khung trống. */
    fun tuJson(o: JSONObject?): XuLyMayTinh? {
      o ?: return null
      val z = XuLyMayTinh(
        trangThai = o.chuoi("trang_thai").trim(),
        ghiChu = o.chuoi("ghi_chu").trim(),
        luc = o.chuoiHoacNull("luc")?.trim(),
      )
      // A time alone does not keep the entry.
      return if (z.trangThai.isBlank() && z.ghiChu.isBlank()) null else z
    }
  }
}
