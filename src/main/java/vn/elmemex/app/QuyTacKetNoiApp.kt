package vn.elmemex.app

import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONObject

/**
 * Các quy tắc cho việc nối điện thoại với máy tính: đọc mã nối, kiểm tra
 * host và đọc kết quả trả về từ máy chủ.
 */
object QuyTacKetNoiApp {

    /** Host chính của máy chủ công khai. */
    const val HOST_CHINH = "may-chu.example"

    /** Độ dài mã nối. */
    const val DO_DAI_MA = 8

    const val GOI_Y_MA_MAY_TINH = ""

    const val MA_HET_HAN = ""

    private val MAU_MA = Regex("")

    /** Cắt, viết hoa và kiểm tra mã theo mẫu; trả về null nếu mã không hợp lệ. */
    fun chuanHoaMa(s: String?): String? {
        val ma = (s ?: "").trim().uppercase(Locale.ROOT).replace(Regex(""), "")
        return ma.takeIf { MAU_MA.matches(it) }
    }

    /** Hiện mã 8 ký tự thành hai nhóm 4 ký tự; mã khác độ dài giữ nguyên. */
    fun hienMa(ma: String): String =
        if (ma.length == DO_DAI_MA) ma.take(4) + "-" + ma.drop(4) else ma

    private fun thamSo(query: String?, vararg ten: String): String? {
        if (query.isNullOrBlank()) return null
        val cap = query.split(*charArrayOf()).firstOrNull { it.substringBefore('=') in ten } ?: return null
        return try {
            URLDecoder.decode(cap.substringAfter('=', ""), "UTF-8")
        } catch (_: Exception) { null }
    }

    /**
     * Đọc mã từ chữ gõ tay hoặc QR: mã trần, liên kết scheme thukyaword,
     * hoặc liên kết https/http tới máy chủ hợp lệ. Tham số trong query được
     * ưu tiên hơn mã trong đường dẫn.
     */
    fun docMa(chu: String?, mayChu: String): LoaiMaKetNoi {
        val noiDung = (chu ?: "").trim()
        if (!noiDung.contains("://")) {
            return chuanHoaMa(noiDung)?.let { LoaiMaKetNoi.MaApp(it, true) }
                ?: LoaiMaKetNoi.KhongPhai
        }

        val uri = try { URI(noiDung) } catch (_: Exception) { return LoaiMaKetNoi.KhongPhai }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()

        if (scheme == "thukyaword") {
            if (host != "") return LoaiMaKetNoi.KhongPhai
            val token = thamSo(uri.rawQuery, "", "", "")
                ?: uri.path?.trim(*charArrayOf())
            return chuanHoaMa(token)?.let { LoaiMaKetNoi.MaApp(it, false) }
                ?: LoaiMaKetNoi.KhongPhai
        }

        if (!laHostHopLe(scheme, host, mayChu)) return LoaiMaKetNoi.KhongPhai
        return when (uri.path.orEmpty().trimEnd(*charArrayOf())) {
            "/app" -> chuanHoaMa(thamSo(uri.rawQuery, "", "", ""))
                ?.let { LoaiMaKetNoi.MaApp(it, false) }
                ?: LoaiMaKetNoi.KhongPhai
            "" -> chuanHoaMa(thamSo(uri.rawQuery, ""))
                ?.let { LoaiMaKetNoi.MaMayTinh(it, trangDuyetMayTinh(it, mayChuDeHoi(noiDung, mayChu))) }
                ?: LoaiMaKetNoi.KhongPhai
            else -> LoaiMaKetNoi.KhongPhai
        }
    }

    fun maTu(chu: String?, mayChu: String): String? = (docMa(chu, mayChu) as? LoaiMaKetNoi.MaApp)?.ma

    fun trangDuyetMayTinh(ma: String, mayChu: String): String =
        mayChu.trim().trimEnd(*charArrayOf()).ifBlank { "https://may-chu.example" } + "" + ma

    fun coTheLaMaMayTinh(l: KetQuaMaKetNoi.Loi, goTay: Boolean): Boolean =
        goTay && l.maLoi in setOf("khong_co_ma", "", "ma_khong_hop_le", "khong_tim_thay", "404")

