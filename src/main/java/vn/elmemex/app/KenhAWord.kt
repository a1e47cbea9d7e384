package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kênh AWord trên điện thoại: vòng chờ tin từ máy chủ, xử lý từng tin
 * (thông báo, đọc to, mở dự thảo/việc, lưu kết quả quét và tra cứu, ...),
 * và gửi yêu cầu "quét ngày" / "tra cứu" tới trạm.
 */
object KenhAWord {
    private const val CHO = "kenh"
    private const val KEY_ID = "tu_id"
    private const val KEY_DA_XL = "da_xu_ly" // id tin đã xử lý gần đây, để khử trùng
    // Máy chủ chưa hỗ trợ Kênh thì nghỉ chừng này rồi mới thử lại
    private const val KHONG_HO_TRO_MS = 1_800_000L

    /**
     * applicationContext is used so the prefs handle does not hold on to an Activity.
     */
    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(CHO, Context.MODE_PRIVATE)

    // Xoá hết mốc, id đã xử lý và các kết quả đã lưu.
    fun xoaHet(c: Context) { sp(c).edit().clear().apply() }

    /**
     * Vòng chờ tin Kênh, chạy tới khi scope ngừng, app chưa cấu hình
     * hoặc đang dùng đồng bộ.
     */
    suspend fun vong(c: Context, scope: CoroutineScope) {
        val appContext = c.applicationContext
        var cho = 5_000L
        while (scope.isActive) {
            if (!CaiDat.daCauHinh(appContext)) return
            if (BanQuyen.dungDongBo(appContext)) return
            // máy chủ chưa hỗ trợ kênh → tạm lặng tới lúc thử lại
            val doiQua = sp(appContext).getLong("khong_ho_tro_den", 0L)
            // While the pause set on a 404 is running, sleep in steps of at most 60 s. The loop
            // then rechecks scope, setup and the deadline.
            if (doiQua > System.currentTimeMillis()) {
                kotlinx.coroutines.delay((doiQua - System.currentTimeMillis()).coerceAtMost(60_000))
                continue
            }
            val hienGio = System.currentTimeMillis()
            val qua = MayChu.kenhCho(appContext, sp(appContext).getLong(KEY_ID, 0L))
            // The wait for messages can return after the scope has stopped. Nothing from it is
            // handled then.
            if (!scope.isActive) return
            if (qua.ma == 404) {
                NhatKy.i(
                    "kenh", "máy chủ chưa hỗ trợ Kênh — thử lại sau 30 phút"
                )
                sp(appContext).edit()
                    .putLong("khong_ho_tro_den", System.currentTimeMillis() + KHONG_HO_TRO_MS)
                    .apply()
                // No delay here. The next pass sees the deadline just set and sleeps in the branch
                // above.
                continue
            }
            val dto = qua.json()
            if (qua.ok && dto != null) {
                val ket = QuyTacKenh.docCho(dto)
                // This runs before the batch is handled, so a lowered server mark also clears the
                // processed-id list before the new messages are checked against it.
                datLaiNeuMayChuLuiMoc(appContext, ket.moc)
                xuLyDs(appContext, ket.tin)
                // máy chủ bảo chờ thì chờ (tối đa một phút)
                if (ket.choLai > 0) {
                    kotlinx.coroutines.delay(ket.choLai.coerceAtMost(60_000))
                    // Every successful pass resets the retry delay, so backoff starts again from 5
                    // s after an error.
                    cho = 5_000
                } else if (System.currentTimeMillis() - hienGio < 1_000) {
                    // máy chủ đáp ngay lập tức thì nghỉ một giây, tránh hỏi liên tục
                    kotlinx.coroutines.delay(1_000)
                    cho = 5_000
                } else {
                    cho = 5_000
                }
                val n = DichVuTheoDoi.nghiThem(appContext, true)
                DichVuTheoDoi.nghiToiKhiSang(n)
                continue
            }
            // Lỗi xác thực thì nghỉ lâu; lỗi khác thì lùi dần tới một phút
            val lui = if (CaiDat.loiXacThuc(appContext)) 300_000L else cho
            kotlinx.coroutines.delay(lui)
            // Retry delay after repeated failures: 5 s, 10 s, 20 s, 40 s, then 60 s for every
            // later failure.
            cho = (cho * 2).coerceAtMost(60_000)
        }
    }

