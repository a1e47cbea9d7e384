package vn.elmemex.app

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Lớp thấp nhất dùng chung: 1 cuộc gọi HTTP vào máy chủ, gắn khoá thiết bị.
 *
 * QUY ƯỚC: lỗi mạng được trả về dưới dạng KetQua(ok=false), không ném ngoại lệ.
 */
object MayChu {
    private const val HEADER_KHOA = "x-khoa-thiet-bi"
    private const val HEADER_XEM_MAY = "x-xem-may"   // mã máy mà bản ghi đang xem

    /** Kết quả gọn: ok + mã HTTP + thân trả về (đã là JSON hoặc chuỗi lỗi). */
    data class KetQua(val ok: Boolean, val ma: Int, val than: String) {
        /**
         * Returns null for any body that is not a JSON object, such as the plain error strings
         * built in goi.
         */
        fun json(): JSONObject? = try { JSONObject(than) } catch (_: Exception) { null }
        fun loi(): String = json()?.let { chuoi(it, "loi") } ?: ""
    }

    // Kênh người–máy còn mở — để dongNen() ngắt được.
    @Volatile private var connKenh: HttpURLConnection? = null
    /** Long-poll lấy thay-đổi đang treo — để dongNen() ngắt được. */
    @Volatile private var connNen: HttpURLConnection? = null

    // Các đường không xác minh quyền: 2xx ở đây không xoá cờ 402.
    private val MIEN_BAN_QUYEN = listOf("/api/suc-khoe", "/api/toi", "/api/ban-quyen", "/api/app/phien-ban", "/api/app/tai", "/api/tai-khoan-web/ma-dat-lai", "/api/ket-noi")

    /**
     * Only a JSON object counts. A JSON array or plain text gives false.
     */
    private fun laJson(than: String): Boolean = try {
        JSONObject(than); true
    } catch (_: Exception) { false }

    /** Chuẩn hoá địa chỉ máy chủ. */
    fun chuanHoaUrl(s: String): String = DiaChiMayChu.chuanHoa(s)

