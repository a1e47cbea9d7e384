/*
 * Shows one meeting's results from the server in four tabs (summary, transcript, minutes, tasks),
 * redrawing them from the latest meeting object held in `hop`. While the screen is started, a sync
 * loop and a signal collector call `tai`, which fetches the meeting, stores it and calls `ve` only
 * when something visible changed. `ve` clears the content frame and hands it to one tab builder.
 * The transcript tab also owns playback of a downloaded compact audio file through one
 * `MediaPlayer`. `banDo` maps times between the original recording, where transcript time stamps
 * live, and the compact file, where the player seeks.
 */
package vn.elmemex.app

import android.app.AlertDialog
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Kết quả một cuộc họp — bốn tab: Tóm tắt · Ghi chép · Biên bản (.docx) · Việc. */
class KetQuaHopActivity : AppCompatActivity() {

    /**
     * Title and subtitle come from the top bar built in `onCreate`; `hangTab` and `khung` are
     * cleared and refilled on every `ve` call.
     */
    private lateinit var tieuDe: TextView
    private lateinit var phu: TextView
    private lateinit var hangTab: LinearLayout
    private lateinit var khung: FrameLayout

    /**
     * Null until the first successful load. `ve` and `moSua` do nothing while it is null, and
     * `dangXuLy` treats it as still processing.
     */
    private var hop: JSONObject? = null
    /**
     * Transcript turns, refilled each time the Ghi chép tab is drawn. The adapter, the highlight
     * loop and the speaker suggestions in `suaLuot` all read this list.
     */
    private var luot = listOf<JSONObject>()
    /** Bảng đổi mốc: mỗi phần tử là (đầu ở bản gốc, cuối ở bản gốc, đầu ở bản gọn). */
    private var banDo = listOf<DoubleArray>()
    /**
     * One of the four keys listed in `ve`; setting it has no effect until `ve` runs.
     */
    private var tab = "tom_tat"

    /** Vòng cập nhật trình phát ở tab Ghi chép. */
    private var nhipPhat: Job? = null

    private fun dp(v: Int): Int = Ve.dp(this, v)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A missing extra becomes an empty id through `orEmpty`. Every request path and cache file
        // name below is built from this value.
        id = intent.getStringExtra(EXTRA_ID).orEmpty()

        // The root column starts with a 3dp accent strip above the top bar.
        val goc = Ve.cot(this).apply { setBackgroundColor(Ve.mau(this@KetQuaHopActivity, R.color.bg)) }
        goc.addView(View(this).apply { setBackgroundColor(Ve.mau(this@KetQuaHopActivity, R.color.nhan)) },
            Ve.lp(this, h = dp(3)))

        // `thanhTren` returns the bar plus its title and subtitle views; its back action finishes
        // the activity.
        val (thanh, td, dongPhu) = Ve.thanhTren(this, "KẾT QUẢ HỌP") { finish() }
        tieuDe = td; phu = dongPhu
        thanh.addView(Ve.nut(this, "Sửa", chinh = false, icon = R.drawable.ic_sua, cao = 40) { moSua() }
            .apply { contentDescription = "Sửa thông tin và nội dung cuộc họp" }, Ve.lp(this, w = -2))
        goc.addView(thanh)

        hangTab = Ve.hang(this).apply { setPadding(dp(12), dp(8), dp(12), dp(4)) }
        goc.addView(hangTab)

        khung = FrameLayout(this)
        // Height 0 with weight 1 gives the content frame all space left under the tab row.
        goc.addView(khung, Ve.lp(this, h = 0, nang = 1f))
        setContentView(goc)
        GiaoDien.chuaLe(this, goc)

