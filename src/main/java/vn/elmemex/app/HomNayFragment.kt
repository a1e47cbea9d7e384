/*
 * Shows the work items of one viewed day as a list of `Dong` rows, which `ve` rebuilds from
 * scratch and hands to `DongAdapter`. `tai` either starts a network load through `taiHomNay` in a
 * coroutine or falls back to cached or in-memory data, and both paths end in `ve`. Before drawing,
 * `ve` overlays pending `KhoThaoTac` actions and uncommitted `VuotXong` swipes onto every item.
 * Per-view state such as `ngayXem`, `chonTram`, `nhomMo`, `moChiTiet`, `moHetHoi` and
 * `banNhapGiao` is saved in `onSaveInstanceState`, restored in `onViewCreated`, and reset for the
 * new day in `xemNgay`. Answers to assistant questions wait five seconds in `choTraLoi` for undo,
 * and `onStop` commits whatever is still waiting.
 */
package vn.elmemex.app

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Tab "Hôm nay": danh sách việc của ngày đang xem, xếp theo nhóm.
 *
 * Kéo xuống để tải lại. Chạm một việc để mở chi tiết.
 */
class HomNayFragment : Fragment(R.layout.fragment_hom_nay), MainActivity.ManHinh {

    /**
     * Receives every row list built by `ve`; all of its tap and swipe callbacks are wired in
     * `onViewCreated`.
     */
    private lateinit var boChuyen: DongAdapter
    /**
     * `tai` turns the spinner on only for user-pulled loads and turns it off whenever no network
     * load is started.
     */
    internal lateinit var keo: SwipeRefreshLayout
    /**
     * Holds uncommitted row swipes, which `ve` overlays on items; `chotHet` commits them on stop
     * and before the viewed day changes.
     */
    private lateinit var vuot: VuotXong

    /** Đang có một lượt tải mạng chạy. */
    internal var dangTai = false
    /** Bản đã tải theo từng ngày, kèm lúc tải. */
    internal val daTai = HashMap<LocalDate, Pair<HomNay, Long>>()
    /**
     * Set in `onViewCreated` before `vuot.gan`, `ganVuotDoiNgay` and any `xemNgay` call, all of
     * which touch it.
     */
    private lateinit var rv: RecyclerView
    /**
     * The `ngayXem` value of the load in flight, where null means today; `tai` compares it to skip
     * a duplicate silent load for the same day.
     */
    private var ngayDangTai: LocalDate? = null
    internal var luotTai = 0
    /** Đang xem ngày nào. null = luôn là hôm nay. */
    internal var ngayXem: LocalDate? = null

    /**
     * Recomputed on every read, so after midnight it moves to the new date while `ngayXem` stays
     * null.
     */
    private val homNayThat: LocalDate get() = TgVN.homNay()
    /**
     * A null `ngayXem` resolves to the real current date at the moment of reading.
     */
    private val ngayDangXem: LocalDate get() = ngayXem ?: homNayThat
    /**
     * True both when `ngayXem` is null and when it equals the current date, although `xemNgay`
     * never stores today's date.
     */
    private val dangXemHomNay: Boolean get() = ngayDangXem == homNayThat
    /**
     * The payload being drawn; `ve` uses it for a past or future day only when its own `ngay`
     * matches the viewed day.
     */
    internal var homNay: HomNay? = null
    /**
     * Loaded only from the "tuan_hien_tai" cache in `hienBanLuu`, independent of which day is
     * being viewed.
     */
    internal var tuan: TuanDuLieu? = null
    /** Các nhóm đang mở; người dùng đảo từng nhóm bằng cách chạm tiêu đề. */
    private val nhomMo = mutableSetOf("khan", "moi", "hen_lam", "qua_han", "han_hom_nay", "lam_hom_nay", "sap_han")
    /** Lúc tải thành công gần nhất của ngày đang xem; 0 = chưa có. */
    internal var lucTai: Long = 0L
    /** Lỗi tải gần nhất. */
    internal var loiTai: String? = null
    /**
     * Passed straight into the readiness card row that `ve` builds.
     */
    internal var ngoaiTuyen = false

    /** Trạm đang lọc danh sách; null = không lọc. */
    private var chonTram: String? = null
    /** Dòng tổng quan đã bung chi tiết thẻ trạng thái. */
    private var moChiTiet = false

    /** Đã bung hết các câu hỏi thư ký. */
    private var moHetHoi = false
    /** Câu trả lời thư ký đang chờ chốt, còn hoàn tác được cho tới khi hết nhịp. */
    private val choTraLoi = LinkedHashMap<String, Pair<ThaoTac, Runnable>>()
    /**
     * Main-thread handler that runs each pending answer's commit; the callback is removed on undo,
     * on re-answer and on commit.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The last undo Snackbar for an answer, kept so it can be dismissed before the next one shows
     * and in `chotHetTraLoi`.
     */
    private var snackHoi: Snackbar? = null
    private var banNhapGiao = "" // Bản nháp giao thư ký, giữ giữa các lần mở hộp.

    /**
     * Restores the saved state before anything draws, because `ve` reads `ngayXem`, `chonTram`,
     * `nhomMo` and the expansion flags.
     */
    override fun onViewCreated(view: View, saved: Bundle?) {
        keo = view.findViewById(R.id.keo)

        // Khôi phục trạng thái sau khi xoay màn.
        saved?.getStringArrayList("nhom_mo")?.let { nhomMo.clear(); nhomMo.addAll(it) }
        chonTram = saved?.getString("chon_tram")
        ngayXem = TgVN.ngay(saved?.getString("ngay_xem"))
        moHetHoi = saved?.getBoolean("mo_het_hoi") ?: false
        moChiTiet = saved?.getBoolean("mo_chi_tiet") ?: false
        banNhapGiao = saved?.getString("ban_nhap_giao").orEmpty()
        keo.setColorSchemeColors(ContextCompat.getColor(view.context, R.color.nut))
        keo.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(view.context, R.color.surface))
        // A pull calls `tai` with `imLang` false, which shows the spinner and skips the
        // `BanQuyen.dungDongBo` check, so a load always starts on a configured device.
        keo.setOnRefreshListener { tai() }

