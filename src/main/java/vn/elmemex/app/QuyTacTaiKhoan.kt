package vn.elmemex.app

import org.json.JSONObject

/**
 * Quy tắc tài khoản phía app — logic thuần, KHÔNG phụ thuộc Android. Tách ba việc:
 * quy tắc kiểm đầu vào (soi lỗi theo TỪNG ô nhập, chặn trước khi bấm), thân yêu cầu gửi lên
 * máy chủ, và hiểu kết quả (cấp khóa hoặc lý do đúng nghĩa cho từng mã lỗi).
 */
object QuyTacTaiKhoan {

    // Mẫu kiểm đầu vào và khóa máy chủ cấp.
    private val MAU_TEN = Regex("^[A-Za-z0-9._@-]{3,40}\$")
    private val MAU_SDT = Regex("^[0-9+ .-]{0,20}\$")
    private val MAU_EMAIL = Regex("^[^\\s@,;]+@[^\\s@,;]+\\.[^\\s@,;]+\$")
    private val MAU_KHOA = Regex("^[0-9a-fA-F]{16,128}\$")

    // Tên trường form — cũng là tên ô để gắn lỗi.
    const val TRUONG_TEN = "ten_dang_nhap"
    const val TRUONG_MAT_KHAU = "mat_khau"
    const val TRUONG_MAT_KHAU_2 = "mat_khau_2"
    const val TRUONG_LIEN_HE = "lien_he"
    const val TRUONG_HO_TEN = "ho_ten"
    const val TRUONG_DON_VI = "don_vi"

    // Giá trị `loai` của nội dung chuông báo có máy xin kết nối.
    const val LOAI_YEU_CAU_KET_NOI = "yeu_cau_ket_noi"

    /** Thân yêu cầu đăng nhập của app (có ten_thiet_bi). */
    fun thanDangNhap(ten: String, matKhau: String, maThietBi: String, tenThietBi: String): JSONObject = JSONObject()
        .put("ten", ten.trim())
        .put("mat_khau", matKhau)
        .put("ma_thiet_bi", maThietBi)
        .put("ten_thiet_bi", tenThietBi.trim())

    /**
     * Thân yêu cầu đăng ký. `lien_he` chỉ gửi khi người dùng điền, dưới khóa
     * sdt hay email tùy dấu '@' (xem [laEmail]); `don_vi` chỉ gửi khi không trống.
     */
    fun thanDangKy(
        hoTen: String,
        ten: String,
        matKhau: String,
        lienHe: String,
        donVi: String,
        maThietBi: String,
        tenThietBi: String,
    ): JSONObject = JSONObject()
        .put("ho_ten", hoTen.trim().replace(Regex("\\s+"), " "))
        .put("ten_dang_nhap", ten.trim())
        .put("mat_khau", matKhau)
        .put("ma_thiet_bi", maThietBi)
        .put("ten_thiet_bi", tenThietBi.trim())
        .apply {
            val lh = lienHe.trim()
            if (lh.isNotEmpty()) put(if (laEmail(lh)) "email" else "sdt", lh)
            if (donVi.isNotBlank()) put("don_vi", donVi.trim())
        }

    /** Dạng có dấu '@' → gửi "email", còn lại "sdt". */
    fun laEmail(s: String): Boolean = s.contains('@')

    // =====================================================================
    // Kiểm đầu vào theo TỪNG ô — lỗi hiện dưới đúng ô, chặn trước khi bấm.
    // Trả null = ổn.
    // =====================================================================

    fun kiemDangNhap(ten: String, matKhau: String): LoiTruong? =
        if (ten.isBlank()) LoiTruong(TRUONG_TEN, "Nhập tên đăng nhập")
        else if (matKhau.isEmpty()) LoiTruong(TRUONG_MAT_KHAU, "Nhập mật khẩu")
        else null

