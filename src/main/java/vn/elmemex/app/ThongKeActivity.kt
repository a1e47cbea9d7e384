/*
 * Builds a period statistics screen entirely in code, fetches one period's figures off the main
 * thread, and redraws the whole body from the current state. The period kind, anchor and term
 * survive recreation and together form the key of an in-memory cache of parsed results. tai either
 * serves a cached result or launches a fetch, and that fetch's result is kept only if its run
 * token still equals luot. ve rebuilds every view from tk and loi. The selection handlers change
 * state, call tai and then ve, so the selectors update at once while a fetch is still pending.
 */
package vn.elmemex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Màn Thống kê theo kỳ: số liệu lấy từ máy chủ (`MayChu.thongKe`), đọc qua
 * `QuyTacThongKe`, biểu đồ vẽ bằng `BieuDoThongKe`.
 */
class ThongKeActivity : AppCompatActivity() {

    /**
     * Last parsed result. ve only draws it when its period kind, and its term on the "nam" tab,
     * match the current selection, so a result left over from another tab is never drawn as the
     * current one.
     */
    private var tk: ThongKe? = null
    /**
     * Message from the last failed load. It is kept alongside tk so ve can either show the older
     * result with a warning or, when tk doesn't match, show only this message.
     */
    private var loi: String? = null

    // ---- trạng thái lựa chọn kỳ (lưu qua onSaveInstanceState) --------
    private var ky = "tuan"
    private var moc: String? = null  // mốc kỳ; null = kỳ HIỆN TẠI
    private var he = "nam_hoc"       // học kỳ của tab Năm

    /** Token chống chạy chồng. */
    private var luot = 0

    /** Kết quả từng kỳ trong phiên, khoá theo [khoa]; kéo để tải lại thì xoá. */
    private val dem = HashMap<String, ThongKe>()

    /**
     * Its refreshing flag is switched on by tai and switched off on every completion path except a
     * superseded fetch, which leaves the flag to the newer load.
     */
    private lateinit var keo: SwipeRefreshLayout
    private lateinit var tvPhu: TextView
    /**
     * Scrollable body that ve empties and refills on every redraw.
     */
    private lateinit var than: LinearLayout

    /**
     * State is restored before any view is built, because ve and tai both read ky, moc and he.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ky = b?.getString("ky") ?: "tuan"
        moc = b?.getString("moc")
        he = b?.getString("he") ?: "nam_hoc"

        val goc = LinearLayout(this)
        goc.orientation = LinearLayout.VERTICAL
        goc.setBackgroundColor(Ve.mau(goc.context, R.color.surface))
        val vach = View(this)
        vach.setBackgroundColor(Ve.mau(vach.context, R.color.nhan))
        goc.addView(vach, Ve.lp(this, -1, Ve.dp(this, 3)))

        // thanh trên: ← Quay lại | Thống kê
        val thanh = Ve.hang(this)
        thanh.background = ContextCompat.getDrawable(thanh.context, R.drawable.thanh_tren)
        thanh.minimumHeight = Ve.dp(thanh.context, 58)
        thanh.setPadding(Ve.dp(thanh.context, 6), Ve.dp(thanh.context, 4),
            Ve.dp(thanh.context, 6), Ve.dp(thanh.context, 4))
        val quayLai = Ve.cot(this)
        quayLai.gravity = Gravity.CENTER
        quayLai.minimumWidth = Ve.dp(quayLai.context, 64)
        quayLai.minimumHeight = Ve.dp(quayLai.context, 48)
        quayLai.addView(Ve.bieuTuong(quayLai.context, R.drawable.ic_quay_lai, R.color.ink, 22))
        quayLai.addView(Ve.chu(quayLai.context, "Quay lại", 11.5f, R.color.ink, Ve.Phong.NHAN))
        quayLai.background = Ve.gon(quayLai.context, null)
        quayLai.isClickable = true
        quayLai.isFocusable = true
        quayLai.contentDescription = "Quay lại"
        quayLai.setOnClickListener { finish() }
        thanh.addView(quayLai)
        val c = Ve.cot(this)
        val tieu = Ve.chu(this, "Thống kê", 19f, R.color.ink, Ve.Phong.TIEU_DE)
        tieu.isAccessibilityHeading = true
        c.addView(tieu)
        // Subtitle under the title that ve fills with the period label, or a loading text while no
        // matching result exists.
        tvPhu = Ve.chu(this, "", 12.5f, R.color.muted, Ve.Phong.SO, dong = 1)
        c.addView(tvPhu)
        thanh.addView(c, Ve.lp(this, 0, -2, trai = 6, nang = 1f))
        goc.addView(thanh)

        keo = SwipeRefreshLayout(this)
        keo.setColorSchemeColors(Ve.mau(keo.context, R.color.nut))
        keo.setProgressBackgroundColorSchemeColor(Ve.mau(keo.context, R.color.surface))
        keo.setBackgroundColor(Ve.mau(keo.context, R.color.bg))
        // Pull-to-refresh empties the whole cache, not only the current key. tai therefore goes to
        // the server, and other periods are refetched when they are revisited.
        keo.setOnRefreshListener { dem.clear(); tai() }
        val cuon = ScrollView(this)
        than = LinearLayout(this)
        than.orientation = LinearLayout.VERTICAL
        than.setPadding(Ve.dp(than.context, 16), Ve.dp(than.context, 10),
            Ve.dp(than.context, 16), Ve.dp(than.context, 28))
        cuon.addView(than)
        keo.addView(cuon)
        goc.addView(keo, Ve.lp(this, -1, 0, nang = 1f))

        setContentView(goc)
        GiaoDien.chuaLe(this, goc)
        // Draws the selectors and the loading placeholder first. tai then either fills them from
        // the cache or starts a fetch.
        ve()
        tai()
    }

    /**
     * These keys must match the ones onCreate reads. A null moc is stored as null and comes back
     * as null, which means the current period.
     */
    override fun onSaveInstanceState(o: Bundle) {
        super.onSaveInstanceState(o)
        o.putString("ky", ky)
        o.putString("moc", moc)
        o.putString("he", he)
    }