    /**
     * Máy chủ lùi mốc dưới tu_id đang lưu: đặt lại mốc theo máy chủ và
     * quên danh sách id đã xử lý.
     */
    private fun datLaiNeuMayChuLuiMoc(c: Context, mocMayChu: Long) {
        // This uses the same lock as the mark commit in xuLyDs, so a reset and a batch commit
        // never interleave their read and write.
        synchronized(khoa) {
            val tu = sp(c).getLong(KEY_ID, 0L)
            if (!QuyTacKenh.mayChuLuiMoc(tu, mocMayChu)) return
            NhatKy.w("kenh", "máy chủ lùi mốc Kênh ($tu → $mocMayChu) — đặt lại mốc, quên id đã xử lý")
            // The processed-id list is cleared along with the reset. Otherwise, messages whose ids
            // were already seen before the reset would be skipped as duplicates.
            sp(c).edit().putLong(KEY_ID, mocMayChu).remove(KEY_DA_XL).apply()
        }
    }

    private val khoa = Any()
    private const val TOI_DA_DA_XU_LY = 300

    /** Đọc tập id đã xử lý gần đây; lỗi thì trả tập rỗng. */
    private fun docDaXuLy(c: Context): LinkedHashSet<Long> {
        return try {
            val arr = JSONArray(sp(c).getString(KEY_DA_XL, "[]") ?: "[]")
            // optLong yields 0 for an entry that is not a number, so a malformed entry becomes id
            // 0 rather than failing the read.
            LinkedHashSet<Long>().apply { for (i in 0 until arr.length()) add(arr.optLong(i)) }
        } catch (e: Exception) { LinkedHashSet() }
    }

    /**
     * Xử lý một lô tin: tin chưa xử lý thì định tuyến rồi làm, tin cần xác
     * nhận thì báo đã nhận; xong cả lô mới lưu mốc mới và id đã xử lý.
     */
    fun xuLyDs(c: Context, ds: List<TinKenh>) {
        if (ds.isEmpty()) return
        // The set is read once per batch and written back only at the end, after every message has
        // been handled.
        val daXl = docDaXuLy(c)
        // One timestamp for the whole batch, so every message is routed against the same "now".
        val nao = System.currentTimeMillis()
        for (tin in ds) {
            if (tin.id !in daXl) {
                val md = QuyTacKenh.dinhTuyen(tin, nao, CaiDat.mayChu(c))
                try {
                    lam(c, tin, md)
                } catch (e: Exception) {
                    NhatKy.w("kenh", "xử lý tin ${tin.id} (${tin.loai}) lỗi", e)
                }
                // The id is recorded even when handling threw, so a failed message is not retried
                // when the server sends it again.
                daXl.add(tin.id)
            }
            // The acknowledgement is sent even for ids already in the set. A redelivered message
            // is acknowledged without being handled twice.
            if (tin.canXacNhan) {
                val r = MayChu.kenhDaNhan(c, tin.id)
                if (!r.ok) NhatKy.d("kenh", "xác nhận tin ${tin.id} chưa được (${r.ma}) — lần chờ sau máy chủ gửi lại, app bỏ qua vì đã làm")
            }
        }
        // Đọc mốc cũ trong khoá để hai vòng chạy cùng lúc không ghi đè nhau
        synchronized(khoa) {
            val moc = QuyTacKenh.mocMoi(sp(c).getLong(KEY_ID, 0L), ds)
            sp(c).edit()
                .putLong(KEY_ID, moc)
                .putString(KEY_DA_XL, JSONArray(daXl.toList().takeLast(TOI_DA_DA_XU_LY)).toString())
                .apply()
        }
    }

