/*
 * Keeps this device's licence state in a private preferences file and talks to a licence server
 * over HTTP. goi builds every request from the base URL, a bearer token and device headers, and
 * returns a TraLoi. kiem calls the status endpoint and stores the reply and timestamps, which
 * danhGia and duocDung then evaluate through QuyTacBanQuyen. A separate 402 flag, set by ghi402
 * and cleared by xoa402, can block use even when the stored licence looks valid. When use becomes
 * allowed again, khoiPhucDongBo restarts the background work; datLich schedules a 12-hour recheck,
 * and taoDon, hoiDon and taiAnh handle payment orders.
 */
package vn.elmemex.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Holds no fields of its own; apart from the token lock, all shared state is the keys read and
 * written through sp.
 */
object BanQuyen {

    /**
     * Uses the application context, so callers passing any Context all reach the same preferences
     * file.
     */
    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("ban_quyen", Context.MODE_PRIVATE)

    /**
     * If reading ANDROID_ID throws or returns null, an empty string is passed on rather than
     * failing, and the id still mixes in manufacturer and model.
     */
    fun maThietBi(c: Context): String {
        var androidId = ""
        try {
            androidId = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
        }
        return QuyTacBanQuyen.maThietBi(
            androidId,
            Build.MANUFACTURER ?: "",
            Build.MODEL ?: "")
    }

    /**
     * Guards token so two threads can't both see a missing token and each store a different one.
     */
    private val khoaToken = Any()

    fun token(c: Context): String {
        synchronized (khoaToken) {
            var tk = sp(c).getString("token", null)
            // Any stored value that is not exactly 64 lowercase hex characters counts as missing,
            // so an uppercase or truncated token is regenerated.
            if (tk == null || !tk.matches(Regex("^[0-9a-f]{64}$"))) {
                val b = ByteArray(32)
                SecureRandom().nextBytes(b)
                // 32 random bytes, each written as two hex digits, give the 64-character form that
                // the check above accepts.
                tk = b.joinToString(separator = "") { "%02x".format(it) }
                // commit writes synchronously, so the token is saved before the lock is released
                // and before it is sent in the Authorization header.
                sp(c).edit().putString("token", tk!!).putLong("token_luc", System.currentTimeMillis()).commit()
                NhatKy.i("ban-quyen", "đã sinh token thiết bị mới")
            }
            return tk!!
        }
    }

    fun triThuc(c: Context): String {
        // A missing or blank override falls back to TRI_THUC_MAC_DINH.
        val u = sp(c).getString("tri_thuc", "")?.takeIf { it.isNotBlank() }
        return u ?: TRI_THUC_MAC_DINH
    }

    /**
     * True only when an override is stored; datTriThuc never stores the default value itself.
     */
    fun triThucRieng(c: Context): Boolean {
        return sp(c).getString("tri_thuc", "")?.isNotBlank() == true
    }

    fun datTriThuc(c: Context, url: String?) {
        // Trailing slashes are stripped because goi appends paths that start with "/", which would
        // otherwise produce a double slash.
        var u = url?.trim()?.trimEnd('/') ?: ""
        if (u.isNotBlank() && !u.startsWith("http://", ignoreCase = true) && !u.startsWith("https://", ignoreCase = true)) {
            u = "https://$u"
        }
        // Blank input, or the default URL in any letter case, removes the key instead, so
        // triThucRieng then reports false.
        if (u.isBlank() || u.equals(TRI_THUC_MAC_DINH, ignoreCase = true)) {
            sp(c).edit().remove("tri_thuc").apply()
        } else {
            sp(c).edit().putString("tri_thuc", u).apply()
        }
    }

    fun lanDau(c: Context): Long {
        // A stored 0 means unset; the first call records the current time, and every later call
        // returns that same value.
        val d = sp(c).getLong("lan_dau", 0)
        if (d > 0) {
            return d
        }
        val nay = System.currentTimeMillis()
        sp(c).edit().putLong("lan_dau", nay).apply()
        return nay
    }