    private fun dp(v: Int): Int = Ve.dp(this, v)

    /** Khoá của bộ nhớ tạm: ky|moc|he (he chỉ tính ở tab Năm). */
    private fun khoa(): String = "$ky|${moc ?: ""}|${if (ky == "nam") he else ""}"

    /**
     * Loads the selected period. Without a configured login it only records an error. On a cache
     * hit it shows the stored result at once. Otherwise it fetches, and only the newest request
     * may update the screen.
     */
    private fun tai() {
        val app = applicationContext
        if (!CaiDat.daCauHinh(app)) {
            loi = "Chưa đăng nhập"; keo.isRefreshing = false; ve(); return
        }

        // A cache hit still bumps luot, so a fetch started for an earlier selection is discarded
        // when it returns instead of overwriting this result.
        dem[khoa()]?.let {
            // bỏ kết quả của lần tải còn đang chạy (nếu có)
            luot++
            tk = it; loi = null; ve(); keo.isRefreshing = false
            return
        }

        // Each fetch takes a fresh token. Example: switching from tuan to thang while the tuan
        // fetch runs gives token 2, so the tuan reply carrying id 1 is dropped at the check below.
        val id = ++luot
        // Copies the selection into locals so the IO call uses the values from launch time, even
        // if the user changes tabs meanwhile.
        val ky = ky; val moc = moc; val he = he
        keo.isRefreshing = true
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { MayChu.thongKe(app, ky, moc, he) }
            // Every selection handler goes through tai, which bumps luot. Passing this check
            // therefore means the selection is still the one the fetch was made for.
            if (isFinishing || id != luot) return@launch
            keo.isRefreshing = false
            val j = r.json()
            if (r.ok && j != null) {
                val moi = QuyTacThongKe.docJson(j)
                tk = moi; loi = null
                // khoa() here gives the same key as at launch, because of the token check above.
                dem[khoa()] = moi
                // A success clears the stored time of a missing-feature reply by setting it to 0.
                CaiDat.datThongKe404Luc(app, 0L)
            } else if (QuyTacThongKe.mayChuChuaCo(r.ma, j)) {
                CaiDat.datThongKe404Luc(app, System.currentTimeMillis())
                Toast.makeText(app, "Máy chủ chưa có chức năng Thống kê (cần cập nhật máy chủ)",
                    Toast.LENGTH_LONG).show()
                finish(); return@launch
            } else {
                // Uses the server's non-blank chi_tiet text, or else a generic description of the
                // reply. tk is left as it is, so ve can still show the older data.
                loi = j?.chuoi("chi_tiet")?.takeIf { it.isNotBlank() }
                    ?: GiaoDien.moTaLoi(r)
            }
            ve()
        }
    }

    /**
     * Switching period kind derives the new anchor from the result on screen and today's date, and
     * then reloads.
     */
    private fun doiKy(k: String) {
        if (k == ky) return
        ky = k
        // tai runs first so a cache hit sets tk. ve then redraws with the new ky even if a fetch
        // is still pending.
        moc = QuyTacThongKe.mocKhiDoiKy(tk, TgVN.homNay()); tai(); ve()
    }

    private fun doiHe(h: String) {
        if (h == he) return
        he = h; moc = null; tai(); ve()   // đổi học kỳ = nhảy về kỳ hiện tại
    }

    /**
     * A null anchor means there is no neighbouring period, so the tap is ignored.
     */
    private fun sangKy(m: String?) { if (m == null) return; moc = m; tai(); ve() }

    /**
     * Rebuilds the whole body from scratch. It stops early while there is no matching data and
     * again for a future period, and it adds chart cards only when they have something to show.
     */
    private fun ve() {
        than.removeAllViews()
        // A result is used only if it belongs to the current tab. Example: tk for "nam" with he
        // "nam_hoc" while he is "hk1" gives null and shows loading. A result with a null he is
        // accepted for any term.
        val t = tk?.takeIf { it.ky == ky && (ky != "nam" || it.he == null || it.he == he) }
        // Label and school-year week are joined with " · ", and a missing part is dropped.
        // Example: a label with week 12 gives "<label> · tuần 12 năm học".
        tvPhu.text = t?.let { listOfNotNull(it.nhan, it.tuanNamHoc?.let { w -> "tuần $w năm học" }).joinToString(" · ") }
            ?: "đang tải…"

        // ---- chọn kỳ --------------------------------------------------
        val hangKy = Ve.hang(this)
        // One equal-weight button per entry in KY, each holding a key and a label. Every button
        // after the first is offset by 6.
        QuyTacThongKe.KY.forEachIndexed { i, (k, ten) ->
            hangKy.addView(
                Ve.nut(this, ten, k == ky, cao = 44, bam = { doiKy(k) }),
                Ve.lp(this, 0, -2, trai = if (i > 0) 6 else 0, nang = 1f)
            )
        }
        than.addView(hangKy)
        // The term row exists only on the year tab. The selected term is marked by recoloring its
        // text and stroke, since each button is built unselected.
        if (ky == "nam") {
            val hangHe = Ve.hang(this)
            QuyTacThongKe.HE.forEachIndexed { i, (h, ten) ->
                val nut = Ve.nut(this, ten, false, cao = 40, bam = { doiHe(h) })
                if (h == he) {
                    val mau = Ve.mau(nut.context, R.color.nhan_chu)
                    nut.setTextColor(mau)
                    nut.strokeColor = ColorStateList.valueOf(mau)
                }
                hangHe.addView(nut, Ve.lp(this, 0, -2, trai = if (i > 0) 6 else 0, nang = 1f))
            }
            than.addView(hangHe, Ve.lp(this, tren = 6))
        }

        // ---- thanh điều hướng kỳ --------------------------------------
        /** Mũi tên kỳ trước/sau — chạm = sang kỳ. */
        fun ben(icon: Int, ten: String, dich: String?): LinearLayout {
            val o = Ve.cot(this)
            o.gravity = Gravity.CENTER
            o.minimumHeight = dp(52)
            o.minimumWidth = dp(64)
            o.addView(Ve.bieuTuong(o.context, icon, R.color.nhan_chu, 20))
            o.addView(Ve.chu(o.context, ten, 11.5f, R.color.muted, Ve.Phong.NHAN))
            o.background = Ve.gon(o.context, null)
            // With no neighbour the side is dimmed to 0.35 alpha. A tap still reaches sangKy,
            // which returns on null, so nothing happens.
            o.isClickable = dich != null
            o.alpha = if (dich != null) 1f else .35f
            o.contentDescription = ten
            o.setOnClickListener { sangKy(dich) }
            return o
        }
        val nav = Ve.hang(this)
        nav.background = Ve.nen(nav.context, R.color.surface, R.color.line, 12)
        nav.setPadding(dp(4), dp(2), dp(4), dp(2))
        nav.addView(ben(R.drawable.ic_truoc, "Kỳ trước", t?.truoc))
        val giua = Ve.cot(this)
        giua.gravity = Gravity.CENTER
        giua.minimumHeight = dp(52)
        // The centre label allows two lines and shows an ellipsis until data arrives.
        giua.addView(Ve.chu(giua.context, t?.nhan ?: "…", 16f, R.color.ink, Ve.Phong.NHAN, true, 2))
        giua.addView(Ve.chu(giua.context,
            when {
                // The status line is empty while loading. Otherwise it tells whether this is the
                // current period, a future one, or an older one that can be tapped.
                t == null -> ""
                t.hienTai -> "kỳ hiện tại"
                t.tuongLai -> "chưa tới"
                else -> "chạm để về kỳ hiện tại"
            },
            11.5f, R.color.faint, giua = true, dong = 1))
        giua.background = Ve.gon(giua.context, null)
        giua.isClickable = true
        giua.contentDescription = "Về kỳ hiện tại"
        // A tap reloads only when an anchor is set. With moc already null the current period is
        // showing and nothing happens.
        giua.setOnClickListener { if (moc != null) { moc = null; tai(); ve() } }
        nav.addView(giua, Ve.lp(this, 0, -2, nang = 1f))
        nav.addView(ben(R.drawable.ic_sau, "Kỳ sau", t?.sau))
        than.addView(nav, Ve.lp(this, tren = 10))

        // With no matching data only a message appears: the error with a pull-to-retry hint, or a
        // loading text. Cards and charts are skipped.
        if (t == null) {
            than.addView(Ve.chu(this, loi?.let { "$it. Kéo xuống để thử lại." }
                ?: "Đang tải…", 14f, if (loi != null) R.color.tre else R.color.muted), Ve.lp(this, tren = 16))
            return
        }
        // An error combined with older matching data shows a warning above the stale figures.
        loi?.let {
            than.addView(Ve.chu(this, "$it — đang hiện bản đã tải", 13f, R.color.tre), Ve.lp(this, tren = 8))
        }

        // ---- thẻ số: 2 hàng × 3 thẻ -----------------------------------
        val dsThe = QuyTacThongKe.theSo(t)
        // Cards fill a 2×3 grid in order, at index i*3+j. Example: row 1, column 2 is card 5.
        // getOrNull leaves gaps when there are fewer than six cards, and any beyond six are not
        // shown.
        for (i in 0 until 2) {
            val hang = Ve.hang(this)
            hang.gravity = Gravity.TOP
            for (j in 0 until 3) {
                dsThe.getOrNull(i * 3 + j)?.let { th ->
                    hang.addView(theSo(th), Ve.lp(this, 0, -2, trai = if (j > 0) 6 else 0, nang = 1f))
                }
            }
            than.addView(hang, Ve.lp(this, tren = if (i == 0) 12 else 6))
        }
        // States which earlier period the card arrows compare against, and only when that label is
        // non-blank.
        t.kyTruoc?.nhan?.takeIf { it.isNotBlank() }?.let { nhanTruoc ->
            than.addView(Ve.chu(this, "Mũi tên so với $nhanTruoc", 11.5f, R.color.faint),
                Ve.lp(this, tren = 4))
        }

        // The commentary card appears if there are notes or a forecast of weeks until the open
        // work is cleared.
        if (t.nhanXet.isNotEmpty() || t.duBao?.tuanDeHet != null) {
            val kn = theBieuDo("Nhận xét")
            t.nhanXet.forEach {
                kn.addView(Ve.chu(this, "•  $it", 14f, R.color.ink), Ve.lp(this, tren = 4))
            }
            t.duBao?.let { db ->
                if (db.tuanDeHet != null) {
                    val n = t.tong.dangMo
                    val tuan = QuyTacThongKe.so(db.tuanDeHet)
                    // The approximate date suffix is added only when the forecast date parses.
                    // Otherwise it is left out.
                    val ngay = TgVN.ngay(db.ngayHetDuKien)?.let { " (≈ ${TgVN.ngayDu(it)})" } ?: ""
                    kn.addView(
                        Ve.chu(this, "Dự báo: hết $n việc mở sau khoảng $tuan tuần$ngay — ${db.ghiChu}",
                            12.5f, R.color.muted),
                        Ve.lp(this, tren = 8)
                    )
                }
            }
            than.addView(kn, Ve.lp(this, tren = 12))
        }

        // A future period shows only the cards and commentary, because it has no history to chart.
        if (t.tuongLai) {
            // kỳ chưa tới: không vẽ biểu đồ
            return
        }

        val bv = theBieuDo("Việc có dồn lại không?", listOf(
            R.color.nhan to "Vào (việc mới)", R.color.xong to "Ra (xong)",
            R.color.ink to "Đang mở cuối kỳ"),
            doc = "Cột cam là việc mới nhận, cột xanh là việc làm xong. Cam cao hơn xanh nhiều " +
                    "kỳ liền và đường đen đi lên = việc đang dồn (định luật Little: việc mở = tốc " +
                    "độ vào × thời gian hoàn thành).")
        bv.addView(BieuDoThongKe.vaoRa(bv.context, t), Ve.lp(bv.context, tren = 6))
        than.addView(bv, Ve.lp(this, tren = 12))

        val ppc = theBieuDo("Kế hoạch tuần có xong không?", listOf(
            R.color.xong to "≥ 80%", R.color.dang to "60–79%", R.color.tre to "< 60%"),
            doc = "PPC = số việc kế hoạch tuần xong trong tuần / số việc kế hoạch (Last Planner, Ballard 2000). " +
                    "Mục tiêu 80%; dưới 60% là kế hoạch nhiều hơn sức làm hoặc bị chen việc đột xuất.")
        // A period without any planned week gets a text line instead of the PPC chart.
        if (t.ppcTuan.isEmpty()) ppc.addView(Ve.chu(ppc.context, "Chưa có tuần nào có kế hoạch trong kỳ",
            13f, R.color.muted), Ve.lp(ppc.context, tren = 6))
        else ppc.addView(BieuDoThongKe.ppc(ppc.context, t), Ve.lp(ppc.context, tren = 6))
        than.addView(ppc, Ve.lp(this, tren = 12))

        // Sums the tasks across all Eisenhower cells. A cell key missing from the map counts as
        // zero.
        val tongEisenhower = QuyTacThongKe.O_EISENHOWER.sumOf { t.eisenhower[it.first].orEmpty().size }
        val theEisenhower = theBieuDo("Việc đang mở nên làm gì trước?",
            doc = "Khẩn = còn ≤ 3 ngày tới hạn, quá hạn hoặc văn bản Khẩn/Hỏa tốc; quan trọng = " +
                    "việc Lớn, việc chủ trì nhóm N1/N2, hoặc có chỉ đạo lãnh đạo (ma trận Eisenhower). " +
                    "Chạm một ô để xem việc.")
        // With no open tasks a text line replaces the matrix. Otherwise tapping cell i opens its
        // task list.
        if (tongEisenhower == 0) theEisenhower.addView(Ve.chu(theEisenhower.context, "Không có việc đang mở",
            13f, R.color.muted), Ve.lp(theEisenhower.context, tren = 6))
        else theEisenhower.addView(BieuDoThongKe.eisenhower(theEisenhower.context, t) { i ->
            dsEisenhower(t, i)
        }, Ve.lp(theEisenhower.context, tren = 6))
        than.addView(theEisenhower, Ve.lp(this, tren = 12))

        // The Pareto card is shown only when there are groups to rank.
        if (t.nhom.isNotEmpty()) {
            val thePareto = theBieuDo("Việc dồn vào nhóm nào?", listOf(
                R.color.nhan to "Số việc", R.color.tre to "Quá hạn", R.color.ink to "Cộng dồn %"),
                doc = "Nhóm xếp từ nhiều việc nhất; đường đen là phần trăm cộng dồn (Pareto 80/20): " +
                        "vài nhóm đầu thường chiếm phần lớn việc.")
            thePareto.addView(BieuDoThongKe.pareto(thePareto.context, t), Ve.lp(thePareto.context, tren = 6))
            than.addView(thePareto, Ve.lp(this, tren = 12))
        }

        if (t.tuoiMo.isNotEmpty()) {
            val theTuoiMo = theBieuDo("Việc nào mở lâu nhất?", listOf(
                R.color.nhan to "Đang mở", R.color.tre to "Quá hạn"),
                doc = "Tuổi = số ngày từ khi nhận văn bản giao (hoặc tạo việc) tới nay. Việc mở quá 14 ngày " +
                        "nên xem lại: chia nhỏ, hỏi đầu mối, hoặc dời hạn.")
            // Only the first ten entries of tuoiMo are charted, and tapping a bar opens that task.
            theTuoiMo.addView(BieuDoThongKe.tuoiMo(theTuoiMo.context, t.tuoiMo.take(10)) { ma -> moViec(ma) },
                Ve.lp(theTuoiMo.context, tren = 6))
            than.addView(theTuoiMo, Ve.lp(this, tren = 12))
        }

        // The heat map exists only on the year tab. lichNhiet can return null, and then the whole
        // card is omitted.
        if (ky == "nam") {
            val lich = BieuDoThongKe.lichNhiet(this, t)
            if (lich != null) {
                val theNhip = theBieuDo("Nhịp làm việc cả năm", listOf(
                    R.color.xong to "Ngày có việc xong (đậm = nhiều)",
                    R.color.nhan to "Viền: có hạn"),
                    doc = "Mỗi ô một ngày, hàng là thứ trong tuần, cột là tuần. Khoảng trắng dài giữa các " +
                            "tuần đậm = việc bị dồn làm theo đợt.")
                theNhip.addView(lich, Ve.lp(theNhip.context, tren = 6))
                than.addView(theNhip, Ve.lp(this, tren = 12))
            }
        }

        // A methodology footer closes every page that has data and reaches this point.
        than.addView(Ve.chu(this,
            "Số liệu theo lịch sử trạng thái trên máy chủ; việc chuyển nhiều tuần tính một việc. " +
                    "Phương pháp: chỉ số dòng chảy Kanban (Vacanti 2015), PPC (Ballard 2000), " +
                    "Eisenhower (Covey 1989), Pareto.",
            11.5f, R.color.faint), Ve.lp(this, tren = 14))
    }

    /**
     * Builds one number card: label, value, optional colored arrow and optional subtitle, plus one
     * spoken description of all of them.
     */
    private fun theSo(x: TheSoTk): LinearLayout {
        val the = Ve.the(this)
        the.setPadding(dp(10), dp(8), dp(8), dp(8))
        the.minimumHeight = dp(84)
        the.addView(Ve.chu(the.context, x.nhan, 12f, R.color.muted, Ve.Phong.NHAN, dong = 1))
        val dong = Ve.hang(the.context)
        dong.addView(Ve.chu(the.context, x.giaTri, 19f, R.color.ink, Ve.Phong.SO, dong = 1))
        if (x.muiTen.isNotBlank()) {
            // tot picks the arrow color: true is green, false is red, and null, meaning neutral,
            // is muted.
            val mau = when (x.tot) {
                true -> R.color.xong; false -> R.color.tre; null -> R.color.muted
            }
            dong.addView(Ve.chu(the.context, x.muiTen, 15f, mau, Ve.Phong.SO),
                Ve.lp(the.context, -2, -2, trai = 4))
        }
        the.addView(dong, Ve.lp(the.context, tren = 2))
        if (x.phu.isNotBlank()) {
            the.addView(Ve.chu(the.context, x.phu, 11f, R.color.faint, dong = 2), Ve.lp(the.context, tren = 2))
        }
        // Example: label "Xong", value "12", arrow "↑" and subtitle "x" give "Xong: 12, tăng so kỳ
        // trước. x". Any arrow other than ↑ or ↓ is read as unchanged.
        the.contentDescription = "${x.nhan}: ${x.giaTri}" +
            (if (x.muiTen.isBlank()) "" else ", " +
                when (x.muiTen) { "↑" -> "tăng"; "↓" -> "giảm"; else -> "không đổi" } + " so kỳ trước") +
            (if (x.phu.isNotBlank()) ". ${x.phu}" else "")
        return the
    }

    /**
     * Khung một biểu đồ: tiêu đề + chú thích (ChipGroup, tự xuống dòng khi hết
     * bề ngang) + cách đọc.
     */
    private fun theBieuDo(tieuDe: String, chuThich: List<Pair<Int, String>>? = null,
                          doc: String? = null): LinearLayout {
        val the = Ve.the(this)
        the.setPadding(dp(14), dp(12), dp(14), dp(12))
        val tieu = Ve.chu(the.context, tieuDe, 16f, R.color.ink, Ve.Phong.NHAN)
        tieu.isAccessibilityHeading = true
        the.addView(tieu)
        // Each (color resource, label) pair becomes a 10dp swatch next to its text. The ChipGroup
        // wraps these onto new lines when the width runs out.
        if (!chuThich.isNullOrEmpty()) {
            val boc = LinearLayout(the.context)
            boc.orientation = LinearLayout.HORIZONTAL
            val nhom = ChipGroup(the.context)
            nhom.chipSpacingHorizontal = dp(10)
            nhom.chipSpacingVertical = dp(2)
            chuThich.forEach { (mau, nhan) ->
                val chip = Ve.hang(the.context)
                val o = View(chip.context)
                o.background = Ve.nen(o.context, mau, bo = 3)
                chip.addView(o, LinearLayout.LayoutParams(dp(10), dp(10)))
                chip.addView(Ve.chu(chip.context, nhan, 12f, R.color.muted), Ve.lp(chip.context, -2, -2, trai = 5))
                nhom.addView(chip)
            }
            boc.addView(nhom, Ve.lp(the.context, -1, -2))
            the.addView(boc, Ve.lp(the.context, tren = 4))
        }
        // Cách đọc thu gọn mặc định, bấm nút để bật/tắt.
        if (doc != null) {
            val hop = Ve.chu(the.context, doc, 12.5f, R.color.muted)
            // The explanation starts hidden, and the toggle below shows or hides it.
            hop.visibility = View.GONE
            val nut = Ve.chu(the.context, "Đọc biểu đồ thế nào", 12.5f, R.color.nhan_chu, Ve.Phong.NHAN)
            nut.minHeight = dp(40)
            nut.gravity = Gravity.CENTER_VERTICAL
            nut.bieuTuongDau(R.drawable.ic_thong_tin, R.color.nhan_chu, 14)
            nut.background = Ve.gon(nut.context, null)
            nut.isClickable = true
            nut.setOnClickListener {
                hop.visibility = if (hop.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            // These views are posted to run later on the main thread. They are therefore added
            // after the chart or placeholder that ve puts in right after this call returns, so the
            // toggle sits below the chart.
            the.post {
                the.addView(nut, Ve.lp(the.context, tren = 4))
                the.addView(hop, Ve.lp(the.context))
            }
        }
        return the
    }

    /** Bảng từng việc của MỘT ô Eisenhower (chạm ô ở biểu đồ). */
    private fun dsEisenhower(t: ThongKe, i: Int) {
        // i comes from the matrix's tap callback and indexes O_EISENHOWER. Each entry gives the
        // map key, the cell name and its advice.
        val (khoaO, ten, huong) = QuyTacThongKe.O_EISENHOWER[i]
        val ma = t.eisenhower[khoaO].orEmpty()
        if (ma.isEmpty()) {
            Toast.makeText(this, "$ten: không có việc", Toast.LENGTH_SHORT).show()
            return
        }
        // Each task code becomes "document name\nline with due date" from tenViec. A code without
        // a known name is shown as is.
        val nhan = ma.map { c ->
            t.tenViec[c]?.let { tt -> "${tt.tenDoc}\n${QuyTacThongKe.dongViec(c, tt.han)}" } ?: c
        }.toTypedArray()
        // The list items keep the order of ma, so tapping row r opens ma[r].
        MaterialAlertDialogBuilder(this)
            .setTitle("$ten (${ma.size}) · $huong")
            .setItems(nhan) { _, r -> moViec(ma[r]) }
            .setNegativeButton(R.string.dong, null)
            .show()
    }

    /**
     * Opens the task screen for the given code, passed as the "ma_viec" extra.
     */
    private fun moViec(ma: String) {
        startActivity(Intent(this, ViecActivity::class.java).putExtra("ma_viec", ma))
    }
}
