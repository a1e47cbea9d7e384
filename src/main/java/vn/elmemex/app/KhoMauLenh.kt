package vn.elmemex.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import org.json.JSONArray

/**
 * Kho các câu lệnh mẫu của người dùng.
 *
 * Ưu tiên máy chủ: bộ mẫu lấy về được giữ trong cache đĩa ([KhoDem]) theo từng việc.
 * Máy chủ chưa kết nối hoặc chưa hỗ trợ (404) → dùng bộ dựng sẵn, còn "Của tôi"
 * thì lưu trên máy.
 */
object KhoMauLenh {

    private const val TIEN_TO = "lenhmau_"

    /**
     * Khoá cache theo việc: [maViec] rỗng/null → khoá chung; có mã → khoá riêng
     * (ký tự lạ đổi thành `_`).
     */
    private fun khoa(maViec: String?): String {
        // Characters outside letters, digits, _ and - become _, so "ab/c d" gives
        // "lenhmau_v_ab_c_d", and a null or blank id gives "lenhmau_chung".
        val sach = maViec?.takeIf { it.isNotBlank() }?.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return TIEN_TO + (if (sach != null) "v_$sach" else "chung")
    }

    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("lenh_mau", Context.MODE_PRIVATE)

    /** Danh sách ĐANG DÙNG cho [maViec]: cache đĩa → bộ dựng sẵn. */
    fun ngay(c: Context, maViec: String?): BoMau {
        val luu = KhoDem.doc(c, khoa(maViec))
        // An unparsable cached body falls through to the built-in set.
        if (luu != null) QuyTacMauLenh.docPhanHoi(luu.json)?.let { return it }
        return QuyTacMauLenh.dungSan()
    }

    /** Cache còn hạn? */
    fun conHan(c: Context, maViec: String?): Boolean {
        val now = System.currentTimeMillis()
        // Máy chủ vừa báo chưa hỗ trợ (404) → khỏi dò mạng lại
        if (QuyTacMauLenh.conHan(sp(c).getLong(KEY_CHUA_HO_TRO, 0L), now)) return true
        val luu = KhoDem.doc(c, khoa(maViec))
        return QuyTacMauLenh.conHan(luu?.luc ?: 0L, now)
    }

    /**
     * Lấy kho mẫu: bỏ qua nếu cache còn hạn — trừ khi [ep]. Gặp 404 (máy chủ chưa có
     * endpoint) → dùng bộ dựng sẵn + ghi nhận để khỏi hỏi lại. Lỗi khác → giữ bản đã lưu.
     *
     * [maViec]: mã việc (nếu có) — lấy riêng bộ mẫu theo việc; null/rỗng → bộ mẫu chung.
     */
    fun tai(c: Context, maViec: String?, ep: Boolean = false): BoMau {
        if (!ep && conHan(c, maViec)) return ngay(c, maViec)
        if (!CaiDat.daCauHinh(c)) return ngay(c, maViec)   // chưa kết nối máy chủ
        val qua = MayChu.mauLenh(c, maViec)
        val (tai, mau) = QuyTacMauLenh.phanLoai(qua.ma, qua.ok, qua.than)
        return when (tai) {
            QuyTacMauLenh.KieuTai.DUOC -> {
                KhoDem.luu(c, khoa(maViec), qua.than)
                // The flag is removed only if set, which avoids a prefs write on every success.
                if (sp(c).getLong(KEY_CHUA_HO_TRO, 0L) != 0L)
                    sp(c).edit().remove(KEY_CHUA_HO_TRO).apply()  // máy chủ đã hỗ trợ → quên cờ
                mau!!
            }
            QuyTacMauLenh.KieuTai.CHUA_HO_TRO -> {
                NhatKy.i("lenh", "máy chủ chưa có câu lệnh mẫu (404) — dùng bộ dựng sẵn 1 giờ")
                sp(c).edit().putLong(KEY_CHUA_HO_TRO, System.currentTimeMillis()).apply()
                QuyTacMauLenh.dungSan()
            }
            QuyTacMauLenh.KieuTai.LOI -> {
                NhatKy.d("lenh", "tải câu lệnh mẫu lỗi ${qua.ma} — dùng bản đã lưu")
                ngay(c, maViec)
            }
        }
    }

    /** Đang ghi nhớ máy chủ chưa hỗ trợ mẫu (404)? */
    fun mayChuChuaHoTro(c: Context): Boolean =
        QuyTacMauLenh.conHan(sp(c).getLong(KEY_CHUA_HO_TRO, 0L), System.currentTimeMillis())

    /**
     * "Của tôi" lưu trên máy. Mục không đọc được thì bỏ qua; dữ liệu hỏng → danh sách rỗng.
     */
    fun cuaToiTrenMay(c: Context): List<MauLenh> = try {
        val arr = JSONArray(sp(c).getString(KEY_CUA_TOI_MAY, "[]"))
        (0 until arr.length()).mapNotNull {
            QuyTacMauLenh.docMau(arr.opt(it), it, true)
        }
    } catch (e: Exception) { emptyList() }

    private fun ghiTrenMay(c: Context, moi: List<MauLenh>) {
        val arr = JSONArray()
        moi.forEach { arr.put(it.toJson()) }
        sp(c).edit().putString(KEY_CUA_TOI_MAY, arr.toString()).apply()
    }

