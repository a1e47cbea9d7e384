package vn.elmemex.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Instant

object HenNhac {

    const val EXTRA_NHAC = "nhac"
    const val ACTION_NHAC = "vn.elmemex.app.NHAC"
    const val ACTION_NHAC_LAI = "vn.elmemex.app.NHAC_LAI"

    // Số lời nhắc tối đa được hẹn báo thức trong một lần
    private const val TOI_DA = 400

    private val khoaHen = Any()

    fun coQuyenChinhXac(c: Context): Boolean = try {
        val am = c.getSystemService(AlarmManager::class.java)
        am != null && am.canScheduleExactAlarms()
    } catch (e: Exception) { false }

    /** Intent của báo thức — dùng chung cho hẹn và huỷ. */
    private fun yDinh(c: Context, id: String, n: Nhac?): Intent =
        Intent(c, NhacReceiver::class.java).apply {
            action = ACTION_NHAC
            // data riêng → PendingIntent phân biệt được từng lời nhắc (không gộp nhầm)
            data = Uri.parse("elmemex://nhac/${Uri.encode(id)}")
            if (n != null) putExtra(EXTRA_NHAC, n.toJson().toString())
        }

    /**
     * The request code only has to match between hen and huy; the per-id data URI already keeps
     * each reminder's PendingIntent separate.
     */
    private fun ma(id: String): Int =
        id.hashCode()

