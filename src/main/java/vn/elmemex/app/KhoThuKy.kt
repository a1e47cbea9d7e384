package vn.elmemex.app

import android.content.Context
import org.json.JSONObject

/** Bộ nhớ Thư ký: đọc/ghi dòng lưu nhớ + hỏi lại không ồn (dedupe + cooldown). */
object KhoThuKy {

    /** Khoá cache bộ nhớ trong KhoDem. */
    const val DEM_BO_NHO = "bo_nho"
    private const val TEP = "thu_ky_43"
    /**
     * A 404 flag lasts 30 minutes (30 × 60,000 ms); after that chuaHoTro turns false again and the
     * server is asked again.
     */
    private const val HOI_LAI_MS = 30 * 60_000L

    /** Lưu nhớ bị máy chủ từ chối: 404 → đánh dấu chưa hỗ trợ; ghi lời báo lỗi cuối để hiện cho
     * người dùng. */
    fun khiBiTuChoi(c: Context, ma: Int, noiDung: String) {
        if (ma == 404) datChuaHoTro(c, true)
        // Long text keeps 59 characters plus "…", so the quoted part is at most 60 characters.
        val rutGon = noiDung.trim().let { if (it.length > 60) it.take(59) + "…" else it }
        prefs(c).edit().putString(
            K_LOI_CUOI,
            if (ma == 404) "Máy chủ chưa có Thư ký nhớ — chưa lưu «$rutGon»."
            else "Máy chủ không nhận «$rutGon» (mã $ma).",
        ).apply()
    }

    private const val K_CHUA_HO_TRO = "bo_nho_chua_ho_tro"
    private const val K_LOI_CUOI = "bo_nho_loi_cuoi"
    private const val K_DA_TRA_LOI = "da_tra_loi"
    /**
     * The lock makes the read-prune-add-write in ghiDaTraLoi atomic between threads of this
     * process; reads are not locked.
     */
    private val khoa = Any()

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(TEP, Context.MODE_PRIVATE)

    // ── Dòng đã trả lời ────────────────────────────────────────────

    private fun docDaTraLoi(c: Context): Map<String, Long> = try {
        val js = JSONObject(prefs(c).getString(K_DA_TRA_LOI, null) ?: "{}")
        // A non-numeric value becomes 0; a bad JSON string makes the whole map empty.
        LinkedHashMap<String, Long>().also { m -> js.keys().forEach { k -> m[k] = js.optLong(k, 0L) } }
    } catch (_: Exception) { emptyMap() }

    /** Id các dòng đã trả lời (đã dọn theo QuyTacThuKy). */
    fun daTraLoi(c: Context): Set<String> =
        QuyTacThuKy.donDaTraLoi(docDaTraLoi(c), System.currentTimeMillis()).keys

    fun ghiDaTraLoi(c: Context, id: String) {
        synchronized(khoa) {
            // Old entries are pruned before the new id is added, so the stored map does not keep
            // growing.
            val map = QuyTacThuKy.donDaTraLoi(docDaTraLoi(c), System.currentTimeMillis()).toMutableMap()
            map[id] = System.currentTimeMillis()
            prefs(c).edit().putString(K_DA_TRA_LOI, JSONObject(map).toString()).apply()
        }
    }

    // ── Cache + tải ────────────────────────────────────────────────

    fun daLuu(c: Context): Pair<BoNhoThuKy, Long>? {
        val d = KhoDem.doc(c, DEM_BO_NHO) ?: return null
        val bn = QuyTacThuKy.docBoNho(d.json) ?: return null
        return bn to d.luc
    }

    /** Máy chủ báo chưa bật Thư ký nhớ (404) trong vòng HOI_LAI_MS gần đây? */
    fun chuaHoTro(c: Context): Boolean =
        System.currentTimeMillis() - prefs(c).getLong(K_CHUA_HO_TRO, 0L) < HOI_LAI_MS

    private fun datChuaHoTro(c: Context, co: Boolean) {
        // Storing 0 clears the flag, because now minus 0 is always far beyond HOI_LAI_MS.
        prefs(c).edit().putLong(K_CHUA_HO_TRO, if (co) System.currentTimeMillis() else 0L).apply()
    }

    /** Lần lưu nhớ bị từ chối gần nhất. Đọc xong XOÁ — dòng chỉ thoáng qua. */
    fun layLoiCuoi(c: Context): String? {
        val p = prefs(c)
        // The message is removed as soon as it is read, so a second call returns null.
        return p.getString(K_LOI_CUOI, null)?.also { p.edit().remove(K_LOI_CUOI).apply() }
    }

    /** Tải bộ nhớ từ máy chủ. Thành công → cache + xoá cờ chưa-hỗ-trợ; 404 → đặt cờ chưa-hỗ-trợ;
     * lỗi → (null, mô tả lỗi). */
    fun tai(c: Context): Pair<BoNhoThuKy?, String?> {
        val res = MayChu.boNho(c)
        val json = res.json()
        // A body with no "ok" field counts as success; only an explicit false is rejected.
        if (res.ok && json != null && json.optBoolean("ok", true)) {
            // A body that docBoNho cannot read still counts as success: empty memory is returned
            // and the raw JSON is cached.
            val bn = QuyTacThuKy.docBoNho(json) ?: BoNhoThuKy(emptyList(), emptyList(), "", null)
            KhoDem.luu(c, DEM_BO_NHO, json.toString())
            datChuaHoTro(c, false)
            return bn to null
        }
        if (res.ma == 404) { datChuaHoTro(c, true); return null to
            "Máy chủ chưa có Thư ký nhớ — chờ cập nhật máy chủ." }
        return null to GiaoDien.moTaLoi(res)
    }

    /** Sau ghi thành công: xoá gương 404 + thổi cache phản hồi vào (nếu có). */
    fun sauKhiGhi(c: Context, json: JSONObject?) {
        datChuaHoTro(c, false)
        json?.optJSONObject("bo_nho")?.let { KhoDem.luu(c, DEM_BO_NHO, it.toString()) }
    }

    // ── Ghi qua hàng thao tác ──────────────────────────────────────

    /** Xếp một dòng lưu nhớ vào hàng đồng bộ (DongBoOpWorker) — KHÔNG chờ trong chỗ gọi. */
    fun xep(c: Context, loai: String, noiDung: String) {
        DongBoOpWorker.xep(c.applicationContext, ThaoTac.boNho(loai, noiDung))
        NhatKy.i("bo-nho", "$loai: ${noiDung.take(60)}")
    }
}