    fun ketQua(c: Context): KetQuaBanQuyen? {
        return try {
            // A missing key gives null, and corrupt JSON or a failing tuJson is also reported as
            // null rather than thrown.
            sp(c).getString("ket_qua", null)?.let { KetQuaBanQuyen.tuJson(JSONObject(it)) }
        } catch (e: Exception) {
            null
        }
    }

    fun lanKiemOk(c: Context): Long {
        // Set only on a successful check or a server lock reply, whereas lan_kiem is set at the
        // start of every attempt; both read 0 when never written.
        return sp(c).getLong("lan_kiem_ok", 0)
    }

    fun lanKiem(c: Context): Long {
        return sp(c).getLong("lan_kiem", 0)
    }

    fun loiKiem(c: Context): String {
        return sp(c).getString("loi_kiem", "") ?: ""
    }

    fun danhGia(c: Context): DanhGiaBanQuyen {
        // The rule itself lives in QuyTacBanQuyen; this only gathers the stored result, the last
        // good check, the first-use time, the current time and today's date.
        return QuyTacBanQuyen.danhGia(ketQua(c), lanKiemOk(c), lanDau(c), System.currentTimeMillis(), TgVN.homNay())
    }

    fun duocDung(c: Context): Boolean {
        // The 402 flag vetoes use even when the stored licence evaluates as usable.
        return danhGia(c).duocDung && !bi402(c)
    }

    fun dungDongBo(c: Context): Boolean {
        return !duocDung(c)
    }

    fun canhBao(c: Context): Pair<String, Boolean>? {
        val dg = danhGia(c)
        // A licence that looks valid but is flagged 402 by the server gets a renew warning (flag
        // true) instead of whatever QuyTacBanQuyen would return.
        if (dg.duocDung && bi402(c)) {
            return "Máy chủ báo hết bản quyền — Gia hạn" to true
        }
        return QuyTacBanQuyen.canhBao(dg)
    }

    fun bi402(c: Context): Boolean {
        return sp(c).getBoolean("bi_402", false)
    }

    fun thongDiep402(c: Context): String {
        return sp(c).getString("thong_diep_402", "") ?: ""
    }

    fun ghi402(c: Context, than: String) {
        // The body may not be JSON; in that case the stored message is empty.
        val j = try {
            JSONObject(than)
        } catch (e: Exception) {
            null
        }
        val truoc = bi402(c)
        sp(c).edit().putBoolean("bi_402", true).putString("thong_diep_402", j?.chuoi("thong_diep") ?: "").putLong("luc_402", System.currentTimeMillis()).apply()
        // The flag and timestamp are written on every call, but the log entry and the signal fire
        // only on the change from unflagged to flagged.
        if (!truoc) {
            NhatKy.w("ban-quyen", "máy chủ Thư ký trả 402 ${j?.chuoi("loi") ?: ""} — ngừng đồng bộ nền tới khi kiểm lại được")
            TinHieu.bao()
        }
    }

    fun xoa402(c: Context) {
        // Does nothing when no flag is set, so repeated calls don't signal again or restart sync.
        if (!bi402(c)) {
            return
        }
        sp(c).edit().putBoolean("bi_402", false).remove("thong_diep_402").apply()
        NhatKy.i("ban-quyen", "máy chủ Thư ký cho dùng lại — mở lại đồng bộ nền")
        TinHieu.bao()
        // Runs after the flag is cleared because khoiPhucDongBo checks dungDongBo, which reads
        // bi_402.
        khoiPhucDongBo(c)
    }

    private fun khoiPhucDongBo(c: Context) {
        val app = c.applicationContext
        // Restarts nothing unless settings are configured and use is allowed.
        if (!CaiDat.daCauHinh(app) || dungDongBo(app)) {
            return
        }
        // Each restart is wrapped on its own, so one that throws doesn't stop the others.
        try {
            DichVuTheoDoi.bat(app)
        } catch (e: Exception) {
        }
        try {
            GiamSat.kiemNgay(app)
        } catch (e: Exception) {
        }
        try {
            DongBoLich.henNgay(app)
        } catch (e: Exception) {
        }
    }