    /** Kiểm một lượt form tự đăng ký (trường bắt buộc + độ dài + tên + khớp 2 lần + liên hệ). */
    fun kiemDangKy(
        hoTen: String,
        ten: String,
        matKhau: String,
        matKhau2: String,
        lienHe: String,
        donVi: String,
    ): LoiTruong? {
        val hoTenSach = hoTen.trim()
        val lienHeSach = lienHe.trim()
        return when {
            hoTenSach.isEmpty() -> LoiTruong(TRUONG_HO_TEN, "Nhập họ và tên")
            // Length is measured after trimming but before inner spaces are collapsed, as happens
            // in thanDangKy.
            hoTenSach.length > 120 -> LoiTruong(TRUONG_HO_TEN, "Họ tên tối đa 120 ký tự")
            else -> {
                val tenSach = ten.trim()
                when {
                    tenSach.isEmpty() -> LoiTruong(TRUONG_TEN, "Nhập tên đăng nhập")
                    !MAU_TEN.matches(tenSach) ->
                        LoiTruong(TRUONG_TEN, "3–40 ký tự: chữ không dấu, số, . _ @ -")
                    // The password is never trimmed, so leading and trailing spaces count toward
                    // 8–200 and toward the match check.
                    matKhau.length < 8 ->
                        LoiTruong(TRUONG_MAT_KHAU, "Mật khẩu ít nhất 8 ký tự")
                    matKhau.length > 200 ->
                        LoiTruong(TRUONG_MAT_KHAU, "Mật khẩu tối đa 200 ký tự")
                    matKhau != matKhau2 ->
                        LoiTruong(TRUONG_MAT_KHAU_2, "Hai lần nhập mật khẩu không khớp")
                    lienHeSach.isEmpty() ->
                        LoiTruong(TRUONG_LIEN_HE, "Nhập số điện thoại hoặc email")
                    laEmail(lienHeSach) && !MAU_EMAIL.matches(lienHeSach) ->
                        LoiTruong(TRUONG_LIEN_HE, "Email không hợp lệ")
                    // Up to 20 characters of digits, '+', space, '.', '-', with at least 9 digits.
                    // "+84 90 123 45" passes with 9 digits; "090-12" fails.
                    !laEmail(lienHeSach) && !(MAU_SDT.matches(lienHeSach) &&
                        lienHeSach.count { it.isDigit() } >= 9) ->
                        LoiTruong(TRUONG_LIEN_HE, "Số điện thoại không hợp lệ")
                    donVi.trim().length > 200 ->
                        LoiTruong(TRUONG_DON_VI, "Đơn vị tối đa 200 ký tự")
                    else -> null
                }
            }
        }
    }

    // =====================================================================
    // Hiểu kết quả — kèm suy máy chủ cũ: 404 không mã lỗi hoặc "khong_tim_thay",
    // hoặc 401 "chua_xac_thuc": cả hai = lớp đăng nhập chưa phục vụ.
    // =====================================================================

    /** Máy chủ chưa phục vụ lớp tài khoản → KHÔNG tính là lỗi. */
    fun laMayChuCu(ma: Int, o: JSONObject?): Boolean {
        val loi = o?.chuoi("loi")?.trim().orEmpty()
        // `&&` binds tighter than `||`. This reads as (404 with empty or khong_tim_thay) or (401
        // with chua_xac_thuc); a 401 with any other code is not an old server.
        return ma == 404 && (loi.isEmpty() || loi == "khong_tim_thay") ||
            ma == 401 && loi == "chua_xac_thuc"
    }

    /**
     * Đọc một phản hồi đăng nhập → kết quả. Thành công = ok + khóa hex (16–128 ký tự) hợp lệ,
     * kèm khách/bản quyền máy chủ trả về.
     * [dangKy] bật ngữ cảnh đăng ký (xem [thongDiepLoi]).
     */
    fun docKetQua(ma: Int, o: JSONObject?, dangKy: Boolean = false): KetQuaTaiKhoan {
        // Both conditions are needed. A 2xx reply without ok=true falls through to thongDiepLoi,
        // which maps it by its `loi` code or to "unreadable data".
        if (ma in 200..299 && o?.optBoolean("ok", false) == true) {
            val khoa = o.chuoi("khoa").trim()
            // The key must be 16–128 hex characters after trimming. A 2xx reply with ok=true but
            // any other key is reported as unreadable, never as success.
            if (!MAU_KHOA.matches(khoa)) {
                return KetQuaTaiKhoan.Loi("Máy chủ trả dữ liệu không đọc được")
            }
            return KetQuaTaiKhoan.ThanhCong(
                khoa,
                o.chuoi("ten_thiet_bi").trim(),
                o.chuoi("ten_dang_nhap").trim(),
                KhachHang.tuJson(o.optJSONObject("khach")),
                o.optJSONObject("ban_quyen"),
            )
        }
        // Order matters. A 2xx reply with ok=true is handled above, and an old-server reply is
        // filtered out here before error mapping. Reversed, a bare 404 would show as an error
        // instead of MayChuCu.
        if (laMayChuCu(ma, o)) return KetQuaTaiKhoan.MayChuCu
        return thongDiepLoi(ma, o, dangKy)
    }