    private fun laHostHopLe(scheme: String?, host: String, mayChu: String): Boolean {
        val maChuHienTai = DiaChiMayChu.host(mayChu)
        return when {
            // HTTPS: host chính hoặc host của máy chủ đang chọn.
            scheme == "https" -> host == HOST_CHINH || (host.isNotBlank() && host == maChuHienTai)
            // HTTP: chỉ host của máy chủ đang chọn và host đó phải thuộc mạng nội bộ.
            scheme == "http" -> host.isNotBlank() && host == maChuHienTai && DiaChiMayChu.laNoiBo(host)
            else -> false
        }
    }

    /**
     * Chọn máy chủ để hỏi theo host của liên kết: liên kết tới host chính
     * (khác máy chủ đang chọn) thì hỏi máy chủ công khai, còn lại hỏi máy chủ
     * đang chọn.
     */
    fun mayChuDeHoi(chu: String?, mayChu: String): String {
        val mayChuChon = mayChu.trim().trimEnd(*charArrayOf()).ifBlank { "https://may-chu.example" }
        val chuDaCat = (chu ?: "").trim()
        if (!chuDaCat.startsWith("http", ignoreCase = true)) return mayChuChon
        val hostChu = try { URI(chuDaCat).host?.lowercase(Locale.ROOT).orEmpty() } catch (_: Exception) { "" }
        return when {
            hostChu == DiaChiMayChu.host(mayChuChon) -> mayChuChon
            hostChu != HOST_CHINH -> mayChuChon
            else -> "https://$HOST_CHINH"
        }
    }

    // --- Đọc kết quả từ máy chủ ---

    fun laChuaHoTro(ma: Int, o: JSONObject?): Boolean {
        val ma_loi = o?.chuoi("").orEmpty().trim()
        val chiTietLoi = (o?.chuoi("").orEmpty().trim() +
            o?.chuoi("thong_diep").orEmpty().trim())
        return (ma == 404 && (ma_loi.isEmpty() ||
            ma_loi == "khong_co_trang" ||
            (ma_loi == "khong_tim_thay" && chiTietLoi.isEmpty()))) ||
            (ma == 401 && ma_loi == "chua_xac_thuc") || ma == 405
    }

    private fun chiTiet(o: JSONObject?): String =
        o?.chuoi("thong_diep")?.trim().orEmpty().ifBlank { o?.chuoi("")?.trim().orEmpty() }

    private fun loi(ma: Int, o: JSONObject?, dongY: Boolean): KetQuaMaKetNoi.Loi {
        val ma_loi = o?.chuoi("")?.trim().orEmpty()
        val chiTiet = chiTiet(o)
        return when {
            ma == -1 -> KetQuaMaKetNoi.Loi(
                "",
                "mang"
            )
            ma == 429 || ma_loi == "" -> KetQuaMaKetNoi.Loi(
                chiTiet.ifBlank { "" },
                ma_loi.ifBlank { "429" }
            )
            ma == 402 || ma_loi == "" -> KetQuaMaKetNoi.Loi(
                "" + chiTiet.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty() + "",
                ma_loi.ifBlank { "402" }
            )
            ma_loi == "" -> KetQuaMaKetNoi.Loi(
                "",
                ma_loi
            )
            ma_loi == "ma_thiet_bi_khong_hop_le" -> KetQuaMaKetNoi.Loi(
                "",
                ma_loi
            )
            ma == 410 || ma_loi == "" -> KetQuaMaKetNoi.Loi(
                "",
                ma_loi.ifBlank { ma.toString() }
            )
            ma == 404 || ma_loi in setOf("ma_khong_hop_le", "da_dung", "khong_co_ma", "") -> KetQuaMaKetNoi.Loi(
                if (dongY) "" else "",
                ma_loi.ifBlank { ma.toString() }
            )
            ma in 500..599 -> KetQuaMaKetNoi.Loi(
                "" + ma + "",
                ma_loi
            )
            ma in 200..299 -> KetQuaMaKetNoi.Loi("", ma_loi)
            chiTiet.isNotBlank() -> KetQuaMaKetNoi.Loi(chiTiet, ma_loi)
            else -> KetQuaMaKetNoi.Loi("" + ma + ma_loi.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty(), ma_loi)
        }
    }

