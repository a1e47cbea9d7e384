package vn.elmemex.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nơi LƯU nhắc. Hai loại tệp + bộ đánh-dấu:
 *
 *   • SỔ NHẮC (`filesDir/nhac.json`).
 *   • KHO HOÃN (`filesDir/nhac_hoan.json`).
 *   • ĐÁNH-DẤU (SharedPreferences): bộ id đã hẹn; id → mốc đã báo.
 *
 * Mọi thay đổi tệp đi qua một tiện ích nguyên-tử duy nhất [ghiTep] (ghi `<file>.tam` rồi đổi tên) và
 * một khoá [khoa] duy nhất.
 *
 * Lỗi đọc/tệp hỏng → coi như rỗng + ghi NhatKy.
 */
object KhoNhac {

    /**
     * The shared lock covers the files and the "da_bao" map; daHen and datDaHen do not take it.
     */
    private val khoa = Any()

    private fun tep(c: Context, ten: String) = File(c.applicationContext.filesDir, ten)
    private fun sp(c: Context) =
        c.applicationContext.getSharedPreferences("kho_nhac", Context.MODE_PRIVATE)

    // ——— Nguyên tử: ghi `.tam` rồi đổi tên ———
    private fun ghiTep(f: File, noiDung: String) {
        // The temp file sits beside the target, so the rename stays within one directory.
        val tam = File(f.parentFile, f.name + ".tam")
        tam.writeText(noiDung, Charsets.UTF_8)
        // If the first rename fails, the target is deleted and the rename tried once more.
        if (!tam.renameTo(f)) { f.delete(); tam.renameTo(f) } // đổi tên thất bại → xoá đích rồi thử lại
    }

    // ——— Tệp danh sách {luc_ghi, nhac:[…]} — đọc được cả dạng cũ (mảng trần) ———
    private fun docDs(f: File): List<Nhac> = try {
        if (!f.exists()) emptyList() else {
            val s = f.readText(Charsets.UTF_8).trim()
            // A leading "{" means the {luc_ghi, nhac} form. Anything else is read as the older
            // bare array.
            val arr = if (s.startsWith("{")) JSONObject(s).optJSONArray("nhac") else JSONArray(s)
            Nhac.dsTuJson(arr)
        }
    } catch (e: Exception) { NhatKy.w("kho-nhac", "đọc ${f.name} lỗi", e); emptyList() }

    private fun ghiDs(f: File, ds: List<Nhac>) {
        val arr = JSONArray(); ds.forEach { arr.put(it.toJson()) }
        val goc = JSONObject().put("luc_ghi", System.currentTimeMillis()).put("nhac", arr)
        ghiTep(f, goc.toString())
    }

    // ——— SỔ NHẮC ———
    /** Ghi nguyên DANH SÁCH vào sổ nhắc (nguyên tử). */
    fun luu(c: Context, ds: List<Nhac>) = synchronized(khoa) { ghiDs(tep(c, "nhac.json"), ds) }
    fun doc(c: Context): List<Nhac> = synchronized(khoa) { docDs(tep(c, "nhac.json")) }

    // ——— KHO HOÃN ———
    fun docHoan(c: Context): List<Nhac> = synchronized(khoa) { docDs(tep(c, "nhac_hoan.json")) }
    /** Thêm 1 mục hoãn; bỏ mục cùng gốc id (phần trước '~') và mục cũ quá 24 giờ. */
    fun themHoan(c: Context, n: Nhac) = synchronized(khoa) {
        val tep = tep(c, "nhac_hoan.json")
        val nay = System.currentTimeMillis()
        // Example: "abc~3" → "abc". Any earlier entry with the same base is replaced by n.
        val gocId = n.id.substringBefore('~')
        val sach = docDs(tep).filter {
            // Entries older than 24 h (86,400,000 ms) are dropped on every add.
            it.id.substringBefore('~') != gocId && it.lucMs > nay - 86_400_000L
        } + n
        ghiDs(tep, sach)
    }
    fun xoaHoan(c: Context, id: String) = synchronized(khoa) {
        val tep = tep(c, "nhac_hoan.json")
        val cu = docDs(tep)
        val moi = cu.filterNot { it.id == id }
        // The file is rewritten only when something was actually removed.
        if (moi.size != cu.size) ghiDs(tep, moi)
    }

    // ——— ĐÁNH-DẤU ĐÃ HẸN ———
    fun daHen(c: Context): Set<String> = sp(c).getStringSet("da_hen", emptySet())?.toSet() ?: emptySet()
    fun datDaHen(c: Context, ids: Set<String>) =
        sp(c).edit().putStringSet("da_hen", HashSet(ids)).apply()

    // ——— ĐÁNH-DẤU ĐÃ BÁO — id → lần báo gần nhất ———
    private const val HAN_DAU = 8 * 24 * 3600_000L // mốc quá HAN_DAU bị xoá khi ghi

    private fun docDaBao(c: Context): JSONObject = try {
        JSONObject(sp(c).getString("da_bao", "{}") ?: "{}")
    } catch (e: Exception) { JSONObject() }

    /** Đã báo id này chưa? (mốc quá [HAN_DAU] bị xoá ở lần ghi sau). */
    fun daBao(c: Context, id: String): Boolean = synchronized(khoa) {
        // No age check here: an entry past HAN_DAU still counts until the next ghiDaBao prunes it.
        docDaBao(c).has(id)
    }

    /** Ghi mốc BÁO id lúc-nay. */
    fun ghiDaBao(c: Context, id: String) = synchronized(khoa) {
        val o = docDaBao(c)
        val nay = System.currentTimeMillis()
        // Dọn mốc quá HAN_DAU + thêm id → không tích luỹ.
        val cat = ArrayList<String>() // gom rồi mới remove — tránh sửa trong lúc duyệt
        val keys = o.keys()
        // 8 days = 691,200,000 ms. A missing or non-numeric value reads as 0 and is pruned.
        while (keys.hasNext()) { val k = keys.next(); if (nay - o.optLong(k, 0L) > HAN_DAU) cat.add(k) }
        for (k in cat) o.remove(k)
        // Put after pruning, so the current id is never removed by this pass.
        o.put(id, nay)
        sp(c).edit().putString("da_bao", o.toString()).apply()
    }

    /** Xoá SẠCH sổ nhắc, kho hoãn và đánh-dấu. */
    fun xoaHet(c: Context) = synchronized(khoa) {
        tep(c, "nhac.json").delete()
        tep(c, "nhac_hoan.json").delete()
        sp(c).edit().clear().apply()
    }
}
