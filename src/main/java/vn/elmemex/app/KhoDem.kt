package vn.elmemex.app

import android.content.Context
import java.io.File
import org.json.JSONObject

// Bản lưu đệm trên máy — mỗi khóa một tệp riêng trong filesDir/dem/<khóa>.json.
// Cách ghi: ghi ra tệp tạm .tam rồi đổi tên — ngắt giữa chừng không làm hỏng bản cũ.
object KhoDem {

    // Bản lưu thô: thời điểm lưu (ms hệ thống) + đối tượng JSON.
    data class BanLuu(val luc: Long, val json: JSONObject)

    // Khoá cho các bản lưu.
    const val HOM_NAY = "hom_nay"
    const val TUAN_HIEN_TAI = "tuan_hien_tai"
    fun tuan(n: Int): String = "tuan_$n"

    /**
     * Replacement makes a.b and a/b share the key viec_a_b.
     */
    fun viec(ma: String): String = "viec_" + ma.replace(Regex("[^A-Za-z0-9_-]"), "_")
    fun thang(yyyyMm: String): String = "thang_$yyyyMm"

    // Khoá cho bản lưu văn bản — ký tự ngoài [A-Za-z0-9_-] trong mã đổi thành "_".
    fun vb(docId: String): String = "vb_" + docId.replace(Regex("[^A-Za-z0-9_-]"), "_")

    // Đọc lại mọi bản lưu có tên bắt đầu bằng tiền tố. Trả danh sách rỗng khi chưa có gì.
    fun docTheoTienTo(c: Context, tienTo: String): List<BanLuu> {
        // listFiles is null when the directory does not exist yet.
        val bang = File(c.applicationContext.filesDir, THU_MUC)
            .listFiles { x -> x.name.startsWith(tienTo) && x.name.endsWith(".json") }
            ?: return emptyList()
        // Files that fail to parse are dropped without notice.
        return bang.mapNotNull { t -> doc(c, t.name.removeSuffix(".json")) }
    }

    private const val THU_MUC = "dem"

    private fun tep(c: Context, khoa: String): File {
        val thu = File(c.applicationContext.filesDir, THU_MUC)
        thu.mkdirs()
        return File(thu, "$khoa.json")
    }

    // Lưu theo khoá. Dữ liệu là chuỗi JSON thô. Lỗi ghi chỉ ghi nhật ký, không ném ra.
    fun luu(c: Context, khoa: String, json: String) {
        try {
            val tep = tep(c, khoa)
            val tam = File(tep.parentFile, tep.name + ".tam")
            // JSONObject(json) throws on malformed input before anything is written, so the
            // existing copy stays as it was.
            val bao = JSONObject()
                .put("luc", System.currentTimeMillis())
                .put("du_lieu", JSONObject(json))
            tam.writeText(bao.toString(), Charsets.UTF_8)
            // renameTo's overwrite behaviour varies by platform; if it refuses, the old file is
            // deleted first, so a crash in between leaves only the .tam file.
            if (!tam.renameTo(tep)) {
                // Không đổi tên đè được: xoá bản cũ rồi đổi tên lại.
                tep.delete()
                tam.renameTo(tep)
            }
        } catch (e: Exception) {
            NhatKy.d("dem", "lưu đệm $khoa lỗi: ${e.message}")
        }
    }

    // Trả null khi chưa lưu (hoặc hỏng).
    fun doc(c: Context, khoa: String): BanLuu? = try {
        val tep = tep(c, khoa)
        if (!tep.exists()) null else {
            val bao = JSONObject(tep.readText(Charsets.UTF_8))
            // A missing luc reads as 0; a missing du_lieu throws and the call returns null.
            BanLuu(bao.optLong("luc"), bao.getJSONObject("du_lieu"))
        }
    } catch (e: Exception) { null }

    // Xoá mọi bản lưu.
    fun xoaHet(c: Context) { try { File(c.applicationContext.filesDir, THU_MUC).deleteRecursively() } catch (e: Exception) { } }

    // Dọn các tệp cũ hơn `giuNgay` ngày (theo giờ sửa tệp), kể cả tệp .tam còn sót.
    fun donCu(c: Context, giuNgay: Int = 45) {
        try {
            // With giuNgay = 45 the cutoff is 3,888,000,000 ms back, past Int range, hence the L
            // suffix.
            val mocCu = System.currentTimeMillis() - giuNgay * 86_400_000L
            var xoa = 0
            File(c.applicationContext.filesDir, THU_MUC).listFiles()?.forEach { t ->
                if (t.isFile && t.lastModified() < mocCu && t.delete()) xoa++
            }
            if (xoa > 0) NhatKy.i("dem", "dọn $xoa bản lưu cũ hơn $giuNgay ngày")
        } catch (e: Exception) {
            NhatKy.d("dem", "dọn bản lưu lỗi: ${e.message}")
        }
    }
}