    /** Làm một tin theo cách đã định tuyến. */
    private fun lam(c: Context, t: TinKenh, x: XuLyTin) {
        // A blank sender name falls back to a generic label in logs and notifications.
        val tuLabel = t.tuTen.ifBlank { "máy tính" }
        // máy tính gửi tin, để thông báo/màn mở ra gắn đúng máy
        val maMayTinh = QuyTacMayTinh.mayCuaTin(t.noiDung)
        when (x) {
            is XuLyTin.DocTo -> {
                NhatKy.i("kenh", "doc_to từ $tuLabel: ${x.cau.take(80)}")
                ThongBao.hienKenh(c, t.id, "Tin từ $tuLabel", x.cau, x.maViec,
                    doClick = true, lenhId = x.lenhId, uuTienTrinh = x.uuTienTrinh,
                    hoiThoaiId = x.hoiThoaiId, maMayTinh = maMayTinh)
                if (x.lenhId != null) lamMoiLenh(c)
                x.hoiThoaiId?.let { KhoHoiDap.nhanTraLoiMuon(c, it) }
                val nao = System.currentTimeMillis()
                when {
                    x.tre -> NhatKy.d("kenh", "doc_to trễ — chỉ thông báo")
                    !BanQuyen.duocDung(c) -> NhatKy.d("kenh", "hết bản quyền — không đọc to")
                    !CaiDat.docTo(c) -> NhatKy.d("kenh", "đọc to đang tắt")
                    TgVN.trongGioYenLang(c, nao) ->
                        NhatKy.i("kenh", "giờ yên lặng — chỉ thông báo, không đọc")
                    else -> DocTo.doc(c, x.cau, "kenh-${t.id}", tieuDe = "Tin từ $tuLabel", maViec = x.maViec ?: "")
                }
            }
            is XuLyTin.ThongBao -> {
                // Tin mã đặt lại mật khẩu web: chỉ thông báo, không đọc to, không ghi mã vào nhật ký
                if (x.maDatLai) NhatKy.i("kenh", "tin mã đặt lại mật khẩu web từ $tuLabel — chỉ thông báo (không đọc to, không ghi mã)")
                ThongBao.hienKenh(c, t.id, x.tieuDe, x.noiDung, x.maViec, doClick = false, lenhId = x.lenhId, uuTienTrinh = x.uuTienTrinh, maDatLai = x.maDatLai, duongDan = x.duongDan, hoiThoaiId = x.hoiThoaiId, maMayTinh = maMayTinh)
                if (x.lenhId != null) lamMoiLenh(c)
                x.hoiThoaiId?.let { KhoHoiDap.nhanTraLoiMuon(c, it) }
            }
            is XuLyTin.MoDuThao -> {
                lamMoiLenh(c)
                // app đang mở thì mở thẳng dự thảo; không thì chỉ thông báo
                if (x.tre || !UngDung.appDangMo()) {
                    val lenh = KhoLenh.motDaLuu(c, x.lenhId)
                    ThongBao.hienKenh(c, t.id,
                        "Máy tính mời xem dự thảo${lenh?.soVb?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""}",
                        lenh?.yeuCau?.takeIf { it.isNotBlank() } ?: "Chạm để mở dự thảo",
                        lenh?.maViec, doClick = false, lenhId = x.lenhId, maMayTinh = maMayTinh)
                } else {
                    c.startActivity(XemMay.gan(Intent(c, DuThaoActivity::class.java).putExtra("lenh_id", x.lenhId), maMayTinh).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            is XuLyTin.LenhDoi -> {
                NhatKy.i("kenh", "lệnh ${x.lenhId} → ${x.trangThai}")
                lamMoiLenh(c)
            }
            is XuLyTin.MoTrenDienThoai -> {
                // không có mã việc thì tìm việc có văn bản doc_id
                var maViec = x.maViec ?: x.docId?.let { timViecTheoDocId(c, it) }
                val tenViec = maViec?.let { ma -> KhoViec.tatCa(c).firstOrNull { it.ma == ma }?.ten }
                if (maViec == null) {
                    ThongBao.hienKenh(c, t.id, "Máy tính mời mở văn bản",
                        "Văn bản ${x.docId} chưa gắn với việc nào trên điện thoại", null, doClick = false)
                } else if (x.tre || !UngDung.appDangMo()) {
                    ThongBao.hienKenh(c, t.id, "Máy tính mời mở: ${tenViec ?: maViec}",
                        "Chạm để mở việc $maViec", maViec, doClick = false, maMayTinh = maMayTinh)
                } else {
                    c.startActivity(XemMay.gan(Intent(c, ViecActivity::class.java)
                        .putExtra("ma_viec", maViec), maMayTinh).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            is XuLyTin.KetQuaQuet -> {
                // The scan result is always stored, whether or not a notification follows.
                sp(c).edit()
                    .putString(KEY_KET_QUET, JSONObject()
                        .put("ok", x.ok).put("dem", x.dem ?: JSONObject.NULL)
                        .put("loi", x.loi).put("ma_loi", x.maLoi).put("luc", x.luc ?: TgVN.isoBayGio())
                        .toString()).apply()
                // Chỉ thông báo khi điện thoại vừa yêu cầu quét trong 30 phút qua
                val tu = sp(c).getLong(KEY_QUET_LUC, 0)
                // 30 * 60_000 = 1,800,000 ms. The timestamp is removed, so only the first result
                // after a request notifies.
                if (tu > 0 && System.currentTimeMillis() - tu < 30 * 60_000) {
                    sp(c).edit().remove(KEY_QUET_LUC).apply()
                    ThongBao.hienKenh(c, t.id, QuyTacKenh.tieuDeQuet(x),
                        if (x.ok) x.dem?.let { "$it văn bản" } ?: "Đã quét" else x.loi.ifBlank { "Không rõ lỗi" },
                        null, doClick = false)
                }
                TinHieu.bao()
            }
            is XuLyTin.KetQuaTraCuu -> {
                val cu = traCuu(c)
                // kết quả trả lời cho một lần gửi khác thì bỏ
                val khongKhop = cu != null && x.traLoiCho != null
                    && x.traLoiCho != cu.optLong("id_gui", -1L)
                if (!khongKhop) {
                    val prefs = sp(c)
                    val goc = cu ?: JSONObject()
                    prefs.edit().putString(KEY_TRA_CUU, goc.put("ket_qua", JSONObject()
                        .put("vb", JSONArray(x.vb.map { v -> JSONObject()
                            .put("so", v.so).put("trich_yeu", v.trichYeu).put("noi_gui", v.coQuan)
                            .put("ngay", v.ngay).put("trang_thai", v.trangThai)
                            .put("doc_id", v.docId ?: JSONObject.NULL) }))
                        .put("loi", x.loi)
                    ).put("luc_nhan", System.currentTimeMillis()).toString()).apply()
                    TinHieu.bao()
                }
            }
            is XuLyTin.TrangThaiXuLy -> {
                NhatKy.i("kenh", "máy tính: ${x.maViec} ${x.trangThai}")
                // Only these two states notify. Every state still fires TinHieu.bao.
                if (x.trangThai == "da_soan" || x.trangThai == "da_dua_len") {
                    val xl = XuLyMayTinh(x.trangThai, x.ghiChu, t.luc)
                    ThongBao.hienKenh(c, t.id,
                        xl.dongHien(TgVN.homNay()).substringBefore(" · "),
                        x.ghiChu.ifBlank { "Việc ${x.maViec}" }, x.maViec, doClick = false)
                }
                TinHieu.bao()
            }
            is XuLyTin.HoatDongTram -> KhoMayTinh.apTin(c, x.noiDung)
            is XuLyTin.XinXacNhan -> KhoXacNhan.nhanTin(c, x.yeuCau)
            is XuLyTin.GoiYTuan -> {
                NhatKy.d("kenh", "gợi ý tuần ${x.tu} mới tới — màn Tuần mới đang mở thì tải lại")
                TinHieu.baoGoiYTuan(x.tu)
            }
            is XuLyTin.CapNhatApp -> {
                if (QuyTacCapNhat.moiHon(x.versionCode, BuildConfig.VERSION_CODE)) {
                    NhatKy.i("cap-nhat", "Kênh báo bản mới ${x.versionName} (${x.versionCode})")
                    CapNhatApp.luuBanMoiNhat(c, AppMoi(x.versionCode, x.versionName, x.ghiChu, t.luc))
                    CaiDat.datBanDaBao(c, x.versionCode)
                    ThongBao.hienCapNhat(c, CapNhatApp.Ban(x.versionCode, x.versionName, "", 0, x.ghiChu, t.luc ?: ""))
                    TinHieu.bao()
                } else {
                    NhatKy.d("kenh", "tin bản ${x.versionName} (${x.versionCode}) không mới hơn bản đang chạy — bỏ qua")
                }
            }
            is XuLyTin.HopTienDo -> {
                NhatKy.d("kenh", "họp ${x.hopId}: ${x.trangThai}${if (x.loi.isNotEmpty()) " — ${x.loi}" else ""}")
                TinHieu.bao()
            }
            is XuLyTin.BoQua -> NhatKy.d("kenh", "bỏ qua tin ${t.id} (${t.loai}): ${x.lyDo}")
        }
    }

    private fun lamMoiLenh(c: Context) {
        // A failed reload is only logged, and the signal still fires so screens refresh from what
        // is stored.
        try { KhoLenh.taiDs(c) } catch (e: Exception) { NhatKy.d("kenh", "tải lại lệnh lỗi: ${e.message}") }
        TinHieu.bao()
    }

    /** doc_id -> ma_viec, hoặc null. */
    fun timViecTheoDocId(c: Context, docId: String): String? =
        KhoViec.tatCa(c).firstOrNull { v -> v.vbGiao.any { it.docId == docId } }?.ma

    // ===== Hiện diện =====

    /** Bản hiện diện đã lưu, hoặc null nếu chưa có hay không đọc được. */
    fun hienDienDaLuu(c: Context): List<DauCuoi>? = try {
        sp(c).getString(KEY_HIEN_DIEN, null)
            ?.let { QuyTacKenh.docHienDien(JSONObject(it)) }
    } catch (e: Exception) { null }

    fun lucHienDien(c: Context): Long = sp(c).getLong(KEY_HIEN_LUC, 0L)

    /**
     * Hỏi máy chủ hiện diện. Được thì lưu bản mới và xoá lỗi cũ; không
     * được thì lưu lời báo lỗi và trả null.
     */
    fun taiHienDien(c: Context): List<DauCuoi>? {
        if (!CaiDat.daCauHinh(c)) return null
        val qua = MayChu.kenhHienDien(c)
        val dto = qua.json()
        if (!qua.ok || dto == null) {
            // A 404 gets its own message. Other failures are described by GiaoDien.moTaLoi.
            val msg = if (qua.ma == 404) "Máy chủ chưa hỗ trợ Kênh AWord" else GiaoDien.moTaLoi(qua)
            sp(c).edit()
                .putString(KEY_LOI_HIEN_DIEN, msg)
                .apply()
            return null
        }
        sp(c).edit()
            .putString(KEY_HIEN_DIEN, dto.toString())
            .putLong(KEY_HIEN_LUC, System.currentTimeMillis())
            .remove(KEY_LOI_HIEN_DIEN)
            .apply()
        return QuyTacKenh.docHienDien(dto)
    }

    fun loiHienDien(c: Context): String =
        sp(c).getString(KEY_LOI_HIEN_DIEN, "").orEmpty()

    /**
     * Dòng mô tả máy tính cho thẻ Trạm: bản đã lưu kèm giờ lấy, hoặc lỗi
     * gần nhất, hoặc "chưa rõ".
     */
    fun dongHienDien(c: Context): String {
        val ds = hienDienDaLuu(c)
        if (ds == null) {
            val loi = loiHienDien(c).ifBlank { "chưa rõ" }
            // This avoids a doubled "Máy tính" prefix when the stored error already starts with
            // it.
            return if (loi.startsWith("Máy tính")) loi else "Máy tính: $loi"
        }
        val hien = QuyTacKenh.moTaMayTinh(ds)
        // The fetch time is appended only when a fetch has succeeded (luc > 0).
        val luc = lucHienDien(c).takeIf { it > 0 }?.let { " · " + TgVN.gio(it) }.orEmpty()
        return hien + luc
    }

    // ===== Nhắn tới trạm =====

    /** Gửi yêu cầu quét ngay tới trạm. Trả null nếu gửi được, không thì lời báo lỗi. */
    fun quetNgay(c: Context): String? {
        val qua = MayChu.kenhGui(c, JSONObject()
            .put("den", "tram").put("loai", "quet_ngay")
            .put("noi_dung", JSONObject()).put("can_xac_nhan", true))
        // Success needs both an ok HTTP result and ok=true in the reply body.
        if (qua.ok && qua.json()?.optBoolean("ok", false) == true) {
            // This timestamp lets the scan result notify within the 30-minute window in lam.
            sp(c).edit().putLong(KEY_QUET_LUC, System.currentTimeMillis()).apply()
            NhatKy.i("kenh", "đã gửi quet_ngay tới trạm")
            return null
        }
        return loiGui(qua)
    }

    /**
     * Gửi yêu cầu tra cứu văn bản tới trạm và lưu câu hỏi cùng id gửi để
     * khớp kết quả về sau. Trả null nếu gửi được, không thì lời báo lỗi.
     */
    fun traCuuGui(c: Context, chu: String): String? {
        val noiDung = QuyTacKenh.noiDungTraCuu(chu)
        val qua = MayChu.kenhGui(c, JSONObject()
            .put("den", "tram").put("loai", "tra_cuu")
            .put("noi_dung", noiDung).put("can_xac_nhan", true))
        val dto = qua.json()
        if (!qua.ok || dto?.optBoolean("ok", false) != true) return loiGui(qua)
        sp(c).edit().putString(KEY_TRA_CUU, JSONObject()
            .put("cau", chu.trim())
            .put("id_gui", dto.optLong("id", -1L))
            .put("luc_gui", System.currentTimeMillis())
            .toString()).apply()
        NhatKy.i("kenh", "đã gửi tra_cuu tới trạm: $noiDung")
        return null
    }

    private fun loiGui(qua: MayChu.KetQua): String = when (qua.ma) {
        404 -> "Máy chủ chưa hỗ trợ Kênh AWord (cần cập nhật máy chủ)"
        // 429 is the server's send-rate limit.
        429 -> "Gửi quá nhiều tin trong một phút — đợi chút"
        else -> GiaoDien.moTaLoi(qua)
    }

    fun ketQuaQuet(c: Context): JSONObject? =
        sp(c).getString(KEY_KET_QUET, null)?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }

    fun yeuCauQuetLuc(c: Context): Long = sp(c).getLong(KEY_QUET_LUC, 0L)

    fun traCuu(c: Context): JSONObject? =
        sp(c).getString(KEY_TRA_CUU, null)?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        }

    private const val KEY_HIEN_DIEN = "hien_dien"
    private const val KEY_HIEN_LUC = "hien_dien_luc"
    private const val KEY_LOI_HIEN_DIEN = "loi_hien_dien"

    private const val KEY_QUET_LUC = "yeu_cau_quet_luc"
    private const val KEY_KET_QUET = "ket_qua_quet"
    private const val KEY_TRA_CUU = "tra_cuu"
}