        // Created before the adapter because the `xongViec` and `doiHan` callbacks forward to it;
        // it redraws by calling `ve`.
        vuot = VuotXong(this) { ve() }
        boChuyen = DongAdapter(
            moViec = { v -> startActivity(Intent(requireContext(), ViecActivity::class.java).putExtra("ma_viec", v.ma)) },
            bamNhom = { n ->
                // Nhóm VB mới mở tab "Hỏi"; các nhóm khác thì đóng/mở tại chỗ.
                if (n.ma == "vb_moi") (activity as? MainActivity)?.chonTab("hoi")
                else { if (!nhomMo.remove(n.ma)) nhomMo.add(n.ma); ve() }
            },
            suaSanSang = { muc -> suaSanSang(muc) },
            xongViec = { v -> vuot.xong(v) },
            doiHan = { v -> vuot.doiHan(v) },
            bamTram = { ma -> bamTram(ma) },
            giaoThuKy = { noi -> moGiaoThuKy(noi) },
            moRaSoat = { moRaSoat() },
            moThuKyNho = { ThuKyNhoActivity.mo(requireContext()) },
            traLoiHoi = { q, lc -> traLoiHoi(q, lc) },
            moHetHoi = { moHetHoi = true; ve() },
            moMaViec = { ma -> moViecMa(ma) },
            capNhatApp = { (activity as? MainActivity)?.moCapNhat() },
            deSauCapNhat = { b -> CapNhatApp.deSauBan = b.versionCode; ve() },
            moHopDuKien = { s -> HopActivity.moDuKien(requireContext(), s) },
            hoiViec = { v -> HoiDapActivity.mo(requireContext(), PhamViHoi.viec(v.ma), v.ten) },
            moChiTiet = {
                val dangMo = moChiTiet
                moChiTiet = !dangMo
                // Thu gọn chi tiết thì bỏ luôn lọc trạm.
                if (dangMo) chonTram = null
                ve()
            },
        )
        rv = view.findViewById(R.id.ds)
        rv.layoutManager = LinearLayoutManager(view.context)
        rv.adapter = boChuyen
        // Needs both the list and the adapter, so it must follow the adapter assignment.
        vuot.gan(rv, boChuyen)
        // Reads `rv.context` and `boChuyen`, so it must come after both are set up.
        ganVuotDoiNgay()
        view.findViewById<View>(R.id.btnThemViec).setOnClickListener { moGiaoThuKy(false) }
        view.findViewById<View>(R.id.btnHoiThuKy).setOnClickListener {
            HoiDapActivity.mo(requireContext(), PhamViHoi.tatCa())
        }
        view.findViewById<View>(R.id.btnHop).setOnClickListener { HopActivity.mo(requireContext()) }

