package vn.elmemex.app

import org.json.JSONObject

object QuyTacCapNhat {

    /** Đọc `{ version_code, version_name, ghi_chu, luc }`. Thiếu/0 → null. */
    fun docAppMoi(o: JSONObject?): AppMoi? {
        if (o == null || o.isNull("version_code")) return null
        val vc = o.optInt("version_code", 0)
        if (vc <= 0) return null
        val ten = o.chuoi("version_name").trim().ifBlank { "mã $vc" }
        return AppMoi(vc, ten, o.chuoi("ghi_chu").trim(), o.chuoiHoacNull("luc"))
    }

    /**
     * DOT_MATCHES_ALL lets the match run from "Mở app ›" through any later lines to the end of the
     * text.
     */
    private val CAU_DAN = Regex("""\s*Mở app\s*›.*$""", RegexOption.DOT_MATCHES_ALL)

    /** Bỏ câu "Mở app ›…" khỏi ghi chú cho gọn và gộp khoảng trắng. */
    fun ghiChuGon(s: String): String =
        s.replace(CAU_DAN, "")
            .replace(Regex("\\s+"), " ").trim()

    /** Đọc `cap_nhat_app` trong tin; thiếu hoặc version_code ≤ 0 → bỏ qua. Ghi chú trống thì lấy nội dung tin. */
    fun tuTin(nd: JSONObject): XuLyTin {
        val cn = nd.optJSONObject("cap_nhat_app")
            ?: return XuLyTin.BoQua("không có cap_nhat_app")
        // A JSON null version_code counts as 0, so the message is skipped.
        val vc = if (cn.isNull("version_code")) 0 else cn.optInt("version_code", 0)
        if (vc <= 0) return XuLyTin.BoQua("cap_nhat_app thiếu version_code")
        val raw = cn.chuoi("ghi_chu").ifBlank { nd.chuoi("noi_dung") }
        // The tail is cut before the 500-character cap, so the cap counts only the kept text.
        val ghi = ghiChuGon(raw).take(500)
        val ten = cn.chuoi("version_name").trim().ifBlank { "mã $vc" }
        return XuLyTin.CapNhatApp(vc, ten, ghi)
    }

    /** Phiên bản để HIỆN THẺ: lấy bản MỚI HƠN trong hai bản, chỉ khi mới hơn bản đang chạy và chưa bị để sau. */
    fun theHien(tuHomNay: AppMoi?, daLuu: AppMoi?, dangChay: Int, deSau: Int): AppMoi? {
        // On equal codes maxByOrNull keeps the first, tuHomNay. Example: tuHomNay 12, daLuu 14,
        // dangChay 12 gives 14. If deSau is 14 the result is null, with no fallback to 12.
        val moNhat = listOfNotNull(tuHomNay, daLuu).maxByOrNull { it.versionCode } ?: return null
        return moNhat.takeIf { moiHon(it.versionCode, dangChay) && it.versionCode != deSau }
    }

    /** Có nên BÁO bản này không: phải mới hơn bản đang chạy và chưa báo. */
    fun nenBao(versionCode: Int, dangChay: Int, daBao: Int): Boolean =
        moiHon(versionCode, dangChay) && versionCode != daBao

    /** Có nên hỏi máy chủ khi mở không: đã quá KIEM_KHI_MO_MS từ lần kiểm trước, HOẶC đồng hồ bị chỉnh lùi. */
    fun canKiemKhiMo(lanKiemTruoc: Long, bayGio: Long): Boolean =
        bayGio < lanKiemTruoc || bayGio - lanKiemTruoc >= KIEM_KHI_MO_MS

    /** Chỉ bản có mã lớn hơn bản đang chạy mới tính là mới. */
    fun moiHon(versionCode: Int, dangChay: Int): Boolean = versionCode > dangChay

    /**
     * 30 minutes = 1,800,000 ms.
     */
    const val KIEM_KHI_MO_MS = 30 * 60 * 1000L
}