    /**
     * URLEncoder does form encoding, turning a space into "+", while path segments and query
     * values need "%20". A literal "+" is already "%2B" by then, so the replace only hits spaces:
     * "a b+c" becomes "a%20b%2Bc".
     */
    private fun maHoa(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun moKetNoi(goc: String, duongDan: String, phuongThuc: String, khoa: String?, docMs: Int, xem: String? = null): HttpURLConnection {
        // Không nhận địa chỉ Internet dạng http.
        if (!DiaChiMayChu.choPhep(goc)) throw IOException("Chỉ dùng HTTP trong mạng nội bộ — địa chỉ Internet phải là https://")
        val conn = URL(goc + duongDan).openConnection() as HttpURLConnection
        conn.requestMethod = phuongThuc
        conn.connectTimeout = 10_000
        conn.readTimeout = docMs
        // Keeps the HTTP cache from answering polls and status reads with an old reply.
        conn.useCaches = false
        conn.setRequestProperty("Accept", "application/json")
        if (!khoa.isNullOrBlank()) conn.setRequestProperty(HEADER_KHOA, khoa)
        // Đang xem máy: gửi mã máy đó (trừ đường kênh).
        if (!khoa.isNullOrBlank() && QuyTacMayTinh.laMaMay(xem) && !duongDan.startsWith("/api/kenh/"))
            // x-xem-may goes only with a non-blank key and an id accepted by
            // QuyTacMayTinh.laMaMay, and never on /api/kenh/ paths.
            conn.setRequestProperty(HEADER_XEM_MAY, xem)
        return conn
    }

    private fun docThan(conn: HttpURLConnection, ma: Int): String {
        // errorStream can be null when an error reply has no body, and the result is then "".
        val stream = (if (ma in 200..299) conn.inputStream else conn.errorStream) ?: return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Cuộc gọi chuẩn. Tự lấy địa chỉ máy chủ + khoá từ CaiDat nếu không truyền.
     *
     * @param goc để trống = dùng địa chỉ đã lưu. Truyền riêng khi cần gọi máy
     *   chủ khác với địa chỉ đang lưu (khi đó không gửi khoá).
     */
    private fun goi(
        c: Context?,
        duongDan: String,
        phuongThuc: String = "GET",
        than: JSONObject? = null,
        goc: String? = null,
        docMs: Int = 20_000,
        ketNoiMs: Int = 10_000,
    ): KetQua {
        val gocGoi = goc ?: c?.let { CaiDat.mayChu(it) } ?: ""
        if (gocGoi.isBlank()) return KetQua(false, -1, "chưa có địa chỉ máy chủ")
        // The key goes only with the stored address. With an explicit goc, neither the key nor
        // x-xem-may is sent, even when goc equals the stored address, as in tuVietTat.
        val khoa = if (goc == null && c != null) CaiDat.khoa(c) else null
        var conn: HttpURLConnection? = null
        return try {
            conn = moKetNoi(gocGoi, duongDan, phuongThuc, khoa, docMs, if (khoa != null && c != null) CaiDat.xemMay(c) else null)
            // Overrides the 10_000 set in moKetNoi. It has to come before the body write or
            // responseCode, because either one opens the connection.
            conn.connectTimeout = ketNoiMs
            if (than != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(than.toString().toByteArray(Charsets.UTF_8)) }
            }
            val ma = conn.responseCode
            val noi = docThan(conn, ma)
            // 401 trên khoá đã cất = máy chủ từ chối khoá thiết bị. Chỉ áp cho cuộc
            // gọi dùng khoá đã cất (kiểm tra kết nối không tự gửi khoá).
            if (c != null && goc == null) {
                if (ma == 401) {
                    CaiDat.datLoiXacThuc(c, true)
                    NhatKy.w("mang", "$phuongThuc $duongDan → 401 (khóa thiết bị bị từ chối)")
                } else if (ma in 200..299) {
                    CaiDat.datLoiXacThuc(c, false)
                }
                // 402 = hết quyền: cất lại trạng thái bản quyền.
                if (ma == 402) BanQuyen.ghi402(c, noi)
                // Quyền hợp lệ → xoá cờ 402, trừ các cuộc gọi miễn bản quyền
                // (chúng không xác minh quyền).
                else if (ma in 200..299 && MIEN_BAN_QUYEN.none { duongDan.startsWith(it) })
                    BanQuyen.xoa402(c)
            }
            // ok needs both a 2xx and a body that parses as a JSON object. An empty body or a JSON
            // array on 2xx still gives ok=false, with the real code in ma.
            KetQua(ma in 200..299 && laJson(noi), ma, noi)
        } catch (e: Exception) {
            NhatKy.d("mang", "$phuongThuc $duongDan lỗi: ${e.javaClass.simpleName} ${e.message}")
            // ma -1 means no HTTP status was read: no connection, an address refused in moKetNoi,
            // a timeout or a failed write.
            KetQua(false, -1, e.message ?: "lỗi mạng")
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    // ─── Entry-point mỏng

    /** Kiểm tra kết nối tới máy chủ [goc]. */
    fun sucKhoe(goc: String): KetQua = goi(null, "/api/suc-khoe", goc = goc, docMs = 6_000, ketNoiMs = 5_000)

    /** Từ viết tắt theo phiên bản. Không gửi khoá (chỉ cần phiên bản). */
    fun tuVietTat(c: Context, phienBan: String): KetQua = goi(null, "/api/tu-viet-tat?phien_ban=${maHoa(phienBan)}", goc = CaiDat.mayChu(c), docMs = 15_000, ketNoiMs = 8_000)

    /** Báo các từ viết tắt mới lên máy chủ. */
    fun baoVietTatMoi(c: Context, than: JSONObject): KetQua = goi(c, "/api/tu-viet-tat/moi", "POST", than, docMs = 15_000, ketNoiMs = 8_000)

    /**
     * Pairing goes to an explicit goc with no Context, so no stored key is sent and no flag is
     * changed.
     */
    fun ghep(goc: String, maGhep: String, tenThietBi: String, maThietBi: String): KetQua =
        goi(null, "/api/ghep", "POST", JSONObject().put("ma_ghep", maGhep).put("ten_thiet_bi", tenThietBi).put("ma_thiet_bi", maThietBi), goc)

    /** Đăng nhập app. */
    fun dangNhap(goc: String, than: JSONObject): KetQua =
        goi(null, "/api/dang-nhap", "POST", than, goc, docMs = 20_000)

    /** Đăng ký app. */
    fun dangKy(goc: String, than: JSONObject): KetQua =
        goi(null, "/api/dang-ky", "POST", than, goc, docMs = 20_000)

    /** Máy mới xem mã chờ duyệt. /app-ket-noi/<ma>. */
    fun xemMaKetNoi(goc: String, ma: String): KetQua =
        goi(null, "/api/app-ket-noi/${maHoa(ma)}", goc = goc, docMs = 15_000)

    /** Trả lời mã chờ duyệt. */
    fun traLoiMaKetNoi(goc: String, ma: String, than: JSONObject): KetQua =
        goi(null, "/api/app-ket-noi/${maHoa(ma)}", "POST", than, goc, docMs = 20_000)

    // ─── DUYỆT KẾT NỐI MÁY TÍNH ────────────────────────────────────
    // Xem yêu cầu treo + đồng ý/từ chối ngay trên điện thoại. Dùng khoá đang ghép.

    /** Yêu cầu kết nối máy tính mới đang chờ duyệt. Cần đã ghép. */
    fun xemKetNoiMayTinh(c: Context, ma: String): KetQua =
        goi(c, "/api/ket-noi/${maHoa(ma)}", docMs = 15_000)

    /** Duyệt/từ chối yêu cầu. Dựng gói bằng QuyTacDuyetMayTinh. */
    fun duyetKetNoiMayTinh(c: Context, ma: String, dongY: Boolean): KetQua =
        goi(c, "/api/ket-noi/${maHoa(ma)}", "POST", QuyTacDuyetMayTinh.thanDuyet(dongY), docMs = 20_000)

    /** Đăng xuất phía máy chủ. */
    fun dangXuat(c: Context): KetQua =
        goi(c, "/api/dang-xuat", "POST", JSONObject(), docMs = 10_000, ketNoiMs = 6_000)

    fun homNayNgay(c: Context, ngay: String): KetQua = goi(c, "/api/hom-nay?ngay=${maHoa(ngay)}")

    /** Thống kê theo kỳ: ky + moc (+he khi ky = "nam"). */
    fun thongKe(c: Context, ky: String, moc: String?, he: String?): KetQua {
        val s = StringBuilder("/api/thong-ke?ky=${maHoa(ky)}")
        if (!moc.isNullOrBlank()) s.append("&moc=${maHoa(moc)}")
        // "he" is sent only when ky == "nam". With any other ky it is dropped even when given.
        if (ky == "nam" && !he.isNullOrBlank()) s.append("&he=${maHoa(he)}")
        return goi(c, s.toString(), docMs = 30_000)
    }

    /** Gợi ý tuần. */
    fun goiYTuan(c: Context, tu: String? = null): KetQua =
        goi(c, "/api/goi-y-tuan" + if (tu.isNullOrBlank()) "" else "?tu=${maHoa(tu)}", docMs = 20_000)
    fun duyetGoiYTuan(c: Context, than: JSONObject): KetQua = goi(c, "/api/goi-y-tuan/duyet", "POST", than, docMs = 15_000)
    fun lapGoiYTuan(c: Context, than: JSONObject): KetQua = goi(c, "/api/goi-y-tuan/lap", "POST", than, docMs = 15_000)

    /** Hồ sơ khách + bản quyền. */
    fun toi(c: Context): KetQua = goi(c, "/api/toi", docMs = 10_000)

    /** Làm mới cache khách/bản quyền ở Cài đặt. true nếu máy chủ đã trả. */
    fun capNhatToi(c: Context): Boolean {
        val r = toi(c); val j = r.json()
        if (!r.ok || j == null) return false
        KhachHang.tuJson(j.optJSONObject("khach"))?.let { CaiDat.datKhach(c, it) }
        // Máy chủ xác nhận còn được dùng → xoá cờ 402.
        j.optJSONObject("ban_quyen")?.let {
            // "duoc_dung" must be present, non-null and true. False or absent leaves the 402 flag
            // as it is. /api/toi is exempt in goi, so this is where that call can clear it.
            if (!it.isNull("duoc_dung") && it.optBoolean("duoc_dung", false)) BanQuyen.xoa402(c)
        }
        return true
    }

    /** Bản quyền phía máy chủ. lamMoi=true → gửi thêm ?lam_moi=1. */
    fun banQuyenMayChu(c: Context, lamMoi: Boolean): KetQua =
        goi(c, "/api/ban-quyen" + if (lamMoi) "?lam_moi=1" else "", docMs = 20_000)

    fun vb(c: Context, docId: String): KetQua = goi(c, "/api/vb/${maHoa(docId)}")

    /** Thời hạn đọc/kết nối tuỳ chỉnh được. */
    fun homNay(c: Context, docMs: Int = 20_000, ketNoiMs: Int = 10_000): KetQua =
        goi(c, "/api/hom-nay", docMs = docMs, ketNoiMs = ketNoiMs)
    fun tuanHienTai(c: Context): KetQua = goi(c, "/api/tuan-hien-tai")
    fun tuan(c: Context, n: Int): KetQua = goi(c, "/api/tuan/$n")
    fun viec(c: Context, ma: String): KetQua = goi(c, "/api/viec/${maHoa(ma)}")
    fun nhac(c: Context): KetQua = goi(c, "/api/nhac")

    fun thaoTac(c: Context, maViec: String, than: JSONObject): KetQua =
        goi(c, "/api/viec/${maHoa(maViec)}/thao-tac", "POST", than)

    fun boNho(c: Context): KetQua = goi(c, "/api/bo-nho", docMs = 15_000, ketNoiMs = 8_000)
    fun ghiBoNho(c: Context, than: JSONObject): KetQua = goi(c, "/api/bo-nho", "POST", than, docMs = 15_000)

    fun hoi(c: Context, cauHoi: String): KetQua =
        goi(c, "/api/hoi", "POST", JSONObject().put("cau_hoi", cauHoi), docMs = 100_000)

    /** Gợi ý câu hỏi theo [thamSo]. */
    fun goiYHoi(c: Context, thamSo: String): KetQua =
        goi(c, "/api/hoi/goi-y?$thamSo", docMs = 10_000, ketNoiMs = 6_000)

    /** Hỏi đa chiều: thân JSON dựng sẵn. */
    fun hoiDaChieu(c: Context, than: JSONObject): KetQua =
        goi(c, "/api/hoi", "POST", than, docMs = 100_000)

    fun hoiThoai(c: Context, id: String): KetQua = goi(c, "/api/hoi/hoi-thoai/${maHoa(id)}", docMs = 15_000)

    /**
     * Any other failure, including a network error with ma -1, makes a second request to the POST
     * route. 404 means there is nothing left to delete, and 401 or 402 would fail the same way on
     * the fallback.
     */
    fun xoaHoiThoai(c: Context, id: String): KetQua {
        val xoa = goi(c, "/api/hoi/hoi-thoai/${maHoa(id)}", "DELETE", docMs = 10_000)
        // DELETE lỗi (không phải 404/401/402) → thử đường POST tương thích.
        return if (xoa.ok || xoa.ma == 404 || xoa.ma == 401 || xoa.ma == 402) xoa
        else goi(c, "/api/hoi/hoi-thoai/${maHoa(id)}/xoa", "POST", JSONObject(), docMs = 10_000)
    }

    fun deXuatViec(c: Context, so: String): KetQua =
        goi(c, "/api/de-xuat-viec", "POST", JSONObject().put("so", so), docMs = 100_000)

    /** Phân tích việc cá nhân từ văn bản, gắn ngày hôm nay (hom_nay) và tệp đính kèm
     *  (tuỳ chọn, dạng base64). */
    fun phanTichViecCaNhan(c: Context, vanBan: String, tenTep: String?, loaiTep: String?, base64: String?): KetQua {
        val than = JSONObject().put("van_ban", vanBan).put("hom_nay", TgVN.homNay().toString())
        // The file object is added only when base64 is given. A missing name or type is sent as
        // "".
        if (base64 != null) {
            than.put("tep", JSONObject().put("ten", tenTep ?: "").put("loai", loaiTep ?: "").put("base64", base64))
        }
        return goi(c, "/api/viec-ca-nhan/phan-tich", "POST", than, docMs = 150_000)
    }

    fun lich(c: Context, tu: String, den: String): KetQua = goi(c, "/api/lich?tu=$tu&den=$den", docMs = 30_000)
    fun thang(c: Context, thang: String): KetQua = goi(c, "/api/thang/$thang")

    /** Thông tin phiên bản app mới. */
    fun phienBanApp(c: Context): KetQua = goi(c, "/api/app/phien-ban", docMs = 15_000)

    /** Tải 1 tệp đính kèm của Văn bản về [dich]. Luôn trả [TepDaTai], không ném ngoại lệ. */
    fun taiTepVb(c: Context, docId: String, stt: Int, dich: java.io.File): TepDaTai =
        taiTep(c, "/api/vb/${maHoa(docId)}/tep/$stt", dich, "vb")

    /** Tệp đính kèm của 1 việc: /api/lenh/<id>/tep/<stt>. */
    fun taiTepLenh(c: Context, id: String, stt: Int, dich: java.io.File): TepDaTai =
        taiTep(c, "/api/lenh/${maHoa(id)}/tep/$stt", dich, "lenh")

    private fun taiTep(c: Context, duongDan: String, dich: java.io.File, nhan: String): TepDaTai {
        val gocGoi = CaiDat.mayChu(c)
        if (gocGoi.isBlank()) return TepDaTai(false, -1, "", "chưa đăng nhập")
        var conn: HttpURLConnection? = null
        return try {
            conn = moKetNoi(gocGoi, duongDan, "GET", CaiDat.khoa(c), docMs = 60_000, xem = CaiDat.xemMay(c))
            // Replaces the JSON Accept set in moKetNoi, since the body is a file of any type.
            conn.setRequestProperty("Accept", "*/*")
            val ma = conn.responseCode
            if (ma !in 200..299) {
                val lt = docThan(conn, ma)
                // Unlike goi, a 2xx here clears neither the auth flag nor the 402 flag. Only the
                // failure codes are recorded.
                if (ma == 402) BanQuyen.ghi402(c, lt); if (ma == 401) CaiDat.datLoiXacThuc(c, true)
                val loi = try { JSONObject(lt) } catch (_: Exception) { null }
                // The message comes from "thong_diep", falling back to "loi" only when thong_diep
                // is present but blank. When chuoi yields null for thong_diep, the message is "".
                return TepDaTai(false, ma, "", loi?.let { j -> chuoi(j, "thong_diep")?.let { tb -> tb.ifBlank { chuoi(j, "loi") } } } ?: "")
            }
            // Lưu qua tệp tạm cùng thư mục rồi đổi tên sau khi đủ byte — không để tệp
            // tải dở lộ ra ngoài.
            val tam = java.io.File(dich.parentFile, dich.name + ".tam")
            conn.inputStream.use { vao -> tam.outputStream().use { ra -> vao.copyTo(ra, 65536) } }
            // renameTo can fail when dich already exists. The old file is then deleted and the
            // rename tried once more.
            if (!tam.renameTo(dich)) { dich.delete(); tam.renameTo(dich) }
            TepDaTai(true, ma, conn.contentType ?: "")
        } catch (e: Exception) {
            NhatKy.w(nhan, "tải tệp $duongDan lỗi", e)
            TepDaTai(false, -1, "", e.message ?: "lỗi mạng")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Gọi theo đường viết sẵn tại điểm gọi. */
    fun hop(c: Context, duongDan: String, phuongThuc: String = "GET", than: JSONObject? = null, docMs: Int = 30_000): KetQua =
        goi(c, duongDan, phuongThuc, than, docMs = docMs)

    /**
     * Gửi một tệp làm thân yêu cầu (Content-Type = [loai]), kèm các header [them].
     * Lỗi mạng trả `KetQua(false, -1, ...)`, không ném ngoại lệ.
     */
    fun guiTep(c: Context, duongDan: String, phuongThuc: String, tep: java.io.File, loai: String, them: Map<String, String> = emptyMap()): KetQua {
        val gocGoi = CaiDat.mayChu(c)
        if (gocGoi.isBlank()) return KetQua(false, -1, "chưa có địa chỉ máy chủ")
        var conn: HttpURLConnection? = null
        return try {
            conn = moKetNoi(gocGoi, duongDan, phuongThuc, CaiDat.khoa(c), docMs = 120_000, xem = CaiDat.xemMay(c))
            conn.doOutput = true
            // Streams with a fixed Content-Length instead of buffering the file in memory. The
            // length is read once, so the file must not change size during the upload or the write
            // fails.
            conn.setFixedLengthStreamingMode(tep.length())
            conn.setRequestProperty("Content-Type", loai)
            // Applied after Content-Type and the key header, so an entry with the same name
            // replaces them.
            for ((k, v) in them) conn.setRequestProperty(k, v)
            conn.outputStream.use { out -> tep.inputStream().use { it.copyTo(out, 65536) } }
            val ma = conn.responseCode
            val noi = docThan(conn, ma)
            // Khoá bị từ chối (401) + hết quyền (402): cất cờ như mọi cuộc gọi khác.
            if (ma == 401) CaiDat.datLoiXacThuc(c, true) else if (ma in 200..299) CaiDat.datLoiXacThuc(c, false)
            if (ma == 402) BanQuyen.ghi402(c, noi)
            KetQua(ma in 200..299 && laJson(noi), ma, noi)
        } catch (e: Exception) {
            NhatKy.d("mang", "$phuongThuc $duongDan (tệp ${tep.length()} byte) lỗi: ${e.javaClass.simpleName} ${e.message}")
            KetQua(false, -1, e.message ?: "lỗi mạng")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Tải 1 tệp của bản ghi họp về tệp cục bộ. Trả TepDaTai; không ném ngoại lệ. */
    fun taiTepHop(c: Context, id: String, ten: String, dich: java.io.File): TepDaTai =
        taiTep(c, "/api/hop/${maHoa(id)}/$ten", dich, "hop")

    /**
     * loai holds the reply's Content-Type on success, and loi holds the message on failure.
     */
    data class TepDaTai(val ok: Boolean, val ma: Int, val loai: String, val loi: String = "")

    /** Tải APK về tệp, báo [tienDo] 0..100; ghi đầy đủ rồi mới trả true.
     *  Luôn đóng kết nối, không ném ngoại lệ. */
    fun taiApk(c: Context, dich: java.io.File, tongDuKien: Long, tienDo: (Int) -> Unit): Boolean {
        val gocGoi = CaiDat.mayChu(c)
        if (gocGoi.isBlank()) return false
        var conn: HttpURLConnection? = null
        return try {
            conn = moKetNoi(gocGoi, "/api/app/tai", "GET", CaiDat.khoa(c), docMs = 60_000)
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive")
            // Only exactly 200 counts. Any other code, other 2xx included, returns false.
            if (conn.responseCode != 200) {
                NhatKy.w("cap-nhat", "tải APK: máy chủ trả ${conn.responseCode}")
                // 402 phải cất cờ như mọi cuộc gọi khác.
                if (conn.responseCode == 402) BanQuyen.ghi402(c, docThan(conn, 402))
                return false
            }
            // contentLengthLong is -1 when the server sends no length, and tongDuKien becomes the
            // total. If that is also 0 or less, no progress is reported at all.
            val tong = conn.contentLengthLong.takeIf { it > 0 } ?: tongDuKien
            var daDoc = 0L; var mocBao = -1
            conn.inputStream.use { vao ->
                dich.outputStream().use { ra ->
                    val dem = ByteArray(65536)
                    while (true) {
                        val n = vao.read(dem); if (n < 0) break
                        ra.write(dem, 0, n); daDoc += n
                        if (tong > 0) {
                            // Percent of bytes read, e.g. 3_276_800 of 6_553_600 gives 50.
                            // coerceIn caps it at 100 when the body is larger than the tongDuKien
                            // used as the total.
                            val p = (daDoc * 100 / tong).toInt().coerceIn(0, 100)
                            // mocBao starts at -1, so the first chunk always reports, even at 0.
                            // After that tienDo runs only when the whole percent changes, so it is
                            // called at most 101 times, on the downloading thread.
                            if (p != mocBao) { mocBao = p; tienDo(p) }
                        }
                    }
                }
            }
            // Returns true when the stream ends. The byte count is not compared with tong.
            true
        } catch (e: Exception) {
            NhatKy.w("cap-nhat", "tải APK lỗi", e)
            false
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    // ─── LỆNH: tạo, xem, duyệt, trình ────────────────────
    // Thân duyệt/trình dựng bằng QuyTacTrinh; hàm ở đây chỉ gọi máy chủ.

    /** Tạo lệnh. */
    fun taoLenh(c: Context, than: JSONObject): KetQua = goi(c, "/api/lenh", "POST", than, docMs = 30_000)

    /** Danh sách lệnh, tối đa [gioiHan]. */
    fun dsLenh(c: Context, gioiHan: Int = 20): KetQua = goi(c, "/api/lenh?gioi_han=$gioiHan", docMs = 15_000)

    /** Chi tiết 1 lệnh. */
    fun lenh(c: Context, id: String): KetQua = goi(c, "/api/lenh/${maHoa(id)}", docMs = 15_000)

    /** Duyệt/trả về; thân dựng bằng QuyTacTrinh.thanDuyet. */
    fun duyetLenh(
        c: Context, id: String, quyetDinh: String, yKien: String?, trinh: YeuCauTrinh? = null,
    ): KetQua = goi(
        c, "/api/lenh/${maHoa(id)}/duyet", "POST",
        QuyTacTrinh.thanDuyet(quyetDinh, yKien, trinh), docMs = 20_000,
    )

    /** Trình lệnh lên; thân dựng bằng QuyTacTrinh.thanTrinh. */
    fun trinhLenh(c: Context, id: String, trinh: YeuCauTrinh, daKiem: Boolean = false): KetQua =
        goi(c, "/api/lenh/${maHoa(id)}/trinh", "POST", QuyTacTrinh.thanTrinh(trinh, daKiem), docMs = 20_000)

    /** Làm tiếp lệnh. */
    fun lamTiepLenh(c: Context, id: String, than: JSONObject): KetQua =
        goi(c, "/api/lenh/${maHoa(id)}/lam-tiep", "POST", than, docMs = 20_000)

    // ─── Mô hình AI
    fun moHinhAi(c: Context): KetQua = goi(c, "/api/ai/mo-hinh", docMs = 10_000, ketNoiMs = 6_000)
    /** Lưu cấu hình mô hình AI. */
    fun luuMoHinhAi(c: Context, than: JSONObject): KetQua = goi(c, "/api/ai/mo-hinh", "POST", than, docMs = 15_000)
    // ─── Quét iOffice ────────
    fun mayTinhCuaToi(c: Context): KetQua = goi(c, "/api/may-tinh-cua-toi", docMs = 10_000, ketNoiMs = 6_000)
    fun quetIOffice(c: Context, than: JSONObject): KetQua = goi(c, "/api/quet-ioffice", "POST", than, docMs = 20_000)
    fun trangThaiQuet(c: Context, id: String, phienBan: Long? = null): KetQua =
        goi(c, "/api/quet-ioffice/${maHoa(id)}${if (phienBan == null) "" else "?phien_ban=$phienBan"}", docMs = 40_000, ketNoiMs = 10_000)

    // ─── TRẠM XÁC NHẬN ─────────
    fun dsXacNhan(c: Context): KetQua = goi(c, "/api/xac-nhan?cho=1", docMs = 10_000, ketNoiMs = 6_000)
    fun traLoiXacNhan(c: Context, id: String, than: JSONObject): KetQua =
        goi(c, "/api/xac-nhan/${maHoa(id)}", "POST", than, docMs = 12_000, ketNoiMs = 6_000)

    // ─── Mẫu lệnh thường dùng ──────
    fun mauLenh(c: Context, maViec: String?): KetQua = goi(c, "/api/lenh/mau" + if (maViec.isNullOrBlank()) "" else "?ma_viec=${maHoa(maViec)}", docMs = 10_000, ketNoiMs = 6_000)
    fun luuMauLenh(c: Context, than: JSONObject): KetQua = goi(c, "/api/lenh/mau", "POST", than, docMs = 15_000)
    /**
     * A POST with JSONObject() still sends "{}" as the body, along with a JSON Content-Type.
     */
    fun xoaMauLenh(c: Context, id: String): KetQua = goi(c, "/api/lenh/mau/${maHoa(id)}/xoa", "POST", JSONObject(), docMs = 15_000)

    // ─── Cấu hình trình ────
    fun cauHinhTrinh(c: Context): KetQua = goi(c, "/api/lenh/cau-hinh-trinh", docMs = 8_000, ketNoiMs = 6_000)
    /** Tải ảnh đính kèm phiên trình. */
    fun taiAnhTrinh(c: Context, lenhId: String, anh: AnhTrinh, dich: java.io.File): TepDaTai =
        taiTep(c, QuyTacTrinh.duongDanAnh(lenhId, anh) { maHoa(it) }, dich, "lenh")

    // ─── KÊNH NGƯỜI – MÁY: long-poll nhận + gửi ──────

    /** Long-poll kênh. tuId = id tin đã nhận tới (0 lần đầu). Luôn trả KetQua. */
    fun kenhCho(c: Context, tuId: Long): KetQua {
        val goc = CaiDat.mayChu(c)
        // The long-poll needs both the address and the key. Without them no request is made.
        if (goc.isBlank() || CaiDat.khoa(c).isBlank()) return KetQua(false, -1, "chưa đăng nhập")
        var conn: HttpURLConnection? = null
        return try {
            conn = moKetNoi(goc, "/api/kenh/cho?tu_id=$tuId", "GET", CaiDat.khoa(c), docMs = 35_000)
            // Set before responseCode, which blocks for the whole poll, so dongNen() on another
            // thread can abort it. The abort surfaces as an exception and a KetQua with ma -1.
            connKenh = conn
            val ma = conn.responseCode
            val than = docThan(conn, ma)
            if (ma == 402) BanQuyen.ghi402(c, than)
            // Khoá thiết bị bị máy chủ từ chối — cất cờ.
            if (ma == 401) CaiDat.datLoiXacThuc(c, true)
            KetQua(ma in 200..299 && laJson(than), ma, than)
        } catch (e: Exception) {
            NhatKy.d("kenh", "chờ Kênh lỗi: ${e.javaClass.simpleName} ${e.message}")
            KetQua(false, -1, e.message ?: "lỗi mạng")
        } finally {
            // Cleared in finally so dongNen() never disconnects a finished call.
            connKenh = null
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Gửi 1 tin vào kênh. */
    fun kenhGui(c: Context, tin: JSONObject): KetQua =
        goi(c, "/api/kenh/gui", "POST", tin, docMs = 15_000)

    /** Báo máy chủ đã nhận tin kênh [id]. */
    fun kenhDaNhan(c: Context, id: Long): KetQua =
        goi(c, "/api/kenh/da-nhan", "POST", JSONObject().put("id", id), docMs = 10_000)

    /** Xin mã đặt lại tài khoản web. */
    fun maDatLaiWeb(c: Context): KetQua =
        goi(c, "/api/tai-khoan-web/ma-dat-lai", "POST", JSONObject(), docMs = 15_000)

    /** Có máy tính đang hiện diện trên kênh không. */
    fun kenhHienDien(c: Context): KetQua =
        goi(c, "/api/kenh/hien-dien", docMs = 10_000)

    // ─── LONG-POLL NỀN: thay-đổi + kênh chờ ──

    /** Ngắt các cuộc long-poll nền đang treo. */
    fun dongNen() {
        // Disconnecting from another thread makes the blocked read throw in kenhCho or choThayDoi.
        // Both fields are @Volatile, so the connection just published is the one seen. A null
        // field is skipped.
        try { connNen?.disconnect() } catch (_: Exception) {}
        try { connKenh?.disconnect() } catch (_: Exception) {}
    }

    data class ThayDoi(val moc: Long, val thayDoi: Boolean, val choLai: Long = 0)

    /**
     * Long-poll "có thay đổi không?". Gửi mốc lần trước; trả null khi lỗi/khoá lệch.
     * connNen giữ tham chiếu để dongNen() ngắt được.
     */
    fun choThayDoi(c: Context, moc: Long): ThayDoi? {
        val goc = CaiDat.mayChu(c)
        if (goc.isBlank()) return null
        var conn: HttpURLConnection? = null
        return try {
            conn = moKetNoi(goc, "/api/cho-thay-doi?moc=$moc", "GET", CaiDat.khoa(c), docMs = 35_000, xem = CaiDat.xemMay(c))
            // As with connKenh, this is set before the blocking responseCode so dongNen() can cut
            // the wait. The abort ends in the catch and returns null.
            connNen = conn
            val ma = conn.responseCode
            val than = docThan(conn, ma)
            // 402 records license state and returns null like any other failure, so the caller
            // cannot tell them apart by the result.
            if (ma == 402) { BanQuyen.ghi402(c, than); null }
            else if (ma == 401 || ma == 403) {
                // Khoá bị máy chủ từ chối — cất cờ để báo cần ghép lại.
                CaiDat.datLoiXacThuc(c, true)
                // Here 403 also counts as key rejection, unlike goi, which reacts only to 401.
                NhatKy.w("dich-vu", "máy chủ từ chối khóa thiết bị ($ma) — cần ghép lại")
                null
            } else if (ma in 200..299) {
                CaiDat.datLoiXacThuc(c, false)
                val j = JSONObject(than)
                // A body that is not a JSON object throws into the catch and returns null. A
                // missing "moc" keeps the sent mốc, and a missing "cho_lai" gives 0.
                ThayDoi(j.optLong("moc", moc), j.optBoolean("thay_doi", false), j.optLong("cho_lai", 0))
            } else null
        } catch (e: Exception) {
            NhatKy.d("dich-vu", "long-poll lỗi: ${e.javaClass.simpleName} ${e.message}")
            null
        } finally {
            connNen = null
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

}
