package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object QuyTacBanQuyen {
    const val SAN_PHAM = "thu-ky-aword"
    /**
     * Part of every device code's hash input; changing it changes all device codes.
     */
    const val HANG_SO_BAM = "THU-KY-AWORD"        // nối vào cuối chuỗi gốc của mã máy
    const val TEN_PHAN_MEM = "Thư ký AWord"
    const val GHI_CHU_GIA = "Giá theo thời hạn mua — số tiền cuối cùng, thanh toán một lần cho cả thời hạn."

    /* Trạng thái bản quyền được phép dùng app. */
    val TRANG_THAI_DUOC_DUNG = setOf("hoat_dong", "sap_het_han")

    /* ─── Hàm thuần ─────────────────── */

    /** Băm SHA-256 → hex thường. */
    fun bamHex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Chuỗi gốc của mã máy: ANDROID_ID|hãng|model|HANG_SO_BAM. */
    fun gocMaThietBi(androidId: String, hang: String, model: String): String =
        "$androidId|$hang|$model|$HANG_SO_BAM"

    /** Mã máy = 20 ký tự hex đầu của SHA-256(gốc), viết hoa, nhóm 4 (dễ đọc). */
    fun maThietBi(androidId: String, hang: String, model: String): String {
        val hex = bamHex(gocMaThietBi(androidId, hang, model)).take(20).uppercase()
        // 20 hex characters give five groups, e.g. M-1A2B-3C4D-5E6F-7A8B-9C0D.
        return "M-" + hex.chunked(4).joinToString("-")
    }

    /** Mã hoá phần trăm UTF-8, dấu cách thành %20. */
    fun maHoaPhanTram(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Giá trị header: toàn ASCII in được thì giữ nguyên; có ký tự khác → mã hoá phần trăm. */
    fun giaTriHeader(s: String): String =
        if (s.all { it.code in 0x20..0x7E }) s else maHoaPhanTram(s)

    /** Tên phần mềm kèm phiên bản, luôn mã hoá phần trăm. */
    fun xPhanMem(phienBan: String): String = maHoaPhanTram("$TEN_PHAN_MEM $phienBan")

    /* ─── Đánh giá bản quyền (hàm thuần) ─── */

    fun danhGia(
        kq: KetQuaBanQuyen?, lanKiemOk: Long, lanDau: Long, bayGio: Long,
        homNay: LocalDate
    ): DanhGiaBanQuyen {
        if (kq == null) {
            // Chưa có kết quả kiểm: cho dùng tạm tối đa AN_HAN_MS tính từ lần chạy đầu.
            val conAnHan = bayGio - (if (lanDau > 0L) lanDau else bayGio) <= AN_HAN_MS
            return DanhGiaBanQuyen(
                conAnHan, if (conAnHan) LoaiBanQuyen.CHUA_KIEM else LoaiBanQuyen.QUA_AN_HAN,
                null, null, false, false, false
            )
        }
        // If hetHan is missing or unparseable, fall back to the server's conNgay. Otherwise count
        // from today, so an expiry 3 days ahead gives 3, and a past one gives a negative number.
        val hetHan = TgVN.ngay(kq.hetHan)
        val conNgay = if (hetHan != null) ChronoUnit.DAYS.between(homNay, hetHan).toInt() else kq.conNgay

        // A lock is checked before grace and duocDung, so a locked device is refused even after a
        // recent successful check.
        if (kq.trangThai == "khoa") {
            return DanhGiaBanQuyen(false, LoaiBanQuyen.BI_KHOA, conNgay, hetHan, false, kq.dungThu, kq.mienPhi)
        }
        // Grace runs from the last successful check. A lanKiemOk of 0 makes the gap huge, so any
        // result without a recorded successful check is past grace.
        val quaAnHan = bayGio - lanKiemOk > AN_HAN_MS
        val duocDung = kq.duocDung
        if (duocDung != null) {
            // Refusal reasons from the server win over the grace check.
            if (!duocDung) {
                val loai = when (kq.trangThai) {
                    "chua_kich_hoat" -> LoaiBanQuyen.CHUA_KICH_HOAT
                    "cho_doi_may" -> LoaiBanQuyen.CHO_DOI_MAY
                    else -> LoaiBanQuyen.HET_HAN   // expired / suspended
                }
                return DanhGiaBanQuyen(false, loai, conNgay, hetHan, false, kq.dungThu, kq.mienPhi)
            }
            if (quaAnHan) {
                return DanhGiaBanQuyen(false, LoaiBanQuyen.QUA_AN_HAN, conNgay, hetHan, false, kq.dungThu, kq.mienPhi)
            }
            // check hạn bổ sung: miễn phí không có hạn; hôm nay > hạn ⇒ hết hạn
            if (!kq.mienPhi && hetHan != null && homNay.isAfter(hetHan)) {
                return DanhGiaBanQuyen(false, LoaiBanQuyen.HET_HAN, conNgay, hetHan, false, kq.dungThu, kq.mienPhi)
            }
            val loai = when {
                kq.mienPhi -> LoaiBanQuyen.MIEN_PHI
                kq.dungThu -> LoaiBanQuyen.DUNG_THU
                else -> LoaiBanQuyen.DANG_DUNG
            }
            val day = if (kq.dungThu) SAP_HET_DUNG_THU_NGAY else SAP_HET_NGAY
            // Example: a paid licence with 10 days left is flagged, with 11 it is not; a trial is
            // flagged at 3 or fewer.
            val sap = !kq.mienPhi && conNgay != null && conNgay <= day
            return DanhGiaBanQuyen(true, loai, conNgay, hetHan, sap, kq.dungThu, kq.mienPhi)
        }
        // Kết quả không có duoc_dung: máy chủ chưa hỗ trợ, vẫn cho dùng trong ân hạn.
        return if (quaAnHan) {
            DanhGiaBanQuyen(false, LoaiBanQuyen.QUA_AN_HAN, conNgay, hetHan, false, kq.dungThu, kq.mienPhi)
        } else {
            DanhGiaBanQuyen(true, LoaiBanQuyen.CHUA_HO_TRO, conNgay, hetHan, false, kq.dungThu, kq.mienPhi)
        }
    }

    /**
     * 7 days = 604,800,000 ms. The texts in moTa and canhBao say "7 ngày", so change them together
     * with this value.
     */
    const val AN_HAN_MS = 7L * 24 * 60 * 60 * 1000
    const val SAP_HET_NGAY = 10
    const val SAP_HET_DUNG_THU_NGAY = 3

    fun ngayVn(d: LocalDate): String = NGAY_VN.format(d)

    /** Mô tả trạng thái bản quyền cho người dùng. */
    fun moTa(d: DanhGiaBanQuyen): String {
        val dateStr = d.hetHan?.let { " (đến ${NGAY_VN.format(it)})" } ?: ""
        return when (d.loai) {
            LoaiBanQuyen.MIEN_PHI -> "Miễn phí"
            LoaiBanQuyen.DUNG_THU -> "Dùng thử còn ${d.conNgay ?: "?"} ngày$dateStr"
            LoaiBanQuyen.DANG_DUNG -> d.hetHan?.let { "Đang dùng đến ${NGAY_VN.format(it)}" + if (d.sapHet) " — còn ${d.conNgay} ngày" else "" } ?: "Đang dùng"
            LoaiBanQuyen.CHUA_HO_TRO -> "Chưa kiểm được (máy chủ bản quyền chưa hỗ trợ Thư ký AWord)"
            LoaiBanQuyen.CHUA_KIEM -> "Chưa kiểm được bản quyền — dùng tạm tối đa 7 ngày"
            LoaiBanQuyen.HET_HAN -> (if (d.dungThu) "Hết hạn dùng thử" else "Hết hạn") + (d.hetHan?.let { " ngày ${NGAY_VN.format(it)}" } ?: "")
            LoaiBanQuyen.BI_KHOA -> "Bị khoá"
            LoaiBanQuyen.CHUA_KICH_HOAT -> "Chưa kích hoạt"
            LoaiBanQuyen.CHO_DOI_MAY -> "Đang chờ quản trị duyệt đổi máy"
            LoaiBanQuyen.QUA_AN_HAN -> "Quá 7 ngày chưa kiểm được bản quyền — cần kết nối mạng"
        }
    }

    /** Dòng cảnh báo đầu trang (null = ẩn). Trả (văn bản, khẩn) — khẩn khi không được dùng. */
    fun canhBao(d: DanhGiaBanQuyen): Pair<String, Boolean>? {
        // Every unusable state is urgent; the else branch covers HET_HAN and any other refused
        // type.
        if (!d.duocDung) return when (d.loai) {
            LoaiBanQuyen.BI_KHOA -> "Thiết bị bị khoá — xem mục Bản quyền" to true
            LoaiBanQuyen.CHUA_KICH_HOAT -> "Chưa kích hoạt bản quyền — Gia hạn" to true
            LoaiBanQuyen.CHO_DOI_MAY -> "Đang chờ duyệt đổi máy — xem mục Bản quyền" to true
            LoaiBanQuyen.QUA_AN_HAN -> "Quá 7 ngày chưa kiểm được bản quyền — bật mạng rồi Kiểm tra lại" to true
            else -> (if (d.dungThu) "Hết hạn dùng thử — Gia hạn" else "Hết hạn bản quyền — Gia hạn") to true
        }
        if (d.sapHet) {
            // A missing day count reads as "expires today".
            val c = d.conNgay ?: 0
            val du = if (c <= 0) "hết hạn hôm nay" else "còn $c ngày"
            val nen = if (d.dungThu) "Dùng thử $du" else "Bản quyền $du"
            return "$nen — Gia hạn" to false
        }
        return null
    }

    /* ─── Gia hạn (hàm thuần) ─── */
    val SO_KY = listOf(1, 3, 6, 12, 24, 36)   // các số kỳ hợp lệ trong cac_so_ky
    val SO_KY_CU = listOf(1, 3, 6, 12)        // mặc định khi không có cac_so_ky hợp lệ
    private val NGAY_VN = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val GIO_NGAY = java.time.format.DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy")

    /** Hiện mốc thời gian gọn trên UI: nhận ISO có offset hoặc `yyyy-MM-dd HH:mm:ss` → `HH:mm dd/MM/yyyy` giờ
     *  Việt Nam. Không đọc được → trả nguyên chuỗi (đã cắt khoảng trắng). */
    fun hienThoiDiem(s: String?): String {
        val raw = s?.trim().orEmpty()
        if (raw.isBlank()) return ""
        return try {
            GIO_NGAY.format(java.time.OffsetDateTime.parse(raw).atZoneSameInstant(TgVN.MUI))
        } catch (e: Exception) {
            try {
                // take(19) keeps yyyy-MM-ddTHH:mm:ss and drops fractions or trailing text. The
                // time is shown as-is, with no zone conversion.
                val cls = raw.replace(' ', 'T').take(19)   // không có offset → coi như giờ Việt Nam
                GIO_NGAY.format(java.time.LocalDateTime.parse(cls))
            } catch (e2: Exception) { raw }             // dự-phòng: để nguyên, còn hơn hỏng
        }
    }

    /** "105.000 đ" — ngăn cách hàng nghìn bằng dấu chấm. */
    fun dinhDangTien(so: Long): String {
        val neg = so < 0
        // Example: 1234567 → "7654321" → "765.432.1" → "1.234.567", so grouping starts from the
        // right.
        val d = Math.abs(so).toString().reversed().chunked(3).joinToString(".").reversed()
        return (if (neg) "-" else "") + "$d đ"
    }

    /** Các lựa chọn gia hạn: theo `bieuGia` của server; rỗng/null ⇒ dựng từ cac_so_ky + gia_moi_ky. */
    fun luaChonGiaHan(kq: KetQuaBanQuyen?): List<LuaChonKy> {
        val bg = kq?.bieuGia.orEmpty()
        if (bg.isNotEmpty()) {
            return bg.map { b ->
                // Số ngày mỗi kỳ: ưu tiên của server; không có thì suy từ soNgay nếu chia hết cho số kỳ.
                val thang = kq?.soNgayMoiKy ?: b.soNgay?.let { n -> if (n % b.soKy == 0) n / b.soKy else null }
                LuaChonKy(b.soKy, nhanKy(b.soKy, thang), b.soTien, b.giaGoc, b.giamPt, b.tietKiem, true)
            }
        }
        // Example: [12, 2, 3, 3] becomes [3, 12]. If nothing valid remains, SO_KY_CU is used.
        val cacSo = kq?.cacSoKy?.filter { it in SO_KY }?.distinct()?.sorted().takeUnless { it.isNullOrEmpty() } ?: SO_KY_CU
        return cacSo.map { k -> LuaChonKy(k, nhanKy(k, kq?.soNgayMoiKy), soTienDuKien(kq?.giaMoiKy, k), null, 0, 0L, false) }
    }

    /** Tiêu đề thẻ chọn kỳ: "Kích hoạt bản quyền" khi mục giá đầu là kích hoạt, còn lại "Gia hạn...". */
    fun tieuDeGiaHan(kq: KetQuaBanQuyen?): String {
        val bg = kq?.bieuGia.orEmpty()
        // Only the first price entry decides the title.
        if (bg.isNotEmpty()) return if (bg.first().loai == "kich_hoat") "Kích hoạt bản quyền" else "Gia hạn bản quyền"
        val gia = kq?.giaMoiKy ?: return "Gia hạn"
        val phan = "· ${dinhDangTien(gia)}/" + (kq.soNgayMoiKy?.let { n -> if (n in 28..31) "tháng" else "$n ngày" } ?: "tháng")
        return "Gia hạn $phan"
    }

    /** Phần giảm giá của một kỳ — null nếu không giảm. */
    fun phanGiam(l: LuaChonKy): String? = if (!l.coGiam) null else "−${l.giamPt}% · tiết kiệm ${dinhDangTien(l.tietKiem)}"

    /** Số tiền dự kiến khi không có bieu_gia. giaMoiKy null/≤0 ⇒ null. */
    fun soTienDuKien(giaMoiKy: Long?, soKy: Int): Long? =
        if (giaMoiKy == null || giaMoiKy <= 0) null else giaMoiKy * soKy

    /** Nhãn kỳ: kỳ tháng (28..31 ngày/kỳ) hoặc không rõ ⇒ "{kỳ} tháng"; còn lại ⇒ "{kỳ} kỳ ({ngày} ngày)". */
    fun nhanKy(soKy: Int, soNgayMoiKy: Int?): String =
        if (soNgayMoiKy != null && (soNgayMoiKy !in 28..31)) "$soKy kỳ (${soKy * soNgayMoiKy} ngày)" else "$soKy tháng"
}

/** Số nguyên đúng kiểu (Int/Long) ở khóa [k]; thiếu, null hoặc kiểu khác → null. */
fun JSONObject.soNguyenChat(k: String): Long? {
    if (!has(k) || isNull(k)) return null
    return when (val o = opt(k)) {
        is Int -> o.toLong()
        is Long -> o
        else -> null
    }
}

/**
 * An index out of range or a JSON null also gives null, because neither is an Int or a Long.
 */
fun JSONArray.soNguyenChat(i: Int): Long? =
    when (val o = opt(i)) {
        is Int -> o.toLong()
        is Long -> o
        else -> null
    }
