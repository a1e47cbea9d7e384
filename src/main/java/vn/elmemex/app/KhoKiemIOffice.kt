/*
 * Keeps a list of i-Office check runs for one document kind as a JSON array under "ds" in
 * SharedPreferences, newest first, and watches runs that are still in progress. gui validates a
 * request, sends it to the server and, if accepted, stores a record at the head of the list,
 * replacing any earlier record with the same scope key, then starts theoDoi. theoDoi launches one
 * polling coroutine per running scan id; vong writes each changed status back through sua and ends
 * with xong, which marks the run unseen, logs it and may post a notification. Reads and rewrites
 * of the list happen under the khoa lock, the job map under its own lock, and every stored change
 * is announced on luong.
 */
package vn.elmemex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Kho kiểm tra i-Office, dùng chung cho văn bản đến và văn bản đi.
 *
 * Mỗi loại văn bản có SharedPreferences, khu nhật ký và mã thông báo riêng.
 */
open class KhoKiemIOffice(
    val cheDo: String,
    private val tenSp: String,
    private val khu: String,
    private val maThongBao: Long,
) {
    /**
     * Any cheDo other than "vb_den" is treated as outgoing documents in labels and messages.
     */
    private val laVbDen get() = cheDo == "vb_den"
    private val tenVb get() = if (laVbDen) "văn bản đến" else "văn bản đi"

    /**
     * Serialises each read-modify-write of the "ds" string, so two edits on this instance cannot
     * overwrite each other's changes.
     */
    private val khoa = Any()
    /**
     * SupervisorJob keeps one failing poll loop from cancelling the loops of other scan ids.
     */
    private val nen = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a scan id to its polling job and is guarded by synchronizing on itself, separately from
     * khoa.
     */
    private val dangTheo = HashMap<String, Job>()

    /** Đẩy khi kho đổi. */
    private val luongNoi = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * With one extra buffer slot and DROP_OLDEST, tryEmit always succeeds and a burst of changes
     * collapses into one pending signal; with no replay, a collector that subscribes later gets no
     * earlier signals.
     */
    val luong: SharedFlow<Unit> = luongNoi

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(tenSp, Context.MODE_PRIVATE)

    private fun bao() { luongNoi.tryEmit(Unit) }

    /** Khóa của một lượt kiểm: mã việc xác định phạm vi kiểm, `*` là kiểm tất cả. */
    fun khoaCua(maViec: String?): String = maViec?.trim()?.ifBlank { null } ?: TAT_CA

    /**
     * A missing or unparseable stored value yields an empty array instead of an exception.
     */
    private fun docDs(c: Context): JSONArray = try {
        JSONArray(prefs(c).getString("ds", "[]"))
    } catch (e: Exception) { JSONArray() }

    /**
     * Drops records with a blank id, maps a blank khoa to "*", leaves tram null when absent or
     * JSON null, and turns an unparseable stored tt into null instead of dropping the whole
     * record.
     */
    private fun tuJson(o: JSONObject): LuotKiem? {
        val id = o.chuoi("id").ifBlank { return null }
        return LuotKiem(
            cheDo,
            o.chuoi("khoa").ifBlank { TAT_CA },
            id,
            o.chuoiHoacNull("ma_viec"),
            o.optLong("luc", 0L),
            if (o.has("tram") && !o.isNull("tram")) o.optBoolean("tram") else null,
            o.chuoiHoacNull("tt")?.let {
                try { QuyTacQuet.docTrangThai(id, JSONObject(it)) } catch (e: Exception) { null }
            },
            o.optBoolean("chua_xem", false),
            o.optJSONObject("tra_loi")?.let { j ->
                buildMap<String, String>(j.length()) {
                    j.keys().forEach { put(it, j.chuoi(it)) }
                }
            } ?: emptyMap(),
            o.optBoolean("dung_lai", false),
            o.optBoolean("quet_lai", false),
        )
    }

    /**
     * Returns records in stored order, which is newest first because gui prepends; non-object
     * entries and id-less records are skipped.
     */
    fun ds(c: Context): List<LuotKiem> = synchronized(khoa) {
        val a = docDs(c)
        buildList {
            for (i in 0 until a.length()) {
                a.optJSONObject(i)?.let { tuJson(it)?.let(::add) }
            }
        }
    }

    /** Lượt mới nhất của một phạm vi; null khi chưa từng kiểm. */
    fun luot(c: Context, maViec: String?): LuotKiem? {
        val k = khoaCua(maViec)
        // firstOrNull picks the newest run for the key, given the newest-first order.
        return ds(c).firstOrNull { it.khoa == k }
    }

    fun theoId(c: Context, id: String): LuotKiem? = ds(c).firstOrNull { it.idQuet == id }

    /** Lượt gần nhất trên toàn kho. */
    fun moiNhat(c: Context): LuotKiem? = ds(c).maxByOrNull { it.luc }

    /** Có lượt nào đang chạy không. */
    fun dangChay(c: Context): Boolean =
        ds(c).any { it.dangChay(System.currentTimeMillis()) }

    /**
     * Applies f to every entry whose id matches and rewrites the list even when nothing matched.
     */
    private fun sua(c: Context, id: String, f: (JSONObject) -> Unit) {
        synchronized(khoa) {
            val a = docDs(c)
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (o.chuoi("id") == id) f(o)
            }
            prefs(c).edit().putString("ds", a.toString()).apply()
        }
    }

    // --- gửi lệnh và theo dõi ---

    /**
     * Gửi lệnh kiểm. `maViec` null là kiểm tất cả.
     * Trả thông báo và cờ cho biết có lỗi hay không.
     */
    fun gui(c: Context, maViec: String?, quetLai: Boolean = false): Pair<String, Boolean> {
        // A blank or whitespace-only maViec becomes null, meaning the "*" scope.
        val mv = maViec?.trim()?.ifBlank { null }
        val q = YeuCauQuet(cheDo = cheDo, maViec = mv, quetLai = quetLai)

        // Chặn yêu cầu sai trước khi gọi máy chủ.
        QuyTacQuet.kiem(q, TgVN.homNay())?.let { return it to true }

        val qua = MayChu.quetIOffice(c, QuyTacQuet.than(q))
        // The send result is classified as DUOC, CHUA_HO_TRO or LOI, and each kind gets its own
        // branch below.
        val gui = QuyTacQuet.docGui(qua.ma, qua.json(), cheDo)

        return when (gui.kieu) {
            QuyTacQuet.KieuGui.DUOC -> {
                val k = khoaCua(q.maViec)
                val ghi = JSONObject()
                    .put("khoa", k)
                    .put("id", gui.idQuet)
                    .put("ma_viec", q.maViec ?: JSONObject.NULL)
                    .put("luc", System.currentTimeMillis())
                    .put("tram", gui.tramTrucTuyen ?: JSONObject.NULL)
                if (gui.dungLai) ghi.put("dung_lai", true)
                if (quetLai) ghi.put("quet_lai", true)
                // Máy chủ trả sẵn trạng thái quét thì lưu luôn.
                qua.json()?.takeIf { it.has("quet") }?.let { ghi.put("tt", it.toString()) }
                synchronized(khoa) {
                    val a = docDs(c)
                    // The new record goes first, followed by older records with other keys until
                    // GIU_TOI_DA is reached; with ten stored records under other keys, the new one
                    // plus the first seven are kept.
                    val moi = JSONArray().put(ghi)
                    for (i in 0 until a.length()) {
                        val o = a.optJSONObject(i) ?: continue
                        if (o.chuoi("khoa") != k && moi.length() < GIU_TOI_DA) moi.put(o)
                    }
                    prefs(c).edit().putString("ds", moi.toString()).apply()
                }
                NhatKy.i(
                    khu, "gửi kiểm tra $tenVb ${q.maViec ?: "tất cả"}" +
                        (if (quetLai) " (quét lại ngay)" else "") + " → #${gui.idQuet}" +
                        (if (gui.dungLai) " (máy chủ dùng lại lần vừa xong)" else "") +
                        (if (gui.tramTrucTuyen == false) " (trạm tắt, xếp hàng)" else ""),
                )
                bao()
                // When the server reused an earlier run, no poll loop is started and only
                // TinHieu.bao is called.
                if (!gui.dungLai) theoDoi(c) else TinHieu.bao()
                // Reuse takes priority over the offline-station message when both flags apply.
                val chu = when {
                    gui.dungLai -> "Vừa kiểm tra xong — hiện kết quả lần đó"
                    gui.tramTrucTuyen == false -> "Máy tính đang tắt — sẽ chạy khi máy mở"
                    else -> "Đã gửi lệnh kiểm tra $tenVb"
                }
                chu to false
            }
            QuyTacQuet.KieuGui.CHUA_HO_TRO ->
                ("Máy chủ chưa hỗ trợ kiểm tra ${if (laVbDen) "VB đến" else "VB đi"} — cập nhật máy chủ") to true
            QuyTacQuet.KieuGui.LOI ->
                (gui.loi to true)
        }
    }

    /** Theo dõi mọi lượt quét còn chờ trong kho. Idempotent theo id. */
    fun theoDoi(c: Context) {
        // The application context is used because it is captured by long-running coroutines.
        val app = c.applicationContext
        val now = System.currentTimeMillis()
        ds(app).forEach { luot ->
            if (luot.dangChay(now)) {
                synchronized(dangTheo) {
                    // return@forEach skips an id that already has an active job, so repeated calls
                    // start no duplicate loops.
                    dangTheo[luot.idQuet]?.let { if (it.isActive) return@forEach }
                    dangTheo[luot.idQuet] = nen.launch { vong(app, luot.idQuet) }
                }
            }
        }
    }

    private suspend fun vong(app: Context, id: String) {
        // Starts from the stored status version, is replaced after each successful read and is
        // passed to trangThaiQuet on every poll.
        var version: Long? = theoId(app, id)?.tt?.phienBan
        var loiLienTiep = 0
        while (true) {
            val luot = theoId(app, id) ?: break
            // The loop ends once the record is gone or no longer running; an overdue run also
            // signals luong.
            if (!luot.dangChay(System.currentTimeMillis())) {
                if (luot.quaHan(System.currentTimeMillis())) bao()
                break
            }
            val qua = MayChu.trangThaiQuet(app, id, version)
            val tt = if (qua.ok) QuyTacQuet.docTrangThai(id, qua.json()) else null
            if (tt == null) {
                // A 404 is treated as the server having lost the run: a synthetic status with
                // trang_thai "loi" and an error message is stored and the run is finalised.
                if (qua.ma == 404) {
                    NhatKy.w(khu, "máy chủ không còn lượt kiểm tra #$id")
                    sua(app, id) {
                        it.put("tt", JSONObject()
                            .put("trang_thai", "loi")
                            .put("che_do", cheDo)
                            .put("ket_qua", JSONObject()
                                .put("che_do", cheDo)
                                .put("loi", "Máy chủ không còn lượt kiểm tra này"))
                            .toString())
                    }
                    xong(app, id)
                    break
                }
                // Other failures back off at 5 s for the first three in a row and 30 s from the
                // fourth; a successful read resets the count.
                loiLienTiep++
                delay(if (loiLienTiep > 3) POLL_XA_MS else POLL_CHAM_MS)
                continue
            }
            loiLienTiep = 0
            // Writes and signals only when no status was stored or the raw response text differs
            // from the stored text, so unchanged polls cause no writes.
            if (luot.tt == null || qua.than != getTtJson(app, id)) {
                sua(app, id) { it.put("tt", qua.than) }
                bao()
            }
            version = tt.phienBan
            if (tt.xong) { xong(app, id); break }
            // Polls every 300 ms while the server supplies a version, otherwise every 1.5 s.
            delay(if (version != null) POLL_CO_VERSION_MS else POLL_GAN_MS)
        }
        // Removing the entry after the loop lets a later theoDoi call start polling this id again.
        synchronized(dangTheo) { dangTheo.remove(id) }
    }

    /**
     * Returns the raw stored tt string without parsing, for direct text comparison in vong.
     */
    private fun getTtJson(c: Context, id: String): String? = synchronized(khoa) {
        docDs(c)
            .run { (0 until length()).mapNotNull { optJSONObject(it) } }
            .firstOrNull { it.chuoi("id") == id }
            ?.chuoiHoacNull("tt")
    }

    private fun xong(c: Context, id: String) {
        sua(c, id) { it.put("chua_xem", true) }
        val luot = theoId(c, id)
        val daXong = luot?.tt?.trangThai == "xong"
        val tieuDe = "Kiểm tra $tenVb" + if (daXong) " xong" else " chưa xong"
        // Uses the run summary only for a status of "xong"; otherwise, or if the summary is null,
        // falls back to moTaLoi.
        val noiDung = (if (daXong && luot != null) luot.tomTat() else null)
            ?: QuyTacQuet.moTaLoi(luot?.tt?.ketQua)
        val soMoi = luot?.ketQua?.soMoi ?: 0
        NhatKy.i(khu, "lượt #$id: $tieuDe — $noiDung" +
            (if (soMoi > 0) " ($soMoi việc mới chuyển Xong)" else ""))
        // The notification id is maThongBao plus the low 16 bits of the id's hash; a hash of
        // 0x12345 gives an offset of 0x2345.
        if (!UngDung.appDangMo()) {
            ThongBao.hienKenh(
                c,
                maThongBao + (id.hashCode() and 0xFFFF), tieuDe, noiDung,
                luot?.maViec, false,
            )
        }
        bao()
        TinHieu.bao()
    }

    // --- chưa xem ---

    /**
     * Lượt quét vừa xong mà chưa mở lên xem.
     *
     * Lọc theo mã việc khi truyền vào. Không truyền thì lấy lượt gần nhất
     * trên toàn kho.
     */
    fun chuaXem(c: Context, maViec: String? = null): LuotKiem? = ds(c).firstOrNull {
        // Only finished runs flagged chua_xem qualify; with no maViec, the newest such run in any
        // scope is returned.
        if (!it.chuaXem || it.tt?.xong != true) false
        else maViec == null || it.khoa == khoaCua(maViec)
    }

    /**
     * Removing the key makes later reads fall back to optBoolean's default of false.
     */
    fun daXem(c: Context, id: String) { sua(c, id) { it.remove("chua_xem") } }

    // --- gợi ý trả lời ---

    fun ghiTraLoi(c: Context, id: String, khoaGoiY: String, kieu: String) {
        // Creates the tra_loi object on the first answer; a repeated khoaGoiY overwrites the
        // earlier kind.
        sua(c, id) { o ->
            val j = o.optJSONObject("tra_loi") ?: JSONObject().also { o.put("tra_loi", it) }
            j.put(khoaGoiY, kieu)
        }
        bao()
    }

    fun xoaHet(c: Context) {
        // Cancels every poll job, then clears every key in this store's preferences, not only
        // "ds".
        synchronized(dangTheo) { dangTheo.forEach { (_, j) -> j.cancel() }; dangTheo.clear() }
        prefs(c).edit().clear().apply()
    }

    companion object {
        const val TAT_CA = "*"
        private const val GIU_TOI_DA = 8

        /**
         * 20 × 60 000 ms, that is 20 minutes.
         */
        const val TOI_DA_MS = 20 * 60_000L

        private const val POLL_CO_VERSION_MS = 300L
        private const val POLL_GAN_MS = 1_500L
        private const val POLL_CHAM_MS = 5_000L
        private const val POLL_XA_MS = 30_000L

        /**
         * Any mode other than "vb_den" maps to the outgoing-document store.
         */
        fun cua(cheDo: String): KhoKiemIOffice =
            if (cheDo == "vb_den") KhoKiemVbDen else KhoKiemVbDi

        val TAT_CA_KHO: List<KhoKiemIOffice> get() = listOf(KhoKiemVbDi, KhoKiemVbDen)
    }
}
