/*
 * Shows one week's task groups. The week is fetched from the server, either the current week or a
 * numbered one, and each successful response is saved under that week's key. tai runs loads on the
 * view's lifecycle scope, hienBanLuu shows the saved copy, and both end in ve, which rebuilds the
 * title, subtitle, error line and adapter rows. ve works from duLieu, pending local actions, the
 * status and day filters, and the per-group open choices in tuMo. The lanTai counter makes sure
 * only the newest load's result is applied.
 */
package vn.elmemex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Trang tuần: các nhóm việc của tuần đang xem, có bộ lọc theo trạng thái và theo ngày. */
class TuanFragment : Fragment(R.layout.fragment_tuan), MainActivity.ManHinh {

    private lateinit var tvTieuDe: TextView
    private lateinit var tvPhu: TextView
    private lateinit var tvThongKe: TextView
    private lateinit var keo: SwipeRefreshLayout
    private lateinit var vuot: VuotXong
    private lateinit var boChuyen: DongAdapter
    /**
     * Keys are group codes. An entry overrides the default open rule in ve, and doiTuan clears the
     * map when the week changes.
     */
    private val tuMo = HashMap<String, Boolean>()   // nhóm người dùng tự mở/gập

    /** null = tuần hiện tại. Giữ khi xoay màn hình để không nhảy về tuần này. */
    private var soTuan: Int? = null
    /**
     * Set only from a current-week fetch or the current week's saved copy. While it is null,
     * doiTuan has no base week and does nothing.
     */
    private var tuanNay: Int? = null
    /**
     * When this is null, ve shows loiTai or a loading note in place of the groups.
     */
    private var duLieu: TuanDuLieu? = null
    private var loc: NhomTT? = null   // bộ lọc theo trạng thái
    private var ngayLoc: LocalDate? = null   // chỉ một ngày trong tuần
    /**
     * When this is non-null, ve shows it in tvThongKe and adds the data's time to the subtitle.
     */
    private var loiTai: String? = null
    /**
     * Milliseconds: the fetch time after a successful load, or the saved copy's own time.
     */
    private var lucDuLieu = 0L
    private var dangTai = false      // chỉ khoá nền MỚI; người dùng bấm phải sửa được
    private var lanTai = 0           // chống lần trả về cũ đè kết quả mới

    override fun onViewCreated(v: View, b: Bundle?) {
        tvTieuDe = v.findViewById(R.id.tvTieuDe)
        tvPhu = v.findViewById(R.id.tvPhu)
        tvThongKe = v.findViewById(R.id.tvThongKe)
        keo = v.findViewById(R.id.keo)

        keo.setColorSchemeColors(ContextCompat.getColor(v.context, R.color.nut))
        keo.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(v.context, R.color.surface))
        // Pull to refresh is a user load, so it shows the spinner and is not stopped by dangTai.
        keo.setOnRefreshListener { tai(imLang = false) }

        vuot = VuotXong(this) { ve() }
        boChuyen = DongAdapter(
            moViec = { viec ->
                startActivity(Intent(requireContext(), ViecActivity::class.java)
                    .putExtra("ma_viec", viec.ma))
            },
            bamNhom = { nhom ->
                tuMo[nhom.ma] = !nhom.mo
                ve()
            },
            locTuan = { f ->
                loc = f
                if (f == null) ngayLoc = null
                ve()
            },
            locNgay = { day ->
                ngayLoc = day
                ve()
            },
        )
        val ds = v.findViewById<RecyclerView>(R.id.ds).apply {
            layoutManager = LinearLayoutManager(this@TuanFragment.context)
            adapter = boChuyen
        }
        vuot.gan(ds, boChuyen)