    private fun luuTrenMay(c: Context, nhan: String, cau: String, loai: String?): KetQuaLuu {
        // The id is "may_" plus 8 UUID characters, the label is cut to 40 chars and the text to
        // 1000, and an invalid type becomes null.
        val m = MauLenh(
            QuyTacMauLenh.TIEN_TO_TREN_MAY + UUID.randomUUID().toString().take(8),
            nhan.trim().take(QuyTacMauLenh.NHAN_TOI_DA), cau.trim().take(QuyTacMauLenh.CAU_TOI_DA),
            loai?.takeIf { QuyTacLenh.laLoaiHopLe(it) },
            false, true, true)
        // The whole list is read, appended to and rewritten; unreadable entries are dropped on the
        // rewrite.
        ghiTrenMay(c, cuaToiTrenMay(c) + m)   // thêm vào cuối danh sách
        NhatKy.i("lenh", "lưu câu lệnh của tôi trên máy: ${m.nhan}")
        return KetQuaLuu(mau = m, loi = null, trenMay = true)
    }

    /**
     * Lưu vào "Của tôi". Máy chủ đã kết nối & hỗ trợ → lưu LÊN MÁY CHỦ; chưa kết nối,
     * chưa hỗ trợ hoặc 404 (chưa có endpoint) → LƯU TRÊN MÁY; lỗi khác → trả [KetQuaLuu.loi].
     */
    fun luu(c: Context, nhan: String, cau: String, loai: String?): KetQuaLuu {
        if (!CaiDat.daCauHinh(c) || mayChuChuaHoTro(c))
            return luuTrenMay(c, nhan, cau, loai)
        val qua = MayChu.luuMauLenh(c, QuyTacMauLenh.thanLuu(nhan, cau, loai))
        val obj = qua.json()
        // Success needs an OK status and either no JSON body or a body that does not say "ok":
        // false.
        val ok = qua.ok && (obj == null || obj.optBoolean("ok", true))
        if (ok) {
            // Every per-job cache shares the TIEN_TO prefix, so this drops all of them, not only
            // the one for this job.
            xoaDem(c)   // đổi thật → cache kho mẫu cũ phải bỏ
            NhatKy.i("lenh", "lưu câu lệnh của tôi lên máy chủ: ${nhan.take(40)}")
            return KetQuaLuu(mau = QuyTacMauLenh.docMauDaLuu(obj), loi = null, trenMay = false)
        }
        // 404 = chưa có endpoint → lưu trên máy êm
        if (qua.ma == 404 && qua.loi().let {
                it.isBlank() || it == "khong_tim_thay" ||
                it == "khong_co_trang" || it == "khong_co_lenh" })
            return luuTrenMay(c, nhan, cau, loai)
        return KetQuaLuu(null, moTaLoi(qua), false)
    }

    /**
     * Xoá mẫu của tôi: bản trên máy thì gỡ khỏi danh sách; bản máy chủ thì gọi xoá,
     * gặp 404 cũng coi như đã xoá, rồi dọn cache. null = ok, còn lại là lỗi.
     */
    fun xoa(c: Context, m: MauLenh): String? {
        if (m.chiTrenMay) {
            ghiTrenMay(c, cuaToiTrenMay(c).filter { it.id != m.id })
            return null
        }
        val qua = MayChu.xoaMauLenh(c, m.id)
        val okMay = qua.ok && qua.json().let {
            it == null || it.optBoolean("ok", true) }
        // A 404 counts as already deleted, so the cache is still cleared and null is returned.
        if (!okMay && qua.ma != 404) return moTaLoi(qua)
        xoaDem(c)
        NhatKy.i("lenh", "xóa câu lệnh của tôi: ${m.nhan}")
        return null
    }

    private fun moTaLoi(kq: MayChu.KetQua): String {
        val obj = kq.json()
        val thongDiep = obj?.chuoi("thong_diep")?.trim()?.takeIf { it.isNotBlank() }
            ?: obj?.chuoi("chi_tiet")?.trim()?.takeIf { it.isNotBlank() } ?: ""
        // The server's own message is shown only for 4xx other than 401 and 402; otherwise the
        // generic GiaoDien text is used.
        return if (kq.ma in 400..499 && kq.ma !in listOf(401, 402) && thongDiep.isNotBlank())
            thongDiep else GiaoDien.moTaLoi(kq)
    }

    /** Xoá cache kho mẫu. */
    fun xoaDem(c: Context) {
        try {
            File(c.applicationContext.filesDir, "dem")
                .listFiles { f -> f.name.startsWith(TIEN_TO) }?.forEach { it.delete() }
        } catch (e: Exception) { /* dọn cho có, hỏng cũng không sao */ }
    }

    /** Xoá SẠCH kho mẫu trên máy (cache + mẫu lưu trên máy + cờ). */
    fun xoaHet(c: Context) {
        xoaDem(c)
        // The device list and the 404 flag live in the same preferences file, so clear() wipes
        // both.
        sp(c).edit().clear().apply()   // cả cờ chưa-hỗ-trợ reset luôn
    }

    private const val KEY_CUA_TOI_MAY = "cua_toi_may"
    private const val KEY_CHUA_HO_TRO = "chua_ho_tro_luc"

    /** Kết quả lưu: có [mau] = xong (trên máy hay máy chủ), còn [loi] = lỗi trình bày. */
    data class KetQuaLuu(val mau: MauLenh?, val loi: String?, val trenMay: Boolean = false)
}
