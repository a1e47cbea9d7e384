package vn.elmemex.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Đồng bộ hạn việc từ máy chủ lên lịch trên máy, và gửi ngược lên máy chủ
 * những lần dời hạn người dùng kéo trên lịch.
 *
 * Thiếu cấu hình, thiếu quyền hay thiếu lịch đích đều KHÔNG ném lỗi:
 * chỉ ghi lại trạng thái để màn hình cài đặt hiện ra.
 */
object DongBoLich {

    private const val TEN_LICH = "dong-bo-lich-6-gio"
    private const val TEN_NGAY = "dong-bo-lich-ngay"
    // Khoá chung cho mọi thao tác ghi lịch và ghi file ánh xạ.
    private val khoa = Any()

    private fun sp(c: Context) =
        c.applicationContext.getSharedPreferences("lich", Context.MODE_PRIVATE)

    fun bat(c: Context) = sp(c).getBoolean("bat", false)
    fun idLich(c: Context) = sp(c).getLong("lich_id", -1L)
    fun tenLich(c: Context) = sp(c).getString("lich_ten", "") ?: ""

    fun datBat(c: Context, v: Boolean) {
        sp(c).edit().putBoolean("bat", v).apply()
        if (v) {
            datLich(c)   // có bật là phải đăng ký — không thì tắt/bật vô tác dụng
            // Bật: CHẠY NGAY một lần.
            henNgay(c, treGiay = 0L)
        }
    }

    /** Người dùng vừa chọn lịch khác: phải dọn lịch CŨ trước khi quên nó.
     *  Không làm thì sự kiện nằm mãi ở lịch cũ, app không còn nhớ mà xoá. */
    fun datLichDich(c: Context, l: LichGoogle.Lich) {
        val lichCu = idLich(c)
        // Without calendar permission, the old calendar's events and the map are left as they are.
        // The new calendar id is still saved below.
        if (lichCu != -1L && lichCu != l.id && LichGoogle.coQuyen(c)) {
            synchronized(khoa) {
                try {
                    val con = LichGoogle.docSuKien(c, lichCu)
                    con.forEach { LichGoogle.xoa(c, it.id) }
                    NhatKy.i("lich", "đổi lịch đích: đã xoá ${con.size} sự kiện của app ở lịch cũ")
                } catch (e: Exception) {
                    NhatKy.w("lich", "xoá sự kiện ở lịch cũ lỗi", e)
                }
                // File ánh xạ trỏ vào lịch bỏ đi không còn dùng được: xoá trắng.
                ghiAnhXa(c, emptyMap())
            }
        }
        sp(c).edit().putLong("lich_id", l.id).putString("lich_ten", l.ten).apply()
    }

    /**
     * Lấy lịch đã chọn nếu vẫn còn; không thì ưu tiên lịch khớp tên app,
     * sau cùng là lịch đầu tiên trong danh sách — rồi bật đồng bộ theo.
     */
    fun tuChonLich(c: Context): LichGoogle.Lich? {
        val ds = LichGoogle.dsLich(c)
        if (ds.isEmpty()) return null
        // A previously chosen calendar that still exists wins. Nothing is saved or enabled in that
        // case.
        ds.firstOrNull { it.id == idLich(c) }?.let { return it }
        val chon = ds.firstOrNull { PhanTichLenh.boDau(it.ten).contains("thu ky aword") }
            ?: ds.first()
        datLichDich(c, chon)
        // datBat(true) also registers the periodic work and queues an immediate run.
        if (!bat(c)) datBat(c, true)   // đã chọn lịch thì phải bật theo
        return chon
    }

    /**
     * Tắt đồng bộ; nếu [xoaSuKien] thì xoá luôn các sự kiện app đã tạo
     * trên lịch đích.
     */
    fun tat(c: Context, xoaSuKien: Boolean) {
        sp(c).edit().putBoolean("bat", false).apply()
        WorkManager.getInstance(c.applicationContext).cancelUniqueWork(TEN_LICH)
        // Only the periodic work is cancelled. A pending one-off run stops at the bat check in
        // chay.
        if (!xoaSuKien || idLich(c) == -1L) return
        if (!LichGoogle.coQuyen(c)) return
        synchronized(khoa) {
            try {
                val con = LichGoogle.docSuKien(c, idLich(c))
                con.forEach { LichGoogle.xoa(c, it.id) }
                ghiAnhXa(c, emptyMap())
                datTrangThai(c, 0, 0, "Đã tắt · đã xoá ${con.size} sự kiện của app")
            } catch (e: Exception) {
                NhatKy.w("lich", "xoá sự kiện khi tắt lỗi", e)
            }
        }
    }