    /**
     * Thông điệp lỗi đúng nghĩa cho từng mã. Sai tên hoặc sai mật khẩu gom chung
     * "Sai tên đăng nhập hoặc mật khẩu", gắn ô `mat_khau`, KHÔNG gắn ô `ten_dang_nhap`.
     * 429 và `qua_gioi_han` dùng cùng câu; khóa 15 phút là riêng `tam_khoa`.
     *
     * Pha đăng ký ([dangKy]):
     *  - 401 không kèm `sai_dang_nhap` không tính là sai đăng nhập, rơi xuống các nhánh sau;
     *  - `truong_khong_hop_le` kèm `truong` → ô sai của form đăng ký
     *    (ho_ten/sdt/email/don_vi);
     *  - ô tên đăng nhập (`ten_dang_nhap`) CHỈ gắn cho ten_da_dung/ten_khong_hop_le.
     */
    fun thongDiepLoi(ma: Int, o: JSONObject?, dangKy: Boolean = false): KetQuaTaiKhoan.Loi {
        val loai = o?.chuoi("loi")?.trim().orEmpty()
        val chiTiet = o?.chuoi("chi_tiet")?.trim().orEmpty()
        fun loi(noi: String, field: String? = null) = KetQuaTaiKhoan.Loi(noi, field, loai)
        return when {
            // Checked first, so a -1 status always gives the network message whatever the body
            // holds. This branch alone carries no error code. The next branch catches a 401 as a
            // wrong login only outside the sign-up phase.
            ma == -1 -> KetQuaTaiKhoan.Loi(
                "Không kết nối được máy chủ — kiểm tra mạng, hoặc địa chỉ máy chủ trong Tùy chọn nâng cao",
            )
            // Ở pha đăng ký, 401 không kèm `sai_dang_nhap` rơi xuống các nhánh sau.
            loai == "sai_dang_nhap" || ma == 401 && !dangKy ->
                loi("Sai tên đăng nhập hoặc mật khẩu", field = TRUONG_MAT_KHAU)
            loai == "tam_khoa" -> loi(chiTiet.ifBlank { "Sai nhiều lần — tạm khóa 15 phút, thử lại sau" })
            loai == "khach_bi_khoa" -> loi("Tài khoản đang bị khóa — liên hệ quản trị")
            loai == "dang_ky_tat" -> loi("Máy chủ đang tắt tự đăng ký — liên hệ quản trị để được cấp tài khoản")
            loai == "ten_da_dung" -> loi("Tên đăng nhập này đã có người dùng — chọn tên khác", TRUONG_TEN)
            loai == "ten_khong_hop_le" -> loi("Tên đăng nhập 3–40 ký tự: chữ không dấu, số, . _ @ -", TRUONG_TEN)
            loai == "mat_khau_yeu" -> loi(chiTiet.ifBlank { "Mật khẩu 8–200 ký tự" }, field = TRUONG_MAT_KHAU)
            loai == "truong_khong_hop_le" -> {
                // Trường máy chủ báo sai → ô tương ứng của form, để hiện lỗi dưới đúng ô ấy.
                val truong = o?.chuoi("truong")?.trim()
                // The form has one contact box, so both sdt and email map to it. An unknown
                // `truong` gives a message with no field.
                val field = when (truong) {
                    "ho_ten" -> TRUONG_HO_TEN
                    "sdt", "email" -> TRUONG_LIEN_HE
                    "don_vi" -> TRUONG_DON_VI
                    else -> null
                }
                loi(chiTiet.ifBlank { "Thông tin chưa hợp lệ" }, field = field)
            }
            // Quá giới hạn: cùng câu với mã 429.
            loai == "qua_gioi_han" -> loi(
                chiTiet.ifBlank { "Thử quá nhiều lần — đợi một lúc rồi thử lại" },
            )
            loai == "ma_thiet_bi_khong_hop_le" -> loi(
                "Chưa đọc được mã thiết bị của máy — mở lại app rồi thử lại",
            )
            // Placed after the `loai` branches, so a specific code in a 429 body wins over the
            // generic rate-limit text.
            ma == 429 -> loi(chiTiet.ifBlank { "Thử quá nhiều lần — đợi một lúc rồi thử lại" })
            ma in 500..599 -> loi("Máy chủ đang lỗi ($ma) — thử lại sau")
            // Reached only for a 2xx reply whose `loi` matched no branch above.
            ma in 200..299 -> loi("Máy chủ trả dữ liệu không đọc được")
            chiTiet.isNotBlank() -> loi(chiTiet)
            else -> loi(
                "Máy chủ báo lỗi $ma" +
                    (if (loai.isNotBlank()) " ($loai)" else ""),
            )
        }
    }

