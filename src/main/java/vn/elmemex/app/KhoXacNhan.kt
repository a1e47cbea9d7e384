package vn.elmemex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Sổ yêu cầu xác nhận Thư ký. Lưu shared prefs, lọc hết hạn mỗi lần đọc.
 *  Luồng:
 *   - một tin yêu cầu → [nhanTin].
 *   - kéo ds từ máy chủ → [tai].
 *   - người dùng trả lời → [traLoi] (2xx hoặc 404/409/410 → gỡ thẻ). */
object KhoXacNhan {

    private const val TEP = "xac_nhan"
    /**
     * After a 404, tai stays off the network for 60 minutes (60 × 60,000 ms).
     */
    private const val CO_MS = 60 * 60_000L    // 404 gương: 1 giờ
    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(TEP, Context.MODE_PRIVATE)

    private fun ghi(c: Context, ds: List<YeuCauXacNhan>) {
        val arr = JSONArray(); ds.forEach { arr.put(it.toJson()) }
        prefs(c).edit().putString("ds", JSONObject().put("xac_nhan", arr).toString()).apply()
    }

    /** Ds còn hạn (đọc qua QuyTacXacNhan); lỗi → rỗng. */
    fun dsCho(c: Context): List<YeuCauXacNhan> = try {
        // The ?: also covers a stored null string; an unreadable list yields empty instead of an
        // exception.
        QuyTacXacNhan.docDs(JSONObject(prefs(c).getString("ds", "{}") ?: "{}"),
            System.currentTimeMillis())
    } catch (_: Exception) { emptyList() }

    fun mot(c: Context, id: String): YeuCauXacNhan? = dsCho(c).firstOrNull { it.id == id }

    /** Kéo ds từ máy chủ + ghi đè sổ. 404 → đánh dấu chưa hỗ trợ, khỏi hỏi lại tới khi qua CO_MS. */
    fun tai(c: Context) {
        if (!CaiDat.daCauHinh(c)) return
        val now = System.currentTimeMillis()
        if (now - prefs(c).getLong("chua_ho_tro_luc", 0L) < CO_MS) return
        val res = MayChu.dsXacNhan(c)
        val json = res.json()
        if (res.ma == 404) {
            prefs(c).edit().putLong("chua_ho_tro_luc", now).apply(); return
        }
        if (!res.ok || json == null) return
        val moi = QuyTacXacNhan.docDs(json, now)
        // Gỡ thông báo của các yêu cầu cũ không còn trong ds mới.
        val cho = dsCho(c)
        // Notifications are cancelled for old ids that the new list no longer has.
        cho.filter { o -> moi.none { it.id == o.id } }
            .forEach { ThongBao.goXacNhan(c, it.id) }
        ghi(c, moi)
        // List comparison includes order, so a reorder with the same ids also sends a signal.
        if (moi.map { it.id } != cho.map { it.id }) TinHieu.bao()
    }

    /** Nhận một yêu cầu xác nhận. Bỏ tin quá hạn; dedupe theo id: mới lên đầu + hiện thông báo. */
    fun nhanTin(c: Context, y: YeuCauXacNhan) {
        if (!QuyTacXacNhan.conHan(y, System.currentTimeMillis())) {
            NhatKy.d("xac-nhan", "tin ${y.id} đã hết hạn — bỏ"); return
        }
        // The new request goes first and any older copy with the same id is dropped.
        ghi(c, listOf(y) + dsCho(c).filter { it.id != y.id })
        NhatKy.i("xac-nhan", "${y.loai} #${y.id} (lệnh ${y.lenhId ?: "?"}): ${y.moTa.take(80)}")
        ThongBao.hienXacNhan(c, y)
        TinHieu.bao()
    }

    /** Trả lời một thẻ. Trả về null nếu máy chủ nhận; còn lại trả mô tả lỗi. Thẻ được gỡ khi máy
     * chủ nhận hoặc trả 404/409/410. */
    fun traLoi(c: Context, id: String, than: JSONObject): String? {
        val res = MayChu.traLoiXacNhan(c, id, than)
        val json = res.json()
        // A success code with no JSON body is accepted; only "ok": false rejects it.
        val chap = res.ok && (json == null || json.optBoolean("ok", true))
        // 404, 409 and 410 also remove the card locally, but an error text is still returned.
        val gac = chap || res.ma == 404 || res.ma == 409 || res.ma == 410
        if (gac) {
            ghi(c, dsCho(c).filter { it.id != id })
            ThongBao.goXacNhan(c, id)
            TinHieu.bao()
        }
        NhatKy.i("xac-nhan", "trả lời #$id ${than.toString().take(80)} → ${res.ma}")
        return if (chap) null else QuyTacXacNhan.moTaLoi(res.ma, json)
    }

    /** Dọn sổ. */
    fun xoaHet(c: Context) { prefs(c).edit().clear().apply() }
}