        // Draws whatever is cached at once, so the list is not blank while `langNgheTaiTinHieu`
        // and `tai` run.
        hienBanLuu()
        // Chỉ chạy khi màn hình ở trạng thái STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            // `repeatOnLifecycle` cancels the listener when the view drops below STARTED and
            // restarts it each time the view returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                langNgheTaiTinHieu()
            }
        }
    }

    /**
     * The keys must match those read in `onViewCreated`.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putStringArrayList("nhom_mo", ArrayList(nhomMo))
        out.putString("chon_tram", chonTram)
        // `ngay_xem` is written only for a non-today day, so restoring with no key keeps following
        // the current date.
        ngayXem?.let { out.putString("ngay_xem", it.toString()) }
        out.putBoolean("mo_het_hoi", moHetHoi)
        out.putBoolean("mo_chi_tiet", moChiTiet)
        out.putString("ban_nhap_giao", banNhapGiao)
    }

    /**
     * Committing here, not discarding, means swipes and answers made just before leaving still
     * reach sync.
     */
    override fun onStop() {
        // Rời màn thì chốt mọi thao tác còn đang chờ.
        super.onStop()
        // The guard avoids touching the lateinit `vuot` if the fragment stops before its view was
        // ever created.
        if (::vuot.isInitialized) vuot.chotHet()
        chotHetTraLoi()
    }

    /**
     * The Hỏi button is checked on each resume, so configuring the device elsewhere takes effect
     * on return.
     */
    override fun onResume() {
        // Nút Hỏi chỉ hiện khi máy đã được cấu hình.
        super.onResume()
        view?.findViewById<View>(R.id.btnHoiThuKy)?.visibility =
            if (CaiDat.daCauHinh(requireContext())) View.VISIBLE else View.GONE
        // A hidden tab skips the reload; `khiHien` reloads it when it is shown again.
        if (!isHidden) tai(imLang = true)
    }

    /**
     * Called by the host through `MainActivity.ManHinh` when this tab is shown; with no view there
     * is nothing to refresh.
     */
    override fun khiHien() { if (view != null) tai(imLang = true) }

    /**
     * Đổi ngày đang xem. null = về hôm nay. Ngày đã tải thì vẽ ngay từ bộ nhớ rồi tải nền.
     */
    internal fun xemNgay(ngay: LocalDate?) {
        // Today's date is normalised to null, so `ngayXem` keeps tracking the current date across
        // midnight instead of pinning one date.
        if (ngay == homNayThat) return xemNgay(null)
        // Dates outside `QuyTacHenLam.trongPhamVi` are ignored and leave all state untouched.
        if (ngay != null && !QuyTacHenLam.trongPhamVi(ngay, homNayThat)) return
        // Re-selecting the same day returns before the state is cleared, so the current list and
        // filter survive.
        if (ngay == ngayXem) return
        vuot.chotHet()       // chốt thao tác vuốt đang dở của ngày cũ
        ngayXem = ngay
        chonTram = null      // không mang lọc trạm sang ngày khác
        loiTai = null
        // Clears the old day's data first, so `ve` never shows it under the new date.
        homNay = null; lucTai = 0L
        // Today reloads from the disk cache; any other day uses its `daTai` entry if present,
        // otherwise `ve` shows the "Đang tải…" note.
        if (ngay == null) {
            hienBanLuu()
        } else {
            daTai[ngay]?.let { homNay = it.first; lucTai = it.second }
            ve()
        }
        (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        // The load is silent when something is already shown (a `daTai` hit or today); for
        // example, moving to a day with no `daTai` entry gives `imLang` false and shows the
        // spinner.
        tai(imLang = daTai.containsKey(ngay ?: homNayThat) || ngay == null)
    }

    /**
     * Opens a calendar starting on the viewed day; the listener's month is 0-based, hence `m + 1`.
     */
    private fun chonNgayLich() {
        val context = context ?: return
        val datePicker = DatePickerDialog(context, { _, y, m, d ->
            xemNgay(LocalDate.of(y, m + 1, d))
        }, ngayDangXem.year, ngayDangXem.monthValue - 1, ngayDangXem.dayOfMonth)
        // Chỉ cho chọn trong khoảng 400 ngày quanh hôm nay.
        val toMillis = { x: LocalDate -> x.atStartOfDay(TgVN.MUI).toInstant().toEpochMilli() }
        // Both bounds are start-of-day instants in the `TgVN.MUI` zone, matching the range
        // `xemNgay` accepts.
        datePicker.datePicker.minDate = toMillis(homNayThat.minusDays(QuyTacHenLam.PHAM_VI_NGAY))
        datePicker.datePicker.maxDate = toMillis(homNayThat.plusDays(QuyTacHenLam.PHAM_VI_NGAY))
        datePicker.show()
    }

    /**
     * Vuốt ngang trên danh sách để đổi ngày xem. Trên một dòng việc vuốt được, chỉ một chiều đổi ngày.
     */
    private fun ganVuotDoiNgay() {
        // Distance and speed thresholds are converted from dp to pixels; speed is compared with
        // `xVelocity` computed in pixels per second (units 1000).
        val ctx = rv.context
        val ngan = GiaoDien.dp(ctx, 96).toFloat()
        val nhanh = GiaoDien.dp(ctx, 900).toFloat()
        rv.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            private var x0 = 0f; private var y0 = 0f
            private var theo: VelocityTracker? = null
            private var trenDongViec = false

            // Always returns false, so the listener only watches gestures and never takes them
            // from scrolling or from row swipes.
            override fun onInterceptTouchEvent(r: RecyclerView, e: MotionEvent): Boolean {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        x0 = e.x; y0 = e.y
                        // True when the touched child is a row that the adapter reports as
                        // swipeable (`vuotDuoc` is non-null).
                        trenDongViec = r.findChildViewUnder(e.x, e.y)
                            ?.let { boChuyen.vuotDuoc(r.getChildAdapterPosition(it)) } != null
                        // Recycles any tracker left from an earlier gesture before starting a new
                        // one.
                        theo?.recycle(); theo = VelocityTracker.obtain().also { it.addMovement(e) }
                    }
                    MotionEvent.ACTION_UP -> {
                        theo?.addMovement(e); theo?.computeCurrentVelocity(1000)
                        // `QuyTacHenLam.huongVuot` decides from displacement and horizontal speed;
                        // 0 means the gesture is not a day swipe.
                        val chieu = QuyTacHenLam.huongVuot(e.x - x0, e.y - y0, theo?.xVelocity ?: 0f, ngan, nhanh)
                        theo?.recycle(); theo = null
                        // On a swipeable row a negative direction is ignored, and day changes need
                        // a configured device.
                        if (chieu != 0 && (!trenDongViec || chieu >= 0) && coThanhNgay()) {
                            // A null from `doiNgay` leaves the day unchanged.
                            QuyTacHenLam.doiNgay(ngayDangXem, chieu.toLong(), homNayThat)?.let { xemNgay(it) }
                        }
                    }
                    MotionEvent.ACTION_MOVE -> theo?.addMovement(e)
                    // A cancelled gesture drops the tracker, so no day change can follow from it.
                    MotionEvent.ACTION_CANCEL -> { theo?.recycle(); theo = null }
                }
                return false
            }
        })
    }

    /** Đổi ngày chỉ có khi máy đã được cấu hình. */
    private fun coThanhNgay(): Boolean = context?.let { CaiDat.daCauHinh(it) } ?: false

    /**
     * `imLang=true` = tải nền không hiện vòng xoay; `imLang=false` = người vừa kéo xuống.
     */
    internal fun tai(imLang: Boolean = false) {
        // Does nothing without a context or view, since both the spinner and `ve` need them.
        val context = context ?: return
        if (view == null) return
        // A network load runs only on a configured device, and a silent load is also skipped when
        // `BanQuyen.dungDongBo` is true.
        if (CaiDat.daCauHinh(context) && (!imLang || !BanQuyen.dungDongBo(context))) {
            val ngay = ngayXem
            // Đang tải đúng ngày này thì lượt tải im lặng không cần chạy thêm.
            val dangTaiNgayNay = dangTai && imLang && ngay == ngayDangTai
            if (dangTaiNgayNay) return
            // Each load gets a new number, passed to taiHomNay. luotTai
            // then always holds the number of the latest load.
            val maLuotNay = ++luotTai
            // Marks the load as running for `ngayDangTai`; `dangTai` is not cleared anywhere in
            // this method.
            dangTai = true; ngayDangTai = ngay
            if (!imLang) keo.isRefreshing = true
            // The application context stays valid if the fragment detaches while `taiHomNay` is
            // still running.
            val app = context.applicationContext
            // Launched in the view's lifecycle scope, so the load is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                taiHomNay(maLuotNay, ngay, app)
            }
            return
        }
        // No network load: stops the spinner and redraws from the disk cache for today or from
        // memory for other days.
        keo.isRefreshing = false
        if (dangXemHomNay) hienBanLuu() else ve()
    }

    /** Vẽ từ bản lưu trên máy. */
    internal fun hienBanLuu() {
        val c = context ?: return
        // The "hom_nay" cache is read only while viewing today; other days keep what `xemNgay` put
        // into `homNay`.
        if (dangXemHomNay) KhoDem.doc(c, "hom_nay")?.let { homNay = HomNay.tuJson(it.json); lucTai = it.luc }
        KhoDem.doc(c, "tuan_hien_tai")?.let { tuan = TuanDuLieu.tuJson(it.json) }
        ve()
    }

    /**
     * Vẽ lại toàn bộ danh sách rồi giao cho `datDuLieu`.
     */
    internal fun ve() {
        // Builds the entire row list again on each call; every state change simply calls `ve`
        // rather than patching rows.
        val c = context ?: return
        if (view == null) return

        val nayThat = homNayThat
        val ngay = ngayDangXem
        val laHomNay = ngay == nayThat
        // The pending action list is read once and reused below for overlays, new items, question
        // filtering and document filtering.
        val dsThaoTac = KhoThaoTac.ds(c)
        val daXep = KhoThaoTac.boAp(dsThaoTac)
        // Newly queued items are shown only on today's view.
        val moiCho = if (laHomNay) KhoThaoTac.viecMoiCho(dsThaoTac) else emptyList()
        // Áp các thao tác còn chờ đồng bộ và các cú vuốt chưa chốt lên từng việc.
        val apTuCho: (Viec) -> Viec = { vuot.apDung(daXep(it)) }
        // Bản trong bộ nhớ chỉ dùng khi đúng ngày đang xem.
        val nay = homNay?.takeIf { laHomNay || TgVN.ngay(it.ngay) == ngay }?.apDung(apTuCho)
        // Week data gets the same overlay, so week counts reflect pending actions and swipes.
        val lieu = tuan?.apDung(apTuCho)
        val viecTuan = lieu?.nhom?.flatMap { it.viec } ?: emptyList()

        // Today's title takes the week label from `homNay` and falls back to `tuan`; other days
        // use only `homNay`'s label.
        val tieuDe = if (laHomNay) {
            listOfNotNull(
                TgVN.thu(ngay) + ", " + TgVN.ngayNgan(ngay),
                nay?.nhanTuan?.takeIf { it.isNotBlank() } ?: lieu?.nhan?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
        } else {
            listOfNotNull(
                TgVN.thuDoc(ngay) + " " + TgVN.ngayNgan(ngay),
                nay?.nhanTuan?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
        }
        val mayTinh = TgVN.docIso(nay?.dongBoCuoi)?.let { "máy tính " + TgVN.gio(it) }
        // With an error after an earlier success it shows "bản lưu" plus time; after a success it
        // shows the load time plus the computer's last sync; otherwise it is empty.
        val dongTai = if (CaiDat.daCauHinh(c)) {
            if (loiTai != null && lucTai > 0L) "bản lưu " + TgVN.gioNgay(lucTai)
            else if (lucTai > 0L) listOfNotNull("tải " + TgVN.gio(lucTai), mayTinh).joinToString(" · ")
            else ""
        } else ""

        val ds = ArrayList<Dong>()
        // An unconfigured device gets only the full, unfiltered readiness card and nothing else.
        if (!CaiDat.daCauHinh(c)) {
            ds.add(Dong.SanSangThe(SanSang.ds(c, nay?.trangThaiQuet), false))
            boChuyen.datDuLieu(ds)
            return
        }
        // Adds the update banner only when `QuyTacCapNhat.theHien` returns a value for these
        // versions.
        QuyTacCapNhat.theHien(nay?.appMoi, CapNhatApp.banMoiNhatDaLuu(c), BuildConfig.VERSION_CODE, CapNhatApp.deSauBan)
            ?.let { ds.add(Dong.CoBanMoi(it)) }

        // The progress figure is computed only when week data exists; `khoe` falls back to
        // `SucKhoe.OK` without it.
        val td = if (lieu != null) QuyTacGiaoDien.tienDo(viecTuan + moiCho, nayThat) else null
        // An item counts as open unless its group for today is XONG or BO.
        val conMo: (Viec) -> Boolean = { x ->
            val tt = QuyTacGiaoDien.nhom(x, nayThat)
            tt != NhomTT.XONG && tt != NhomTT.BO
        }
        // Joins three lists and keeps the first occurrence of each `ma`, so an item in two lists
        // counts once.
        val viecHomNay = nay?.let { (it.henLam + it.hanHomNay + it.lamHomNay).distinctBy { v -> v.ma }.filter(conMo) }
            ?: emptyList()
        val soHan = nay?.hanHomNay?.count(conMo) ?: 0
        val khoe = if (td != null) QuyTacGiaoDien.sucKhoe(td, nayThat, soHan) else SucKhoe.OK
        // Null when `KhoLenh` is unsupported, which drops the "cho_duyet" station through
        // `listOfNotNull`.
        val choDuyet: Int? = if (KhoLenh.khongHoTro(c)) null else QuyTacLenh.choDuyet(KhoLenh.dsDaLuu(c)).size

        val tomTat = when {
            nay == null -> ""
            laHomNay -> {
                val (xong, tong) = QuyTacGiaoDien.homNayXong(nay, nayThat)
                // For example, 2 of 5 done gives "Hôm nay 2/5 xong"; with no counted items it says
                // there is no due item.
                if (tong == 0) "Hôm nay không có hạn" else "Hôm nay $xong/$tong xong"
            }
            else -> listOfNotNull(
                "${nay.hanHomNay.size} hạn",
                nay.henLam.size.takeIf { it > 0 }?.let { "$it hẹn làm" },
                nay.xongTrongNgay.size.takeIf { it > 0 }?.let { "$it đã xong" },
            ).joinToString(" · ")
        }

        // Today and other days get different station sets; each `TramDL` code is what `bamTram`
        // later toggles as the filter.
        val tram: List<TramDL> = when {
            nay == null -> emptyList()
            laHomNay -> listOfNotNull(
                TramDL("han_hom_nay", R.drawable.ic_su_kien, "Hôm nay", viecHomNay.size, R.color.dang),
                TramDL("sap_han", R.drawable.ic_sap_han, "Sắp hạn", nay.sapHan3Ngay.size, R.color.nhan_chu),
                TramDL("qua_han", R.drawable.ic_qua_han, "Quá hạn", nay.quaHan.size, R.color.tre),
                choDuyet?.let { TramDL("cho_duyet", R.drawable.ic_cho_duyet, "Chờ duyệt", it, R.color.nhan_chu) },
            )
            else -> listOf(
                TramDL("han_hom_nay", R.drawable.ic_su_kien, "Hạn", nay.hanHomNay.size, R.color.dang),
                TramDL("hen_lam", R.drawable.ic_dong_ho, "Hẹn làm", nay.henLam.size, R.color.nhan_chu),
                TramDL("qua_han", R.drawable.ic_qua_han, "Quá hạn", nay.quaHan.size, R.color.tre),
                TramDL("xong_trong_ngay", R.drawable.ic_xong, "Đã xong", nay.xongTrongNgay.size, R.color.xong),
            )
        }
        // Trạm đang chọn không còn trong dải thì bỏ lọc.
        if (chonTram != null && tram.none { it.ma == chonTram }) chonTram = null

        // Compact mode, for today with details collapsed, hides the overview, the assistant entry,
        // the review card and the next-item row.
        val gon = laHomNay && !moChiTiet
        // Urgent items are chosen from every source list for today only; duplicates and closed
        // items are left to `nhomKhan` and `conMo`.
        val khan: List<Viec> = if (laHomNay && nay != null) {
            QuyTacHenLam.nhomKhan(
                nay.quaHan + nay.henLam + nay.hanHomNay + nay.lamHomNay + nay.sapHan3Ngay + moiCho + viecTuan,
                nayThat, conMo,
            )
        } else emptyList()

        if (laHomNay) {
            // The compact summary lines stay blank until data exists, while the title and load
            // line still show.
            val (dongMot, dongHai) = QuyTacHenLam.tomTatGon(viecHomNay.size, khan.size, nay?.quaHan?.count(conMo) ?: 0)
            ds.add(Dong.TomTatGon(tieuDe, if (nay == null) "" else dongMot, if (nay == null) "" else dongHai, dongTai, moChiTiet))
        }
        if (!gon) {
            ds.add(Dong.TongQuan(td, khoe, tomTat, tram, if (laHomNay) "" else tieuDe, if (!laHomNay) dongTai else "",
                chonTram, if (coThanhNgay()) ngay else null, nayThat))
        }
        // Only readiness items with `do` set are shown once the device is configured.
        ds.add(Dong.SanSangThe(SanSang.ds(c, nay?.trangThaiQuet).filter { it.`do` }, ngoaiTuyen))
        if (laHomNay && chonTram == null && nay != null) {
            nay.hopSapToi?.takeIf { it.isNotEmpty() }?.let { ds.add(Dong.HopSapToiThe(it, nayThat)) }
        }
        if (laHomNay && chonTram == null && !gon) {
            ds.add(Dong.GiaoThuKy(!KhoLenh.khongHoTro(c)))
        }
        // Without data the list ends in a note: the error with a retry hint, or the loading text.
        if (nay == null) {
            ds.add(Dong.GhiChu(loiTai?.let { "$it. Kéo xuống để thử lại." } ?: "Đang tải…"))
            boChuyen.datDuLieu(ds)
            return
        }

        val tramChon = chonTram
        // Các nhóm được phép hiện khi đang lọc theo trạm; null = hiện tất cả.
        val loc: Set<String>? = when {
            // On today, "han_hom_nay" opens the same three groups that make up `viecHomNay`, so
            // the station count matches what shows.
            tramChon == "han_hom_nay" ->
                if (laHomNay) setOf("hen_lam", "han_hom_nay", "lam_hom_nay") else setOf("han_hom_nay")
            tramChon == null -> null
            else -> setOf(tramChon)
        }

        fun mauNhom(ma: String): Int = when (ma) {
            "han_hom_nay" -> R.color.dang
            "moi" -> R.color.nhan_chu
            "khan" -> R.color.tre
            "xong_trong_ngay" -> R.color.xong
            "qua_han" -> R.color.tre
            "hen_lam" -> R.color.nhan_chu
            else -> R.color.muted
        }

        // Skips empty or filtered-out groups; a group is forced open while a filter is on, and for
        // a past or future day's done group.
        fun nhom(ma: String, ten: String, viec: List<Viec>) {
            if (viec.isEmpty()) return
            if (loc != null && ma !in loc) return
            // For example, with "qua_han" collapsed in `nhomMo` but selected as the station, it
            // still shows its items.
            val mo = nhomMo.contains(ma) || loc != null || (!laHomNay && ma == "xong_trong_ngay")
            ds.add(Dong.NhomGap(ma, ten, viec.size, mo, mauSo = mauNhom(ma)))
            if (mo) for (v in viec) ds.add(Dong.MotViec(v, true))
        }

        if (tramChon == null && laHomNay) {
            if (!gon) {
                nay.raSoat?.let { r ->
                    val ngayRaSoat = TgVN.ngay(r.ngay)
                    // A review dated some other day is hidden; a review with no parsable date is
                    // shown.
                    if (ngayRaSoat == null || ngayRaSoat == nayThat) {
                        ds.add(Dong.RaSoatThe(r, nay.thuKyNho != null, nayThat))
                    }
                }
            }
            // Questions already answered, or waiting in `choTraLoi`, are filtered out, so a
            // question disappears during its undo window.
            val hoi = QuyTacThuKy.locCauHoi(nay.thuKyHoi, KhoThuKy.daTraLoi(c) + choTraLoi.keys, dsThaoTac)
            if (hoi.isNotEmpty()) ds.add(Dong.ThuKyHoi(hoi, moHetHoi))
        }
        if (tramChon == null && laHomNay && !gon) {
            val gop = (nay.henLam + nay.lamHomNay).distinctBy { it.ma }
            // `henLam` is merged into `lamHomNay` for this call only, and items with a pending
            // swipe are passed along separately.
            val tiep = QuyTacGiaoDien.viecTiepTheo(nay.copy(lamHomNay = gop), vuot.dangCho(), nayThat, viecTuan)
            ds.add(Dong.TiepTheo(tiep))
        }

        // The count before the groups lets the empty-list note appear only when no group row was
        // added.
        val truoc = ds.size
        // Urgent items are removed from the other groups to avoid showing them twice, but only
        // when no filter is on.
        val maKhan: Set<String> = if (tramChon == null) khan.map { it.ma }.toSet() else emptySet()
        if (tramChon == null) nhom("khan", "Khẩn · hỏa tốc", khan)
        nhom("moi", "Việc mới vừa xếp", moiCho.filter { it.ma !in maKhan })
        val nhomNgay = QuyTacHenLam.nhomNgay(nay, laHomNay)
        for (n in nhomNgay) nhom(n.ma, n.ten, n.viec.filter { it.ma !in maKhan })
        if (laHomNay) {
            // Collects everything already shown in a day group or the urgent group, so the undated
            // group adds only unseen items.
            val daCo = nhomNgay.flatMap { n -> n.viec.map { it.ma } }.toSet() + maKhan
            val khongHan = viecTuan.filter {
                it.han == null && it.ngayLam == null && it.ma !in daCo && conMo(it)
            }
            nhom("khong_han", "Chưa có hạn", khongHan)
            val vbDangXep = KhoThaoTac.vbDangXep(dsThaoTac)
            // Documents already being filed by a pending action are left out of the count.
            val vbMoi = nay.vbMoi.filter { it.so !in vbDangXep }
            if (vbMoi.isNotEmpty() && loc == null) {
                // Always drawn collapsed. Tapping it switches to the "hoi" tab rather than
                // expanding (see bamNhom).
                ds.add(Dong.NhomGap("vb_moi", "VB mới chưa xếp", vbMoi.size, false, mauSo = R.color.nhan_chu, lienKet = true))
            }
        }
        // The empty note depends on context: a hint to clear the filter, a today message, or a
        // message for another day.
        if (ds.size == truoc) {
            ds.add(Dong.GhiChu(when {
                loc != null -> "Không có việc — chạm lại ô để bỏ lọc."
                laHomNay -> "Hôm nay không có việc đến hạn. Kéo xuống để tải lại."
                else -> "Ngày " + TgVN.ngayNgan(ngay) +
                    " không có việc hạn, hẹn làm hay việc xong. Vuốt hoặc bấm ‹ › để đổi ngày."
            }))
        }
        boChuyen.datDuLieu(ds)
    }

    private fun moViecMa(ma: String) {
        // A blank code opens nothing.
        if (ma.isBlank()) return
        startActivity(Intent(requireContext(), ViecActivity::class.java).putExtra("ma_viec", ma))
    }

    /** Mọi lối vào Giao thư ký ở Hôm nay đi cùng một đường. */
    private fun moGiaoThuKy(noi: Boolean) {
        // Every entry point shares this check; an unconfigured device gets a toast instead of the
        // dialog.
        val host = activity as? MainActivity ?: return
        if (!CaiDat.daCauHinh(host)) return Toast.makeText(host, R.string.chua_ghep_may, Toast.LENGTH_LONG).show()
        // The draft is passed in and written back on every change, so it survives closing the
        // dialog and, through the saved state, rotation.
        HopGiaoThuKy(host, { tieuDe, khiCo -> host.chinhTa.nghe(tieuDe, khiCo) }, { host.chonTab("hoi") }, banNhapGiao) {
            banNhapGiao = it
        }.mo(noi)
    }

    /** Hộp "Việc cần chú ý" dựng từ khối rà soát của hôm nay. */
    private fun moRaSoat() {
        // Needs today's review block; without one nothing opens.
        val ctx = context ?: return
        val r = homNay?.raSoat ?: return
        // A vertical column that holds the advice lines and then one tappable entry per review
        // item.
        val cot = Ve.cot(ctx).apply { setPadding(0, Ve.dp(ctx, 2), 0, Ve.dp(ctx, 6)) }
        // Hộp thoại chỉ có sau khi dựng xong nội dung; các dòng bấm vào cần đóng nó.
        var d: AlertDialog? = null
        // Bỏ dòng đầu, chỉ lấy các câu "Hôm nay nên làm…".
        for (s in r.cau.drop(1).filter { it.startsWith("Hôm nay nên làm") }) {
            cot.addView(
                Ve.chu(ctx, s, 13.5f, R.color.nhan_chu, dong = 4).apply {
                    setPadding(Ve.dp(ctx, 22), Ve.dp(ctx, 4), Ve.dp(ctx, 22), Ve.dp(ctx, 8))
                },
            )
        }
        // A one-pixel divider goes between entries, never before the first.
        r.chuY.forEachIndexed { i, soat ->
            if (i > 0) cot.addView(
                View(ctx).apply { setBackgroundColor(Ve.mau(ctx, R.color.line)) },
                Ve.lp(ctx, h = 1, trai = 22, phai = 22),
            )
            cot.addView(Ve.cot(ctx).apply {
                setPadding(Ve.dp(ctx, 22), Ve.dp(ctx, 10), Ve.dp(ctx, 22), Ve.dp(ctx, 10))
                minimumHeight = Ve.dp(ctx, 56)
                background = Ve.gon(ctx, null); isClickable = true; isFocusable = true
                // The dialog is assigned after `show()`, which happens before any tap, so the
                // captured `d` is set when this runs.
                setOnClickListener { d?.dismiss(); moViecMa(soat.ma) }
                // Trên là mã + hạn, dưới là tên rồi lý do.
                addView(Ve.hang(ctx).apply {
                    addView(Ve.chu(ctx, soat.ma, 12.5f, R.color.muted, Ve.Phong.SO, dong = 1))
                    // The due date is shown only when it parses.
                    TgVN.ngay(soat.han)?.let {
                        addView(Ve.chu(ctx, "· hạn " + TgVN.ngayNgan(it), 12.5f, R.color.muted, Ve.Phong.SO, dong = 1),
                            Ve.lp(ctx, -2, -2, trai = 6))
                    }
                })
                addView(Ve.chu(ctx, soat.ten.ifBlank { soat.ma }, 15f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2),
                    Ve.lp(ctx, tren = 2))
                if (soat.lyDo.isNotBlank()) addView(
                    Ve.chu(ctx, soat.lyDo.replaceFirstChar { it.uppercase() }, 13.5f,
                        if (QuyTacThuKy.laLyDoGap(soat.lyDo)) R.color.tre else R.color.muted, dong = 3),
                    Ve.lp(ctx, tren = 2),
                )
                // Gives screen readers a single phrase for the entry, including the tap hint.
                contentDescription = "${soat.ma}. ${soat.ten}. ${soat.lyDo}. Chạm để mở việc"
            }, Ve.lp(ctx))
        }
        d = MaterialAlertDialogBuilder(ctx).setTitle("Việc cần chú ý (${r.chuY.size})")
            .setView(ScrollView(ctx).apply { addView(cot) })
            .setPositiveButton(R.string.dong, null).show()
    }

    /**
     * Trả lời một câu hỏi thư ký. Lựa chọn "doi_han" hỏi ngày mới trước.
     */
    private fun traLoiHoi(q: CauHoiThuKy, lc: LuaChonHoi) {
        val ctx = context ?: return
        // The picker starts on `QuyTacThuKy.hanDienSan` and cannot go before today; every other
        // choice is answered at once with no date.
        if (lc.ma == "doi_han") {
            val d = QuyTacThuKy.hanDienSan(lc, homNayThat)
            DatePickerDialog(ctx, { _, y, m, day -> datTraLoi(q, lc, LocalDate.of(y, m + 1, day)) },
                d.year, d.monthValue - 1, d.dayOfMonth)
                .apply {
                    datePicker.minDate = homNayThat.atStartOfDay(TgVN.MUI).toInstant().toEpochMilli()
                    setTitle("Hạn mới cho ${q.ma}")
                }.show()
        } else datTraLoi(q, lc, null)
    }

    private fun datTraLoi(q: CauHoiThuKy, lc: LuaChonHoi, han: LocalDate?) {
        // A null action from `thaoTacTraLoi` means the answer is not recorded or sent.
        val hoi = QuyTacThuKy.thaoTacTraLoi(q, lc, han) ?: return
        val tac = ThaoTac.traLoiHoi(q, hoi)
        val lenhMayTinh = QuyTacThuKy.laLenhMayTinh(hoi)
        if (lenhMayTinh) {
            // Lệnh cho máy tính gửi ngay, không có nhịp hoàn tác.
            val context = requireContext().applicationContext
            // Marked answered immediately, with the queueing done on a background thread.
            KhoThuKy.ghiDaTraLoi(context, q.id)
            Thread { DongBoOpWorker.xep(context, tac) }.start()
            NhatKy.i("thu-ky-hoi", "trả lời ${q.id} → giao máy tính soạn dự thảo việc ${q.ma}")
            ve()
            // Without a `MainActivity` host it stops after the redraw, with no tab switch or
            // Snackbar.
            val host = activity as? MainActivity ?: return
            host.chonTab("hoi")
            host.findViewById<View>(android.R.id.content)?.let {
                Snackbar.make(it, QuyTacThuKy.cauBao(q, lc, hoi), 4000).show()
            }
            return
        }
        // Trả lời lại cùng câu thì bỏ nhịp chờ cũ.
        choTraLoi.remove(q.id)?.let { main.removeCallbacks(it.second) }
        // The commit runs after 5000 ms, and the Snackbar lasts 5000 ms, so undo is offered about
        // as long as the answer waits.
        val chot = Runnable { chotTraLoi(q.id) }
        choTraLoi[q.id] = tac to chot
        main.postDelayed(chot, 5000L)
        ve()
        val view = view ?: return
        // Dismissing the previous Snackbar does not cancel its pending answer; that one still
        // commits on its own timer.
        snackHoi?.dismiss()
        val snack = Snackbar.make(view, QuyTacThuKy.cauBao(q, lc, hoi), 5000)
            .setAction("Hoàn tác") { hoanTacTraLoi(q.id) }
            .setActionTextColor(ContextCompat.getColor(view.context, R.color.nhan))
        // Neo Snackbar lên trên nút nổi nếu nút đang hiện.
        activity?.findViewById<View>(R.id.btnThemViec)
            ?.takeIf { it.isShown }?.let { snack.setAnchorView(it) }
        snack.show()
        snackHoi = snack
    }

    private fun hoanTacTraLoi(q: String) {
        // Removes the pending entry and its timer, so `ve` shows the question again; once
        // committed, this does nothing.
        choTraLoi.remove(q)?.let { main.removeCallbacks(it.second); NhatKy.i("thu-ky-hoi", "hoàn tác trả lời $q"); ve() }
    }

    private fun chotTraLoi(q: String) {
        // Removing the entry first means the timer and `onStop` cannot commit the same answer
        // twice.
        val (tac, chot) = choTraLoi.remove(q) ?: return
        // Needed when called from `chotHetTraLoi`, where the timer has not yet fired.
        main.removeCallbacks(chot)
        // Falls back to `App.ctx` when the timer fires after the fragment has lost its context.
        val c = context?.applicationContext ?: App.ctx ?: return
        KhoThuKy.ghiDaTraLoi(c, q)
        Thread { DongBoOpWorker.xep(c, tac) }.start()
        NhatKy.i("thu-ky-hoi", "trả lời $q → ${tac.loai}")
    }

    private fun chotHetTraLoi() {
        // Iterates over a copy of the keys because `chotTraLoi` removes entries from the map.
        choTraLoi.keys.toList().forEach(::chotTraLoi)
        snackHoi?.dismiss()
        snackHoi = null
    }

    /**
     * Chạm một trạm: vài trạm chuyển tab hoặc đổi ngày; các trạm khác bật/tắt lọc danh sách.
     */
    private fun bamTram(ma: String) {
        // Route-like codes switch tabs or change the day; any other code toggles the list filter.
        val host = activity as? MainActivity ?: return
        when (ma) {
            "tuan" -> return host.chonTab("tuan")
            "cho_duyet" -> return host.chonTab("hoi")
            "ngay:homnay" -> { xemNgay(null); return }
            "ngay:chon" -> { chonNgayLich(); return }
            "ngay:+1" -> { QuyTacHenLam.doiNgay(ngayDangXem, 1L, homNayThat)?.let { xemNgay(it) }; return }
            "ngay:-1" -> { QuyTacHenLam.doiNgay(ngayDangXem, -1L, homNayThat)?.let { xemNgay(it) }; return }
        }
        // Tapping the selected station again clears the filter; tapping another one replaces it.
        chonTram = if (chonTram == ma) null else ma
        ve()
        (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    /** Bản tin sáng trước 12:00, sau đó bản tin chiều; thiếu bản nào thì lấy bản còn lại. */
    private fun banTinTheoGio(): Pair<String, String>? {
        val h = homNay ?: return null
        return when {
            // Compares times as strings, so it relies on `TgVN.gio` returning the same fixed-width
            // form as "12:00".
            TgVN.gio(System.currentTimeMillis()) < "12:00" && h.banTinSang.isNotBlank() -> "Bản tin sáng" to h.banTinSang
            h.banTinChieu.isNotBlank() -> "Bản tin chiều" to h.banTinChieu
            h.banTinSang.isNotBlank() -> "Bản tin sáng" to h.banTinSang
            else -> null
        }
    }

    fun ngheBanTin() {
        val context = context ?: return
        // With no bulletin, shows a toast telling the user to pull to load.
        val bt = banTinTheoGio() ?: return Toast.makeText(context, "Chưa có bản tin — kéo xuống để tải", Toast.LENGTH_SHORT).show()
        DocTo.doc(context, bt.second, tuBam = true)
    }

    fun xemBanTin() {
        val h = homNay ?: return
        // Joins only non-blank bulletins under their labels; if neither exists, the dialog shows a
        // placeholder.
        val s = listOf("BẢN TIN SÁNG" to h.banTinSang, "BẢN TIN CHIỀU" to h.banTinChieu)
            .filter { it.second.isNotBlank() }
            .joinToString("\n\n") { (nhan, bt) -> "$nhan\n$bt" }
            .ifBlank { "Chưa có bản tin." }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Bản tin").setMessage(s)
            .setPositiveButton("Nghe") { _, _ -> ngheBanTin() }
            .setNegativeButton(R.string.dong, null).show()
    }

    /**
     * Chạm một mục sẵn sàng chưa đạt thì đi sửa mục đó. null = tải lại.
     */
    private fun suaSanSang(m: SanSang.Muc?) {
        val context = activity as? MainActivity ?: return
        // A null item means reload with the spinner showing.
        if (m == null) return tai()
        when (m.loai) {
            SanSang.Loai.CHUA_GHEP, SanSang.Loai.LOI_KHOA -> context.moDangNhap()
            SanSang.Loai.BAN_QUYEN, SanSang.Loai.SAP_HET -> when (m.nut) {
                "Gia hạn" -> GiaHan.batDau(context) { ve() }
                "Kiểm lại" -> {
                    val app = context.applicationContext
                    // Licence rechecks run in the view's coroutine scope with the application
                    // context.
                    viewLifecycleOwner.lifecycleScope.launch { suaSanSangKiemQuyen(app) }
                }
                else -> context.moCaiDat(CaiDatFragment.Khoi.BAN_QUYEN)
            }
            SanSang.Loai.THONG_BAO -> context.xinQuyenThongBao()
            SanSang.Loai.LICH -> context.xinQuyenLich()
            SanSang.Loai.HANG_CHO -> {
                val app = context.applicationContext
                viewLifecycleOwner.lifecycleScope.launch {
                    suaSanSangThuLai(app)
                }
            }
            SanSang.Loai.QUET -> {
                val q = homNay?.trangThaiQuet
                // Shows the last scan time or an unknown-time note, any scan error, and the fixed
                // checklist, one per line.
                MaterialAlertDialogBuilder(context).setTitle("Quét iOffice trên máy tính")
                    .setMessage(listOfNotNull(
                        TgVN.docIso(q?.luc)?.let { "Lần cuối: ${TgVN.gioNgay(it)}" } ?: "Chưa rõ lần quét cuối",
                        q?.loi?.takeIf { it.isNotBlank() }?.let { "Lỗi: $it" },
                        "Kiểm tra máy tính đang bật, Google Drive chạy, lịch quét 07:10 và 16:10.",
                    ).joinToString("\n"))
                    .setPositiveButton(R.string.dong, null).show()
            }
            else -> SanSang.sua(context, m.loai)
        }
    }
}