    private fun hen(c: Context, n: Nhac, chinhXac: Boolean): Boolean {
        // Times already past return false, so they are not counted as scheduled.
        if (n.lucMs <= System.currentTimeMillis()) return false
        if (KhoNhac.daBao(c, n.id)) return false  // đã báo xong — đừng kêu lại
        val am = c.getSystemService(AlarmManager::class.java) ?: return false
        // FLAG_UPDATE_CURRENT puts the latest reminder JSON into the existing PendingIntent's
        // extras, so a changed reminder fires with its new content.
        val pi = PendingIntent.getBroadcast(
            c, ma(n.id), yDinh(c, n.id, n),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return try {
            if (chinhXac) am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, n.lucMs, pi)
            else am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, n.lucMs, pi)
            true
        } catch (e: SecurityException) {
            // Android 12+ không cho đặt báo thức CHÍNH XÁC khi người dùng chưa bật —
            // hạ xuống báo thức thường (có thể lệch vài phút) còn hơn lỗi giữa vòng.
            NhatKy.w("hen-nhac",
                "không có quyền hẹn chính xác — lùi về hẹn thường", e)
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.lucMs, pi)
                true
            } catch (e2: Exception) { false }
        } catch (e: Exception) {
            NhatKy.w("hen-nhac", "hẹn ${n.id} lỗi", e); false
        }
    }

    private fun huy(c: Context, id: String) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            c, ma(id), yDinh(c, id, null),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE)
            ?: return
        try { am.cancel(pi); pi.cancel() } catch (e: Exception) { /* bỏ qua */ }
    }

    /** Hẹn lại TOÀN BỘ kho và dọn báo thức không còn tồn tại. Trả về số thành công. */
    fun henTatCa(c: Context, ds: List<Nhac>): Int = synchronized(khoaHen) {
        val app = c.applicationContext
        val chinhXac = coQuyenChinhXac(app)
        val hienTai = System.currentTimeMillis()

        // Keeps only the TOI_DA earliest future reminders. Any later ones wait for a future run.
        val hopLe = ds
            .filter { it.lucMs > hienTai }
            .sortedBy { it.lucMs }
            .take(TOI_DA)
        val idHopLe = hopLe.map { it.id }.toSet()

        // dọn báo thức của lời nhắc đã xoá / đã qua
        var doDon = 0
        // Ids scheduled last time but missing from the new set are cancelled before the new alarms
        // are set.
        for (id in KhoNhac.daHen(app)) {
            if (id !in idHopLe) { huy(app, id); doDon++ }
        }

        var ok = 0
        for (n in hopLe) if (hen(app, n, chinhXac)) ok++
        // cả lời nhắc DỜI
        var ok2 = 0
        // Postponed reminders are scheduled but never added to daHen; huyHet cancels them through
        // docHoan.
        for (n in KhoNhac.docHoan(app).filter { it.lucMs > hienTai })
            if (hen(app, n, chinhXac)) ok2++
        KhoNhac.datDaHen(app, idHopLe)
        NhatKy.i("hen-nhac",
            "đã hẹn $ok lời nhắc (+$ok2 lời nhắc dời), huỷ $doDon báo thức cũ · " +
            if (chinhXac) "hẹn CHÍNH XÁC" else "hẹn THƯỜNG (chưa có quyền hẹn giờ chính xác)")
        ThongBao.capNhatTheoDoi(app)
        ok + ok2
    }

    /** Hẹn lại từ bản lưu đĩa. */
    fun henLaiTuTep(c: Context): Int = henTatCa(c, KhoNhac.doc(c))

    /** Tải kho từ máy chủ rồi hẹn lại. Trả về true nếu tải được. */
    fun taiVaHen(c: Context): Boolean {
        val app = c.applicationContext
        if (!CaiDat.daCauHinh(app)) return false
        // Đã dừng đồng bộ: không tải, chỉ hẹn lại từ bản lưu đĩa.
        if (BanQuyen.dungDongBo(app)) {
            henLaiTuTep(app)
            return false
        }
        val qua = MayChu.nhac(app)
        val bp = qua.json()
        if (qua.ok && bp != null) {
            val nhac = Nhac.dsTuJson(bp.optJSONArray("nhac"))
            // Bản băm danh sách nhắc đổi → hẹn đồng bộ lịch ngay
            val bam = QuyTacBanQuyen.bamHex(bp.optJSONArray("nhac")?.toString() ?: "")
            if (bam != CaiDat.bamNhac(app)) {
                CaiDat.datBamNhac(app, bam)
                DongBoLich.henNgay(app)
            }
            KhoNhac.luu(app, nhac)
            CaiDat.datLanTaiNhac(app, System.currentTimeMillis())
            henTatCa(app, nhac)
            TuVietTat.dongBo(app)
            return true
        }
        NhatKy.w("hen-nhac", "tải lời nhắc lỗi (${qua.ma}) — hẹn lại từ tệp đã lưu")
        henLaiTuTep(app)
        return false
    }

    /** Hẹn lại một lời nhắc sau [phut] phút (mặc định 10), dưới một id mới. */
    fun nhacLaiSau(c: Context, n: Nhac, phut: Int = 10) {
        // 10 minutes becomes 600,000 ms. The L suffix keeps the multiplication in Long.
        henDoi(c, n, System.currentTimeMillis() + phut * 60_000L, "lai")
        NhatKy.i("hen-nhac", "nhắc lại sau $phut phút: ${n.tieuDe}")
    }

    /** Dời báo tới lúc cụ thể (sau giờ yên lặng) — cùng cơ chế nhắc lại. */
    fun doiSauYenLang(c: Context, n: Nhac, luc: Long) {
        henDoi(c, n, luc, "yl")
        NhatKy.i("hen-nhac",
            "giờ yên lặng — dời '${n.tieuDe}' tới ${TgVN.gioNgay(luc)}")
    }

    /** Lõi dời báo: id = gốc (trước ~) + hậu tố (lai/yl + luc) ·
     *  lời nhắc đã dời lại dời tiếp từ gốc, không chồng hậu tố. */
    private fun henDoi(c: Context, n: Nhac, luc: Long, hau: String) {
        val app = c.applicationContext
        // "abc~lai1700" and "abc" both give the root "abc", so the new id becomes "abc~yl1800"
        // rather than piling up suffixes.
        val goc = n.id.substringBefore('~')
        val nhac = n.copy(
            id = "$goc~$hau$luc",
            luc = Instant.ofEpochMilli(luc)
                .atZone(TgVN.MUI)
                .toOffsetDateTime().toString(),
            lucMs = luc,
        )
        KhoNhac.themHoan(app, nhac)
        hen(app, nhac, coQuyenChinhXac(app))
    }

    /** Lời nhắc kế tiếp chưa reo (trong tệp và các lần dời). */
    fun keTiep(c: Context): Nhac? {
        val hienTai = System.currentTimeMillis()
        return (KhoNhac.doc(c) + KhoNhac.docHoan(c))
            .filter { it.lucMs > hienTai && !KhoNhac.daBao(c, it.id) }
            .minByOrNull { it.lucMs }
    }

    /** Chưa reo (báo gốc + lần dời). */
    fun soConCho(c: Context): Int {
        val hienTai = System.currentTimeMillis()
        return (KhoNhac.doc(c) + KhoNhac.docHoan(c)).count { it.lucMs > hienTai }
    }

    /** Huỷ hết báo thức đã hẹn và các lần dời. */
    fun huyHet(c: Context) {
        synchronized(khoaHen) {
            val app = c.applicationContext
            for (id in (KhoNhac.daHen(app) + KhoNhac.docHoan(app).map { it.id })) huy(app, id)
            KhoNhac.xoaHet(app)
            NhatKy.i("hen-nhac", "đã huỷ mọi báo thức")
        }
    }
}
