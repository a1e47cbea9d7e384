/*
 * Shows one month as a Monday-first calendar grid, with up to three coloured dots per day for
 * deadlines and milestones, and lists the rows of the selected day beneath it. tai fetches the
 * month from MayChu on the IO dispatcher, writes a successful JSON to KhoDem under the month key,
 * and keeps the parsed ThangDuLieu in duLieu. ve rebuilds the title, subtitle, grid and list from
 * duLieu, loiTai and ngayChon, and veLuoi draws only the grid. When a load fails, hienBanLuu shows
 * the cached month instead. lanTai and dangTai make sure only the newest load is applied.
 */
package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Màn THÁNG.
 *
 * Lưới T2→CN với số ngày + chấm màu mỗi hạn/mốc, chạm ngày để chọn ngày. Dưới lưới là các
 * dòng của ngày đang chọn; 2 mũi tên (và chạm tiêu đề → hôm nay) đổi tháng. Xoay màn giữ
 * tháng + ngày đang xem (onSaveInstanceState). Bản lưu theo tháng (`KhoDem`): không tải được
 * vẫn xem được tháng đã xem.
 */
class ThangFragment : Fragment(R.layout.fragment_thang), MainActivity.ManHinh {

    /**
     * The month on screen; khoa(thang) is the key for both the server request and the KhoDem
     * cache.
     */
    private var thang: YearMonth = YearMonth.now(TgVN.MUI)
    private var ngayChon: LocalDate = TgVN.homNay()
    /**
     * Null means no data for the current month yet, so ve shows loiTai or "Đang tải…" in the
     * subtitle and the list.
     */
    private var duLieu: ThangDuLieu? = null
    /**
     * When this is non-null while duLieu is set, the data shown came from the cache, and the
     * subtitle adds " · bản lưu".
     */
    private var loiTai: String? = null
    private var dangTai = false
    /**
     * Each load takes the next value as its id; a result is applied only if its id still equals
     * lanTai.
     */
    private var lanTai = 0

    private lateinit var tvTieuDe: TextView
    private lateinit var tvPhu: TextView
    private lateinit var tvNgayChon: TextView
    private lateinit var luoi: LinearLayout
    private lateinit var vuot: VuotXong
    private lateinit var keo: SwipeRefreshLayout
    private lateinit var boChuyen: DongAdapter

