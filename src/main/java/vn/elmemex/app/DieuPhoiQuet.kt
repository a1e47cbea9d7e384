package vn.elmemex.app

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Dòng mô tả độ mới dữ liệu và nút quét lại.
 */
object DieuPhoiQuet {

    const val NUT_QUET_LAI = "Quét lại ngay"

    private val SO_BUOC = Regex("")

    /** [GIO] cho mốc thuộc hôm nay, [GIO_NGAY] cho mốc ngày khác. */
    private val GIO = DateTimeFormatter.ofPattern("")
    private val GIO_NGAY = DateTimeFormatter.ofPattern("")

    /**
     * Đọc mục "du_lieu_tu" thành map sạch (bỏ giá trị rỗng).
     */
    fun docDuLieuTu(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val obj = o.optJSONObject("du_lieu_tu") ?: return emptyMap()
        return obj.keys().asSequence()
            .mapNotNull { k -> obj.chuoiHoacNull(k)?.trim()?.takeIf { it.isNotBlank() }?.let { k to it } }
            .toMap()
    }

    /** Thời điểm cũ nhất trong các nguồn [duLieuTu], theo múi giờ [TgVN.MUI]; null khi không đọc được mốc. */
    fun gioDuLieu(duLieuTu: Map<String, String>, homNay: LocalDate): String? {
        val ms = duLieuTu.values.mapNotNull { TgVN.docIso(it) }.minOrNull() ?: return null
        val z = Instant.ofEpochMilli(ms).atZone(TgVN.MUI)
        val f = if (z.toLocalDate() == homNay) GIO else GIO_NGAY
        return f.format(z)
    }

    /**
     * Dòng điều phối; null khi không bỏ qua iOffice và chưa có dữ liệu.
     */
    fun dongDieuPhoi(
        boQuaIoffice: Boolean,
        duLieuTu: Map<String, String>,
        homNay: LocalDate,
    ): DongDieuPhoi? = if (boQuaIoffice) {
        DongDieuPhoi(dongDungDuLieu(duLieuTu, homNay), coNutQuetLai = true, phu = false)
    } else if (duLieuTu.isNotEmpty()) {
        DongDieuPhoi(
            gioDuLieu(duLieuTu, homNay) ?: "Một số mục dùng dữ liệu quét gần đây",
            coNutQuetLai = false,
            phu = true,
        )
    } else null

    /** Như trên, nhưng khi [dungLai] thì dùng dòng "vừa xong" của [dongDungLai]. */
    fun dongDieuPhoi(
        dungLai: Boolean,
        capNhatLuc: String?,
        lucGui: Long,
        boQuaIoffice: Boolean,
        duLieuTu: Map<String, String>,
        homNay: LocalDate,
    ): DongDieuPhoi? = if (dungLai) {
        DongDieuPhoi(dongDungLai(capNhatLuc, lucGui, homNay), coNutQuetLai = true, phu = false)
    } else {
        dongDieuPhoi(boQuaIoffice, duLieuTu, homNay)
    }

    /**
     * Dòng "chờ lượt quét" từ [buoc], đã bỏ số bước; null khi không phải bước đó.
     */
    fun dongChoLuot(buoc: String?): String? {
        val s = buoc?.let { SO_BUOC.replace(it.trim(), "").trim() } ?: ""
        return s.takeIf { PhanTichLenh.boDau(it).lowercase().startsWith("cho luot quet") }
    }

    /**
     * Dòng "dùng dữ liệu" theo giờ của [gioDuLieu], hoặc câu mặc định khi không có mốc.
     */
    fun dongDungDuLieu(duLieuTu: Map<String, String>, homNay: LocalDate): String =
        gioDuLieu(duLieuTu, homNay) ?: "Dùng dữ liệu quét gần đây (còn mới)"

    /** Như [dongChoLuot] nhưng cho bước "dùng dữ liệu". */
    fun dongDungDuLieuTuBuoc(buoc: String?): String? {
        val s = buoc?.let { SO_BUOC.replace(it.trim(), "").trim() } ?: ""
        return s.takeIf { PhanTichLenh.boDau(it).lowercase().startsWith("dung du lieu") }
    }

    /** Lấy giờ [capNhatLuc] khi đọc được, nếu không thì [lucGui], kèm nhãn "vừa xong". */
    fun dongDungLai(capNhatLuc: String?, lucGui: Long, homNay: LocalDate): String {
        val ms = TgVN.docIso(capNhatLuc) ?: lucGui
        val z = Instant.ofEpochMilli(ms).atZone(TgVN.MUI)
        return (if (z.toLocalDate() == homNay) GIO else GIO_NGAY).format(z) +
            " (vừa xong, chưa quét lại)"
    }

    data class DongDieuPhoi(
        val chu: String,
        val coNutQuetLai: Boolean,
        /** Dòng phụ. */
        val phu: Boolean,
    )
}
