package vn.elmemex.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONObject

/**
 * Bộ nhớ + thao tác lệnh xử lý tự động.
 *
 * Lệnh lấy về rồi lưu vào kho — mở lại không cần mạng.
 */
object KhoLenh {

    private const val KEY_DS = "lenh_ds"       // danh sách lệnh đã tải

    /**
     * Characters outside A-Za-z0-9_- become "_", so the ids "a/b" and "a:b" both map to the key
     * "lenhct_a_b" and share one stored entry.
     */
    private fun demMot(id: String) = "lenhct_" + id.replace(Regex("[^A-Za-z0-9_-]"), "_")

    private fun prefsLenh(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("lenh", Context.MODE_PRIVATE)

    /** Xoá lệnh đã lưu + mẫu lệnh + tệp đã tải của lệnh. */
    fun xoaHet(c: Context) {
        prefsLenh(c).edit().clear().apply()
        KhoMauLenh.xoaHet(c)
        try {
            // Only files whose names start with the list key or the per-command prefix from demMot
            // are removed. Errors are swallowed, so a partial cleanup still returns.
            File(c.applicationContext.filesDir, "dem")
                .listFiles { f -> f.name.startsWith(KEY_DS) || f.name.startsWith("lenhct_") }
                ?.forEach { it.delete() }
            File(c.applicationContext.cacheDir, "lenh").deleteRecursively()
        } catch (_: Exception) {}
    }

    /** Bao lâu sau khi máy chủ báo chưa hỗ trợ thì được thử tính năng lại: 30 phút. */
    private const val KHONG_HO_TRO_MS = 30 * 60_000L

    /** Máy chủ chưa có endpoint lệnh (404) → ẩn tính năng để đỡ bấm. */
    fun khongHoTro(c: Context): Boolean =
        System.currentTimeMillis() - prefsLenh(c).getLong("khong_ho_tro_luc", 0) < KHONG_HO_TRO_MS

    fun ghiKhongHoTro(c: Context, v: Boolean) {
        // Returns early when nothing changes, so repeated 404s keep the first timestamp. The
        // 30-minute window counts from the first 404, and the log line and signal are not
        // repeated.
        if (v == khongHoTro(c)) return
        prefsLenh(c).edit().putLong("khong_ho_tro_luc", if (v) System.currentTimeMillis() else 0L).apply()
        NhatKy.i("lenh", if (v) "máy chủ chưa hỗ trợ lệnh xử lý (404) — ẩn tính năng 30 phút" else "máy chủ hỗ trợ lệnh xử lý")
        TinHieu.bao()
    }

    /**
     * 404 có phải "chưa hỗ trợ" không: chỉ khi loi rỗng, khong_tim_thay hoặc
     * khong_co_trang. 404 với mã lỗi khác là lỗi của riêng lệnh đó → không ẩn.
     */
    fun laChuaHoTro(kq: MayChu.KetQua): Boolean {
        if (kq.ma != 404) return false
        val loi = kq.loi()
        return loi.isBlank() || loi == "khong_tim_thay" || loi == "khong_co_trang"
    }

    /** Danh sách đã lưu */
    fun dsDaLuu(c: Context): List<LenhXuLy> {
        val cuon = KhoDem.doc(c, KEY_DS)
        return cuon?.let { QuyTacLenh.docDs(it.json) } ?: emptyList()
    }

    fun lanTaiDs(c: Context): Long = prefsLenh(c).getLong("lan_tai_ds", 0)

    /** (1 lần mạng) Tải danh sách → lưu. Trả null nếu OK, chuỗi lỗi nếu không. */
    fun taiDs(c: Context): String? {
        if (!CaiDat.daCauHinh(c)) return c.getString(R.string.chua_ghep_may)
        val qua = MayChu.dsLenh(c)
        val j = qua.json()
        // Here any 404 hides the feature, whatever the error code. taiMot uses laChuaHoTro
        // instead.
        if (qua.ma == 404) {                                      // chưa nâng cấp → ẩn
            ghiKhongHoTro(c, true); return "Máy chủ chưa hỗ trợ lệnh xử lý"
        }
        // A body without "ok" counts as success. Only an explicit false fails.
        if (!qua.ok || j == null || !j.optBoolean("ok", true)) return moTaLoi(qua)
        ghiKhongHoTro(c, false)                                   // máy chủ hỗ trợ → bỏ ẩn
        KhoDem.luu(c, KEY_DS, j.toString())
        prefsLenh(c).edit().putLong("lan_tai_ds", System.currentTimeMillis()).apply()
        return null
    }

    /** Lệnh đầu tiên của 1 việc trong danh sách đã lưu */
    fun moiNhatCuaViec(c: Context, maViec: String): LenhXuLy? =
        dsDaLuu(c).firstOrNull { it.maViec == maViec }

    // ─── chi tiết đầy đủ ────────────────────────────────────────────────────

    /** Chi tiết lệnh đã lưu (có thể null). Có thể trả lệnh từ danh sách nếu chi tiết chưa lưu. */
    fun motDaLuu(c: Context, id: String): LenhXuLy? {
        val cuon = KhoDem.doc(c, demMot(id))
        val l = cuon?.let { QuyTacLenh.docMot(it.json) }
        return l ?: dsDaLuu(c).firstOrNull { it.id == id }
    }

    /** Lưu raw JSON của 1 lệnh. Bỏ qua nếu không phải lệnh. */
    fun luuMot(c: Context, l: JSONObject) {
        val ly = QuyTacLenh.docMot(l) ?: return
        // The inner "lenh" object is stored when present. This stored value is what docMot reads
        // back later in motDaLuu.
        val v = l.optJSONObject("lenh") ?: l
        KhoDem.luu(c, demMot(ly.id), v.toString())
    }

    /** (1 lần mạng) Chi tiết 1 lệnh → lưu. Trả (lệnh, null) nếu OK, (lệnh-đã-lưu, lỗi) nếu không. */
    fun taiMot(c: Context, id: String): Pair<LenhXuLy?, String?> {
        val qua = MayChu.lenh(c, id)
        val j = qua.json()
        val ok = qua.ok && j != null && j.optBoolean("ok", true)
        // ok is only true when j is non-null.
        val l = if (ok) QuyTacLenh.docMot(j!!) else null
        if (l != null) {
            ghiKhongHoTro(c, false)                           // máy chủ hỗ trợ → bỏ ẩn
            luuMot(c, j!!)
            return l to null
        }
        // chỉ 404 "chưa hỗ trợ" mới ẩn tính năng; 404 khác = lệnh này không còn
        if (laChuaHoTro(qua)) ghiKhongHoTro(c, true)
        // On failure the previously saved detail is returned, or the entry from the saved list.
        val saved = motDaLuu(c, id)
        // A 404 that is not "unsupported" means this command no longer exists on the server.
        val loi = if (qua.ma == 404 && !laChuaHoTro(qua)) "Không tìm thấy lệnh này trên máy chủ" else moTaLoi(qua)
        return saved to loi
    }

    /**
     * (1 lần mạng) Gửi quyết định cho lệnh.
     * trinh: nếu có thì gửi kèm yêu cầu trình iOffice trong cùng lần gọi.
     */
    fun quyetDinh(c: Context, id: String, quyetDinh: String, yKien: String?,
                  trinh: YeuCauTrinh? = null): KetQuaGui =
        docKetQuaGui(c, id, "$quyetDinh${if (trinh != null) " + trình" else ""}",
            MayChu.duyetLenh(c, id, quyetDinh, yKien, trinh), coTrinh = trinh != null)

    /** (1 lần mạng) "Lệnh đã xong — trình tiếp". */
    fun trinh(c: Context, id: String, y: YeuCauTrinh, daKiem: Boolean = false): KetQuaGui =
        docKetQuaGui(c, id, "trình" + if (daKiem) " (đã kiểm iOffice)" else "",
            MayChu.trinhLenh(c, id, y, daKiem), coTrinh = true)

    // ─── hàng đợi làm tiếp ──────────────────────────────────────────────────

    /**
     * (1 lần mạng) Bỏ hàng đợi làm tiếp của lệnh. Trả (phản hồi, null) nếu OK,
     * (null, lỗi thuần việt) nếu không.
     */
    fun huyHangDoi(c: Context, id: String): Pair<QuyTacLamTiep.PhanHoi?, String?> {
        val qua = MayChu.lamTiepLenh(c, id, QuyTacLamTiep.thanHuy())
        val j = qua.json()
        if (qua.ok && j != null && j.optBoolean("ok", true)) {
            val ph = QuyTacLamTiep.docPhanHoi(j)
            NhatKy.i("lenh", "lệnh $id: bỏ hàng đợi làm tiếp → ok (bỏ ${ph.soBo ?: "?"})")
            if (ph.lenh != null) luuMot(c, j)          // máy chủ trả lệnh → lưu luôn
            return ph to null
        }
        NhatKy.w("lenh", "lệnh $id: bỏ hàng đợi → ${qua.ma} ${qua.than.take(160)}")
        // QuyTacLamTiep.moTaLoi may return null. The generic moTaLoi covers that case.
        return null to (QuyTacLamTiep.moTaLoi(qua.ma, j?.chuoi("loi") ?: "", j?.chuoi("thong_diep")?.trim() ?: "", laChuaHoTro(qua))
            ?: moTaLoi(qua))
    }

    /** Kết quả gửi quyết định/trình: lệnh máy chủ trả về, lỗi, bước trình bị bỏ qua, mã lỗi thô. */
    data class KetQuaGui(val lenh: LenhXuLy?, val loi: String?, val trinhBoQua: String = "",
                         val maLoi: String = "")

    private fun docKetQuaGui(c: Context, id: String, viec: String, kq: MayChu.KetQua,
                             coTrinh: Boolean): KetQuaGui {
        val j = kq.json()
        if (kq.ok && j != null && j.optBoolean("ok", true)) {
            val bq = j.chuoi("trinh_bo_qua").trim()
            NhatKy.i("lenh", "lệnh $id: $viec → ok" + if (bq.isNotBlank()) " (trình bỏ qua: $bq)" else "")
            // Dropping the cached trình config makes the next cauHinhTrinh call fetch it again.
            if (bq.isNotBlank()) xoaDemCauHinhTrinh(c)   // trình bị bỏ qua → tải lại cấu hình trình sau
            val ly = QuyTacLenh.docMot(j)            // lệnh máy chủ trả về
            if (ly != null) luuMot(c, j)
            return KetQuaGui(ly, null, trinhBoQua = bq)
        }
        NhatKy.w("lenh", "lệnh $id: $viec → ${kq.ma} ${kq.than.take(160)}")
        val ma = kq.loi()
        // máy chủ nói trình chưa bật → bỏ đệm cấu hình trình để lần sau tải lại
        if (coTrinh && (ma == "trinh_chua_bat" || ma == "chua_bat")) xoaDemCauHinhTrinh(c)
        return KetQuaGui(null, moTaLoi(kq, coTrinh), maLoi = ma)
    }

    // ─── bước trình iOffice (được cấu hình) ─────────────────────────────────

    /** Cấu hình trình đã lưu; thiếu hoặc hỏng → TAT */
    fun cauHinhTrinhDaLuu(c: Context): CauHinhTrinh =
        try {
            val s = prefsLenh(c).getString("cau_hinh_trinh", null)
            // JSON that fails to parse also falls back to TAT, through the catch below.
            s?.let { CauHinhTrinh.tuJson(JSONObject(it)) } ?: CauHinhTrinh.TAT
        } catch (_: Exception) { CauHinhTrinh.TAT }

    /**
     * Cấu hình bước trình iOffice. Trả đệm nếu còn hạn (không gọi máy chủ),
     * không thì gọi máy chủ 1 lần rồi lưu; đọc phản hồi không được thì giữ đệm cũ.
     * Chuyển bật ↔ tắt thì ghi nhật ký.
     */
    fun cauHinhTrinh(c: Context, ep: Boolean = false): CauHinhTrinh {
        val nowMs = System.currentTimeMillis()
        if (!ep && QuyTacTrinh.conHan(prefsLenh(c).getLong("cau_hinh_trinh_luc", 0L), nowMs)) {
            return cauHinhTrinhDaLuu(c)
        }
        if (!CaiDat.daCauHinh(c)) return CauHinhTrinh.TAT
        val qua = MayChu.cauHinhTrinh(c)
        // If the response cannot be read, the old cache is returned and its timestamp is left
        // unchanged, so the next call tries the server again.
        val moi = QuyTacTrinh.docPhanHoi(qua.ma, qua.than) ?: return cauHinhTrinhDaLuu(c)
        val cu = cauHinhTrinhDaLuu(c)
        prefsLenh(c).edit()
            .putString("cau_hinh_trinh", moi.toJson().toString())
            .putLong("cau_hinh_trinh_luc", nowMs)
            .apply()
        // A log line is written only when the setting flips between on and off.
        if (cu.bat != moi.bat) NhatKy.i("lenh",
            "bước trình iOffice: " + (if (moi.bat) "BẬT (${moi.luaChon.size} bước)" else "tắt (mã ${qua.ma})"))
        return moi
    }

    /** Bỏ đệm cấu hình trình */
    fun xoaDemCauHinhTrinh(c: Context) {
        // Both keys are removed together. Until the next fetch, cauHinhTrinhDaLuu returns TAT.
        prefsLenh(c).edit().remove("cau_hinh_trinh").remove("cau_hinh_trinh_luc").apply()
    }

    /**
     * Lỗi máy chủ → câu thuần Việt cho người dùng.
     */
    fun moTaLoi(kq: MayChu.KetQua, trinh: Boolean = false): String {
        val j = kq.json()
        val ma = j?.chuoi("loi") ?: ""
        val thongDiep = j?.chuoi("thong_diep")?.trim() ?: ""
        // thong_diep is preferred. chi_tiet is used only when thong_diep is blank.
        val raw = thongDiep.ifBlank { j?.chuoi("chi_tiet")?.trim() ?: "" }
        // Branch order matters. The codes specific to trình are checked first, and only when trinh
        // is true. Then come the general codes, then 409/422. For other 4xx codes the server's
        // text is shown, except 401/402, which always use the generic message.
        return when {
            trinh && laChuaHoTro(kq) ->
                "Máy chủ chưa hỗ trợ bước trình iOffice (cần cập nhật máy chủ)"
            trinh && (ma == "trinh_chua_bat" || ma == "chua_bat") ->
                "Bước trình iOffice chưa bật (quản trị bật ở máy chủ và trạm máy tính)"
            trinh && (ma == "da_tao_du_thao_ioffice" || ma == "da_tao_du_thao") -> {
                val soVbDi = j?.let { o ->
                    listOf("doc_id_vb_di", "so")
                        .firstNotNullOfOrNull { QuyTacKenh.idChuoi(o, it) }
                }?.let { " (số $it)" } ?: ""
                "Đã có dự thảo trên iOffice$soVbDi — trình tiếp trong iOffice › VB đi cần xử lý, không tạo lại"
            }
            trinh && ma == "can_kiem_ioffice" ->
                "Lần trình trước chưa rõ đã tạo dự thảo trên iOffice chưa — kiểm iOffice › VB đi cần xử lý trước"
            trinh && (ma == "buoc_khong_co" || ma == "buoc_khong_hop_le") ->
                "Bước trình không còn trong danh sách — kéo xuống để tải lại rồi chọn lại"
            trinh && ma == "thieu_nguoi_nhan" ->
                "Chưa có người nhận trình — ghi họ tên người nhận"
            trinh && ma == "thieu_du_thao_word" ->
                "Dự thảo chưa có tệp Word để đính kèm — Yêu cầu sửa để thư ký soạn lại"
            trinh && ma == "vb_mat" ->
                "Văn bản giao có độ mật — không trình tự động, bạn tự đưa lên iOffice"
            trinh && ma == "dang_trinh" ->
                "Lệnh đang được trình — chờ kết quả"
            trinh && ma == "da_trinh" ->
                "Lệnh đã trình xong — kéo xuống để tải lại"
            laChuaHoTro(kq) ->
                "Máy chủ chưa hỗ trợ lệnh xử lý (cần cập nhật máy chủ)"
            ma == "dang_co_lenh" -> {
                val dang = QuyTacLenh.docMot(j?.optJSONObject("lenh"))
                val nhan = dang?.let { "«${it.nhan}» " } ?: ""
                "Việc này đang có lệnh $nhan— duyệt hoặc hủy lệnh đó trước"
            }
            ma == "khong_co_vb" ->
                "Máy chủ không thấy văn bản này trong dữ liệu của bạn"
            ma == "so_vb_mo_ho" ->
                "Có nhiều văn bản cùng số — mở đúng việc rồi giao thư ký"
            ma == "khong_co_viec" ->
                "Máy chủ không còn việc này (có thể đã đổi mã) — kéo xuống để tải lại"
            kq.ma == 409 ->
                raw.ifBlank { "Lệnh đã đổi trạng thái trên máy chủ — kéo xuống để tải lại" }
            kq.ma == 422 ->
                raw.ifBlank { "Máy chủ từ chối (văn bản mật hoặc dữ liệu không hợp lệ)" }
            kq.ma in 400..499 && (kq.ma in listOf(401, 402) || raw.isBlank()) ->
                GiaoDien.moTaLoi(kq)
            kq.ma in 400..499 && raw.isNotBlank() -> raw
            else -> GiaoDien.moTaLoi(kq)
        }
    }

    /**
     * Tải ảnh đính kèm của lệnh về cache (lenh/<id>/anh_<stt>_<băm>.<đuôi>).
     * Mã băm lấy từ id + cap_nhat + stt + ten + url + tu_tep nên ảnh đổi thì
     * tải lại. Trả tệp và lỗi cần hiện nếu có.
     */
    fun taiAnh(c: Context, l: LenhXuLy, a: AnhTrinh): Pair<File?, String?> {
        val dir = File(File(c.cacheDir, "lenh"),
            l.id.replace(Regex("[^A-Za-z0-9_-]"), "_")).also { it.mkdirs() }
        // This is a 32-bit String.hashCode printed as 8 hex digits. A negative hash prints as
        // two's complement, so -1 becomes "ffffffff". Changing any listed field gives a new file
        // name, so a stale cached image is not reused.
        val maBam = String.format(
            "%08x",
            listOf(l.id, l.capNhat.orEmpty(), a.stt.toString(), a.ten, a.url.orEmpty(), a.tuTep.toString())
                .joinToString("|")
                .hashCode()
        )
        // An unknown extension falls back to png. "photo.JPG" gives "jpg", but "scan.pdf" gives
        // "png".
        val duoi = a.ten.substringAfterLast('.', "").lowercase()
            .takeIf { it in setOf("png", "jpg", "jpeg", "webp") } ?: "png"
        val f = File(dir, "anh_${a.stt}_$maBam.$duoi")
        // A zero-length file counts as missing and is downloaded again.
        if (f.exists() && f.length() > 0) return f to ""          // đã có → dùng luôn
        val ket = MayChu.taiAnhTrinh(c, l.id, a, f)
        return if (ket.ok) f to ""
        else null to when (ket.ma) {
            -1 -> ket.loi.ifBlank { "mất mạng" }
            404 -> "máy chủ chưa có ảnh"
            else -> "máy chủ trả ${ket.ma}"
        }
    }

    /**
     * Each run of characters that is not a letter, digit, ".", "_" or "-" becomes one "_", and the
     * result is cut to 80 characters. For example, "Báo cáo (v2).docx" becomes "Báo_cáo_v2_.docx".
     */
    private fun lamSachTen(s: String) = s.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").take(80)

    /**
     * Tải 1 tệp đính kèm của lệnh về cache (lenh/<id>/<stt>_<vanTay>_<tên>).
     * Trước đó dọn các tệp cache cũ hơn 7 ngày. Loại MIME do máy chủ trả được
     * lưu cạnh tệp (<tên>.loai) để lần sau dùng lại. Trả (tệp, loại MIME, lỗi).
     */
    fun taiTep(c: Context, l: LenhXuLy, t: TepLenh): Triple<File?, String, String> {
        val root = File(c.cacheDir, "lenh")
        try {
            // Files older than 7 days (604,800,000 ms) are removed, and this includes images from
            // taiAnh. Going bottom-up lets directories emptied in this pass be deleted. Deleting a
            // non-empty directory fails without an error. The root folder itself is kept.
            val mocQua = System.currentTimeMillis() - 7 * 24 * 60 * 60_000L
            root.walkBottomUp().forEach {
                if (it != root && it.lastModified() < mocQua) it.delete()
            }
        } catch (_: Exception) {}
        val dir = File(root, lamSachTen(l.id)).also { it.mkdirs() }
        val ten = t.ten.ifBlank {
            when {
                t.laPdf -> "du_thao.pdf"
                t.laWord -> "du_thao.docx"
                else -> "tep_${t.stt}"
            }
        }
        // The fingerprint in the name makes a changed file get a new name. Old copies are removed
        // by the 7-day sweep.
        val f = File(dir, "${t.stt}_${QuyTacLenh.vanTayTep(l, t)}_${lamSachTen(ten)}")
        val fLoai = File(dir, f.name + ".loai")
        if (f.exists() && f.length() > 0) {
            // The type from the command wins. The sidecar file is read only when that type is
            // blank.
            val loai = t.loai.ifBlank { if (fLoai.exists()) fLoai.readText() else "" }
            return Triple(f, loai, "")
        }
        val ket = MayChu.taiTepLenh(c, l.id, t.stt, f)
        if (!ket.ok) {
            return Triple(null, "", when (ket.ma) {
                -1 -> ket.loi.ifBlank { "mất mạng" }
                402 -> "hết bản quyền"
                404 -> "máy chủ chưa có tệp này"
                else -> "máy chủ trả ${ket.ma}"
            })
        }
        try {
            // If writing the sidecar fails, the download still succeeds. The next cache hit then
            // has no stored type.
            fLoai.writeText(ket.loai)
        } catch (_: Exception) {}
        return Triple(f, t.loai.ifBlank { ket.loai }, "")
    }
}
