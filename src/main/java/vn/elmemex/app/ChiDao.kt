package vn.elmemex.app

import org.json.JSONObject

/** Một dòng chỉ đạo trong luồng xử lý văn bản. */
data class ChiDao(
    val so: String,
    val nguoi: String,
    val luc: String,
    val yKien: String,
    val chuyenToi: String,
    val dongXuLy: String,
    val thaoTac: String,
) {
    /** Lấy ngày/tháng ở đầu mốc thời gian; không khớp thì trả nguyên chuỗi đã bỏ khoảng trắng. */
    val ngayNgan: String
        get() = Regex("^(\\d{1,2})/(\\d{1,2})").find(luc.trim())
            ?.let { "${it.groupValues[1]}/${it.groupValues[2]}" } ?: luc.trim()

    companion object {
        fun tuJson(o: JSONObject): ChiDao? {
            val d = ChiDao(
                chuoi(o, "so").trim(), chuoi(o, "nguoi").trim(), chuoi(o, "luc").trim(),
                chuoi(o, "y_kien").trim(), chuoi(o, "chuyen_toi").trim(),
                chuoi(o, "dong_xu_ly").trim(), chuoi(o, "thao_tac").trim(),
            )
            // Returns null when person, opinion, forwarded-to and handling-line are all blank. A
            // row with only number, time or action is dropped.
            return if (d.nguoi.isBlank() && d.yKien.isBlank() && d.chuyenToi.isBlank()
                && d.dongXuLy.isBlank()) null else d
        }
    }
}
