package vn.elmemex.app

import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

/**
 * Thuần tính toán, dùng chung. Không Compose, không Context.
 */
object HopHienThi {

    /** Nhãn + màu theo trạng thái. */
    fun nhanTrangThai(tt: String): Pair<String, Int> = when (tt) {
        "xong" -> "Xong" to R.color.xong
        "dang_ghi" -> "Đang ghi" to R.color.nhan
        "dang_chep" -> "Đang chép lời" to R.color.dang
        "dang_tong_hop" -> "Đang lập biên bản" to R.color.dang
        "dang_sua" -> "Đang sửa lời" to R.color.dang
        "loi" -> "Lỗi" to R.color.tre
        "du_kien" -> "Sắp họp" to R.color.nhan_chu
        else -> tt.ifBlank { "Không rõ" } to R.color.muted
    }

    /** "09:30 21/07/2026" theo giờ VN, từ ISO. Sai → trả nguyên. */
    fun gioNgay(iso: String): String = try {
        // Shifts the instant to Vietnam time (UTC+7) whatever offset the string carries, e.g.
        // 02:30Z shows as 09:30.
        val d = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of(TgVN.MUI_LICH))
        "%02d:%02d %02d/%02d/%d".format(d.hour, d.minute, d.dayOfMonth, d.monthValue, d.year)
    } catch (_: Exception) { iso }

    /** "Danh xưng Họ tên, Chức vụ" → {goi, ho_ten, chuc_vu}; rỗng→null. Nhận 6 danh xưng. */
    fun nguoi(s: String): JSONObject? {
        // Trims spaces, then commas, semicolons and dots at both ends. Blank input gives null.
        val t = s.trim().trim(',', ';', '.'); if (t.isEmpty()) return null
        // Only the first comma splits, so later commas stay in the position.
        val x = t.split(",", limit = 2).map { it.trim() }
        var phan = x[0]; var gd = ""
        // A title matches only when followed by a space and ignoring case. The stored title keeps
        // this list's spelling.
        for (g in arrayOf("Ông", "Bà", "Đồng chí", "Đ/c", "Anh", "Chị")) {
            if (phan.startsWith("$g ", true)) { gd = g; phan = phan.substring(g.length).trim(); break }
        }
        if (gd == "Đ/c") gd = "Đồng chí"
        return JSONObject().put("goi", gd).put("ho_ten", phan).put("chuc_vu", x.getOrElse(1) { "" })
    }
}