        // Chỉ tải khi màn hình đang hiển thị: vòng đồng bộ + lắng tín hiệu.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { khoiChayVong(this) } }
    }

    override fun onDestroy() {
        // Releases the player so its native resources are not held past the activity.
        dungPhat()
        super.onDestroy()
    }

    /** Cuộc họp còn đang xử lý (chưa xong, chưa lỗi) hoặc còn chờ dựng .docx. */
    fun dangXuLy(): Boolean {
        val tt = hop?.let { chuoi(it, "trang_thai") }
        if (tt !in setOf("xong", "loi")) return true
        return choDocx()
    }

    /** Nội dung đã sửa tay, chưa có .docx và chưa có lỗi: máy tính còn đang dựng .docx. */
    private fun choDocx(): Boolean {
        val h = hop ?: return false
        val kq = h.optJSONObject("ket_qua") ?: return false
        if (!kq.has("_sua_tay") || kq.optBoolean("co_docx")) return false
        return chuoi(h, "loi").isBlank()
    }

    /**
     * Returns silently when nothing is loaded. Editing is refused while the state is
     * `dang_tong_hop`, and playback is stopped before the edit screen opens.
     */
    private fun moSua() {
        val tt = chuoi(hop ?: return, "trang_thai")
        if (tt == "dang_tong_hop") {
            Toast.makeText(this, "Máy tính đang lập biên bản — đợi xong rồi sửa", Toast.LENGTH_LONG).show()
            return
        }
        dungPhat()
        SuaHopActivity.mo(this, id)
    }

    private lateinit var id: String

    /**
     * Set only while `chuanBiPhat` downloads the compact audio, so repeated taps do not start a
     * second download.
     */
    private var dangTai = false

    /**
     * `veLai = true` forces a redraw; the sync loop and the signal collector pass false so only
     * changes redraw. The fetch runs on IO and the rest on the main thread. A failed load shows an
     * error only when nothing was loaded yet; otherwise the old content stays.
     */
    fun tai(veLai: Boolean = true) {
        val app = applicationContext
        lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { taiKq(app) }
            if (!qua.ok) {
                if (hop == null) veLoi(
                    if (qua.ma == 404) "Không tìm thấy cuộc họp"
                    else GiaoDien.moTaLoi(qua),
                )
                return@launch
            }
            val h = qua.json()?.optJSONObject("hop") ?: return@launch
            // `cu` keeps the previous object so the compared fields can be checked before `hop` is
            // replaced. For example, a `phien_ban` going from 1 to 2 forces a redraw.
            val cu = hop
            // Chỉ vẽ lại khi có gì thật sự đổi; tab Tóm tắt thì luôn vẽ lại.
            val doi = veLai || cu == null
                || chuoi(h, "trang_thai") != chuoi(cu, "trang_thai")
                || h.optInt("phien_ban") != cu.optInt("phien_ban")
                || chuoi(h, "ten") != chuoi(cu, "ten")
                || chuoi(h, "bat_dau") != chuoi(cu, "bat_dau")
                || chuoi(h, "loi") != chuoi(cu, "loi")
                || h.optJSONObject("ket_qua")?.optBoolean("co_docx") != cu.optJSONObject("ket_qua")?.optBoolean("co_docx")
            // Replaced before `taiBanDo` and `ve` run, so both read the new object.
            hop = h

            // The mapping table is fetched once the compact audio exists (nghe_gon_giay > 0), as
            // playback needs it. A failed download or parse leaves it empty, so the next load tries
            // again.
            if (h.optDouble("nghe_gon_giay", 0.0) > 0 && banDo.isEmpty()) taiBanDo()
            // Redrawing the Ghi chép tab rebuilds the list and refetches the turns, which is why
            // that tab is redrawn only on a real change.
            if (doi || tab == "tom_tat") ve()
        }
    }

    // Tải dữ liệu kết quả của cuộc họp.
    private suspend fun taiKq(app: Context): MayChu.KetQua =
        MayChu.hop(app, "/api/hop/$id")

    // Mở vòng lắng tín hiệu + vòng đồng bộ.
    private fun khoiChayVong(scope: CoroutineScope) {
        scope.launch { langNgheLuong() }
        // Passes the child coroutine's own scope so `isActive` in the loop reflects that child's
        // cancellation.
        scope.launch { vongDongBo(this) }
    }

    // Lắng tín hiệu luồng và tải lại khi có tín hiệu.
    private suspend fun langNgheLuong() {
        // Collecting suspends, so this needs its own coroutine; each signal reloads with tai(false).
        TinHieu.luong.collect { tai(false) }
    }

    // Vòng đồng bộ: tải ngay rồi mỗi 60s (8s khi dangXuLy).
    private suspend fun vongDongBo(scope: CoroutineScope) {
        while (scope.isActive) {
            // `tai` launches its own coroutine and returns at once. The delay does not wait for
            // the load, and `dangXuLy` sees `hop` as of whatever load last finished.
            tai(false)
            delay(if (dangXuLy()) 8000L else 60000L)
        }
    }

    /** Tải bảng đổi mốc giữa bản gốc và bản nghe gọn. */
    private fun taiBanDo() {
        val app = applicationContext
        lifecycleScope.launch(Dispatchers.IO) {
            val duong = java.io.File(cacheDir, "hop/$id.ban_do.json")
            duong.parentFile?.mkdirs()
            if (!MayChu.taiTepHop(app, id, "ban-do-gon", duong).ok) return@launch
            // Each inner array needs at least three numbers. A short array, a non-number or bad
            // JSON throws, and the catch leaves an empty table. The assignment runs on the IO
            // thread.
            banDo = try {
                val a = org.json.JSONArray(duong.readText())
                (0 until a.length()).map {
                    val j = a.getJSONArray(it)
                    doubleArrayOf(j.getDouble(0), j.getDouble(1), j.getDouble(2))
                }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Used only when no meeting has loaded yet; replaces the whole content frame with the message.
     */
    private fun veLoi(s: String) {
        khung.removeAllViews()
        khung.addView(Ve.chu(this, s, 15f, R.color.tre).apply {
            setPadding(dp(16), dp(16), dp(16), dp(16))
        })
    }

    // ------------------- chung -------------------
    fun ve() {
        val h = hop ?: return
        tieuDe.text = chuoi(h, "ten")
        // The subtitle is the formatted start, plus "–" and the first five characters of the
        // formatted end when `ket_thuc` is present.
        phu.text = HopHienThi.gioNgay(chuoi(h, "bat_dau")) +
            if (chuoi(h, "ket_thuc").isNotEmpty()) "–" + HopHienThi.gioNgay(chuoi(h, "ket_thuc")).take(5) else ""

        hangTab.removeAllViews()
        // Every button gets a right margin of 3, and every button but the first gets a left margin
        // of 3.
        listOf("tom_tat" to "Tóm tắt", "ghi_chep" to "Ghi chép", "bien_ban" to "Biên bản", "viec" to "Việc")
            .forEachIndexed { i, (ma, nhan) ->
                hangTab.addView(Ve.nut(this, nhan, chinh = tab == ma, cao = 38) { tab = ma; ve() },
                    Ve.lp(this, w = 0, nang = 1f, phai = 3, trai = if (i > 0) 3 else 0))
            }

        khung.removeAllViews()
        if (tab == "ghi_chep") {
            veGhiChep()
            return
        }

        val cot = Ve.cot(this).apply { setPadding(dp(16), dp(8), dp(16), dp(32)) }
        khung.addView(ScrollView(this).apply { addView(cot) })

        // The status card heads each scrolled tab, above the tab's own content.
        cot.addView(tienDo(h), Ve.lp(this, duoi = 12))
        when (tab) {
            "tom_tat" -> veTomTat(cot, h)
            "bien_ban" -> veBienBan(cot, h)
            "viec" -> veViec(cot, h)
        }
    }

    /** Thẻ trạng thái và tiến độ xử lý. */
    private fun tienDo(h: JSONObject): View {
        val the = Ve.the(this)
        the.setPadding(dp(12), dp(10), dp(12), dp(10))
        val tt = chuoi(h, "trang_thai")
        val (nhan, mau) = HopHienThi.nhanTrangThai(tt)
        val hang = Ve.hang(this)
        hang.addView(Ve.vienThuoc(this, nhan, Ve.mau(this, mau)))
        val tdo = h.optJSONObject("tien_do")
        val cham = tdo?.optDouble("chep_den") ?: 0.0
        val nghe = h.optDouble("nghe_gon_giay", 0.0)
        val phu = buildString {
            if (cham > 0) append("đã chép ${TgGhi.dinhDang((cham * 1000).toLong())}")
            if (nghe > 0) append(" · nghe gọn ${TgGhi.dinhDang((nghe * 1000).toLong())}")
            val on = h.optJSONObject("do_on")
            if (on != null && !on.isNull("nen_on_db")) {
                append(" · nền ồn ${on.optDouble("nen_on_db").toInt()} dB")
            }
        }
        hang.addView(Ve.chu(this, phu, 12.5f, R.color.muted, Ve.Phong.SO), Ve.lp(this, w = 0, nang = 1f, trai = 8))
        the.addView(hang)

        val loi = when (tt) {
            "dang_chep" -> "Đã kết thúc — máy chủ đang chép nốt phần cuối."
            "dang_tong_hop" -> "Máy tính của bạn đang lập tóm tắt và biên bản. Máy tính tắt thì việc nằm chờ tới khi bật."
            "dang_sua" -> "Máy tính của bạn đang sửa lời (dấu câu, số liệu, tên người)."
            "dang_ghi" -> "Đang ghi — máy chủ chép lời dần từng đoạn 5 phút."
            "du_kien" -> "Sắp họp — chưa ghi âm. Đến giờ mở Họp, chạm cuộc họp này và bấm Bắt đầu ghi."
            "loi" -> chuoi(h, "loi").ifBlank { "Có lỗi khi xử lý" }
            else -> chuoi(h, "loi")
        }
        if (loi.isNotBlank()) {
            the.addView(Ve.chu(this, loi, 13f, if (tt == "loi") R.color.tre else R.color.muted),
                Ve.lp(this, tren = 6))
        }
        return the
    }

    private fun ketQua(): JSONObject? = hop?.optJSONObject("ket_qua")

    /**
     * A 10-character value with '-' at index 4 is read as year-month-day and shown as
     * "hạn day/month", taken from indexes 8–9 and 5–6. Other values are shown as they are.
     */
    private fun chuHan(han: String) =
        if (han.length == 10 && han[4] == '-') "hạn ${han.substring(8)}/${han.substring(5, 7)}" else han

    /**
     * Creates a card with an upper-cased heading, appends it to `cot` with a 12dp bottom margin
     * and returns it for the caller to fill. A `mauVien` colour sets both the card background's
     * border and the heading colour.
     */
    private fun theMuc(cot: LinearLayout, nhan: String, mauVien: Int? = null): LinearLayout {
        val t = Ve.the(this)
        t.setPadding(dp(12), dp(10), dp(12), dp(10))
        if (mauVien != null) t.background = Ve.nen(t.context, R.color.surface, mauVien)
        t.addView(Ve.chu(this, nhan.uppercase(), 12f, mauVien ?: R.color.muted, Ve.Phong.TIEU_DE)
            .apply { letterSpacing = 0.08f }, Ve.lp(this, duoi = 6))
        cot.addView(t, Ve.lp(this, duoi = 12))
        return t
    }

    /** Một dòng gạch đầu dòng, kèm mốc giờ bấm để nghe nếu có. */
    private fun dongMoc(cha: LinearLayout, s: String, moc: String?) {
        val hang = Ve.hang(this).apply { gravity = 48 }
        hang.addView(Ve.chu(this, "• $s", 14.5f, R.color.ink), Ve.lp(this, w = 0, nang = 1f))
        if (!moc.isNullOrBlank()) {
            hang.addView(
                Ve.vienThuoc(this, moc, Ve.mau(this, R.color.nhan_chu)).apply {
                    // The pill text is converted to seconds of the original recording, and
                    // playback starts there.
                    setOnClickListener { ngheTai(giayMoc(moc)) }
                    contentDescription = "Nghe tại $moc"
                },
                Ve.lp(this, w = -2, trai = 8),
            )
        }
        cha.addView(hang, Ve.lp(this, duoi = 6))
    }

    /**
     * Non-numeric parts are dropped before counting. "12:34" gives 754.0, "1:02:03" gives 3723.0,
     * and "1:xx:03" keeps two parts and gives 63.0. Any other part count gives 0.0.
     */
    private fun giayMoc(m: String): Double {
        val p = m.trim().split(":").mapNotNull { it.toIntOrNull() }
        return when (p.size) {
            2 -> p[0] * 60.0 + p[1]
            3 -> p[0] * 3600.0 + p[1] * 60 + p[2]
            else -> 0.0
        }
    }

    // ------------------- tab Tóm tắt -------------------
    private fun veTomTat(cot: LinearLayout, h: JSONObject) {
        val kq = ketQua()
        if (kq == null) {
            val tt = chuoi(h, "trang_thai")
            if (tt != "loi") {
                cot.addView(Ve.chu(this, "Chưa có tóm tắt — đợi máy tính lập xong (thường vài phút sau khi kết thúc).", 14f, R.color.muted))
            }
            cot.addView(Ve.nut(this, "Sửa thông tin cuộc họp", chinh = false, icon = R.drawable.ic_sua, cao = 40) { moSua() },
                Ve.lp(this, tren = 10))
            return
        }
        // A missing quick summary is treated as an empty object, so the lookups below just find
        // nothing.
        val tom = kq.optJSONObject("tom_tat_nhanh") ?: JSONObject()

        Ve.hang(this).also { thanh ->
            if (chuoi(kq, "doc_to").isNotBlank()) {
                thanh.addView(Ve.nut(this, "Đọc to", chinh = false, icon = R.drawable.ic_loa, cao = 40) {
                    DocTo.doc(this, chuoi(kq, "doc_to"), null, false, true)
                }, Ve.lp(this, w = 0, nang = 1f, phai = 4))
            }
            thanh.addView(Ve.nut(this, "Sửa nội dung", chinh = false, icon = R.drawable.ic_sua, cao = 40) { moSua() },
                Ve.lp(this, w = 0, nang = 1f, trai = 4))
            cot.addView(thanh, Ve.lp(this, duoi = 10))
        }
        if (kq.has("_sua_tay")) {
            // When `_sua_tay` is not an object, `ct` is null and an empty string is formatted
            // instead.
            val ct = kq.optJSONObject("_sua_tay")?.let { chuoi(it, "luc") }
            cot.addView(
                Ve.chu(this, "Nội dung đã sửa tay lúc ${HopHienThi.gioNgay(ct ?: "")}.", 12.5f, R.color.muted),
                Ve.lp(this, duoi = 8),
            )
        }

        if (chuoi(tom, "mot_cau").isNotBlank()) {
            theMuc(cot, "Một câu").addView(
                Ve.chu(this, chuoi(tom, "mot_cau"), 15f, R.color.ink, Ve.Phong.THAN_DAM),
            )
        }
        tom.optJSONArray("y_chinh")?.takeIf { it.length() > 0 }?.let { ds ->
            val t = theMuc(cot, "Ý chính · bấm mốc để nghe")
            for (i in 0 until ds.length()) {
                val o = ds.getJSONObject(i)
                dongMoc(t, chuoi(o, "text"), chuoi(o, "moc"))
            }
        }

        val kl = kq.optJSONObject("ket_luan")
        if (kl != null && chuoi(kl, "mo_dau").isNotBlank()) {
            dongMoc(theMuc(cot, "Kết luận của chủ trì"), chuoi(kl, "mo_dau"), chuoi(kl, "moc"))
        }

        // Assignments are read from `ket_luan` even when its `mo_dau` is blank and that section
        // was skipped.
        val giao = kl?.optJSONArray("giao_viec")
        if (giao != null && giao.length() > 0) {
            val t = theMuc(cot, "Việc được giao (${giao.length()})")
            for (i in 0 until giao.length()) {
                val o = giao.getJSONObject(i)
                var han = chuoi(o, "han")
                // With no deadline the `lap` value is used instead.
                if (han.isBlank()) han = chuoi(o, "lap")
                // The lap fallback goes through chuHan too and, not being a date, is shown as it is.
                han = chuHan(han)
                // Items flagged `cua_toi` get a star prefix. The line reads "chu_tri: noi_dung",
                // followed by " · " and the deadline when one exists.
                val cua = if (o.optBoolean("cua_toi")) "★ " else ""
                dongMoc(
                    t,
                    "$cua${chuoi(o, "chu_tri")}: ${chuoi(o, "noi_dung")}" + if (han.isBlank()) "" else " · $han",
                    chuoi(o, "moc"),
                )
            }
        }

        tom.optJSONArray("con_treo")?.takeIf { it.length() > 0 }?.let { ds ->
            val t = theMuc(cot, "Còn treo")
            // `con_treo` items are plain strings and carry no time stamp.
            for (i in 0 until ds.length()) dongMoc(t, ds.optString(i), null)
        }

        // Những chỗ máy đánh dấu cần kiểm tra, kèm mốc nghe nếu có.
        val canKiem = canKiem(kq)
        if (canKiem.isNotEmpty()) {
            val t = theMuc(cot, "Cần kiểm tra (${canKiem.size})", R.color.dang)
            for ((noi, moc) in canKiem) dongMoc(t, noi, moc)
        }
    }

    /** Gom các chỗ cần kiểm (can_kiem) trong diễn biến, kết luận và việc giao, kèm mốc giờ tìm thấy trong ghi chú. */
    private fun canKiem(kq: JSONObject): List<Pair<String, String?>> {
        val ra = mutableListOf<Pair<String, String?>>()
        fun lay(o: JSONObject?) {
            o?.optJSONArray("can_kiem")?.let { ds ->
                for (i in 0 until ds.length()) {
                    val c = ds.optJSONObject(i) ?: continue
                    ra.add("\"${chuoi(c, "chuoi")}\": ${chuoi(c, "ghi_chu")}" to
                        Regex("""(\d{1,2}:)?\d{1,3}:\d{2}""").find(chuoi(c, "ghi_chu"))?.value)
                }
            }
        }
        kq.optJSONArray("dien_bien")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.optJSONArray("doan")?.let { ds ->
                    for (j in 0 until ds.length()) lay(ds.optJSONObject(j))
                }
            }
        }
        lay(kq.optJSONObject("ket_luan"))
        kq.optJSONObject("ket_luan")?.optJSONArray("giao_viec")?.let { ds ->
            for (i in 0 until ds.length()) lay(ds.optJSONObject(i))
        }
        return ra
    }

    // ------------------- tab Biên bản -------------------
    private fun veBienBan(cot: LinearLayout, h: JSONObject) {
        val kq = ketQua()
        val pb = h.optInt("phien_ban")
        if (kq == null || pb == 0) {
            cot.addView(Ve.chu(this, "Chưa có biên bản.", 14f, R.color.muted))
            return
        }
        val canKiem = canKiem(kq).size
        // Counts lines of `kiem` that start with "- FAIL" after trimming; two such lines produce
        // "2 lỗi", none produces "đạt".
        val fail = chuoi(kq, "kiem").lines().count { it.trim().startsWith("- FAIL") }
        val suaTay = kq.has("_sua_tay")
        // The card gets the warning colour only when at least one spot needs checking.
        val the = theMuc(
            cot,
            "Biên bản · phiên bản $pb${if (suaTay) " · sửa tay" else ""}",
            if (canKiem > 0) R.color.dang else null,
        )

        // Three cases: a .docx exists, a manual edit is waiting for its .docx with no error, or no
        // .docx could be built.
        val ketLuan = buildString {
            append(
                if (kq.optBoolean("co_docx"))
                    "Thể thức NĐ 30: " + if (fail == 0) "đạt" else "$fail lỗi"
                else if (suaTay && chuoi(h, "loi").isBlank())
                    "Máy tính đang dựng lại tệp .docx từ nội dung anh sửa (không dùng AI). Máy tính tắt thì chờ tới khi bật."
                else
                    "Máy tính chưa dựng được tệp .docx",
            )
            if (canKiem > 0) append(" · $canKiem chỗ cần kiểm (tô vàng, có chú thích mốc nghe)")
        }
        the.addView(Ve.chu(this, ketLuan, 14f, R.color.ink))
        if (chuoi(h, "loi").isNotBlank()) {
            the.addView(Ve.chu(this, chuoi(h, "loi"), 13f, R.color.tre), Ve.lp(this, tren = 6))
        }

        // Offered only for hand-edited content that still has no .docx.
        if (suaTay && !kq.optBoolean("co_docx")) {
            the.addView(Ve.nut(this, "Giao lại máy tính dựng .docx", chinh = false, icon = R.drawable.ic_lam_moi, cao = 40) {
                dungDocx()
            }, Ve.lp(this, tren = 8))
        }

        if (kq.optBoolean("co_docx")) {
            val nut = Ve.hang(this)
            nut.addView(Ve.nut(this, "Mở .docx", chinh = true, icon = R.drawable.ic_mo, cao = 44) { moDocx(pb, false) },
                Ve.lp(this, w = 0, nang = 1f, phai = 4))
            nut.addView(Ve.nut(this, "Chia sẻ", chinh = false, icon = R.drawable.ic_gui, cao = 44) { moDocx(pb, true) },
                Ve.lp(this, w = 0, nang = 1f, trai = 4))
            the.addView(nut, Ve.lp(this, tren = 10))
        }

        // Shown only when more than one version exists. The loop runs from the array's end, so the
        // last entry is listed first, and tapping a row opens that version through `moDocx`.
        h.optJSONArray("cac_phien_ban")?.takeIf { it.length() > 1 }?.let { ds ->
            val t = theMuc(cot, "Các phiên bản")
            for (i in ds.length() - 1 downTo 0) {
                val o = ds.getJSONObject(i)
                t.addView(
                    Ve.chu(
                        this,
                        "v${o.optInt("phien_ban")} · ${HopHienThi.gioNgay(chuoi(o, "luc"))}" +
                            (if (o.optBoolean("sua_tay")) " · sửa tay" else "") +
                            (if (!o.optBoolean("co_docx")) " · chưa có .docx" else ""),
                        14f, R.color.ink, Ve.Phong.SO,
                    ).apply {
                        setPadding(0, dp(6), 0, dp(6))
                        setOnClickListener { moDocx(o.optInt("phien_ban"), false) }
                    },
                )
            }
        }

        cot.addView(Ve.nut(this, "Sửa nội dung biên bản", chinh = true, icon = R.drawable.ic_sua, cao = 44) { moSua() },
            Ve.lp(this, tren = 4))
        cot.addView(
            Ve.chu(this, "Sửa thông tin, diễn biến, kết luận, việc giao: ra phiên bản mới, máy tính dựng lại .docx đúng chữ anh sửa.",
                12.5f, R.color.muted),
            Ve.lp(this, tren = 4, duoi = 10),
        )
        cot.addView(Ve.nut(this, "Dựng lại tóm tắt và biên bản", chinh = false, icon = R.drawable.ic_lam_moi, cao = 44) {
            // Hand-edited content gets a confirmation first, because rebuilding starts from the
            // transcript rather than from the edits.
            if (suaTay) AlertDialog.Builder(this)
                .setTitle("Lập lại từ ghi chép?")
                .setMessage("Máy tính sẽ lập lại tóm tắt và biên bản từ ghi chép (dùng AI), không theo phần anh sửa tay. Phiên bản $pb anh sửa vẫn giữ trong Các phiên bản.")
                .setPositiveButton("Lập lại") { _, _ -> dungLai() }
                .setNegativeButton("Thôi", null).show()
            else dungLai()
        }, Ve.lp(this, tren = 4))
        cot.addView(
            Ve.chu(
                this,
                "Dựng lại sau khi sửa ghi chép: ra phiên bản mới, bản cũ vẫn giữ.",
                12.5f, R.color.muted,
            ), Ve.lp(this, tren = 4),
        )
    }

    /** Kéo .docx về đĩa rồi hỏi Word/WPS mở, hoặc đẩy vào bảng chia sẻ. */
    private fun moDocx(pb: Int, chiaSe: Boolean) {
        val app = applicationContext
        lifecycleScope.launch {
            val file = java.io.File(cacheDir, "hop/Bien_ban_hop_${id.take(6)}_v$pb.docx")
            file.parentFile?.mkdirs()
            val qua = withContext(Dispatchers.IO) { moDocxKq(app, pb, file) }
            if (!qua.ok) {
                // Falls back to the numeric status code when the error text is blank.
                Toast.makeText(app, "Chưa tải được biên bản: ${qua.loi.ifBlank { qua.ma.toString() }}", Toast.LENGTH_LONG).show()
                return@launch
            }
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this@KetQuaHopActivity, packageName + ".tep", file,
            )
            // Cấp quyền đọc tệp cho app nhận.
            try {
                if (chiaSe) startActivity(
                    android.content.Intent.createChooser(
                        android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                            putExtra(android.content.Intent.EXTRA_STREAM, uri)
                            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        },
                        "Chia sẻ biên bản",
                    ),
                )
                else startActivity(
                    android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                )
            } catch (e: android.content.ActivityNotFoundException) {
                Toast.makeText(app, "Máy chưa có app mở tệp Word (cài Microsoft Word hoặc WPS)", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Saves version pb into file, e.g. pb=2 requests docx/2.
     */
    private suspend fun moDocxKq(app: Context, pb: Int, file: java.io.File) =
        MayChu.taiTepHop(app, id, "docx/$pb", file)

    /**
     * Same endpoint as `dungLaiKq`; the only difference is the `chi_dung` flag in the body.
     */
    private suspend fun dungDocxKq(app: Context) =
        MayChu.hop(app, "/api/hop/$id/dung-lai", "POST", JSONObject().put("chi_dung", true))

    private suspend fun dungLaiKq(app: Context) =
        MayChu.hop(app, "/api/hop/$id/dung-lai", "POST", JSONObject())

    /** Giao máy tính dựng lại tệp .docx từ nội dung đã sửa tay. */
    private fun dungDocx() {
        val app = applicationContext
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                dungDocxKq(app)
            }
            if (!r.ok) {
                Toast.makeText(app, GiaoDien.moTaLoi(r), Toast.LENGTH_LONG).show()
                return@launch
            }
            // `apply` mutates and returns the same object, so this just removes the key in place.
            hop = hop?.apply { remove("ket_qua") }
            ve()
            Toast.makeText(app, "Đã giao máy tính dựng lại tệp .docx", Toast.LENGTH_LONG).show()
            tai()
        }
    }

    /** Giao máy tính lập lại tóm tắt và biên bản từ ghi chép. */
    private fun dungLai() {
        val app = applicationContext
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                dungLaiKq(app)
            }
            if (!r.ok) {
                Toast.makeText(app,
                    if (r.loi() == "dang_tong_hop") "Máy tính đang lập biên bản, đợi xong rồi dựng lại"
                    else if (r.loi() == "chua_ket_thuc") "Cuộc họp chưa kết thúc"
                    else GiaoDien.moTaLoi(r),
                    Toast.LENGTH_LONG).show()
                return@launch
            }
            // `optInt` gives 0 when the response lacks `phien_ban`, and `takeIf` turns that into
            // null so the old version number stays.
            val pb = r.json()?.optInt("phien_ban")?.takeIf { it != 0 }
            hop = hop?.apply {   // xoá kết quả cũ để người dùng biết đang làm lại
                remove("ket_qua")
                if (pb != null) put("phien_ban", pb)
            }
            ve()
            Toast.makeText(app, "Đã giao máy tính lập lại tóm tắt và biên bản", Toast.LENGTH_LONG).show()
            tai()
        }
    }

    // ------------------- tab Việc -------------------
    private fun veViec(cot: LinearLayout, h: JSONObject) {
        val kq = ketQua()
        val kl = kq?.optJSONObject("ket_luan")
        val viec = kl?.optJSONArray("giao_viec")
        if (viec == null || viec.length() == 0) {
            cot.addView(Ve.chu(this, "Chưa có việc được giao trong kết luận.", 14f, R.color.muted))
            return
        }
        val t = theMuc(cot, "Việc từ cuộc họp — chọn việc của tôi")
        val chon = mutableListOf<Pair<CheckBox, JSONObject>>()
        for (i in 0 until viec.length()) {
            val o = viec.getJSONObject(i)
            val han = chuoi(o, "han")
            val cb = CheckBox(this).apply {
                text = chuoi(o, "noi_dung").replaceFirstChar { it.uppercase() } +
                    "\n" + chuoi(o, "chu_tri") +
                    (if (han.isBlank()) {
                        chuoi(o, "lap").let { if (it.isBlank()) "" else " · $it" }
                    } else " · ${chuHan(han)}")
                isChecked = o.optBoolean("cua_toi")
                textSize = 14.5f
            }
            t.addView(cb, Ve.lp(this, duoi = 4))
            chon.add(cb to o)
        }
        cot.addView(
            Ve.nut(this, "Thêm việc đã chọn vào Thư ký", chinh = true, icon = R.drawable.ic_them, cao = 48) {
                // Shadows the outer list and filters it when the button is tapped, so it reflects
                // the current check marks. Nothing is sent when none are checked.
                val chon = chon.filter { it.first.isChecked }.map { it.second }
                if (chon.isEmpty()) return@nut
                val app = applicationContext
                val ten = CaiDat.tenGoi(app)
                val tenHop = chuoi(h, "ten")
                // themViec xếp các việc vào hàng chờ rồi tự báo số việc đã thêm.
                lifecycleScope.launch { themViec(app, chon, tenHop, ten) }
            },
            Ve.lp(this, tren = 4),
        )
    }

    // ------------------- tab Ghi chép -------------------
    private fun veGhiChep() {
        val goc = Ve.cot(this).apply { khung.addView(this, FrameLayout.LayoutParams(-1, -1)) }

        val the = Ve.the(this).apply { setPadding(dp(10), dp(8), dp(10), dp(8)) }
        val dong = Ve.hang(this)
        val nutChay = Ve.nut(this, "▶", chinh = true, cao = 40) { batTat() }
        val thanhTua = SeekBar(this)
        val nhanGio = Ve.chu(this, "00:00", 12f, R.color.muted, Ve.Phong.SO)
        // Left empty here; the real click handler is set below, once the speed list exists.
        val nutToc = Ve.nut(this, "1×", chinh = false, cao = 40) { }
        dong.addView(nutChay, LinearLayout.LayoutParams(dp(56), dp(40)))
        dong.addView(thanhTua, Ve.lp(this, w = 0, nang = 1f))
        dong.addView(nhanGio, Ve.lp(this, w = -2, trai = 4))
        dong.addView(nutToc, LinearLayout.LayoutParams(dp(56), dp(40)))
        the.addView(dong)
        val nghe = hop?.optDouble("nghe_gon_giay", 0.0) ?: 0.0
        the.addView(
            Ve.chu(
                this,
                if (nghe > 0) "Bản nghe gọn ${TgGhi.dinhDang((nghe * 1000).toLong())} — đã lược khoảng lặng, lọc ồn. Bấm một lượt để nghe đúng chỗ."
                else "Bản nghe gọn có sau khi chép xong.",
                12f, R.color.muted,
            ), Ve.lp(this, tren = 4),
        )
        goc.addView(the, Ve.lp(this, tren = 6, duoi = 6, trai = 12, phai = 12))

        // Each tap moves to the next speed and wraps around: 1 → 1.25 → 1.5 → 2 → 1. Only 1 has a
        // hand-written label; 2f prints as "2.0×".
        val toc = floatArrayOf(1f, 1.25f, 1.5f, 2f)
        var vtToc = 0
        nutToc.setOnClickListener {
            vtToc = (vtToc + 1) % toc.size
            nutToc.text = if (toc[vtToc] == 1f) "1×" else "${toc[vtToc]}×"
            datToc(toc[vtToc])
        }

        thanhTua.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, tuNguoiDung: Boolean) {
                // Only user drags seek. The tick loop's own progress updates arrive with
                // `tuNguoiDung` false, so they do not seek back.
                if (tuNguoiDung && mpSanSang) mp?.seekTo(p)
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })

        // Nhịp đập: cập nhật thanh tua, giờ, nút phát và tô lượt đang nghe.
        nhipPhat?.cancel()
        // The previous loop is cancelled just above, so one loop drives the current views. The
        // bar's max and progress are in milliseconds of the compact file.
        nhipPhat = lifecycleScope.launch {
            while (isActive) {
                val p = mp
                if (p != null && mpSanSang) {
                    thanhTua.max = p.duration
                    thanhTua.progress = p.currentPosition
                    nhanGio.text = TgGhi.dinhDang(p.currentPosition.toLong())
                    nutChay.text = if (p.isPlaying) "❚❚" else "▶"
                    // The compact position is mapped to original seconds. The last turn in list
                    // order whose `bd` is at most that plus 0.05 wins. With turns starting at 0,
                    // 12 and 30, a position mapped to 29.97 picks the turn at 30 because of the
                    // tolerance.
                    val giayGoc = gonSangGoc(p.currentPosition / 1000.0)
                    val dang = luot.lastOrNull { it.optDouble("bd") <= giayGoc + 0.05 }?.optLong("id") ?: -1L
                    // Only a change during playback redraws, and the whole list is refreshed to
                    // move the highlight.
                    if (dang != luotDang && p.isPlaying) {
                        luotDang = dang
                        dsLuot?.adapter?.notifyDataSetChanged()
                    }
                }
                delay(400)
            }
        }

        val rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            clipToPadding = false
            setPadding(dp(12), 0, dp(12), dp(80))
        }
        // Kept so the tick loop can refresh the highlight.
        dsLuot = rv
        goc.addView(rv, Ve.lp(this, h = 0, nang = 1f))
        rv.adapter = AdLuot()

        val app = applicationContext
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { veGhiChepKq(app) }
            // A failed or empty response gives an empty array, so the list becomes empty.
            val ds = r.json()?.optJSONArray("luot") ?: org.json.JSONArray()
            luot = (0 until ds.length()).map { ds.getJSONObject(it) }
            rv.adapter?.notifyDataSetChanged()
        }

        goc.addView(
            Ve.nut(this, "Dựng lại tóm tắt và biên bản", chinh = false, icon = R.drawable.ic_lam_moi, cao = 44) { dungLai() },
            Ve.lp(this, duoi = 8, trai = 12, phai = 12),
        )
    }

    // Tải các lượt ghi chép của cuộc họp.
    private suspend fun veGhiChepKq(app: Context): MayChu.KetQua =
        MayChu.hop(app, "/api/hop/$id/luot")

    /**
     * Id of the highlighted turn, compared with each turn's `id`; -1 means none.
     */
    private var luotDang = -1L
    private var dsLuot: RecyclerView? = null

    /**
     * Reads `luot` directly. Each bind clears the item's column and rebuilds its children.
     */
    private inner class AdLuot : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = luot.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val v = Ve.cot(p.context).apply {
                layoutParams = RecyclerView.LayoutParams(-1, -2).apply { bottomMargin = dp(4) }
                setPadding(dp(8), dp(6), dp(8), dp(6))
                foreground = Ve.gon(context, null)
            }
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, i: Int) {
            val o = luot[i]
            val the = vh.itemView as LinearLayout
            the.removeAllViews()
            the.background = if (o.optLong("id") == luotDang) Ve.nen(this@KetQuaHopActivity, R.color.nhan_nen, null, 9) else null

            // Dòng người nói; tên do AI đoán thì in nghiêng kèm dấu hỏi.
            val nguon = chuoi(o, "nguon_nguoi_noi")
            // A blank name shows "Người nói ?" in the warning colour. A name with source `ai_doan`
            // gets a trailing " ?" and is set in italic.
            val nguoi = chuoi(o, "nguoi_noi").ifBlank { "Người nói ?" } +
                if (nguon == "ai_doan") " ?" else ""
            val dongNguoi = Ve.hang(this@KetQuaHopActivity)
            val nhanNguoi = Ve.chu(this@KetQuaHopActivity, nguoi, 13f,
                if (chuoi(o, "nguoi_noi").isBlank()) R.color.dang else R.color.ink, Ve.Phong.THAN_DAM)
            if (nguon == "ai_doan") nhanNguoi.setTypeface(nhanNguoi.typeface, android.graphics.Typeface.ITALIC)
            dongNguoi.addView(nhanNguoi)
            // `bd` is in seconds and is shown as a time. `da_sua` equal to 2 adds the edited note.
            dongNguoi.addView(Ve.chu(
                this@KetQuaHopActivity,
                "  ${TgGhi.dinhDang((o.optDouble("bd") * 1000).toLong())}" +
                    if (o.optInt("da_sua") == 2) " · đã sửa" else "", 11.5f, R.color.muted, Ve.Phong.SO,
            ))
            the.addView(dongNguoi)

            // Tô nền những đoạn nghe không rõ.
            val nd = SpannableString(chuoi(o, "chu"))
            // Each unclear phrase is highlighted at its first occurrence only. Empty phrases and
            // phrases not found in the text are skipped.
            o.optJSONArray("khong_ro")?.let { ds ->
                for (k in 0 until ds.length()) {
                    val d = ds.optString(k)
                    val at = nd.toString().indexOf(d)
                    if (d.isNotEmpty() && at >= 0) {
                        nd.setSpan(
                            BackgroundColorSpan(Ve.mo(Ve.mau(this@KetQuaHopActivity, R.color.dang), 85)),
                            at, at + d.length, 0,
                        )
                    }
                }
            }
            the.addView(Ve.chu(this@KetQuaHopActivity, nd, 14.5f, R.color.ink))
            // A tap plays from the turn's start in original seconds; a long press opens the edit
            // dialog.
            the.setOnClickListener { ngheTai(o.optDouble("bd")) }
            // Nhấn giữ để sửa lượt.
            the.setOnLongClickListener { suaLuot(o); true }
        }
    }

    /** Sửa chữ và người nói của một lượt. */
    private fun suaLuot(o: JSONObject) {
        val oChu = EditText(this).apply {
            setText(chuoi(o, "chu"))
            textSize = 15f
            minLines = 3
        }
        // Gợi ý người nói: từ các lượt, thành phần tham dự và chủ trì.
        val ten = (luot.mapNotNull { chuoiHoacNull(it, "nguoi_noi") } +
            hop?.optJSONObject("thong_tin")?.optJSONArray("thanh_phan")
                ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> chuoiHoacNull(o, "ho_ten") } } }
                .orEmpty() +
            listOfNotNull(hop?.optJSONObject("thong_tin")?.optJSONObject("chu_tri")?.let { chuoiHoacNull(it, "ho_ten") }))
            .distinct()
        val noi = EditText(this).apply {
            setText(chuoi(o, "nguoi_noi"))
            hint = "Người phát biểu (chọn bên dưới hoặc gõ)"
            textSize = 15f
        }
        val bo = Ve.cot(this)
        ten.forEach { n ->
            bo.addView(Ve.chu(this, "• $n", 14.5f, R.color.nhan_chu).apply {
                setPadding(0, dp(6), 0, dp(6))
                setOnClickListener { noi.setText(n) }
            })
        }
        val ap = CheckBox(this).apply {
            text = "Áp cho mọi lượt đang ghi \"${chuoi(o, "nguoi_noi").ifBlank { "chưa rõ" }}\""
            isChecked = chuoi(o, "nguoi_noi").isNotBlank()
        }
        val cot = Ve.cot(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(oChu)
            addView(noi, Ve.lp(context, tren = 8))
            addView(bo)
            if (chuoi(o, "nguoi_noi").isNotBlank()) addView(ap)
        }
        AlertDialog.Builder(this)
            .setTitle("Sửa lượt ${TgGhi.dinhDang((o.optDouble("bd") * 1000).toLong())}")
            .setView(ScrollView(this).apply { addView(cot) })
            .setPositiveButton("Lưu") { _, _ ->
            val app = applicationContext
            // Text and speaker are trimmed, and a blank speaker is sent as JSON null. `ap_cum` is
            // true only when the box is checked and the turn had a speaker.
            val yeuCau = JSONObject()
                .put("chu", oChu.text.toString().trim())
                .put("nguoi_noi", noi.text.toString().trim().ifBlank { JSONObject.NULL })
                .put("ap_cum", ap.isChecked && chuoi(o, "nguoi_noi").isNotBlank())
            // Saves first, then reloads with a forced redraw.
            lifecycleScope.launch {
                luuSuaLuot(app, o, yeuCau)
                tai()
            }
        }.setNegativeButton("Bỏ", null).show()
    }

    // Sửa một lượt ghi chép của cuộc họp.
    private suspend fun suaLuotKq(
        app: Context,
        l: JSONObject,
        than: JSONObject
    ): MayChu.KetQua =
        MayChu.hop(app, "/api/hop/$id/luot/${l.optLong("id")}", "POST", than)

    // Lưu lượt đã sửa rồi vẽ lại khi đang ở tab ghi chép.
    private suspend fun luuSuaLuot(
        app: Context,
        l: JSONObject,
        than: JSONObject
    ) {
        val qua = withContext(Dispatchers.IO) { suaLuotKq(app, l, than) }
        if (!qua.ok) {
            Toast.makeText(app, GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(
            app,
            "Đã lưu. Bấm \"Dựng lại\" để cập nhật tóm tắt và biên bản.",
            Toast.LENGTH_LONG
        ).show()
        if (tab == "ghi_chep") ve()
    }

    // ------------------- phát -------------------
    private var mp: MediaPlayer? = null
    private var mpSanSang = false

    /** Giây ở bản GỐC → giây tương ứng ở bản đang nghe (bản gọn). */
    private fun gocSangGon(t: Double): Double {
        for (kq in banDo) if (t <= kq[1]) return kq[2] + maxOf(0.0, t - kq[0])
        // Past the last stretch the result is the end of that stretch in the compact file. In the
        // example, t=40 gives 10+(30-20)=20. With an empty table, time passes through unchanged.
        val cuoi = banDo.lastOrNull() ?: return t
        return cuoi[2] + (cuoi[1] - cuoi[0])
    }

    /** Chiều ngược lại — nút tua chạy ở bản gọn, dòng chữ và mốc lại ở bản gốc. */
    private fun gonSangGoc(g: Double): Double {
        // Scans from the last stretch backwards for the first whose compact start is at or below
        // `g`. With the same table, g=15 gives 20+(15-10)=25 and g=5 gives 5. An empty table
        // returns `g` unchanged.
        for (kq in banDo.asReversed()) if (g >= kq[2]) return kq[0] + (g - kq[2])
        return g
    }

    /** Tải bản nghe gọn nếu chưa có rồi mới phát; trình phát đã sẵn sàng thì chạy luôn. */
    private fun chuanBiPhat(sau: () -> Unit) {
        mp?.let { if (mpSanSang) sau(); return }
        if (dangTai) return
        val file = java.io.File(cacheDir, "hop/$id.nghe_gon.ogg")
        file.parentFile?.mkdirs()
        val app = applicationContext
        lifecycleScope.launch {
            // Chưa có tệp nghe gọn trên máy thì tải về trước khi phát
            if (!file.exists() || file.length() == 0L) {
                dangTai = true
                Toast.makeText(app, "Đang tải bản nghe gọn…", Toast.LENGTH_SHORT).show()
                val qua = withContext(Dispatchers.IO) { chuanBiPhatKq(app, file) }
                dangTai = false
                if (!qua.ok) {
                    // The partial file is deleted so the next attempt downloads again instead of
                    // finding a non-empty bad file.
                    file.delete()
                    Toast.makeText(app, "Chưa tải được bản nghe gọn: ${qua.loi.ifBlank { qua.ma.toString() }}", Toast.LENGTH_LONG).show()
                    return@launch
                }
            }
            // Releases any earlier player before the new one is created.
            dungPhat()
            val player = MediaPlayer()
            player.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            player.setOnPreparedListener { mpSanSang = true; sau() }
            player.setOnErrorListener { _, what, extra ->
                Toast.makeText(app, "Chưa nghe được bản gọn ($what/$extra)", Toast.LENGTH_LONG).show()
                // The cached file is deleted so the next attempt downloads again. Returning true
                // marks the error as handled by this listener.
                file.delete(); dungPhat(); true
            }
            // Held before preparing, so a failure below releases this player and clears mp.
            mp = player
            try { player.setDataSource(file.path); player.prepareAsync() }
            catch (e: Exception) { Toast.makeText(app, "Chưa nghe được bản gọn: ${e.message}", Toast.LENGTH_LONG).show(); dungPhat() }
        }
    }

    private suspend fun chuanBiPhatKq(app: Context, file: java.io.File) =
        MayChu.taiTepHop(app, id, "nghe-gon", file)

    /**
     * A first tap also prepares the player, then the toggle starts playback.
     */
    private fun batTat() = chuanBiPhat {
        mp?.apply { if (isPlaying) pause() else start() }
    }

    /**
     * Needs a positive compact length, and switches to Ghi chép so the player views exist. The
     * original time is mapped to compact milliseconds: 25 s with the table above seeks to 15000.
     */
    private fun ngheTai(goc: Double) {
        if ((hop?.optDouble("nghe_gon_giay", 0.0) ?: 0.0) <= 0) {
            Toast.makeText(this, "Bản nghe gọn có sau khi chép xong", Toast.LENGTH_SHORT).show()
            return
        }
        if (tab != "ghi_chep") {
            tab = "ghi_chep"
            ve()
        }
        chuanBiPhat { mp?.apply { seekTo((gocSangGon(goc) * 1000).toInt()); start() } }
    }

    private fun datToc(v: Float) {
        // Applies only to a prepared player; `runCatching` swallows any exception from setting the
        // playback parameters.
        mp?.takeIf { mpSanSang }?.runCatching {
            playbackParams = playbackParams.setSpeed(v)
        }
    }

    /**
     * Called before the edit screen, on destroy, before a new player and on player errors; the
     * flags are cleared even if release throws.
     */
    fun dungPhat() {
        runCatching { mp?.release() }
        mp = null
        mpSanSang = false
    }

    companion object {
        /**
         * Key for the meeting id extra, which `mo` writes and `onCreate` reads.
         */
        private const val EXTRA_ID = "hop_id"

        fun mo(c: Context, id: String) =
            c.startActivity(
                android.content.Intent(c, KetQuaHopActivity::class.java)
                    .putExtra(EXTRA_ID, id),
            )
    }
}
