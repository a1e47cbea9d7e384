package vn.elmemex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Đẩy hàng chờ lên máy chủ — chạy khi có mạng (do [TaiHopWorker] bấm chuông).
 *
 *  Thứ tự gửi: mốc → đoạn → kết thúc. */
object TaiHop {

    // Khoá để hai lượt gửi không chạy cùng lúc.
    private val dangGui = Any()

    /** Băm SHA-256 của tệp, dạng hex thường. */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { s ->
            val bs = ByteArray(65536)
            while (true) {
                val n = s.read(bs)
                if (n < 0) break
                md.update(bs, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives a
        // 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Gửi hết hàng chờ. `true` nếu hàng chờ SẠCH — mà "sạch" không đồng nghĩa "đã lên".
     *
     * Máy chủ từ chối vĩnh viễn (4xx trừ 401/402/408/429) → rút khỏi hàng chờ.
     * Lỗi khác → giữ lại, lần sau gửi tiếp.
     */
    fun guiHet(c: Context): Boolean = synchronized(dangGui) { guiHetBenTrong(c) }

    /**
     * The lock is held through every network call, so a second caller waits until this pass ends.
     */
    private fun guiHetBenTrong(c: Context): Boolean {
        // Gộp mốc theo hồ sơ, mỗi hồ sơ một lần gọi.
        for ((hopId, mocs) in KhoHop.dsMoc(c).groupBy { it.hopId }) {
            val body = JSONObject().put("moc", JSONArray(mocs.map {
                JSONObject()
                    .put("ma", it.ma).put("luc_ms", it.lucMs)
                    .put("loai", it.loai).put("gia_tri", it.giaTri ?: JSONObject.NULL)
            }))
            val r = MayChu.hop(c, "/api/hop/$hopId/moc", "POST", body)
            // Milestones are dropped on success or on a permanent rejection. Otherwise the whole
            // batch for this record stays queued and is resent together.
            if (r.ok || boDuoc(r.ma)) KhoHop.boMoc(c, mocs.map { it.ma }.toSet())
        }

        for (p in KhoHop.dsDoan(c)) {
            val f = File(p.tep)
            // A missing or empty file cannot be uploaded, so its entry is dropped without a
            // request.
            if (!f.exists() || f.length() == 0L) { KhoHop.boDoan(c, p.hopId, p.stt); continue }
            val r = MayChu.guiTep(
                c, "/api/hop/${p.hopId}/doan/${p.stt}", "PUT", f, p.loai,
                mapOf("x-sha256" to sha256(f),
                      "x-bat-dau-ms" to p.batDauMs.toString(),
                      "x-do-dai-ms" to p.doDaiMs.toString())
            )
            // Lỗi tạm thời: ngừng gửi đoạn, để lần sau.
            if (!r.ok && !boDuoc(r.ma)) break
            // 4xx vĩnh viễn → rút khỏi hàng chờ (và XOÁ tệp).
            if (!r.ok) NhatKy.w("hop", "đoạn ${p.stt} của ${p.hopId} bị máy chủ từ chối ${r.ma} ${r.loi()} — bỏ")
            // Reached on success or on a permanent rejection. The queue entry is removed first,
            // then the file is deleted.
            KhoHop.boDoan(c, p.hopId, p.stt)
            f.delete()
        }

        // The break above only leaves the segment loop, so end markers are still posted while
        // segments remain queued.
        for (k in KhoHop.dsKetThuc(c)) {
            val body = JSONObject().put("so_doan", k.soDoan)
                .put("thong_qua", k.thongQua ?: JSONObject.NULL)
            val r = MayChu.hop(c, "/api/hop/${k.hopId}/ket-thuc", "POST", body)
            if (r.ok || boDuoc(r.ma)) KhoHop.boKetThuc(c, k.hopId)
        }

        // The queue is read again here. Items dropped after a rejection also count as clean.
        return KhoHop.dsMoc(c).isEmpty() && KhoHop.dsDoan(c).isEmpty() && KhoHop.dsKetThuc(c).isEmpty()
    }

    /** Có vứt việc bị từ chối đi mà đi tiếp được không: 4xx, trừ 401/402/408/429. */
    private fun boDuoc(ma: Int) = ma in 400..499 && ma != 401 && ma != 402 && ma != 408 && ma != 429
}
