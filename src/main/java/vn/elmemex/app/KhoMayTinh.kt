package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Bộ nhớ thẻ PC + theo dõi.
 *
 *   • Tải `/api/may-tinh-cua-toi` định kỳ (~mỗi 45s) → lưu SharedPreferences để app mở là có ngay.
 *   • `apTin` đè lên bản đang lưu bằng tin `nd` mới nhận — UI phản ứng ngay.
 *
 * Vòng theo dõi chạy trên Dispatchers.IO; ghi lên SharedPreferences rồi `TinHieu.bao()` để UI vẽ lại.
 */
object KhoMayTinh {

    private const val CO_MS = 60 * 60 * 1000L // cờ "máy chủ chưa hỗ trợ" → bỏ gọi /may-tinh-cua-toi 1 giờ
    private const val HIEN_DIEN_KEY = "_tu_hien_dien" // cờ: thẻ PC lấy từ Kênh A (không phải /may-tinh-cua-toi)
    private val nen = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var vong: Job? = null

    private fun sp(c: Context) =
        c.applicationContext.getSharedPreferences("may_tinh", Context.MODE_PRIVATE)

    /** Trạng thái đã lưu trên máy (có thể rỗng). */
    fun daLuu(c: Context): TrangThaiPc? {
        val s = sp(c).getString("tt", null)
        if (s != null) {
            try {
                val j = JSONObject(s)
                // Thẻ lấy từ hiện diện: dựng lại từ hiện diện + đè tin
                return if (j.optBoolean(HIEN_DIEN_KEY, false)) {
                    // If the saved presence is missing or unusable, this returns null straight
                    // away; it does not fall through to the rebuild at the end.
                    val d = KenhAWord.hienDienDaLuu(c) ?: return null
                    val tt = QuyTacMayTinh.tuHienDien(d) ?: return null
                    j.optJSONObject("_tin")?.let { QuyTacMayTinh.apTin(tt, it) } ?: tt
                } else {
                    // A stored reply that no longer parses also returns null here, with no
                    // presence fallback.
                    val tt = QuyTacMayTinh.docMayTinhCuaToi(j) ?: return null
                    // có tin gần nhất → đè lên
                    j.optJSONObject("_tin")?.let { QuyTacMayTinh.apTin(tt, it) } ?: tt
                }
            } catch (_: Exception) { }
        }
        // chưa lưu hoặc bản lưu hỏng → dựng từ hiện diện đã lưu
        return KenhAWord.hienDienDaLuu(c)?.let { QuyTacMayTinh.tuHienDien(it) }
    }

    /** Lúc tải tin gần nhất — 0 nếu chưa. */
    fun lucTai(c: Context): Long = sp(c).getLong("luc", 0L)

    /** Tải về rồi lưu; trả trạng thái mới (lỗi → bản đã lưu; chưa cấu hình → null). */
    fun tai(c: Context): TrangThaiPc? {
        if (!CaiDat.daCauHinh(c)) return null
        // One timestamp serves both the one-hour throttle check and the "luc" value. With no flag
        // stored, now minus 0 always passes the check.
        val nay = System.currentTimeMillis()
        // máy chủ cũ chưa có /may-tinh-cua-toi → bớt gọi 1 giờ rồi thử lại; hiện diện thì hỏi mỗi lần
        if (nay - sp(c).getLong("chua_ho_tro_luc", 0L) >= CO_MS) {
            val res = MayChu.mayTinhCuaToi(c)
            val j = res.json()
            val tt = if (res.ok) QuyTacMayTinh.docMayTinhCuaToi(j) else null
            if (tt != null) {
                // The raw reply is stored so daLuu can parse it again. Clearing the flag lets a
                // later 404 start a fresh hour.
                sp(c).edit().putString("tt", j!!.toString()).putLong("luc", nay).remove("chua_ho_tro_luc").apply()
                TinHieu.bao()
                return tt
            }
            val ma = j?.chuoi("loi") ?: ""
            // Only a 404 with a blank error code or one of these two codes counts as
            // "unsupported". Any other failure returns the stored state without setting the flag,
            // so the endpoint is tried again next round.
            if (res.ma != 404 || (ma.isNotBlank() && ma != "khong_tim_thay" && ma != "khong_co_trang")) return daLuu(c)
            sp(c).edit().putLong("chua_ho_tro_luc", nay).apply()
            NhatKy.i("may-tinh", "máy chủ chưa có /api/may-tinh-cua-toi (404) — dùng hiện diện Kênh")
        }
        // dựng thẻ PC từ Kênh A hiện diện
        val d = KenhAWord.taiHienDien(c) ?: return daLuu(c) // cả hiện diện cũng không tải → rơi về đã lưu
        // đánh dấu: thẻ này lấy từ hiện diện → dựng lại đúng kiểu khi đọc đã lưu
        sp(c).edit().putString("tt", JSONObject().put(HIEN_DIEN_KEY, true).toString())
            .putLong("luc", nay).apply()
        // "tt" now holds only the marker, so any earlier `_tin` overlay is dropped. daLuu then
        // rebuilds from the saved presence.
        TinHieu.bao()
        return QuyTacMayTinh.tuHienDien(d)
    }

    /** Nhận tin `nd` → đè lên lưu trên máy → UI hiện ngay. */
    @Throws(JSONException::class)
    fun apTin(c: Context, nd: JSONObject) {
        // Unreadable stored JSON starts over from an empty object, keeping only the new overlay.
        val cu = try { JSONObject(sp(c).getString("tt", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        // Without "may" and without the marker, daLuu would try to parse this as a server reply.
        // The marker sends it down the presence path.
        if (!cu.has("may") && !cu.optBoolean(HIEN_DIEN_KEY, false)) cu.put(HIEN_DIEN_KEY, true) // cần dấu → dựng lại đúng khi đọc đã lưu
        cu.put("_tin", nd)
        sp(c).edit().putString("tt", cu.toString()).apply()
        TinHieu.bao()
    }

    /** Xoá sạch cache thẻ máy (SP "may_tinh"). */
    fun xoaHet(c: Context) { sp(c).edit().clear().apply() }

    /** Bắt đầu vòng theo dõi (tải định kỳ ~mỗi 45s). */
    fun batDauTheoDoi(c: Context) {
        // Only one loop runs at a time; further calls while it is active do nothing.
        if (vong?.isActive == true) return
        // The loop holds only the application context, never the caller's.
        val app = c.applicationContext
        vong = nen.launch {
            while (true) {
                // Errors are caught per round so the loop keeps running. delay sits outside the
                // try, so cancelling still ends the loop.
                try {
                    if (CaiDat.daCauHinh(app)) { tai(app); KhoXacNhan.tai(app) } // máy tính + xác nhận chờ
                } catch (e: Exception) {
                    NhatKy.d("may-tinh", "tải lỗi: ${e.message}")
                }
                delay(45_000L)
            }
        }
    }

    fun dung() { vong?.cancel(); vong = null }
}
