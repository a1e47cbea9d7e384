package vn.elmemex.app

import android.content.Context
import org.json.JSONObject

/**
 * Kho mô hình AI — tải danh mục từ máy chủ, lưu xuống máy (SharedPreferences) để mở là có ngay.
 *
 *   • [tai] — lấy từ máy chủ. Có bộ nhớ đệm chống hỏi dồn (≤ ~1 lần/giờ, trừ khi [ep]).
 *     Lỗi mạng/máy chủ → giữ bản đã lưu. 404 → đánh dấu "chưa hỗ trợ" để ẩn mục. Gọi nền!
 *   • [luu] — chọn mô hình dùng → trả thông điệp lỗi cho người dùng (null = ổn).
 */
object KhoMoHinh {

    private const val DEM_MS = 60L * 60L * 1000L // chống hỏi dồn ≤ ~1 lần/giờ
    private const val CO_MS = 24L * 60L * 60L * 1000L // cờ "máy chủ chưa hỗ trợ" → ẩn mục 1 NGÀY

    private fun sp(c: Context) =
        c.applicationContext.getSharedPreferences("mo_hinh", Context.MODE_PRIVATE)

    /** Danh sách đã lưu trên máy (có thể null) — dựng lại từ JSON lưu để mở là có ngay (không chờ tải). */
    fun daLuu(c: Context): DsMoHinh? = try {
        sp(c).getString("ds", null)?.let { QuyTacMoHinh.doc(JSONObject(it)) }
    } catch (e: Exception) { null }

    /** Máy chủ đã trả 404 (chưa có API chọn mô hình) trong ~1 NGÀY gần đây? UI đọc qua hàm này để ẩn mục. */
    fun chuaHoTro(c: Context): Boolean =
        System.currentTimeMillis() - sp(c).getLong("chua_ho_tro_luc", 0L) < CO_MS

    /**
     * Lấy danh sách mô hình từ máy chủ — bộ nhớ đệm đọc ngay, chỉ hỏi khi quá [DEM_MS]
     * (trừ khi [ep]). Gọi nền. Lỗi/không có máy chủ → giữ bản đã lưu.
     */
    fun tai(c: Context, ep: Boolean = false): DsMoHinh? {
        val nay = System.currentTimeMillis()
        val s = sp(c)
        // Negative differences (clock set back) fall outside 0 until DEM_MS, so they force a
        // fetch. Example: saved 10:00, now 10:30 → 30 min, cache used.
        if (!ep && nay - s.getLong("luc", 0L) in 0 until DEM_MS) return daLuu(c) // còn mới → dùng bộ nhớ đệm
        // When not configured, the cache is returned even if stale.
        if (!CaiDat.daCauHinh(c)) return daLuu(c)
        val ph = MayChu.moHinhAi(c)
        val j = ph.json()
        val ds = if (ph.ok) QuyTacMoHinh.doc(j) else null
        if (ds != null) {
            s.edit().putString("ds", j!!.toString()).putLong("luc", nay).remove("chua_ho_tro_luc").apply()
            return ds
        }
        // 404 → dấu "chưa hỗ trợ" → ẩn mục; bỏ bản đã lưu.
        val ma = j?.chuoi("loi") ?: ""
        // A 404 with any other error code falls through and keeps the stored list.
        if (ph.ma == 404 && (ma.isBlank() || ma == "khong_tim_thay" || ma == "khong_co_trang")) {
            // Removing "ds" makes daLuu return null. chuaHoTro stays true for 24 hours.
            s.edit().putLong("chua_ho_tro_luc", nay).remove("ds").apply()
            NhatKy.i("ai", "máy chủ chưa có chọn mô hình (404) — ẩn 1 ngày")
            return null
        }
        return daLuu(c)
    }

    /** Chọn mô hình dùng cho lượt sau → thông điệp lỗi người-đọc-được, hoặc null nếu ổn. */
    fun luu(c: Context, id: String): String? {
        val ph = MayChu.luuMoHinhAi(c, QuyTacMoHinh.thanLuu(id))
        if (ph.ok) {
            val j = ph.json()
            // A missing body or missing "ok" counts as success; only an explicit ok:false fails.
            if (j == null || j.optBoolean("ok", true)) {
                NhatKy.i("ai", "chọn mô hình của tôi: ${id.ifBlank { "tự động" }}")
                // The forced reload skips the one-hour cache and makes a network call on the
                // caller's thread.
                tai(c, true) // cập nhật bộ nhớ đệm để màn hiện đúng ngay
                return null
            }
        }
        val j = ph.json()
        // "thong_diep" is preferred, then "chi_tiet"; blank values are skipped before the generic
        // description.
        val msg = (j?.chuoi("thong_diep")?.trim()?.ifBlank { null }
            ?: j?.chuoi("chi_tiet")?.trim()?.ifBlank { null }
            ?: "")
        if (msg.isNotBlank()) return msg
        return GiaoDien.moTaLoi(ph)
    }

    /** Xoá sạch dữ liệu đã lưu. */
    fun xoaHet(c: Context) { sp(c).edit().clear().apply() }
}
