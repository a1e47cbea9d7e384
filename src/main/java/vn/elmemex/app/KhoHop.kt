/*
 * Persists meeting-mode state in the private "hop" SharedPreferences as JSON. One object holds the
 * session being recorded, and three arrays hold pending segments, markers and endings. Each queue
 * write reads the whole array, edits it in memory and rewrites it with a synchronous commit, all
 * inside the shared lock. Segments are removed by (hop_id, stt), markers by a set of ma values,
 * and endings by hop_id, where a newer ending replaces the older one for the same meeting.
 */
package vn.elmemex.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kho trạng thái của Chế độ Họp: phiên đang ghi và các đoạn/mốc/kết thúc đang chờ,
 * lưu trong SharedPreferences "hop".
 */
object KhoHop {

    /**
     * Shared monitor held across each read-modify-write, so two concurrent appends in this process
     * cannot both read the old array and lose one entry.
     */
    private val khoa = Any()
    private fun sp(c: Context) = c.getSharedPreferences("hop", Context.MODE_PRIVATE)

    /** Thư mục riêng của một họp (tạo nếu chưa có). */
    fun thuMuc(c: Context, hopId: String): File =
        File(c.filesDir, "hop/$hopId").apply { mkdirs() }

    // --- Phiên đang ghi -------------------------------------------------------------

    data class DangHop(
        val hopId: String,
        val ten: String,
        val nguoiNoi: List<String>,
        val batDauMs: Long,
        val sttKeTiep: Int = 1,   // STT của đoạn kế tiếp
        val daGhiMs: Long = 0,    // số ms đã ghi
    )

    fun dang(c: Context): DangHop? = synchronized(khoa) {
        val s = sp(c).getString("dang", null) ?: return null
        /**
         * Stored text that is not a valid JSON object is treated as no session instead of
         * throwing.
         */
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        /**
         * Missing fields fall back to defaults: sttKeTiep to 1, batDauMs and daGhiMs to 0, and
         * speakers to an empty list.
         */
        DangHop(
            o.chuoi("hop_id"), o.chuoi("ten"),
            o.optJSONArray("nguoi_noi")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                ?: emptyList(),
            o.optLong("bat_dau"), o.optInt("stt_ke_tiep", 1), o.optLong("da_ghi_ms"),
        )
    }

    /** null = xoá. Dùng commit() để ghi đồng bộ. */
    fun datDang(c: Context, d: DangHop?): Boolean = synchronized(khoa) {
        // commit() writes synchronously and returns whether the write succeeded, and that result
        // is returned to the caller.
        sp(c).edit().apply {
            if (d == null) remove("dang") else putString("dang", JSONObject().apply {
                put("hop_id", d.hopId); put("ten", d.ten)
                put("nguoi_noi", JSONArray(d.nguoiNoi)); put("bat_dau", d.batDauMs)
                put("stt_ke_tiep", d.sttKeTiep); put("da_ghi_ms", d.daGhiMs)
            }.toString())
        }.commit()
    }

    // --- Sọt chờ (mỗi loại một mảng JSON) --------------------------------------------

    private fun mang(c: Context, k: String): JSONArray =
        runCatching { JSONArray(sp(c).getString(k, "[]")) }.getOrDefault(JSONArray())

    /**
     * Replaces the stored array under key k with exactly the given list.
     */
    private fun ghiMang(c: Context, k: String, a: List<JSONObject>) {
        sp(c).edit().putString(k, JSONArray(a).toString()).commit()
    }

