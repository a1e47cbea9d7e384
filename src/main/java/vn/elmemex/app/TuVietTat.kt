package vn.elmemex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Bảng từ viết tắt và thu viết tắt mới gặp.
 *
 *  - Khi chuẩn câu, viết tắt nào bảng báo là MỚI được ghi vào `viet_tat_moi.json` (tối đa 100).
 *  - Tối đa 6 giờ một lần (trừ khi ép): tải bảng mới từ máy chủ [MayChu.tuVietTat],
 *    rồi gửi danh sách viết tắt mới lên máy chủ [MayChu.baoVietTatMoi].
 */
object TuVietTat {

    private const val TOI_DA_CHO = 100
    private const val TEP_TAI    = "tu_viet_tat.json"
    private const val TEP_MOI    = "viet_tat_moi.json"

    /** Nhịp tải bảng từ máy chủ — 6 giờ / lần. */
    private const val NHIP_TAI_MS = 6 * 60 * 60 * 1000L

    // —————————————————————————————— Nạp bảng ——————————————————————————————

    /**
     * Đọc bảng đóng kèm APK và bảng đã tải về; dùng bảng tải về nếu phiên bản (10 ký tự đầu) không cũ hơn.
     * Lưu vào [DocChuan.hienTai].
     */
    fun nap(c: Context): DocChuan.BoDoc? {
        // Fast path with no lock. The check is repeated inside the lock so that only one thread
        // reads the files and sets the table.
        DocChuan.hienTai?.let { return it }
        synchronized(khoa) {
            DocChuan.hienTai?.let { return it }
            val appC = c.applicationContext

            val dongKem = try {
                appC.assets.open(TEP_TAI).bufferedReader().use { it.readText() }
            } catch (e: Exception) { NhatKy.w("viet-tat", "không đọc được bảng đóng kèm", e); null }
            var bo = DocChuan.tuJson(dongKem)

            val taiVe = try {
                File(appC.filesDir, TEP_TAI).takeIf { it.exists() }?.readText()
            } catch (e: Exception) { null }
            val boTai = taiVe?.let { DocChuan.tuJson(it) }

            if (boTai != null && boTai.phienBan != bo?.phienBan) {
                // Only the first 10 characters of each version are compared, as plain strings. An
                // equal prefix lets the downloaded table win. If there is no bundled table, the
                // comparison is against "", so any downloaded table wins.
                if (boTai.phienBan.take(10) >= (bo?.phienBan?.take(10) ?: "")) bo = boTai
            }

            DocChuan.hienTai = bo
            NhatKy.i("viet-tat", "bảng từ viết tắt ${bo?.phienBan ?: "(không có)"}")
            return bo
        }
    }

    // —————————————————————————————— Dùng + thu từ lạ ——————————————————————————————

    /**
     * Chuẩn câu theo bảng, đồng thời thu các viết tắt mới gặp → ghi danh sách mới.
     *  Lỗi khi ghi không ảnh hưởng câu trả về.
     */
    fun doc(c: Context, cau: String): String {
        val thanhPhay = DocChuan.ngoacThanhPhay(cau)
        val bo = nap(c) ?: return thanhPhay
        val moi = mutableSetOf<String>()

        val ketQua = try {
            bo.chuan(thanhPhay) { moi.add(it) }
        } catch (e: Exception) { NhatKy.w("viet-tat", "chuẩn câu lỗi", e); thanhPhay }

        if (moi.isNotEmpty()) {
            try { ghiMoi(c, moi.toList(), cau) } catch (e: Exception) { /* không để lỗi ghi làm hỏng luồng chính */ }
        }
        return ketQua.ifBlank { thanhPhay }
    }

    /** Ghi từ viết tắt LẠ vào `viet_tat_moi.json` (tối đa [TOI_DA_CHO], bỏ trùng). */
    private fun ghiMoi(c: Context, ds: List<String>, viDu: String) {
        synchronized(khoa) {
            val tep = File(c.applicationContext.filesDir, TEP_MOI)
            // A missing or unparsable file starts from an empty object, so any entries already in
            // it are overwritten on write.
            val goc = try { JSONObject(tep.readText()) } catch (e: Exception) { JSONObject() }
            val mang = goc.optJSONArray("ds") ?: JSONArray()
            val daCo = (0 until mang.length()).mapNotNull { mang.optJSONObject(it)?.optString("viet_tat") }.toSet()
            for (vt in ds) {
                if (vt in daCo) continue
                // The limit counts entries already in the file. Once it reaches 100, new
                // abbreviations are silently dropped until a send clears some.
                if (mang.length() >= TOI_DA_CHO) break
                mang.put(JSONObject().put("viet_tat", vt).put("vi_du", viDu.take(200)))
            }
            tep.writeText(goc.put("ds", mang).toString())
        }
    }