    /**
     * Gives a zero-padded four-digit year and two-digit month joined by a dash, so month 3 ends in
     * "-03"; Locale.ROOT keeps the digits ASCII on any device locale.
     */
    private fun khoa(t: YearMonth) = String.format(Locale.ROOT, "%04d-%02d", t.year, t.monthValue)

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        tvTieuDe = root.findViewById(R.id.tvTieuDe)
        tvPhu = root.findViewById(R.id.tvPhu)
        tvNgayChon = root.findViewById(R.id.tvNgayChon)
        luoi = root.findViewById(R.id.luoi)
        keo = root.findViewById(R.id.keo)
        keo.setColorSchemeColors(ContextCompat.getColor(root.context, R.color.nut))
        keo.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(root.context, R.color.surface))
        // A pull is a non-silent load, so it runs even while a silent load is in flight.
        keo.setOnRefreshListener { tai() }

        // Xoay màn: khôi phục tháng + ngày đang xem.
        savedInstanceState?.getString("thang")
            ?.let { runCatching { YearMonth.parse(it) }.getOrNull() }
            ?.let { thang = it }
        // If the saved day fails to parse, the default (today) stays.
        savedInstanceState?.getString("ngay")?.let { TgVN.ngay(it) }?.let { ngayChon = it }

        // ve is passed in as the callback, so any change VuotXong reports redraws the whole
        // screen.
        vuot = VuotXong(this) { ve() }   // vẽ lại khi VuotXong báo thay đổi
        // The first callback opens a Viec row by its ma; the second opens the job linked to a
        // milestone, or shows a toast when maViec is null or blank.
        boChuyen = DongAdapter(
            { x -> moViec(x.ma) },
            { m ->
                val maViec = m.maViec
                if (!maViec.isNullOrBlank()) {
                    moViec(maViec)
                } else {
                    Toast.makeText(requireContext(), "Mốc ${m.ma} chưa gắn với việc nào", Toast.LENGTH_SHORT)
                        .show()
                }
            },
        )
        val ds: RecyclerView = root.findViewById(R.id.ds)
        ds.layoutManager = LinearLayoutManager(context)
        ds.adapter = boChuyen
        vuot.gan(ds, boChuyen)
        root.findViewById<View>(R.id.btnTruoc).setOnClickListener { doiThang(thang.minusMonths(1)) }
        root.findViewById<View>(R.id.btnSau).setOnClickListener { doiThang(thang.plusMonths(1)) }
        // ngayChon is set to today first, so doiThang finds it already inside the current month
        // and keeps it.
        root.findViewById<View>(R.id.khTieuDe).setOnClickListener {
            ngayChon = TgVN.homNay()
            doiThang(YearMonth.now(TgVN.MUI))
        }
        // The cache is shown at once, before any network result; if there is no cache, nothing is
        // drawn here.
        hienBanLuu(null)
        viewLifecycleOwner.lifecycleScope.launch {
            // Signals are collected only while the view is at least STARTED, and a hidden fragment
            // ignores them.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                TinHieu.luong.collect { if (!isHidden) tai(imLang = true) }   // có tín hiệu → tải lại im lặng
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("thang", thang.toString())
        outState.putString("ngay", ngayChon.toString())
    }

    override fun onStop() {
        super.onStop()
        // vuot is assigned only in onViewCreated, so the guard stops a stop without a view from
        // throwing.
        if (::vuot.isInitialized) vuot.chotHet()
    }

    override fun onResume() { super.onResume(); if (!isHidden) tai(imLang = true) }

    override fun khiHien() { if (view != null) tai(imLang = true) }

    /**
     * Example: a user viewing day 15 who presses the next arrow lands on day 1 of the new month,
     * or on today if the new month is the current one.
     */
    private fun doiThang(moi: YearMonth) {
        thang = moi
        // Đưa ngày đang xem vào tháng mới (tháng này → hôm nay, tháng khác → ngày 1).
        if (YearMonth.from(ngayChon) != moi) {
            ngayChon = if (moi == YearMonth.now(TgVN.MUI)) TgVN.homNay() else moi.atDay(1)
        }
        // Without a cache, the previous month's data is cleared so it never shows under the new
        // title; ve then shows the loading text.
        if (!hienBanLuu(null)) { duLieu = null; loiTai = null; ve() }
        tai()
    }

    private fun moViec(ma: String) {
        startActivity(Intent(requireContext(), ViecActivity::class.java).putExtra("ma_viec", ma))
    }

    /** Tải tháng; lỗi → hiện bản lưu gần nhất (KhoDem). */
    fun tai(imLang: Boolean = false) {
        val ctx = context ?: return
        if (view == null) return
        // When not configured, the spinner is stopped and ve draws the setup prompt instead of
        // fetching.
        if (!CaiDat.daCauHinh(ctx)) { keo.isRefreshing = false; ve(); return }
        // Tải im lặng bị bỏ qua khi BanQuyen.dungDongBo.
        if (imLang && BanQuyen.dungDongBo(ctx)) { keo.isRefreshing = false; return }
        // Only silent loads are dropped while a load runs; a user load always starts and replaces
        // the older one through lanTai.
        if (dangTai && imLang) return
        dangTai = true
        val id = ++lanTai
        // The month is captured so that, if the user changes months mid-load, the response is
        // still cached under the month it was requested for.
        val t = thang
        val app = ctx.applicationContext
        if (!imLang) keo.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            val ketQua = try {
                withContext(Dispatchers.IO) {
                    val kq = MayChu.thang(app, khoa(t))
                    // Only a successful response with a JSON body is cached, and it is written
                    // before the stale check below, so even a superseded result updates the cache.
                    kq.json()?.let { j -> if (kq.ok) KhoDem.luu(app, KhoDem.thang(khoa(t)), j.toString()) }
                    kq
                }
            } finally { if (id == lanTai) dangTai = false }
            // A result from an older load, or one arriving after the view is destroyed, is dropped
            // without touching the screen.
            if (id != lanTai || view == null) return@launch
            keo.isRefreshing = false
            val json = ketQua.json()
            when {
                ketQua.ok && json != null -> { duLieu = ThangDuLieu.tuJson(json); loiTai = null; ve() }
                // With no cache, ve runs with loiTai set: an empty duLieu shows the message, and a
                // duLieu from earlier shows its counts tagged as cached.
                ketQua.ma == 404 -> { loiTai = "Máy chủ chưa có dữ liệu tháng này"; if (!hienBanLuu(loiTai)) ve() }
                else -> { loiTai = GiaoDien.moTaLoi(ketQua); if (!hienBanLuu(loiTai)) ve() }
            }
        }
    }

    /** Dựng lưới từ KhoDem (bản lưu); true nếu có. */
    fun hienBanLuu(loi: String?): Boolean {
        val ctx = context ?: return false
        // The cache is read for the current thang, not for the month a load asked for.
        val l = KhoDem.doc(ctx, KhoDem.thang(khoa(thang))) ?: return false
        // A null loi (startup, month change) shows cached data without the " · bản lưu" tag.
        duLieu = ThangDuLieu.tuJson(l.json); loiTai = loi
        ve(); return true
    }

    /** Mã màu chấm của Việc. */
    private fun mauViec(v: Viec): Int = when (QuyTacGiaoDien.nhom(v, TgVN.homNay())) {
        NhomTT.QUA_HAN -> R.color.tre; NhomTT.DANG_LAM -> R.color.dang
        NhomTT.XONG -> R.color.xong; else -> R.color.cho
    }

    /** Mã màu chấm của Mốc (theo ttViec; rỗng → màu nhấn). */
    private fun mauMoc(m: MocThang): Int = when (m.ttViec) {
        "Quá hạn" -> R.color.tre; "Đang làm" -> R.color.dang
        "Xong" -> R.color.xong
        "" -> R.color.nhan
        else -> if (TgVN.ngay(m.ngay)?.isBefore(TgVN.homNay()) == true) R.color.tre else R.color.cho
    }

    /** Vẽ lưới tháng + dải mốc của ngày đang chọn. */
    fun ve() {
        val ctx = context ?: return
        if (view == null) return
        tvTieuDe.text = "Tháng ${thang.monthValue}/${thang.year}"

        // Chưa cấu hình: hiện lời nhắc, lưới không có chấm.
        if (!CaiDat.daCauHinh(ctx)) {
            tvPhu.text = ""
            veLuoi(emptyMap())
            tvNgayChon.text = ""
            boChuyen.datDuLieu(listOf(Dong.GhiChu(getString(R.string.chua_ghep_may_dong))))
            return
        }

        val ap = KhoThaoTac.boAp(ctx)
        // Each item passes through KhoDem's boAp function and then vuot.apDung before it is
        // grouped or counted.
        val lieu = duLieu?.apDung { v -> vuot.apDung(ap(v)) }
        // Gom dòng và màu chấm theo ngày.
        val dongTheoNgay = HashMap<LocalDate, MutableList<Dong>>()
        val mau = HashMap<LocalDate, MutableList<Int>>()
        // Milestones are sorted by date and then time, and a null gio sorts as "99:99", so untimed
        // milestones come after timed ones on the same day; deadlines are appended after all the
        // milestones.
        lieu?.moc?.sortedWith(compareBy({ it.ngay }, { it.gio ?: "99:99" }))?.forEach { m ->
            TgVN.ngay(m.ngay)?.let {
                dongTheoNgay.getOrPut(it) { mutableListOf() }.add(Dong.MotMoc(m))
                mau.getOrPut(it) { mutableListOf() }.add(mauMoc(m))
            }
        }
        lieu?.viecHan?.forEach { v ->
            TgVN.ngay(v.han)?.let {
                dongTheoNgay.getOrPut(it) { mutableListOf() }.add(Dong.MotViec(v))
                mau.getOrPut(it) { mutableListOf() }.add(mauViec(v))
            }
        }

        tvPhu.text = when {
            lieu == null -> loiTai ?: "Đang tải…"
            else -> "${lieu.viecHan.size} hạn · ${lieu.moc.size} mốc" +
                (if (loiTai != null) " · bản lưu" else "")
        }
        veLuoi(mau)

        // Dải mốc của ngày đang chọn.
        val hom = TgVN.homNay()
        val ngay = ngayChon
        tvNgayChon.text = "${TgVN.thu(ngay)}, ${TgVN.ngayNgan(ngay)}" +
            when {
                ngay == hom -> " · hôm nay"
                ngay.isBefore(hom) -> " · đã qua"
                else -> ""
            }
        // An empty day shows one note row: the loading or error text before any data, otherwise
        // the "no deadlines" text.
        val dai = dongTheoNgay[ngay].orEmpty().ifEmpty {
            listOf(Dong.GhiChu(
                if (lieu == null) (loiTai ?: "Đang tải…") else "Ngày này không có hạn hay mốc."
            ))
        }
        boChuyen.datDuLieu(dai)
    }

    /** Lưới T2→CN: ô ngày có số + tối đa 3 chấm màu. */
    private fun veLuoi(cham: Map<LocalDate, List<Int>>) {
        val ctx = requireContext()
        luoi.removeAllViews()
        // Tiêu đề thứ
        val hang0 = LinearLayout(ctx)
        listOf("T2", "T3", "T4", "T5", "T6", "T7", "CN").forEach { th ->
            hang0.addView(TextView(ctx).apply {
                text = th; textSize = 11f; gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(ctx, R.color.muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        luoi.addView(hang0)

        val dauThang = thang.atDay(1)
        // A month starting on Wednesday gives 3 − 1 = 2 blank cells, so ngay starts at −1.
        val soOTrongDau = dauThang.dayOfWeek.value - DayOfWeek.MONDAY.value   // 0 = T2
        val soNgay = thang.lengthOfMonth()
        val hom = TgVN.homNay()
        var ngay = 1 - soOTrongDau
        // Rows are added until ngay passes the last day. Example: a 31-day month starting on
        // Sunday begins at −5, and after six rows ngay reaches 37, so it gets six rows with the
        // last one padded by blanks.
        while (ngay <= soNgay) {
            val hang = LinearLayout(ctx)
            repeat(7) {
                val o = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    minimumHeight = dp(ctx, 46)
                }
                // Cells outside the month stay as empty layouts, so the column weights still line
                // up.
                if (ngay in 1..soNgay) {
                    val d = thang.atDay(ngay)
                    val dsCham = cham[d].orEmpty()
                    o.addView(TextView(ctx).apply {
                        text = ngay.toString(); textSize = 14f; gravity = Gravity.CENTER
                        setTextColor(ContextCompat.getColor(ctx,
                            if (d.isBefore(hom)) R.color.muted else R.color.ink))
                        if (d == ngayChon) setTypeface(typeface, Typeface.BOLD)
                    }, LinearLayout.LayoutParams(-1, dp(ctx, 26)))
                    // Hàng chấm — tối đa 3; bấm cả ô để chọn ngày.
                    val hangCham = LinearLayout(ctx).apply { gravity = Gravity.CENTER }
                    // Thứ tự ưu tiên màu chấm: quá hạn, đang làm, nhấn, chờ, xong.
                    val thuTuMau = listOf(R.color.tre, R.color.dang, R.color.nhan, R.color.cho, R.color.xong)
                    // Every colour mauViec and mauMoc return is in thuTuMau, so indexOf never gives -1
                    // here. The three most urgent colours win.
                    dsCham.sortedBy { thuTuMau.indexOf(it) }.take(3).forEach { mcham ->
                        hangCham.addView(View(ctx).apply {
                            // mutate gives each dot its own drawable state, so tinting one dot
                            // does not recolour the others that share the resource.
                            background = ContextCompat.getDrawable(ctx, R.drawable.cham_tron)
                                ?.mutate()?.also { it.setTint(ContextCompat.getColor(ctx, mcham)) }
                        }, LinearLayout.LayoutParams(dp(ctx, 6), dp(ctx, 6)).apply {
                            marginStart = dp(ctx, 1); marginEnd = dp(ctx, 1)
                        })
                    }
                    // −1 is MATCH_PARENT, so the dot row spans the cell at a fixed 10 dp height.
                    o.addView(hangCham, LinearLayout.LayoutParams(-1, dp(ctx, 10)))
                    // Nền ngày đang chọn + viền hôm nay.
                    val nenO = GradientDrawable().apply {
                        cornerRadius = dp(ctx, 10).toFloat()
                        if (d == ngayChon) setColor(ContextCompat.getColor(ctx, R.color.nhan_nen))
                        if (d == hom) setStroke(dp(ctx, 2), ContextCompat.getColor(ctx, R.color.nhan))
                    }
                    o.background = nenO
                    // The spoken count covers every item of the day, not just the three dots
                    // drawn.
                    o.contentDescription = "Ngày $ngay tháng ${thang.monthValue}" +
                        (if (d == hom) ", hôm nay" else "") +
                        (if (dsCham.isNotEmpty()) ", ${dsCham.size} hạn hoặc mốc" else ", không có hạn")
                    // Selecting a day runs ve, which rebuilds the whole grid so the bold text and
                    // background move to the new day.
                    o.setOnClickListener { ngayChon = d; ve() }
                }
                // Zero width with weight 1 splits the row into seven equal columns.
                hang.addView(o, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    setMargins(dp(ctx, 1), dp(ctx, 1), dp(ctx, 1), dp(ctx, 1))
                })
                // ngay advances for blank cells too, which keeps the dates aligned with the
                // weekday columns.
                ngay++
            }
            luoi.addView(hang)
        }
    }

    /**
     * Converts dp to pixels through GiaoDien.dp for the given context.
     */
    private fun dp(ctx: Context, v: Int) = GiaoDien.dp(ctx, v)
}