    /**
     * Elements that are not JSON objects are skipped, so they vanish on the next rewrite.
     */
    private fun JSONArray.ds(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    // Đoạn chờ. Khoá xoá: (hop_id, stt).
    data class DoanCho(val hopId: String, val stt: Int, val tep: String,
        val batDauMs: Long, val doDaiMs: Long, val loai: String)

    fun themDoan(c: Context, d: DoanCho) = synchronized(khoa) {
        /**
         * Appends with no duplicate check, so adding the same (hop_id, stt) twice keeps two
         * entries, and boDoan removes both.
         */
        ghiMang(c, "doan", mang(c, "doan").ds() + JSONObject().apply {
            put("hop_id", d.hopId); put("stt", d.stt); put("tep", d.tep)
            put("bat_dau_ms", d.batDauMs); put("do_dai_ms", d.doDaiMs); put("loai", d.loai)
        })
    }

    fun dsDoan(c: Context): List<DoanCho> = synchronized(khoa) {
        mang(c, "doan").ds().map {
            DoanCho(it.chuoi("hop_id"), it.optInt("stt"), it.chuoi("tep"),
                it.optLong("bat_dau_ms"), it.optLong("do_dai_ms"), it.chuoi("loai"))
        }
    }

    /**
     * Removes every entry matching both hopId and stt; if nothing matches, the array is rewritten
     * unchanged.
     */
    fun boDoan(c: Context, hopId: String, stt: Int) = synchronized(khoa) {
        ghiMang(c, "doan", mang(c, "doan").ds()
            .filterNot { it.chuoi("hop_id") == hopId && it.optInt("stt") == stt })
    }

    // Mốc chờ. Khoá xoá: ma.
    data class MocCho(val hopId: String, val ma: String, val lucMs: Long,
        val loai: String, val giaTri: String?)

    fun themMoc(c: Context, m: MocCho) = synchronized(khoa) {
        ghiMang(c, "moc", mang(c, "moc").ds() + JSONObject().apply {
            put("hop_id", m.hopId); put("ma", m.ma); put("luc_ms", m.lucMs)
            // A null giaTri is stored as JSON null instead of being omitted.
            put("loai", m.loai); put("gia_tri", m.giaTri ?: JSONObject.NULL)
        })
    }

    fun dsMoc(c: Context): List<MocCho> = synchronized(khoa) {
        mang(c, "moc").ds().map {
            MocCho(it.chuoi("hop_id"), it.chuoi("ma"), it.optLong("luc_ms"),
                it.chuoi("loai"), it.chuoiHoacNull("gia_tri"))
        }
    }

    /**
     * Drops every marker whose ma is in the set; an empty set removes nothing.
     */
    fun boMoc(c: Context, ma: Set<String>) = synchronized(khoa) {
        ghiMang(c, "moc", mang(c, "moc").ds().filterNot { it.chuoi("ma") in ma })
    }

    // Kết thúc chờ: mỗi họp một bản ghi (bản mới thay bản cũ); thongQua có thể null.
    data class KetThucCho(val hopId: String, val soDoan: Int, val thongQua: Boolean?)

    fun themKetThuc(c: Context, k: KetThucCho) = synchronized(khoa) {
        /**
         * Removes any ending for the same hopId before appending, so each meeting has at most one.
         * For example, adding (A, 3, null) and then (A, 5, true) leaves only (A, 5, true), now at
         * the array's end.
         */
        ghiMang(c, "ket_thuc", mang(c, "ket_thuc").ds()
            .filterNot { it.chuoi("hop_id") == k.hopId } + JSONObject().apply {
            put("hop_id", k.hopId); put("so_doan", k.soDoan)
            put("thong_qua", k.thongQua ?: JSONObject.NULL)
        })
    }

    fun dsKetThuc(c: Context): List<KetThucCho> = synchronized(khoa) {
        mang(c, "ket_thuc").ds().map {
            // isNull is true for a missing or JSON-null field, which keeps thongQua null instead
            // of turning it into false.
            KetThucCho(it.chuoi("hop_id"), it.optInt("so_doan"),
                if (it.isNull("thong_qua")) null else it.optBoolean("thong_qua"))
        }
    }

    fun boKetThuc(c: Context, hopId: String) = synchronized(khoa) {
        ghiMang(c, "ket_thuc", mang(c, "ket_thuc").ds().filterNot { it.chuoi("hop_id") == hopId })
    }

    /** Số đoạn đang chờ của một họp. */
    fun soDoanCho(c: Context, hopId: String): Int =
        dsDoan(c).count { it.hopId == hopId }
}