    // ———————————————————————————— Đồng bộ lên & xuống máy chủ (mỗi 6 giờ) ————————————————————————————

    @Volatile private var lanTai = 0L

    /**
     * Gọi ở nền. Chưa đủ 6 giờ từ lần trước (và không ép) thì bỏ qua. Tải bảng mới từ máy chủ,
     *  rồi gửi danh sách từ MỚI đang ghi và XÓA khỏi `viet_tat_moi.json` những gì đã gửi thành công
     *  (giữ lại phần ghi thêm trong lúc gửi). Mỗi bước tự bỏ nếu lỗi, lần sau gửi lại.
     */
    fun dongBo(c: Context, ep: Boolean = false) {
        val appC = c.applicationContext
        if (!CaiDat.daCauHinh(appC)) return

        val bayGio = System.currentTimeMillis()
        if (!ep && bayGio - lanTai < NHIP_TAI_MS) return
        // The time is recorded before any network call, so a failed attempt also waits the full 6
        // hours unless forced. Because it lives only in memory, the first call after process start
        // always runs.
        lanTai = bayGio

        // ——— Tải bảng từ máy chủ ———
        val hienTai = nap(appC)
        try {
            val dap = MayChu.tuVietTat(appC, hienTai?.phienBan ?: "")
            val j = dap.json()
            // A "moi_nhat" reply means the current table is up to date. Otherwise the whole reply
            // body must itself parse as a table.
            if (dap.ok && j != null && !j.optBoolean("moi_nhat", false)) {
                DocChuan.tuJson(j.toString())?.let { bo ->
                    File(appC.filesDir, TEP_TAI).writeText(j.toString())
                    // The server's table replaces the current one directly, without the
                    // version-prefix check used when loading.
                    DocChuan.hienTai = bo
                    NhatKy.i("viet-tat", "đã tải bảng từ viết tắt mới ${bo.phienBan}")
                }
            }
        } catch (e: Exception) { NhatKy.d("viet-tat", "tải bảng lỗi: ${e.message}") }

        // ——— Gửi từ MỚI để máy chủ cập nhật ———
        try {
            val tep = File(appC.filesDir, TEP_MOI)
            if (!tep.exists()) return
            val mang = JSONObject(tep.readText()).optJSONArray("ds") ?: return
            if (mang.length() == 0) return

            // CHỤP đúng nhóm từ sẽ gửi — để sau gửi xong chỉ xóa chúng, giữ phần ghi thêm trong lúc chờ
            val dangGui = JSONArray().also { j -> for (i in 0 until minOf(50, mang.length())) j.put(mang.get(i)) }
            val dap = MayChu.baoVietTatMoi(appC, JSONObject().put("tu", dangGui))
            if (dap.ok) synchronized(khoa) {
                // The file is re-read under the lock because doc may have appended entries while
                // the request was in flight. Entries are removed by abbreviation, so a newly added
                // entry with an already-sent abbreviation is also removed.
                val hienNay = try { JSONObject(tep.readText()).optJSONArray("ds") } catch (e: Exception) { null } ?: JSONArray()
                val daGui = (0 until dangGui.length()).mapNotNull { dangGui.optJSONObject(it)?.optString("viet_tat") }.toSet()
                val conLai = JSONArray()
                for (i in 0 until hienNay.length()) {
                    val m = hienNay.optJSONObject(i) ?: continue
                    if (m.optString("viet_tat") !in daGui) conLai.put(m)
                }
                tep.writeText(JSONObject().put("ds", conLai).toString())
                NhatKy.i("viet-tat", "đã báo máy chủ ${dangGui.length()} viết tắt mới gặp")
            }
        } catch (e: Exception) { NhatKy.d("viet-tat", "gửi viết tắt mới lỗi: ${e.message}") }
    }

    private val khoa = Any()
}
