package vn.elmemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Nhận báo thức lời nhắc: hiện thông báo rồi đọc to hoặc hiện bảng chữ; nút "nhắc lại" hẹn lại sau 10 phút.
 */
class NhacReceiver : BroadcastReceiver() {

    companion object {
        private const val TRE_TOI_DA_DE_DOC_MS = 30 * 60 * 1000L  // ms — trễ hơn nữa thì chỉ thông báo, không đọc
        /**
         * SupervisorJob keeps one failed launch from cancelling the shared scope for later
         * broadcasts.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    override fun onReceive(c: Context, i: Intent) {
        val app = c.applicationContext
        // A missing or unparsable extra drops both actions.
        val n = Nhac.tuChuoi(i.getStringExtra("nhac")) ?: run {
            NhatKy.w("nhac", "báo thức không kèm nội dung lời nhắc (${i.action})"); return
        }
        when (i.action) {
            "vn.elmemex.app.NHAC" -> {
                // goAsync keeps the broadcast alive after onReceive returns, so finish must run
                // exactly once; the finally block guarantees that even if baoNhac throws.
                val pending = goAsync()
                scope.launch {
                    try {
                        val thoiGianDocMs = baoNhac(app, n)
                        // Giữ receiver sống tới khi đọc xong, trừ khi dịch vụ nền đang chạy.
                        if (thoiGianDocMs > 0 && !DichVuTheoDoi.dangChay) delay(thoiGianDocMs)
                    } catch (e: Exception) {
                        NhatKy.e("nhac", "báo nhắc ${n.id} nổ", e)
                    } finally {
                        try { pending.finish() } catch (_: Exception) {}
                    }
                }
            }
            "vn.elmemex.app.NHAC_LAI" -> {
                ThongBao.xoaNhac(app, n.id)
                DocTo.dung()
                HenNhac.nhacLaiSau(app, n, 10)
                Toast.makeText(app, "Sẽ nhắc lại sau 10 phút", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private suspend fun baoNhac(app: Context, n: Nhac): Long {
        // 1. Báo rồi thì thôi.
        if (KhoNhac.daBao(app, n.id)) {
            NhatKy.d("nhac", "bỏ — ${n.id} đã báo"); return 0L
        }
        // The id is marked before any early return, so a repeated delivery is dropped even when a
        // later step skips or fails.
        KhoNhac.ghiDaBao(app, n.id)
        if (n.id.contains('~')) KhoNhac.xoaHoan(app, n.id)

        val luc = System.currentTimeMillis()
        // This is negative if the alarm fires early, which passes both lateness checks.
        val tre = luc - n.lucMs
        NhatKy.i("nhac", "đến giờ nhắc ${n.id} (${n.loai}, ${n.mucDo}" +
            (if (n.khan) ", KHẨN" else "") + ") trễ ${tre / 1000}s: ${n.tieuDe}")

        // 2. Việc đã đánh dấu xong trên máy thì khỏi nhắc.
        val ma = n.maViec
        if (!ma.isNullOrBlank() && KhoThaoTac.daXongTrenMay(app, ma)) {
            NhatKy.i("nhac", "bỏ — việc ${n.maViec} đã đánh dấu xong trên máy"); return 0L
        }
        // 3. Giờ yên lặng — lời nhắc không khẩn dời tới lúc hết giờ yên lặng.
        if (!n.khan && TgVN.trongGioYenLang(app, luc)) {
            HenNhac.doiSauYenLang(app, n, TgVN.hetGioYenLang(app, luc))
            return 0L
        }
        // 4. Hết bản quyền → chỉ thông báo chữ, không đọc.
        if (!BanQuyen.duocDung(app)) {
            NhatKy.i("nhac", "hết bản quyền → chỉ thông báo chữ, không đọc")
            ThongBao.hienNhac(app, n, "Gia hạn để nghe đọc to"); return 0L
        }

        // 5. Bật dịch vụ nền; bản tin còn mới (trễ < 30 phút) thì thử lấy tin mới, tối đa 4s.
        try { DichVuTheoDoi.bat(app) }
        catch (e: Exception) { NhatKy.d("nhac", "không bật được dịch vụ nền: ${e.message}") }

        var cauDoc = n.cauDoc
        if (n.laBanTin && tre < TRE_TOI_DA_DE_DOC_MS) {
            // On timeout or IO failure moi is null, so the prepared sentence is kept.
            val moi = withTimeoutOrNull(4_000) { withContext(Dispatchers.IO) { banTinMoi(app, n) } }
            if (!moi.isNullOrBlank()) cauDoc = moi   // có tin mới thì đọc tin mới, không thì dùng câu sẵn có
        }
        val nCuoi = if (cauDoc == n.cauDoc) n else n.copy(cauDoc = cauDoc)

        // 6. Hiện thông báo.
        ThongBao.hienNhac(app, nCuoi)

        // 7. Đang họp hoặc máy im lặng → bảng chữ; đọc to đang tắt hoặc trễ quá → chỉ thông báo;
        // còn lại đọc to.
        return if (CaiDat.dangHop(app) || BangChu.imLang(app)) {
            NhatKy.i("nhac", if (CaiDat.dangHop(app)) "đang họp → bảng chữ + rung" else "máy im lặng/rung → bảng chữ")
            BangChu.hien(app, cauDoc, n.tieuDe.lines().first(), n.maViec ?: "",
                tongKetTuan = QuyTacTuanMoi.laNhacTongKetTuan(n))
            0L
        } else if (!CaiDat.docTo(app)) {
            NhatKy.i("nhac", "đọc to đang tắt — chỉ thông báo")
            0L
        } else if (tre > TRE_TOI_DA_DE_DOC_MS) {
            NhatKy.w("nhac", "trễ ${tre / 60000} phút — chỉ thông báo, không đọc")
            0L
        } else if (!cauDoc.isNullOrBlank()) {
            val key = "nhac-${n.id.substringBefore('~')}" // cùng khóa cho lời nhắc gốc và các lần hoãn (~)
            // The return value is a rough reading time. For 100 characters it is 100*75+3000 =
            // 10500 ms, and from 360 characters on it is capped at 30000 ms.
            DocTo.doc(app, cauDoc, key, lap = n.docBaoThuc,
                tieuDe = n.tieuDe.lines().first(), maViec = n.maViec ?: "")
            // ước lượng thời gian đọc, tối đa 30s
            (cauDoc.length * 75L + 3000).coerceAtMost(30_000L)
        } else {
            NhatKy.w("nhac", "lời nhắc không có câu đọc"); 0L
        }
    }

    /** Lấy dữ liệu hôm nay từ máy chủ, cất lại và trả bản tin sáng/chiều theo loại; null nếu không có. */
    fun banTinMoi(app: Context, n: Nhac): String? {
        if (!CaiDat.daCauHinh(app)) return null
        val qua = MayChu.homNay(app, 3000, 2000)
        val json = qua.json() ?: return null
        // Non-ok replies are never cached, even when they carry JSON.
        if (!qua.ok) return null
        KhoDem.luu(app, "hom_nay", json.toString())
        // Any loai other than "ban_tin_chieu" gets the morning bulletin, and a blank bulletin
        // becomes null.
        return chuoi(json, if (n.loai != "ban_tin_chieu") "ban_tin_sang" else "ban_tin_chieu").ifBlank { null }
    }
}