    /** Máy chủ có cho tự đăng ký không; null khi phản hồi không có `dang_ky`. */
    fun choDangKy(o: JSONObject?): Boolean? =
        if (o == null || !o.has("dang_ky") || o.isNull("dang_ky")) null
        else o.optBoolean("dang_ky", false)

    /** Đường dẫn cho việc quên mật khẩu: địa chỉ gốc máy chủ, kết thúc bằng '/'. */
    fun duongDanQuenMatKhau(mayChu: String): String = mayChu.trim().trimEnd('/') + "/"

    /** Nội dung chuông có phải yêu cầu kết nối không. */
    fun laYeuCauKetNoi(noiDung: JSONObject): Boolean =
        noiDung.chuoi("loai").trim() == LOAI_YEU_CAU_KET_NOI

    /**
     * Dựng link kết nối từ nội dung chuông máy chủ gửi về: giữ `duong_dan` chỉ khi
     * cùng host máy chủ đang nối (hoặc máy chủ mặc định), còn lại dựng từ
     * máy chủ + `ma_ket_noi`.
     */
    fun duongDanKetNoi(noiDung: JSONObject, mayChu: String): String {
        // A blank server address falls back to the default host, so the result is never a bare
        // path.
        val goc = mayChu.trim().trimEnd('/').ifBlank { "https://may-chu.example" }
        val duongDan = noiDung.chuoi("duong_dan").trim()
        // `duong_dan` is kept only when DiaChiMayChu.choPhep accepts it and its host equals the
        // connected host or the default host. Otherwise the link is rebuilt.
        if (duongDan.isNotEmpty() && DiaChiMayChu.choPhep(duongDan) &&
            (DiaChiMayChu.host(duongDan) == DiaChiMayChu.host(goc) ||
                DiaChiMayChu.host(duongDan) == DiaChiMayChu.host("https://may-chu.example"))
        ) {
            return duongDan
        }
        // Only letters and digits survive. "ab-12 cd" becomes "AB12CD". If nothing survives, the
        // server root with '/' is returned.
        val maKetNoi = noiDung.chuoi("ma_ket_noi").uppercase()
            .filter { it.isLetterOrDigit() }
        return if (maKetNoi.isNotEmpty()) "$goc/ket-noi?ma=$maKetNoi" else goc + "/"
    }

    /** Dựng yêu cầu kết nối từ nội dung chuông máy chủ gửi. */
    fun yeuCauKetNoi(noiDung: JSONObject, mayChu: String): YeuCauKetNoi {
        val tieuDe = noiDung.chuoi("tieu_de").trim()
            .ifBlank { "Có máy xin kết nối" }
        val noiDungHienThi = noiDung.chuoi("noi_dung").trim()
            .ifBlank { "Chạm để xem và duyệt" }.take(500)
        return YeuCauKetNoi(tieuDe, noiDungHienThi, duongDanKetNoi(noiDung, mayChu))
    }

    /**
     * Chữ dòng trạng thái khi ĐÃ CÓ máy: tên người (họ tên, không có thì tên gọi)
     * · đơn vị, rồi tên đăng nhập; dòng trống bị bỏ.
     */
    fun dongTaiKhoan(khach: KhachHang?, tenDangNhap: String): String {
        // Full name is preferred, then tenGoi. A blank value counts as absent.
        val nguoi = khach?.hoTen?.takeIf { it.isNotBlank() } ?: khach?.tenGoi?.takeIf { it.isNotBlank() }
        val donVi = khach?.donVi?.takeIf { it.isNotBlank() }
        val dong1 = listOfNotNull(nguoi, donVi).joinToString(" · ")
        val dong2 = if (tenDangNhap.isNotBlank()) "Tên đăng nhập: $tenDangNhap" else "Máy đã kết nối từ bản trước"
        // dong2 is never blank, so the result always has at least one line. With no name and no
        // unit, only dong2 is shown.
        return listOf(dong1, dong2).filter { it.isNotBlank() }.joinToString("\n")
    }
}