        v.findViewById<View>(R.id.btnTruoc).setOnClickListener { doiTuan(-1) }
        v.findViewById<View>(R.id.btnSau).setOnClickListener { doiTuan(+1) }
        // Returns to the current week. Unlike doiTuan, it keeps tuMo and the day filter.
        v.findViewById<View>(R.id.khTieuDe).setOnClickListener {
            soTuan = null
            tai(false)
        }
        v.findViewById<View>(R.id.btnThemViec).setOnClickListener {
            startActivity(Intent(requireContext(), ThemViecActivity::class.java))
        }
        v.findViewById<View>(R.id.btnThongKe).setOnClickListener {
            startActivity(Intent(requireContext(), ThongKeActivity::class.java))
        }
        v.findViewById<View>(R.id.btnTuanMoi).setOnClickListener {
            startActivity(Intent(requireContext(), TuanMoiActivity::class.java))
        }

        // A missing key means the current week, which matches onSaveInstanceState writing the key
        // only when a week is chosen.
        if (b != null && b.containsKey("so_tuan")) soTuan = b.getInt("so_tuan")

        // Shows the viewed week's saved copy at once; the silent load from onResume refreshes it
        // later.
        hienBanLuu(null)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED. Each emission starts a
            // silent load unless the fragment is hidden.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                TinHieu.luong.collect { if (!isHidden) tai(true) }
            }
        }
    }

    override fun onSaveInstanceState(o: Bundle) {
        super.onSaveInstanceState(o)
        soTuan?.let { o.putInt("so_tuan", it) }
    }

    override fun onStop() {
        super.onStop()
        // vuot is set only in onViewCreated, so the check avoids touching it when no view was ever
        // created.
        if (::vuot.isInitialized) vuot.chotHet()
    }

    override fun onResume() {
        super.onResume()
        // Hidden fragments skip this; khiHien loads them when they are shown.
        if (!isHidden) tai(true)
    }

    override fun khiHien() {
        if (view != null) tai(true)
    }

    private fun doiTuan(buoc: Int) {
        // Example: soTuan null and tuanNay 12 with buoc -1 gives soTuan 11. If neither value is
        // known yet, nothing happens.
        val tuanGoc = soTuan ?: tuanNay ?: return
        soTuan = tuanGoc + buoc
        tuMo.clear()
        ngayLoc = null  // the old days do not apply once the week changes
        // Shows the new week's saved copy at once. Without one, the old week's data and load error
        // are cleared so they never sit under the new week number.
        if (!hienBanLuu(null)) {
            duLieu = null
            loiTai = null
            ve()
        }
        tai(imLang = false)
    }

    /** Khoá bản lưu của tuần đang xem. */
    private fun khoaDem(): String = soTuan?.let(KhoDem::tuan) ?: "tuan_hien_tai"

    fun tai(imLang: Boolean = false) {
        val ct = context ?: return         // hidden or recycled: do not start useless work
        if (view == null) return
        // ve then shows the not-paired note and hides the statistics and new-week buttons.
        if (!CaiDat.daCauHinh(ct)) {       // not paired yet
            keo.isRefreshing = false
            duLieu = null
            ve()
            return
        }
        // Sync stopped by the licence: silent pulls end here.
        if (imLang && BanQuyen.dungDongBo(ct)) { keo.isRefreshing = false; return }
        // Only blocks resume pulls. Tap/pull is user intent; lanTai keeps the latest result alone.
        if (dangTai && imLang) return
        dangTai = true
        // Each load gets a new number. soTuanTai is captured so a week change during the request
        // changes neither the request nor the key it saves under.
        val ma = ++lanTai
        val soTuanTai = soTuan
        if (!imLang) keo.isRefreshing = true

        // The application context stays valid even if the fragment detaches while the request
        // runs.
        val app = ct.applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val r = try {
                withContext(Dispatchers.IO) {
                    (if (soTuanTai == null) MayChu.tuanHienTai(app) else MayChu.tuan(app, soTuanTai)).also {
                        // Chỉ lưu khi máy chủ trả về thành công.
                        it.json()?.let { j ->
                            if (it.ok) LuuBanTuan.luu(app, soTuanTai, j.toString())
                        }
                    }
                }
            } finally {
                // Only the newest load clears dangTai. If load 3 ends after load 4 has started, 3
                // ≠ 4, so dangTai stays true until load 4 ends.
                if (ma == lanTai) dangTai = false
            }
            // Stale results are dropped here, but their saved copy was already written under their
            // own week's key.
            if (ma != lanTai || view == null) return@launch
            keo.isRefreshing = false
            val j = r.json()
            if (r.ok && j != null) {
                val lieu = TuanDuLieu.tuJson(j)
                // Only the current-week fetch tells which week is this week.
                if (soTuanTai == null) tuanNay = lieu.n
                duLieu = lieu
                lucDuLieu = System.currentTimeMillis()
                loiTai = null
                ve()
            } else if (r.ma == 404 && soTuanTai != null) {
                duLieu = null
                loiTai = "Máy chủ chưa có dữ liệu tuần này."
                ve()
            } else {
                // For other failures, the saved copy is shown with the error. Without one, ve
                // redraws whatever duLieu still holds along with the error.
                loiTai = GiaoDien.moTaLoi(r)
                if (!hienBanLuu(loiTai)) ve()
            }
        }
    }

    /** Show the saved copy of the viewed week; false when there is none. */
    fun hienBanLuu(loi: String?): Boolean {
        val ct = context ?: return false
        val doc = KhoDem.doc(ct, khoaDem()) ?: return false
        val lieu = TuanDuLieu.tuJson(doc.json)
        // Only the current week's copy tells which week is this week.
        if (soTuan == null) tuanNay = lieu.n
        duLieu = lieu
        lucDuLieu = doc.luc
        // Callers pass null when no load has failed yet, so the subtitle leaves out the saved
        // time.
        loiTai = loi
        ve()
        return true
    }

    fun ve() {
        val ct = context ?: return         // ngoài vòng đời thì không vẽ
        if (view == null) return
        val now = TgVN.homNay()
        view?.findViewById<View>(R.id.btnThongKe)?.visibility =
            if (CaiDat.daCauHinh(ct) && !CaiDat.anThongKe(ct)) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.btnTuanMoi)?.visibility =
            if (CaiDat.daCauHinh(ct)) View.VISIBLE else View.GONE
        if (!CaiDat.daCauHinh(ct)) {
            tvTieuDe.text = "Tuần"
            tvPhu.text = ""
            boChuyen.datDuLieu(listOf(Dong.GhiChu(getString(R.string.chua_ghep_may_dong))))
            return
        }

        val lieu = duLieu
        if (lieu == null) {
            // Positive numbers read "Tuần n"; zero or less read "Chuẩn bị n+2", so 0 gives "Chuẩn
            // bị 2" and -1 gives "Chuẩn bị 1".
            tvTieuDe.text = soTuan?.let { if (it > 0) "Tuần $it" else "Chuẩn bị ${it + 2}" } ?: "Tuần"
            tvPhu.text = ""
            boChuyen.datDuLieu(listOf(Dong.GhiChu(loiTai ?: "Đang tải…")))
            return
        }

        val dsThaoTac = KhoThaoTac.ds(ct)
        val boAp = KhoThaoTac.boAp(dsThaoTac)
        // Pending local actions from KhoThaoTac are applied to the server data first, then
        // vuot.apDung adjusts each result.
        val hien = lieu.apDung { ng -> vuot.apDung(boAp(ng)) }
        val tu = TgVN.ngay(hien.tu)
        val den = TgVN.ngay(hien.den)

        val nhan = hien.nhan.ifBlank { "Tuần ${hien.n}" }
        tvTieuDe.text = nhan + if (tu != null && den != null)
            " · ${TgVN.ngayNgan(tu)}–${TgVN.ngayNgan(den)}" else ""
        tvPhu.text = listOf(
            if (hien.n == tuanNay) "tuần này" else "chạm để về tuần này",
            loiTai?.let { "bản lưu ${TgVN.gioNgay(lucDuLieu)}" },
        ).filterNotNull().joinToString(" · ")

        // Local new tasks only join the current week.
        val viecThem = if (hien.n == tuanNay) KhoThaoTac.viecMoiCho(dsThaoTac) else emptyList()
        // Local new tasks whose group exists are appended to it. The rest form new groups, placed
        // after the server's groups.
        val nhomCoThem = hien.nhom.map { n -> n.copy(viec = n.viec + viecThem.filter { it.nhom == n.ma }) }
        val viecNhomKhac = viecThem.filter { v -> nhomCoThem.none { it.ma == v.nhom } }
        val themNhom = viecNhomKhac.groupBy { it.nhom }
            .map { (ma, ds) -> NhomViec(ma, ViecCaNhan.tenNhom(ma), ds) }
        val dayDu = nhomCoThem.toMutableList<NhomViec>().apply { addAll(themNhom) }
        // All tasks, ignoring filters, feed the progress totals, today's count and the week strip.
        val hienDu = hien.nhom.flatMap { it.viec } + viecThem

        // Health reads the whole week, not the filters.
        val tongQuan = QuyTacGiaoDien.tienDo(hienDu, now)
        tvThongKe.visibility = if (loiTai != null) View.VISIBLE else View.GONE
        tvThongKe.text = loiTai ?: ""
        // Counts tasks due today that are neither XONG nor BO, and only in the current week.
        val soHanHomNayCon = if (hien.n == tuanNay)
            hienDu.count { v ->
                TgVN.ngay(v.han) == now &&
                    QuyTacGiaoDien.nhom(v, now).let { it != NhomTT.XONG && it != NhomTT.BO }
            } else 0
        val moc = den ?: now
        // Clamps today into the week. For a week from the 3rd to the 9th, today the 12th gives the
        // 9th and today the 1st gives the 3rd.
        val homNayTrongTuan = when {
            tu == null || den == null -> now
            now.isAfter(moc) -> moc
            now.isBefore(tu) -> tu
            else -> now
        }
        val sk = QuyTacGiaoDien.sucKhoe(tongQuan, homNayTrongTuan, soHanHomNayCon)

        val dong = mutableListOf<Dong>(
            Dong.TongQuanTuan(
                tongQuan, sk, loc,
                dai = tu?.let { QuyTacGiaoDien.daiTuan(hienDu, it, now) } ?: emptyList(),
                homNay = now, ngayLoc = ngayLoc,
            ))
        for (nhom in dayDu) {
            val locDs = nhom.viec.filter { v ->
                (loc == null || QuyTacGiaoDien.nhom(v, now) == loc) && (ngayLoc == null || TgVN.ngay(v.han) == ngayLoc)
            }
            // Groups with no task matching the filters are left out entirely, header included.
            if (locDs.isEmpty()) continue
            val tongBoPhan = QuyTacGiaoDien.tienDo(nhom.viec, now)
            // Requires at least one task, so an empty group never counts as all done.
            val daXongCa = tongBoPhan.tong > 0 && tongBoPhan.xong == tongBoPhan.tong
            // By default a group is open when any filter is active or when not all its tasks are
            // done. For example, a 4/4 group with no filters starts collapsed.
            val mo = tuMo[nhom.ma] ?: (loc != null || ngayLoc != null || !daXongCa)
            // The label joins code and name, skipping blank ones. The count shown is the filtered
            // count, while progress uses the whole group.
            dong.add(Dong.NhomGap(nhom.ma, listOf(nhom.ma, nhom.ten).filter { it.isNotBlank() }.joinToString(" "), locDs.size, mo, tongBoPhan))
            if (mo) for (v in locDs) dong.add(Dong.MotViec(v))
        }
        // Only the overview row was added, so no group passed the filters.
        if (dong.size == 1) {
            dong.add(Dong.GhiChu(
                if (loc != null || ngayLoc != null) "Không có việc khớp bộ lọc."
                else "Tuần này chưa có việc nào."))
        }
        boChuyen.datDuLieu(dong)
    }

    /** Lưu bản tuần theo số tuần của lần tải, không theo tuần đang xem lúc lưu. */
    private object LuuBanTuan {
        fun luu(app: android.content.Context, soTuan: Int?, json: String) {
            // Builds the same key formula as khoaDem, but from the load's own week number.
            KhoDem.luu(app, soTuan?.let(KhoDem::tuan) ?: "tuan_hien_tai", json)
        }
    }
}
