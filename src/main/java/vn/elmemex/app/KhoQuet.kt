package vn.elmemex.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

object KhoQuet {

    /**
     * Tracking window of 26 hours, after which polling stops even if the scan never finished. The
     * two limits below are 20 minutes and 3 hours.
     */
    private const val THEO_TOI_DA_MS = 93_600_000L
    private const val TOI_DA_CHO_MS = 1_200_000L
    private const val TOI_DA_MS = 10_800_000L

    data class LuotQuet(
        val idQuet: String?,     // null = lệnh gốc, máy chủ không cấp lượt
        val moTa: String,
        val luc: Long,
        val tramTrucTuyen: Boolean?,
        val tt: TienTrinhQuet?,
        val cu: Boolean,         // lệnh gốc — chỉ theo dõi vài phút
    ) {
        /** Lượt có thể còn đang chạy tại thời điểm [bay]. */
        fun dangChay(bay: Long): Boolean {
            if (cu) return bay - luc < 10L * 60_000L   // lệnh gốc chỉ tính là đang chạy trong 10 phút
            if (idQuet == null) return false
            if (tt?.xong == true) return false
            // Còn chờ trạm: tối đa 20 phút; đã bắt đầu quét: tối đa 3 giờ.
            val daQua = bay - luc
            // Any status other than "cho", including an unknown one, gets the 3-hour limit. A null
            // status keeps the 20-minute limit.
            val han = if (tt != null && tt.trangThai != "cho") TOI_DA_MS else TOI_DA_CHO_MS
            return daQua < han
        }
        /** Còn theo dõi lượt trên máy chủ: chưa xong và chưa quá hạn theo dõi. */
        fun conTheoDoi(bay: Long): Boolean =
            !cu && idQuet != null && tt?.xong != true
                && bay - luc < THEO_TOI_DA_MS
    }