    // ── Trạng thái lần đồng bộ cuối: lúc nào, bao nhiêu sự kiện, lỗi gì.
    fun luc(c: Context) = sp(c).getLong("luc", 0L)
    fun soSuKien(c: Context) = sp(c).getInt("so_su_kien", 0)
    fun soDoiHan(c: Context) = sp(c).getInt("doi_han", 0)
    fun loi(c: Context) = sp(c).getString("loi", "") ?: ""

    /** Luôn ghi câu lỗi; chỉ khi không có lỗi mới ghi mốc giờ, số sự kiện,
     *  số dời hạn và phiên. */
    private fun datTrangThai(c: Context, soSuKien: Int, doiHan: Int, loi: String, phien: String = "") {
        val ed = sp(c).edit().putString("loi", loi)
        // On error, only the message is replaced. The last successful time, counts and phien stay,
        // so the status line still shows the last good sync alongside the error.
        if (loi.isBlank()) {
            ed.putLong("luc", System.currentTimeMillis())
                .putInt("so_su_kien", soSuKien)
                .putInt("doi_han", doiHan)
                .putString("phien", phien)
        }
        ed.apply()
    }

    /**
     * Một chuỗi trạng thái để hiện cho người dùng.
     */
    fun dongTrangThai(c: Context): String = when {
        !bat(c) -> "Đang tắt"
        !LichGoogle.coQuyen(c) -> "Chưa cấp quyền lịch"
        // When enabled and permitted, these checks run in this order. The status line shows the
        // calendar name, with counts only after at least one successful sync.
        idLich(c) == -1L -> "Chưa chọn lịch"
        else -> {
            val lc = luc(c)
            listOfNotNull(
                "Lịch: ${tenLich(c).ifBlank { "?" }}",
                if (lc > 0) "${soSuKien(c)} sự kiện" else null,
                if (lc > 0) "đồng bộ ${TgVN.gioNgay(lc)}" else "chưa đồng bộ",
                soDoiHan(c).takeIf { it > 0 }?.let { "$it dời hạn" }
            ).joinToString(" · ") + loi(c).let { if (it.isBlank()) "" else "\nLỗi: $it" }
        }
    }

    // ── Ánh xạ: hạn trên mạng → sự kiện trên lịch ────────────────────────

    private fun tepAnhXa(c: Context) = File(c.applicationContext.filesDir, "lich_anh_xa.json")

