package vn.elmemex.app

import org.json.JSONObject

/**
 * Nội dung màn "Hôm nay".
 */
data class HomNay(
    val ngay: String,
    val thu: String,
    val nhanTuan: String,
    val tuan: Int?,
    val tuanHc: String,
    val hanHomNay: List<Viec>,
    val lamHomNay: List<Viec>,
    val quaHan: List<Viec>,
    val sapHan3Ngay: List<Viec>,
    val banTinSang: String,
    val banTinChieu: String,
    val dongBoCuoi: String?,
    val vbMoi: List<VbMoi> = emptyList(),
    val trangThaiQuet: TrangThaiQuet? = null,
    // Các việc đã xong hôm nay.
    val xongHomNay: List<String> = emptyList(),
    // Có phải dữ liệu của ngày hôm nay không. null = không có trường.
    val laHomNay: Boolean? = null,
    // Việc có thời điểm cụ thể. coHenLam cho biết JSON có trường hen_lam hay không.
    val henLam: List<Viec> = emptyList(),
    val xongTrongNgay: List<Viec> = emptyList(),
    val coHenLam: Boolean = false,
    // Việc chờ rà / thư ký hỏi / tóm tắt đêm.
    val raSoat: RaSoat? = null,
    val thuKyHoi: List<CauHoiThuKy> = emptyList(),
    val thuKyNho: ThuKyNhoGon? = null,
    // Bản cập nhật app mới (app_moi).
    val appMoi: AppMoi? = null,
    // Lịch họp sắp tới.
    val hopSapToi: List<HopSapToi> = emptyList(),
) {
    companion object {
        /**
         * Builds the screen from a server object without failing on absent keys. laHomNay stays
         * null when "la_hom_nay" is missing or JSON null, so that case stays distinct from false.
         * coHenLam is true whenever the key "hen_lam" exists, even if its value is null or not an
         * array, so an absent field can be told apart from an empty henLam. Blank entries in
         * xongHomNay are dropped.
         */
        fun tuJson(o: JSONObject): HomNay {
            // A missing "vb_moi" gives an empty list. Entries that are not objects are skipped
            // instead of failing, so an array holding one object and one number yields one VbMoi.
            val vbMoiArr = o.optJSONArray("vb_moi")
            return HomNay(
                ngay = o.chuoi("ngay"),
                thu = o.chuoi("thu"),
                nhanTuan = o.chuoi("nhan_tuan"),
                tuan = o.soNguyenHoacNull("tuan"),
                tuanHc = o.chuoi("tuan_hc"),
                hanHomNay = Viec.dsTuJson(o.optJSONArray("han_hom_nay")),
                lamHomNay = Viec.dsTuJson(o.optJSONArray("lam_hom_nay")),
                quaHan = Viec.dsTuJson(o.optJSONArray("qua_han")),
                sapHan3Ngay = Viec.dsTuJson(o.optJSONArray("sap_han_3_ngay")),
                banTinSang = o.chuoi("ban_tin_sang"),
                banTinChieu = o.chuoi("ban_tin_chieu"),
                dongBoCuoi = o.chuoiHoacNull("dong_bo_cuoi"),
                vbMoi = if (vbMoiArr == null) emptyList()
                    else (0 until vbMoiArr.length()).mapNotNull { i -> vbMoiArr.optJSONObject(i)?.let(VbMoi::tuJson) },
                trangThaiQuet = o.optJSONObject("trang_thai_quet")?.let(TrangThaiQuet::tuJson),
                xongHomNay = o.optJSONArray("xong_hom_nay").let { a ->
                    if (a == null) emptyList()
                    else (0 until a.length()).mapNotNull { i -> a.optString(i).takeIf { it.isNotBlank() } }
                },
                laHomNay = if (o.has("la_hom_nay") && !o.isNull("la_hom_nay"))
                    o.optBoolean("la_hom_nay") else null,
                henLam = Viec.dsTuJson(o.optJSONArray("hen_lam")),
                xongTrongNgay = Viec.dsTuJson(o.optJSONArray("xong_trong_ngay")),
                coHenLam = o.has("hen_lam"),
                // Việc chờ rà / câu hỏi thư ký / tóm tắt đêm
                raSoat = QuyTacThuKy.docRaSoat(o.optJSONObject("ra_soat")),
                thuKyHoi = QuyTacThuKy.docCauHoi(o.optJSONArray("thu_ky_hoi")),
                thuKyNho = QuyTacThuKy.docThuKyNho(o.optJSONObject("thu_ky_nho")),
                // Bản cập nhật app mới
                appMoi = QuyTacCapNhat.docAppMoi(o.optJSONObject("app_moi")),
                // Lịch họp sắp tới
                hopSapToi = QuyTacLichHop.docHopSapToi(o.optJSONArray("hop_sap_toi")),
            )
        }
    }

    /** Soi mọi việc trên màn rồi đổi theo sua. */
    fun apDung(sua: (Viec) -> Viec) = copy(
        hanHomNay = hanHomNay.map(sua),
        lamHomNay = lamHomNay.map(sua),
        quaHan = quaHan.map(sua),
        sapHan3Ngay = sapHan3Ngay.map(sua),
        henLam = henLam.map(sua),
        xongTrongNgay = xongTrongNgay.map(sua),
    )
}