    @Volatile private var theo: Job? = null
    private val nen = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal fun sp(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("quet", 0)

    fun luot(c: Context): LuotQuet? {
        val p = sp(c)
        val luc = p.getLong("luc", 0L)
        // A time of zero or less means no scan has been recorded.
        if (luc <= 0L) return null
        val tt: TienTrinhQuet? = p.getString("tt", null)?.let {
            try {
                // A missing id is read as "". Unreadable stored JSON leaves tt null instead of
                // failing.
                QuyTacQuet.docTrangThai(p.getString("id", "") ?: "", JSONObject(it))
            } catch (e: Exception) {
                null
            }
        }
        val cu = p.getBoolean("cu", false)
        // Lệnh gốc: kênh cũ đã có kết quả mới hơn lúc gửi thì coi như lượt đã xong.
        if (cu) {
            val kq = KenhAWord.ketQuaQuet(c)
            val tGoc = kq?.let { TgVN.docIso(it.optString("luc")) }
                ?: 0L
            // The id is null and cu is false here, so both dangChay and conTheoDoi return false
            // for this record.
            if (tGoc >= luc) return LuotQuet(null, p.getString("mo_ta", "") ?: "", luc, null, null, false)
        }
        return LuotQuet(
            p.getString("id", null),
            p.getString("mo_ta", "") ?: "",
            luc,
            if (p.contains("tram")) p.getBoolean("tram", true) else null,
            tt,
            cu,
        )
    }

    fun dangChay(c: Context) = luot(c)?.dangChay(System.currentTimeMillis()) == true
    /** Đang theo dõi một lượt quét trên máy chủ. */
    fun conTheoDoi(c: Context): Boolean = luot(c)?.conTheoDoi(System.currentTimeMillis()) == true

    // ─── Gửi lệnh quét ─────────────────────────────────────────────────────────
    fun gui(c: Context, y: YeuCauQuet): Pair<String, Boolean> {
        val r = MayChu.quetIOffice(c, QuyTacQuet.than(y))
        val g = QuyTacQuet.docGui(r.ma, r.json(), y.cheDo)
        val now = System.currentTimeMillis()
        return when (g.kieu) {
            QuyTacQuet.KieuGui.DUOC -> {
                // clear() also drops the previous tt and chua_xem, so an unseen earlier result is
                // forgotten.
                sp(c).edit().clear().putString("id", g.idQuet).putString("mo_ta", QuyTacQuet.moTa(y)).putLong("luc", now)
                    .also { e -> g.tramTrucTuyen?.let { e.putBoolean("tram", it) } }.apply()
                NhatKy.i("quet", "gửi quét ${QuyTacQuet.moTa(y)} → #${g.idQuet}" +
                    if (g.tramTrucTuyen == false) " (trạm tắt, xếp hàng)" else "")
                TinHieu.bao()
                theoDoi(c)
                (if (g.tramTrucTuyen == false) "Máy tính đang tắt — lệnh quét sẽ chạy khi máy mở"
                    else "Đã gửi lệnh quét — máy tính đang quét") to false
            }
            QuyTacQuet.KieuGui.CHUA_HO_TRO -> {   // rút về lệnh gốc
                // A non-null reply from the legacy channel is treated as an error message, and
                // nothing is stored.
                KenhAWord.quetNgay(c)?.let { return it to true }
                sp(c).edit().clear().putString("mo_ta", "việc mới").putLong("luc", now).putBoolean("cu", true).apply()
                TinHieu.bao()
                (if (y.cheDo == "nang_cao") "Máy chủ chưa hỗ trợ quét nâng cao — đã gửi lệnh quét việc mới"
                    else "Đã gửi lệnh quét tới máy tính") to false
            }
            // The Boolean in the pair is true only for error messages.
            QuyTacQuet.KieuGui.LOI -> g.loi to true
        }
    }

    // ─── Theo dõi → tự nạp kết quả khi xong ────────────────────────────────────
    fun theoDoi(c: Context) {
        if (theo?.isActive == true) return
        // The application context is used so the long-running loop holds no Activity.
        val app = c.applicationContext
        theo = nen.launch {
            var lanHong = 0
            while (true) {
                val luot = luot(app) ?: break
                val bay = System.currentTimeMillis()
                // Polling also stops once the record is cleared, replaced by a legacy command,
                // finished, or past 26 hours.
                if (luot.cu || luot.idQuet == null || !luot.conTheoDoi(bay)) break
                // This is measured before the request. Past its running limit, polling slows to 60
                // s instead of 1.5 s.
                val dangChay = luot.dangChay(bay)
                val hoi = MayChu.trangThaiQuet(app, luot.idQuet)
                val kq = if (hoi.ok) QuyTacQuet.docTrangThai(luot.idQuet, hoi.json()) else null
                if (kq == null) {
                    if (hoi.ma != 404) {
                        // Hỏi trượt hơn 3 lần thì dãn nhịp hỏi.
                        lanHong++
                        delay(if (lanHong > 3) 30_000L else 5_000L); continue
                    }
                    // 404 = máy chủ không còn nhớ lượt quét này: ghi trạng thái lỗi và thôi hỏi.
                    NhatKy.w("quet", "máy chủ không còn lượt quét #${luot.idQuet}")
                    sp(app).edit()
                        .putString("tt", JSONObject().put("trang_thai", "loi")
                            .put("ket_qua", JSONObject().put("loi", "Máy chủ không còn lượt quét này")).toString())
                        .apply()
                    TinHieu.bao()
                    break
                }
                val nhoTt = sp(app).getString("tt", null)
                sp(app).edit().putString("tt", hoi.than).apply()
                // Listeners are notified only when the stored status body actually changes.
                if (nhoTt != hoi.than) TinHieu.bao()
                if (kq.xong) { xong(app, kq); break }
                // Any readable reply resets the failure count.
                lanHong = 0
                delay(if (!dangChay) 60_000L else 1_500L)
            }
        }
    }

    /** Lượt quét kết thúc: ghi nhật ký, báo khi app không mở, đánh dấu chưa xem. */
    internal fun xong(c: Context, tt: TienTrinhQuet) {
        val kq = tt.ketQua
        val ten = if (tt.trangThai == "xong") "Quét iOffice xong" else "Quét iOffice chưa xong"
        val noiDung = if (tt.trangThai == "xong" && kq != null) QuyTacQuet.dongKetQua(kq) else QuyTacQuet.moTaLoi(kq)
        NhatKy.i("quet", "lượt #${tt.idQuet}: $ten — $noiDung")
        if (!UngDung.appDangMo()) {
            // id thông báo riêng cho từng lượt
            ThongBao.hienKenh(c, 900_000L + (tt.idQuet.hashCode() and 0xFFFF),
                ten, noiDung, kq?.viecMoi?.singleOrNull()?.ma, false)
        }
        sp(c).edit().putBoolean("chua_xem", true).apply()
        TinHieu.bao()
    }

    /** Có kết quả quét chưa được xem. */
    fun chuaXem(c: Context) = sp(c).getBoolean("chua_xem", false)
    fun daXem(c: Context) { sp(c).edit().remove("chua_xem").apply() }

    fun xoaHet(c: Context) { theo?.cancel(); sp(c).edit().clear().apply() }
}