    /** thân trả từ máy chủ (có thể rỗng) */
    private fun goi(
        c: Context,
        duongDan: String,
        phuongThuc: String = "GET",
        than: JSONObject? = null,
        docMs: Int = 15000,
    ): TraLoi {
        // Declared outside try so that finally can disconnect even when a later step throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(triThuc(c) + duongDan).openConnection() as HttpURLConnection)
            conn.requestMethod = phuongThuc
            conn.connectTimeout = 10000
            conn.readTimeout = docMs
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            // The first request may generate and save a new token here.
            conn.setRequestProperty("Authorization", "Bearer ${token(c)}")
            conn.setRequestProperty("X-May", maThietBi(c))
            conn.setRequestProperty("X-Ten-May", QuyTacBanQuyen.giaTriHeader(Build.MODEL ?: ""))
            conn.setRequestProperty("X-San-Pham", "thu-ky-aword")
            conn.setRequestProperty("X-Phan-Mem", QuyTacBanQuyen.xPhanMem("0.8.11"))
            if (than != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                conn.outputStream.use { it.write(than.toString().toByteArray(Charsets.UTF_8)) }
            }
            val ma = conn.responseCode
            // Non-2xx replies are read from errorStream, so server error messages reach
            // TraLoi.loiChu; a null stream gives an empty body.
            val luong = if (ma in 200..299) conn.inputStream else conn.errorStream
            val phanHoi = luong?.let { s -> s.bufferedReader(Charsets.UTF_8).use { it.readText() } } ?: ""
            TraLoi(ma, phanHoi)
        } catch (e: Exception) {
            NhatKy.d("ban-quyen", "$phuongThuc $duongDan lỗi: ${e.javaClass.simpleName} ${e.message}")
            // Any exception, such as a bad URL, a timeout or no network, becomes code -1 with the
            // message as body; callers test ma == -1 for this case.
            TraLoi(-1, e.message ?: "lỗi mạng")
        } finally {
            try {
                conn?.disconnect()
            } catch (e: Exception) {
            }
        }
    }


    /**
     * Kiểm bản quyền một lần, trả về lý do lỗi (null nếu thành công). KHÔNG hiện dialog —
     * để chỗ gọi chọn hiện hay nuốt. Lưu kết quả kiểm + phát [TinHieu.bao] khi kiểm thành công
     * hoặc khi trạng thái được dùng thay đổi.
     */
    fun kiem(c: Context): String? {
        val app = c.applicationContext
        // Ensures a first-use time exists before duocDung and danhGia read it.
        lanDau(app)
        // coi như vừa kiểm: luôn tôn trọng lịch để khỏi dập máy vì lỗi mạng liên tục
        val truoc = duocDung(app)
        sp(app).edit().putLong("lan_kiem", System.currentTimeMillis()).apply()
        val tl = goi(app, "/api/v1/trang-thai")
        val j = tl.json()
        // Success needs a 2xx code, parseable JSON and a trang_thai field; a 200 with any other
        // body falls to the last branch as an error.
        val loi: String? = if (tl.ma in 200..299 && j != null && j.has("trang_thai")) {
            sp(app).edit()
                .putString("ket_qua", j.toString())
                .putLong("lan_kiem_ok", System.currentTimeMillis())
                .remove("loi_kiem")
                .apply()
            // Evaluated after storing, so it reflects the fresh result.
            val dg = danhGia(app)
            NhatKy.i("ban-quyen", "trithuc: ${j.chuoi("trang_thai")}${if (dg.mienPhi) " (miễn phí)" else ""}${if (dg.dungThu) " (dùng thử)" else ""} · hạn ${j.chuoi("het_han").ifBlank { "—" }} · được dùng: ${dg.duocDung}")
            // chỉ khi thư ký máy chủ đã thật sự được dùng → việc cho phép có hiệu lực, mới gỡ khóa 402.
            // Còn dùng thử hết / chưa gia hạn thì giữ khóa cũ cho tới khi máy chủ báo đã gia hạn.
            if (dg.duocDung && bi402(app)) {
                lamMoiMayChuThuKy(app)
            }
            null
        } else if (tl.ma == 401 || tl.ma == 403) {
            val msg = tl.loiChu().ifBlank { "Máy chủ bản quyền từ chối (HTTP ${tl.ma})" }
            val ed = sp(app).edit().putString("loi_kiem", msg)
            // máy chủ báo khóa → coi như khóa luôn
            if (j?.chuoi("loi") == "khoa") {
                ed.putString("ket_qua", JSONObject().put("trang_thai", "khoa").put("duoc_dung", false)
                    .put("san_pham", "thu-ky-aword").put("huong_dan", msg).toString())
                    .putLong("lan_kiem_ok", System.currentTimeMillis())
            }
            ed.apply()
            NhatKy.w("ban-quyen", "trithuc từ chối (${tl.ma} ${j?.chuoi("loi") ?: ""})")
            msg
        } else if (tl.ma == -1) {
            val msg = "Không kết nối được máy chủ bản quyền — kiểm tra mạng"
            sp(app).edit().putString("loi_kiem", msg).apply()
            msg
        } else {
            // For example, a 500 whose body has thong_diep "x" yields the message ending in "500:
            // x".
            val msg = "Máy chủ bản quyền trả lỗi ${tl.ma}" + (tl.loiChu().takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")
            sp(app).edit().putString("loi_kiem", msg).apply()
            msg
        }
        val sau = duocDung(app)
        // Only a change from not usable to usable restarts background sync.
        if (!truoc && sau) {
            NhatKy.i("ban-quyen", "được dùng trở lại — mở lại đồng bộ nền")
            khoiPhucDongBo(app)
        }
        // Signals on every success or on any change in usability; a repeated failure with
        // unchanged usability stays silent.
        if (truoc != sau || loi == null) {
            TinHieu.bao()
        }
        return loi
    }

    /** Kiểm nếu chưa có kết quả hoặc đã quá [toiThieuMs] từ lần kiểm trước (bất kể ok/lỗi) — tránh dập máy chủ. */
    fun kiemNeuCan(c: Context, toiThieuMs: Long = 30 * 60_000L) {
        val cached = ketQua(c) != null
        // With the default 30 minutes and a last attempt 10 minutes ago, nothing happens if a
        // result is cached; with no cached result it always checks.
        if (!cached || System.currentTimeMillis() - lanKiem(c) >= toiThieuMs) {
            kiem(c)
        }
    }


    /** Lấy trạng thái thư ký trên máy chủ; mở khóa nếu thật sự được dùng. */
    private fun lamMoiMayChuThuKy(c: Context) {
        // Without configured settings, the flag is cleared without asking MayChu.
        if (!CaiDat.daCauHinh(c)) {
            xoa402(c)
            return
        }
        val tl = MayChu.banQuyenMayChu(c, true)
        val j = tl.json()
        // Accepts the fields either nested under ban_quyen or at the top level.
        val bq = j?.optJSONObject("ban_quyen") ?: j
        if (tl.ma == 404 && j?.chuoi("loi") != "khong_co") {
            // 404 không phải do máy chủ báo thiếu thư ký → gỡ khóa 402
            xoa402(c)
            return
        }
        // The lock is lifted only when duoc_dung is true. Otherwise the 402 message is refreshed,
        // preferring the top-level thong_diep, and a failed call changes nothing.
        if (tl.ok && bq != null && bq.optBoolean("duoc_dung", false)) {
            xoa402(c)
        } else if (tl.ok && bq != null) {
            sp(c).edit().putString(
                "thong_diep_402",
                j?.chuoi("thong_diep")?.takeIf { it.isNotBlank() } ?: bq.chuoi("thong_diep"),
            ).apply()
        }
    }


    /** KQ của taoDon: đơn thanh toán, báo là đang miễn phí, hoặc lỗi kèm thông điệp */
    sealed class KetQuaDon {
        /**
         * Keeps the raw JSON alongside the parsed order.
         */
        data class Ok(val don: DonThanhToan, val json: String) : KetQuaDon()
        data class DangMienPhi(val chu: String) : KetQuaDon()
        data class Loi(val chu: String) : KetQuaDon()
    }
    fun taoDon(c: Context, soKy: Int): KetQuaDon {
        val app = c.applicationContext
        val tl = goi(app, "/api/v1/thanh-toan", "POST", JSONObject().put("loai", "gia_han").put("so_ky", soKy))
        val j = tl.json()
        // Checked first, so a free-period reply never becomes an order, even with a 2xx code.
        if (tl.ma == 409 || j?.chuoi("loi") == "dang_mien_phi") {
            return KetQuaDon.DangMienPhi(tl.loiChu().ifBlank { "Thư ký AWord đang miễn phí — chưa cần gia hạn." })
        }
        // Any loi key in a 2xx body makes the reply an error, and an order with a blank maDon is
        // rejected as well.
        if (tl.ma in 200..299 && j != null && !j.has("loi")) {
            val don = DonThanhToan.tuJson(j)
            return if (don.maDon.isBlank()) KetQuaDon.Loi("Máy chủ bản quyền không trả mã đơn") else KetQuaDon.Ok(don, j.toString())
        }
        if (tl.ma == -1) {
            return KetQuaDon.Loi("Không kết nối được máy chủ bản quyền — kiểm tra mạng rồi thử lại")
        }
        val loi = tl.loiChu().ifBlank {
            "Máy chủ bản quyền báo lỗi ${tl.ma}" + (j?.chuoi("loi")?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")
        }
        return KetQuaDon.Loi(loi)
    }



    /** Hỏi trạng thái một đơn theo mã đơn. */
    fun hoiDon(c: Context, maDon: String): TrangThaiDon? {
        val app = c.applicationContext
        // The order code is trimmed and percent-encoded so it is safe to use as a path segment.
        val tl = goi(app, "/api/v1/don/${QuyTacBanQuyen.maHoaPhanTram(maDon.trim())}")
        // A network failure, a non-JSON body and a non-2xx code all give null, so callers can't
        // tell these cases apart.
        val j = tl.json() ?: return null
        return if (tl.ma in 200..299) TrangThaiDon.tuJson(j) else null
    }



    /** Tải ảnh QR từ URL http(s); lỗi thì trả null. Gọi ở luồng nền. */
    fun taiAnh(url: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            // Any scheme other than http or https returns null before a connection is opened.
            if (!url.startsWith("https://", ignoreCase = true) && !url.startsWith("http://", ignoreCase = true)) {
                return null
            }
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            // decodeStream returns null for data it can't decode, so a 2xx reply can still yield
            // null.
            if (conn.responseCode in 200..299) conn.inputStream.use { BitmapFactory.decodeStream(it) } else null
        } catch (e: Exception) {
            NhatKy.d("ban-quyen", "tải ảnh QR lỗi: ${e.javaClass.simpleName}")
            null
        } finally {
            try {
                conn?.disconnect()
            } catch (e: Exception) {
            }
        }
    }



    /**
     * Unique work name; with KEEP, repeated datLich calls leave an already scheduled job untouched
     * and don't reset its period.
     */
    private const val TEN_LICH = "kiem-ban-quyen-12-gio"

    fun datLich(c: Context) {
        // Runs only while a network is connected, and a failed run retries with exponential
        // backoff starting at 5 minutes.
        val yc = PeriodicWorkRequestBuilder<KiemBanQuyenWorker>(12, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(c.applicationContext).enqueueUniquePeriodicWork(
            TEN_LICH, ExistingPeriodicWorkPolicy.KEEP, yc
        )
    }



    /** Một phản hồi của máy chủ: mã HTTP + thân (đọc lỗi cả ở nhánh errorStream). */
    data class TraLoi(val ma: Int, val than: String) {
        /**
         * A body that isn't valid JSON gives null.
         */
        fun json(): JSONObject? = try { JSONObject(than) } catch (e: Exception) { null }
        fun loiChu(): String {
            val j = json() ?: return ""
            // Prefers thong_diep, then huong_dan, and returns an empty string when the body isn't
            // JSON.
            return j.chuoi("thong_diep").ifBlank { j.chuoi("huong_dan") }
        }
    }

    /**
     * Base URL used whenever no override is stored.
     */
    const val TRI_THUC_MAC_DINH = "https://banquyen.example"

}