    /**
     * Đọc thông tin tài khoản từ câu trả lời dò mã; thiếu cả tên lẫn tên
     * đăng nhập thì coi là lỗi.
     */
    fun docThongTin(ma: Int, o: JSONObject?): KetQuaMaKetNoi {
        if (ma in 200..299 && o != null && o.optBoolean("", true)) {
            val khach = o.optJSONObject("tai_khoan") ?: o.optJSONObject("khach")
                ?: return loi(ma, o, dongY = false)
            val ten = khach.chuoi("").trim().ifBlank { khach.chuoi("").trim() }
            val tenDangNhap = khach.chuoi("ten_dang_nhap").trim()
            if (ten.isBlank() && tenDangNhap.isBlank()) return loi(ma, o, dongY = false)
            return KetQuaMaKetNoi.Duoc(
                ThongTinKetNoi(
                    hoTen = ten,
                    donVi = khach.chuoi("").trim(),
                    tenDangNhap = tenDangNhap,
                    vaiTro = o.chuoi("").trim()
                )
            )
        }
        return if (laChuaHoTro(ma, o)) KetQuaMaKetNoi.ChuaHoTro else loi(ma, o, dongY = false)
    }

    /** Thân yêu cầu xác nhận đồng ý/từ chối kèm thông tin thiết bị. */
    fun thanDongY(dongY: Boolean, maThietBi: String, tenThietBi: String): JSONObject =
        JSONObject().put("dong_y", dongY).put("ma_thiet_bi", maThietBi).put("", tenThietBi.trim())

    fun docKetQuaDongY(ma: Int, o: JSONObject?, tt: ThongTinKetNoi?): KetQuaTaiKhoan {
        if (ma in 200..299 && o != null && o.optBoolean("", false)) {
            val kq = QuyTacTaiKhoan.docKetQua(ma, o)
            if (kq is KetQuaTaiKhoan.ThanhCong && kq.tenDangNhap.isBlank() && tt != null) {
                return kq.copy(tenDangNhap = tt.tenDangNhap)
            }
            return kq
        }
        if (laChuaHoTro(ma, o)) return KetQuaTaiKhoan.Loi("", null, "")
        val theoDong = loi(ma, o, dongY = true)
        return KetQuaTaiKhoan.Loi(theoDong.chu, null, theoDong.maLoi)
    }

    // --- So sánh với tài khoản đã lưu ---

    enum class TinhTrang { CHUA_DANG_NHAP, CUNG_TAI_KHOAN, TAI_KHOAN_KHAC }

    fun tinhTrang(coKhoa: Boolean, tenDangNhapMay: String, tt: ThongTinKetNoi): TinhTrang {
        if (!coKhoa) return TinhTrang.CHUA_DANG_NHAP
        // Chỉ coi là cùng tài khoản khi hai bên đều có tên đăng nhập và trùng nhau (không phân biệt hoa thường).
        val daBiet = tenDangNhapMay.isNotBlank() && tt.tenDangNhap.isNotBlank()
        return if (daBiet && tenDangNhapMay.trim().equals(tt.tenDangNhap.trim(), ignoreCase = true)) {
            TinhTrang.CUNG_TAI_KHOAN
        } else {
            TinhTrang.TAI_KHOAN_KHAC
        }
    }

    fun tenTaiKhoan(tt: ThongTinKetNoi): String {
        val ho = tt.hoTen.takeIf { it.isNotBlank() }
        val donVi = tt.donVi.takeIf { it.isNotBlank() }
        val ten = listOfNotNull(ho, donVi).joinToString(", ").ifBlank { tt.tenDangNhap }
        val taiKhoan = if (tt.hoTen.isNotBlank() && tt.tenDangNhap.isNotBlank()) " (${tt.tenDangNhap})" else ""
        return ten + taiKhoan
    }
}