    fun docAnhXa(c: Context): Map<String, GhiNhanLich> {
        return try {
            val f = tepAnhXa(c)
            if (!f.exists()) return emptyMap()
            val o = JSONObject(f.readText())
            // Keys whose value is not a JSON object are skipped. Any read or parse error makes the
            // whole map empty.
            o.keys().asSequence().mapNotNull { khoaHan ->
                val n = o.optJSONObject(khoaHan) ?: return@mapNotNull null
                khoaHan to GhiNhanLich(n.optLong("id"), n.optLong("bd"), n.chuoi("vt"))
            }.toMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun ghiAnhXa(c: Context, m: Map<String, GhiNhanLich>) {
        val o = JSONObject()
        m.forEach { (khoaHan, gn) ->
            o.put(khoaHan, JSONObject().put("id", gn.id).put("bd", gn.batDauMs).put("vt", gn.vanTay))
        }
        val dich = tepAnhXa(c)
        val tam = File(dich.parentFile, dich.name + ".tam")
        tam.writeText(o.toString())
        // The map is written to a temporary file and then renamed, so a crash while writing leaves
        // the previous map whole. If the rename does not succeed, the old file is deleted and the
        // rename retried. Between those two steps no map file exists, and docAnhXa then returns an
        // empty map.
        if (!tam.renameTo(dich)) { dich.delete(); tam.renameTo(dich) }
    }

    // ── Đồng bộ ───────────────────────────────────────────────────────────

    /** Trả về câu báo cho nơi gọi, null nếu xong không lỗi. Không ném lỗi mạng ra ngoài. */
    fun chay(c: Context): String? = synchronized(khoa) {
        val app = c.applicationContext
        if (!bat(app)) return "đang tắt"

        // Mỗi điều kiện tự ghi trạng thái của mình, để trạng thái không giữ
        // mãi câu của phiên trước.
        if (!CaiDat.daCauHinh(app)) {
            datTrangThai(app, 0, 0, "Chưa đăng nhập"); return "chưa đăng nhập"
        }
        if (!LichGoogle.coQuyen(app)) {
            datTrangThai(app, 0, 0, "Chưa cấp quyền đọc/ghi lịch"); return "chưa cấp quyền"
        }
        val lichDich = LichGoogle.lich(app, idLich(app))
            ?: run {
                // Chưa chọn lịch, hoặc lịch đã chọn bị xoá mất: cùng một câu.
                datTrangThai(app, 0, 0, "Chưa chọn lịch (hoặc lịch đã bị gỡ)")
                return "chưa chọn lịch"
            }
        if (BanQuyen.dungDongBo(app)) {
            datTrangThai(app, 0, 0, "Hết bản quyền — ngừng đồng bộ lịch")
            return "hết bản quyền"
        }

        // Mã việc đang có thao tác dời hạn chờ gửi (đọc trước khi hỏi máy chủ: thao tác gửi xong
        // giữa chừng thì máy chủ đã có hạn mới).
        val dang = KhoThaoTac.ds(app).filter { it.loai == "doi_han" }.map { it.maViec }.toSet()
        val hnay = TgVN.homNay()
        // Deadlines from 14 days before to 90 days after today are requested. The same span bounds
        // reconciliation below.
        val ketQua = MayChu.lich(app, hnay.minusDays(14).toString(), hnay.plusDays(90).toString())
        val j = ketQua.json()
        if (!ketQua.ok || j == null) {
            // A 404 gets its own message. Every other failure goes through GiaoDien.moTaLoi.
            val loi = if (ketQua.ma == 404) "Máy chủ chưa hỗ trợ lịch (cần cập nhật máy chủ)"
            else GiaoDien.moTaLoi(ketQua)
            datTrangThai(app, 0, 0, loi)
            return loi
        }
        val (phien, muon) = DoiChieuLich.docMongMuon(j)

        return try {
            val conTren = LichGoogle.docSuKien(app, lichDich.id)
            val anhXa = docAnhXa(app)
            // Các hạn thuộc những việc đó: đối chiếu không được kéo chúng về ngày cũ.
            val dangDoi = muon
                .filter { it.loai == "han" && it.maViec in dang }
                .map { it.khoa }.toSet()
            val plan = DoiChieuLich.doiChieu(
                muon,
                conTren,
                anhXa,
                hnay.minusDays(14).atStartOfDay(TgVN.MUI).toInstant().toEpochMilli(),
                hnay.plusDays(90 + 1).atStartOfDay(TgVN.MUI).toInstant().toEpochMilli(),
                dangDoi
            )

            val bang = LichGoogle.maMau(app, lichDich)
            // This is a mutable copy of the plan's map. Only a Tao that returns an id adds an
            // entry, so a failed create leaves its key without a mapping.
            val anhXaMoi = HashMap(plan.anhXa)

            var loiViet = 0
            var doiHan = 0
            plan.viec.forEach { v ->
                try {
                    when (v) {
                        is ViecLich.Tao -> {
                            val idMoi = LichGoogle.tao(app, lichDich.id, v.sk, bang)
                            if (idMoi == null) {
                                loiViet++
                            } else {
                                anhXaMoi[v.sk.khoa] = GhiNhanLich(idMoi, v.sk.batDauMs, v.sk.vanTay)
                            }
                        }
                        is ViecLich.Sua -> if (!LichGoogle.sua(app, lichDich.id, v.id, v.sk, bang)) loiViet++
                        is ViecLich.Xoa -> LichGoogle.xoa(app, v.id)
                        is ViecLich.DoiHan -> {
                            guiDoiHan(app, v)
                            doiHan++
                        }
                    }
                } catch (e: SecurityException) {
                    // This is rethrown to the outer catch, which skips ghiAnhXa below. Event ids
                    // created earlier in this run are then not saved to the map.
                    throw e   // mất quyền thì dừng cả phiên
                } catch (e: Exception) {
                    loiViet++
                    NhatKy.w("lich", "ghi lịch lỗi (${v::class.java.simpleName})", e)
                    // Vẫn tiến tiếp — một sự kiện kẹt không được giữ các cái sau lại.
                }
            }
            ghiAnhXa(app, anhXaMoi)

            val dem = DoiChieuLich.demViec(plan.viec)
            NhatKy.i(
                "lich",
                "đồng bộ lịch «${lichDich.ten}»: ${muon.size} sự kiện · tạo ${dem["tao"]} · sửa ${dem["sua"]} · xoá ${dem["xoa"]} · dời hạn $doiHan" +
                    if (loiViet > 0) " · $loiViet lỗi" else ""
            )
            val loi = if (loiViet > 0) "$loiViet sự kiện chưa ghi được" else ""
            datTrangThai(app, muon.size, doiHan, loi, phien)
            if (loi.isBlank()) null else loi
        } catch (e: SecurityException) {
            datTrangThai(app, 0, 0, "Mất quyền đọc/ghi lịch")
            "mất quyền"
        } catch (e: Exception) {
            NhatKy.w("lich", "đồng bộ lịch lỗi", e)
            val loi = "Lỗi đọc/ghi lịch: ${e::class.java.simpleName}"
            datTrangThai(app, 0, 0, loi)
            loi
        }
    }

    // ── Dời hạn kéo trên lịch ─────────────────────────────────────────────

    /**
     * Gửi lần dời hạn người dùng kéo trên lịch lên máy chủ: đổi ngày hạn nếu
     * ngày đổi, thêm ghi chú nếu có giờ mới — rồi ghi nhật ký và báo.
     */
    private fun guiDoiHan(c: Context, v: ViecLich.DoiHan) {
        // A date change queues "doi_han". A new time only adds a note, because a time-only move
        // leaves the deadline date unchanged.
        if (v.doiNgay) DongBoOpWorker.xep(
            c,
            ThaoTac.moi(v.maViec, "doi_han", hanMoi = v.hanMoi.toString())
        )
        v.gioMoi?.let { gio ->
            DongBoOpWorker.xep(
                c, ThaoTac.moi(v.maViec, "ghi_chu", noiDung = "Giờ hạn mới $gio (kéo trên lịch)")
            )
        }
        // Day and month are zero-padded. For example, 5 March with time 09:30 gives "05/03 09:30".
        val s = "Đã dời hạn ${v.maViec} sang ${v.hanMoi.dayOfMonth.toString().padStart(2, '0')}/" +
            "${v.hanMoi.monthValue.toString().padStart(2, '0')}${v.gioMoi?.let { " $it" } ?: ""} theo lịch"
        NhatKy.i("lich", s)
        ThongBao.hienDoiHanLich(c, v.maViec, s)
    }

    /** Hẹn một lần đồng bộ sau [treGiay] giây (cần mạng), thay lần hẹn trước. */
    fun henNgay(c: Context, treGiay: Long = 20L) {
        if (!bat(c)) return
        val yc = OneTimeWorkRequest.Builder(DongBoLichWorker::class.java)
            .setInitialDelay(treGiay, TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(c.applicationContext)
            .enqueueUniqueWork(TEN_NGAY, ExistingWorkPolicy.REPLACE, yc)
    }

    /** Đồng bộ định kỳ mỗi 6 giờ khi có mạng. */
    fun datLich(c: Context) {
        if (!bat(c)) return
        val yc = PeriodicWorkRequest.Builder(DongBoLichWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(c.applicationContext)
            .enqueueUniquePeriodicWork(TEN_LICH, ExistingPeriodicWorkPolicy.KEEP, yc)
    }
}
