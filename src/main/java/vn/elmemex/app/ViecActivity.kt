/*
 * Shows one task, identified by a code taken from the launching intent, and lets the user act on
 * it. The cached copy is drawn at once and a reload then runs on the IO dispatcher. Each render
 * (ve) first overlays the offline actions still queued in KhoThaoTac on the stored task, so
 * pending edits show before the server confirms them. Each edit, such as marking done, toggling a
 * sub-task, moving the deadline, scheduling, adding a note or changing progress, becomes a ThaoTac
 * queued through DongBoOpWorker, and the screen then rereads the cache and redraws. Document
 * details are held in memory per docId, and files are downloaded into a cache folder before a
 * viewer opens them. The fields viec, chiTietVb, daHoiVb and nutNghe are shared across these
 * paths, and dangTai keeps two task loads from overlapping.
 */
package vn.elmemex.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Màn chi tiết một việc.
 */
class ViecActivity : AppCompatActivity() {

    /**
     * Intent extra keys and an action type shared with callers that open this screen;
     * LOAI_XU_LY_MAY_TINH holds the same action-type text that veXuLyMayTinh and xuLyTrenMayTinh
     * spell out literally.
     */
    companion object {
        const val EXTRA_MA = "ma_viec"
        const val EXTRA_ID_NHAC = "id_nhac"
        const val EXTRA_HOI_XONG = "hoi_xong"
        const val LOAI_XU_LY_MAY_TINH = "xu_ly_tren_may_tinh"

        /** Lấy mã việc từ extra "ma_viec", hoặc từ đường dẫn thukyaword://viec/<mã>, hoặc từ chữ được chia sẻ. */
        fun maTuYDinh(intent: Intent): String {
            // A non-blank "ma_viec" extra wins. Otherwise the link's first path segment, then the
            // shared text trimmed; the result is empty when none of them is present.
            intent.getStringExtra(EXTRA_MA)?.let { m -> if (m.isNotBlank()) return m }
            intent.data?.takeIf { it.scheme == "thukyaword" && it.host == "viec" }
                ?.pathSegments?.firstOrNull()?.trim()?.let { return it }
            // With no shared text either, this gives an empty string, and onCreate treats that as
            // "nothing to show".
            return intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        }

    }

    /**
     * Set once in onCreate before any view or network work. Every cache key, queued action and
     * document check below is keyed by it.
     */
    internal lateinit var ma: String
    /**
     * Pull-to-refresh container. Its spinner is turned on only by non-quiet loads and is always
     * turned off when a load ends.
     */
    private lateinit var keo: SwipeRefreshLayout
    private lateinit var tvMa: TextView
    private lateinit var tvTen: TextView
    private lateinit var hangNhan: LinearLayout
    /**
     * Progress bar fed either with done/total sub-tasks or with percent of 100, depending on
     * whether the task has sub-tasks.
     */
    private lateinit var thanhTienDo: ThanhTienDo
    private lateinit var chamViec: View
    private lateinit var tvDongHan: TextView
    private lateinit var tvTienDo: TextView
    private lateinit var tvChoGui: TextView
    private lateinit var dsThongTin: LinearLayout

    private lateinit var khViecCon: View
    private lateinit var tvViecCon: TextView
    private lateinit var dsViecCon: LinearLayout
    private lateinit var khVbGiao: View
    private lateinit var dsVbGiao: LinearLayout
    private lateinit var khVbPhatHanh: View
    private lateinit var dsVbPhatHanh: LinearLayout
    private lateinit var tvGhiChu: TextView
    private lateinit var btnXong: TextView
    private lateinit var btnTienDo: TextView
    private lateinit var btnDoiHan: TextView
    private lateinit var btnGhiChu: TextView

    private lateinit var btnNhacPhoiHop: TextView

    /**
     * Voice-input helper used by the progress dialog and by HopGiaoXuLy. It is stopped in onPause
     * so listening does not continue off screen.
     */
    private val chinhTa = ChinhTa(this)
    /**
     * True while a tai() load is in flight. A second call during that time returns at once instead
     * of starting a parallel request.
     */
    private var dangTai = false
    /**
     * One-shot flag that comes from the intent. The first ve() that sees it clears it and may open
     * the "mark done" confirmation.
     */
    private var canHoiXong = false
    /**
     * Wall-clock time of the last command-list refresh. Because it starts at 0, the first
     * successful load always refreshes the list, and later ones only after 30 s.
     */
    private var lanTaiLenh = 0L

    /**
     * The stored or server copy of the task, without pending offline actions. It stays null until
     * either the cache or the server supplies one, and each action method returns early while it
     * is null.
     */
    internal var viec: Viec? = null
    /** docId VB -> chi tiết đã kéo về, giữ trong RAM. */
    private val chiTietVb = HashMap<String, ChiTietVb>()
    /** Các docId VB đã hỏi (mỗi VB chỉ hỏi một lần). */
    private val daHoiVb = HashSet<String>()
    /** slot đọc -> nút bấm của nó, để đang đọc thì đổi chữ/biểu tượng "Dừng" cho mắt thấy */
    private val nutNghe = HashMap<String, TextView>()

    /**
     * Resolves the task code, binds views and wires buttons, then draws from the cache if a copy
     * exists. The network load starts in onResume, which follows this on first open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XemMay.apTuIntent(this, intent)
        ma = maTuYDinh(intent)
        // A blank code means nothing can be shown. The screen closes before the layout is
        // inflated, and the return is needed because everything below assumes a code.
        if (ma.isBlank()) { finish(); return }

        setContentView(R.layout.activity_viec)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))
        // Opening the task from a reminder notification removes that notification; the same is
        // done for later intents in onNewIntent.
        intent.getStringExtra(EXTRA_ID_NHAC)?.let { ThongBao.xoaNhac(this, it) } // xoá thông báo nhắc đã bấm mở
        // Chỉ hỏi "xong" ở lần tạo đầu; khi màn được tạo lại (xoay màn) thì không hỏi lại.
        canHoiXong = savedInstanceState == null && intent.getBooleanExtra(EXTRA_HOI_XONG, false)

        // Every lateinit view has to be bound here, before the cached render at the end of
        // onCreate calls ve(), which touches all of them.
        keo = findViewById(R.id.keo)
        tvMa = findViewById(R.id.tvMa); tvTen = findViewById(R.id.tvTen); hangNhan = findViewById(R.id.hangNhan)
        thanhTienDo = findViewById(R.id.thanhTienDo)
        chamViec = findViewById(R.id.chamViec)
        tvDongHan = findViewById(R.id.tvDongHan); tvTienDo = findViewById(R.id.tvTienDo)
        tvChoGui = findViewById(R.id.tvChoGui); dsThongTin = findViewById(R.id.dsThongTin)
        khViecCon = findViewById(R.id.khViecCon); tvViecCon = findViewById(R.id.tvViecCon); dsViecCon = findViewById(R.id.dsViecCon)
        khVbGiao = findViewById(R.id.khVbGiao); dsVbGiao = findViewById(R.id.dsVbGiao)
        khVbPhatHanh = findViewById(R.id.khVbPhatHanh); dsVbPhatHanh = findViewById(R.id.dsVbPhatHanh)
        tvGhiChu = findViewById(R.id.tvGhiChu)
        btnXong = findViewById(R.id.btnXong); btnTienDo = findViewById(R.id.btnTienDo)
        btnDoiHan = findViewById(R.id.btnDoiHan); btnGhiChu = findViewById(R.id.btnGhiChu)
        btnNhacPhoiHop = findViewById(R.id.btnNhacPhoiHop)

        tvMa.text = ma
        findViewById<View>(R.id.btnQuayLai).setOnClickListener { finish() }
        keo.setColorSchemeColors(ContextCompat.getColor(this, R.color.nut))
        keo.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.surface))
        // Clearing daHoiVb lets taiChiTietVb ask again for documents whose details are still
        // missing. Entries already in chiTietVb are kept, and they are not fetched again.
        keo.setOnRefreshListener { daHoiVb.clear(); tai() }

        btnXong.setOnClickListener { hoiXong() }

        // bieuTuongDau puts a tinted start icon on a TextView; here an 18-size progress icon in
        // the label colour.
        bieuTuongDau(btnTienDo, R.drawable.ic_tien_do, R.color.nhan_chu, 18)
        btnTienDo.setOnClickListener { capNhatTienDo() }
        btnDoiHan.setOnClickListener { chonHanMoi() }
        btnGhiChu.setOnClickListener { suaGhiChu() }
        btnNhacPhoiHop.setOnClickListener { nhacPhoiHop() }

        findViewById<View>(R.id.btnHenNgayLam).setOnClickListener { henNgayLam() }
        findViewById<View>(R.id.btnXuLyMayTinh).setOnClickListener { xuLyTrenMayTinh() }
        findViewById<View>(R.id.btnGiaoXuLy).setOnClickListener { giaoThuKy() }
        findViewById<View>(R.id.btnKiemVbDi).setOnClickListener { kiemVbDi() }
        findViewById<View>(R.id.btnKiemVbDen).setOnClickListener { kiemVbDen() }

        findViewById<View>(R.id.btnHoiViec).apply {
            // Asking questions about the task needs a configured account, so the button is hidden
            // otherwise.
            visibility = if (CaiDat.daCauHinh(this@ViecActivity)) View.VISIBLE else View.GONE
            setOnClickListener { HoiDapActivity.mo(this@ViecActivity, PhamViHoi.viec(ma), viec?.ten) } // hỏi về chính việc này
        }

        // Hiện ngay bản đã lưu, bản mới được tải lại sau.
        KhoDem.doc(this, KhoDem.viec(ma))?.let { rec ->
            Viec.tuJson(rec.json)?.let { viec = it; ve() }
        }
    }

    /**
     * Reloads every time the screen comes to the front. The load is quiet (no spinner, no error
     * toast) when something is already drawn, and visible on a first open with no cache.
     */
    override fun onResume() {
        super.onResume()
        tai(viec != null)
    }

    /**
     * Speech input is tied to the visible screen; leaving it ends any listening session.
     */
    override fun onPause() { super.onPause(); chinhTa.ketThuc() }

    /**
     * Converts dp units to pixels through GiaoDien, for all hand-built layouts below.
     */
    private fun dp(v: Int): Int = GiaoDien.dp(this, v)

    // imLang: quiet reload, without the refresh spinner and without an error toast
    private fun tai(imLang: Boolean = false) {
        // Without a configured account there is nothing to fetch. The spinner is cleared, and the
        // title is replaced only when no task has been drawn, so a cached view stays readable.
        if (!CaiDat.daCauHinh(this)) {
            keo.isRefreshing = false; if (viec == null) tvTen.text = "Chưa đăng nhập."; return
        }
        // Only one load at a time. A pull while a quiet load is running is dropped, and the
        // spinner is reset when the running load ends.
        if (dangTai) return
        dangTai = true; if (!imLang) keo.isRefreshing = true
        // The IO work receives the application context rather than the activity.
        val app = applicationContext
        lifecycleScope.launch {
            // taiKetQua runs off the main thread and also writes the cache. The coroutine resumes
            // on the main thread, where the views are updated.
            val qua = withContext(Dispatchers.IO) { taiKetQua(app) }
            dangTai = false; keo.isRefreshing = false
            val obj = qua.json()
            // The result is accepted only when the server reported success, the body parsed as
            // JSON and Viec.tuJson produced a task. Any other outcome goes to the error branch.
            val got = if (qua.ok && obj != null) Viec.tuJson(obj) else null
            // On failure a task already drawn stays as it is. The error text replaces the title
            // only when nothing was shown, and the toast appears only for non-quiet loads.
            if (got != null) { viec = got; ve() }
            else { if (viec == null) tvTen.text = GiaoDien.moTaLoi(qua); if (!imLang) Toast.makeText(this@ViecActivity, GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Full render of the screen from viec. Every container is emptied before it is filled, so ve()
     * can run any number of times: after loads, after queued actions and after document details
     * arrive.
     */
    fun ve() {
        val goc = viec ?: return
        // Actions still waiting to be sent for this task. apDung layers them over the stored copy,
        // so item reflects the user's edits even offline, while viec itself keeps the stored
        // values.
        val choGui = KhoThaoTac.cuaViec(this, ma)
        val item = KhoThaoTac.apDung(goc, choGui)
        val homNay = TgVN.homNay()
        // nhomTT is the display group (done, closed, overdue and so on) for today's date, and it
        // drives colours and the countdown below.
        val nhomTT = QuyTacGiaoDien.nhom(item, homNay)
        val nhan = GiaoDien.nhanTrangThai(item)
        val mau = GiaoDien.mau(this, nhan)

        // mutate() gives this view its own drawable state before tinting, so the tint is applied
        // to this instance of the dot.
        chamViec.background.mutate().setTint(mau)
        tvTen.text = item.ten
        val denHan = TgVN.ngay(item.han)
        // Done or closed tasks get no countdown; demNguoc returns a (number, label) pair or null,
        // for example when there is no deadline.
        val dem = if (nhomTT == NhomTT.XONG || nhomTT == NhomTT.BO)
            null else QuyTacGiaoDien.demNguoc(denHan, homNay)
        // Quá hạn tô màu trễ; còn "0" tô màu đang; còn lại màu chữ nhãn.
        val mauDem = when {
            nhomTT == NhomTT.QUA_HAN -> R.color.tre
            // A countdown number of "0" gets the in-progress colour; any other number keeps the
            // label colour unless the task is overdue.
            dem?.first == "0" -> R.color.dang
            else -> R.color.nhan_chu
        }
        val demV = findViewById<TextView>(R.id.tvDem)
        val demNhanV = findViewById<TextView>(R.id.tvDemNhan)
        // With a countdown, the number and its label are shown together in the same colour.
        if (dem != null) {
            demV.visibility = View.VISIBLE
            demV.text = dem.first; demV.setTextColor(mau(mauDem))
            demNhanV.text = dem.second; demNhanV.setTextColor(mau(mauDem))
        } else {
            // Without a countdown, the number is hidden and the label says why: done, closed, or
            // no deadline.
            demV.visibility = View.GONE
            demNhanV.text = when {
                nhomTT == NhomTT.XONG -> "Đã xong"
                nhomTT == NhomTT.BO -> "Đã khép"
                else -> "Không hạn"
            }
            // Only done tasks get the done colour here; closed and no-deadline tasks use the muted
            // colour.
            demNhanV.setTextColor(mau(
                if (nhomTT == NhomTT.XONG) R.color.xong else R.color.muted
            ))
        }

        // Dòng hạn: "Thứ, Ngày Giờ" (không có hạn thì "làm Thứ, Ngày") · Loại · Vai trò.
        tvDongHan.text = listOf(
            denHan?.let { "${TgVN.thuNgay(it)}${item.gioHan?.let { g -> " $g" } ?: ""}" }
                ?: TgVN.ngay(item.ngayLam)?.let { "làm ${TgVN.thu(it)}, ${TgVN.ngayNgan(it)}" },
            item.loai.takeIf { it.isNotBlank() },
            item.vaiTro.takeIf { it.isNotBlank() }
        ).filterNotNull().joinToString(" · ")
        // The deadline line turns red only in the overdue group.
        tvDongHan.setTextColor(ContextCompat.getColor(
            this,
            if (nhomTT == NhomTT.QUA_HAN) R.color.tre else R.color.muted
        ))

        // Nhãn
        hangNhan.removeAllViews()
        // The status badge always comes first, followed by optional "Khẩn" (urgent) and "Cá nhân"
        // (personal) badges in that order.
        veNhan(this, nhan, mau)
        if (item.khan) veNhan(this, "Khẩn", ContextCompat.getColor(this, R.color.tre),
            R.drawable.ic_khan)
        // The group code "CN" marks a personal task and adds a badge with a person icon.
        if (item.nhom == "CN") veNhan(this, "Cá nhân", ContextCompat.getColor(this, R.color.cho),
            R.drawable.ic_nguoi)

        // Tiến độ
        if (item.viecCon.isNotEmpty()) {
            // With sub-tasks, progress is counted from them: 2 of 5 done draws the bar at 2/5 and
            // shows "2/5". The stored percentage is then not used.
            thanhTienDo.dat(item.soViecConXong, item.viecCon.size)
            tvTienDo.text = "${item.soViecConXong}/${item.viecCon.size}"
        } else {
            // Without sub-tasks, the stored percentage is drawn against 100; 40 shows as "40%".
            thanhTienDo.dat(item.tienDo, 100)
            tvTienDo.text = "${item.tienDo}%"
        }

        // The pending-actions note appears only while the queue for this task is non-empty, and it
        // shows the count.
        tvChoGui.visibility = if (choGui.isEmpty()) View.GONE else View.VISIBLE
        tvChoGui.text = "${choGui.size} thao tác chờ gửi · tự gửi khi có mạng"

        // Order matters: veLenh and veXuLyMayTinh set the visibility of the command views first,
        // and capNhatKhLenh (called at the end of veXuLyMayTinh) reads them to decide whether the
        // whole command card shows.
        veChiDaoTienTrinh(item)
        veLenh(item, choGui)
        veXuLyMayTinh(item, choGui)

        // Các trường
        dsThongTin.removeAllViews()
        // Unlike the header line, this row always shows a time and falls back to "17:00" when the
        // task has none.
        veDong(this, "Hạn", TgVN.ngay(item.han)?.let {
            "${TgVN.thuNgay(it)} ${item.gioHan ?: "17:00"}" })
        // The scheduled work day gets its time only when one was set.
        veDong(this, "Ngày làm", TgVN.ngay(item.ngayLam)?.let {
            "${TgVN.thu(it)}, ${TgVN.ngayNgan(it)}" + (item.gioLam?.let { g -> " $g" } ?: "") })
        veDong(this, "Đầu mối", item.dauMoi)
        veDong(this, "Phối hợp", item.phoiHop)
        // Blank parts are dropped before joining. If both are blank the joined text is empty and
        // veDong skips the row.
        veDong(this, "Nhóm", listOf(item.nhom, item.tenNhom).filter { it.isNotBlank() }.joinToString(" · "))
        veDong(this, "Tuần", listOf(item.nhanTuan, item.heTuan).filter { it.isNotBlank() }.joinToString(" · "))
        veDong(this, "Căn cứ", item.canCu)
        veDong(this, "Chuyển từ", item.chuyenTu)
        // A task moved elsewhere shows where it went, as read-only history.
        veDong(this, "Đã chuyển", item.daChuyenSang?.let { "sang $it (chỉ xem lịch sử)" })

        // The sub-task block is hidden when there are none, but its title and count are still
        // written each time.
        khViecCon.visibility = if (item.viecCon.isEmpty()) View.GONE else View.VISIBLE
        tvViecCon.text = "Việc con"
        findViewById<TextView>(R.id.tvSoBuoc).text = "${item.soViecConXong}/${item.viecCon.size}"
        // One station state per sub-task, read by index in step with item.viecCon (buocViec[i]
        // below).
        val buocViec = QuyTacGiaoDien.buocViecCon(item.viecCon)
        val khThanhBuoc = findViewById<LinearLayout>(R.id.khThanhBuoc)
        khThanhBuoc.removeAllViews()
        // The step bar is built only when there is at least one sub-task.
        item.viecCon.takeIf { it.isNotEmpty() }?.let {
            khThanhBuoc.addView(Ve.thanhBuoc(this, buocViec))
        }
        dsViecCon.removeAllViews()
        // Việc đã chuyển đi hoặc đã hủy thì chỉ xem, không sửa được.
        val coTheSua = item.daChuyenSang == null && item.tt != "Hủy"
        // Each sub-task row is numbered from 1 in list order; the number is shown in the step
        // circle and spoken in the row's description.
        item.viecCon.forEachIndexed { i, vc ->
            val soBuoc = i + 1
            val trangThai = buocViec[i]
            val hang = Ve.hang(this).apply {
                minimumHeight = dp(52)
                setPadding(0, dp(6), 0, dp(6))
                background = Ve.gon(this@ViecActivity, null)
                isEnabled = coTheSua
                alpha = if (coTheSua) 1f else 0.6f
                contentDescription = "Bước $soBuoc: ${vc.ten}. " + if (vc.xong) {
                    "Đã xong. Chạm để bỏ đánh dấu"
                } else "Chưa xong. Chạm để đánh dấu xong"
                setOnClickListener {
                    // Tapping sends the opposite of the current state, "bo_xong_viec_con" when
                    // done and "xong_viec_con" otherwise, addressed by the sub-task's stt. The row
                    // then redraws through guiThaoTac.
                    guiThaoTac(ThaoTac.moi(
                        ma, if (vc.xong) "bo_xong_viec_con" else "xong_viec_con", vc.stt
                    ))
                }
            }
            // The step circle takes this sub-task's station state, so the current step is
            // highlighted.
            hang.addView(Ve.vongSo(this, soBuoc, trangThai, 30))
            val cot = Ve.cot(this)
            // The current step's name is set in the bold body font; done steps are muted and
            // struck through.
            cot.addView(Ve.chu(
                this, vc.ten, 15.5f,
                if (vc.xong) R.color.muted else R.color.ink,
                if (trangThai == TramTT.DANG) Ve.Phong.THAN_DAM else Ve.Phong.THAN
            ).apply { if (vc.xong) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG })
            // A sub-task deadline line appears only when its date parses.
            TgVN.ngay(vc.han)?.let {
                cot.addView(Ve.chu(this, "hạn ${TgVN.ngayDeNhin(it)}", 12.5f, R.color.muted, Ve.Phong.SO))
            }
            // Width 0 with weight 1 lets the text column take all space left after the circle.
            hang.addView(cot, Ve.lp(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 12, nang = 1f))
            dsViecCon.addView(hang, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        // Văn bản giao, mỗi văn bản kèm các xử lý đến ghép với nó; xử lý lẻ nằm cuối.
        khVbGiao.visibility = if (item.vbGiao.isEmpty() && item.xuLyDen.isEmpty()) View.GONE else View.VISIBLE
        dsVbGiao.removeAllViews()
        // ghep.theoVb holds the processing entries matched to each assigned document, by the same
        // index as item.vbGiao; ghep.le holds the ones that matched none.
        val ghep = QuyTacTienDo.ghepXuLyDen(item.vbGiao, item.xuLyDen)
        item.vbGiao.forEachIndexed { i, vg -> themVbGiao(vg, ghep.theoVb[i].orEmpty()) }
        if (ghep.le.isNotEmpty()) {
            // A 1dp divider separates the unmatched entries only when some document rows are
            // already above them.
            if (dsVbGiao.childCount > 0) dsVbGiao.addView(View(this).apply {
                setBackgroundColor(mau(R.color.line))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(8)
            })
            ghep.le.forEach { dsVbGiao.addView(dongXuLyDen(QuyTacTienDo.dongLe(it)), Ve.lp(this, duoi = 8)) }
        }
        // Runs after the document rows are drawn, so a document without details first shows the
        // waiting line. When details arrive, taiChiTietVb redraws through ve().
        taiChiTietVb(item)
        veVbDen(item)
        veVbDi(item, choGui)

        tvGhiChu.text = item.ghiChu
        // The note block is hidden for a null or blank note.
        findViewById<View>(R.id.khGhiChu).visibility =
            if (item.ghiChu.isNullOrBlank()) View.GONE else View.VISIBLE

        // "Done" is enabled only for editable tasks not already marked "Xong"; the label changes
        // to "Đã xong" in that case.
        btnXong.isEnabled = coTheSua && item.tt != "Xong"
        btnXong.alpha = if (btnXong.isEnabled) 1f else .45f
        btnXong.text = if (item.tt == "Xong") "Đã xong" else "Xong"
        btnDoiHan.isEnabled = coTheSua
        btnDoiHan.alpha = if (coTheSua) 1f else .45f
        // The progress button needs both an editable task and QuyTacTienDo.moDuoc; Ve.bat applies
        // the on/off state.
        Ve.bat(btnTienDo, coTheSua && QuyTacTienDo.moDuoc(item))
        btnTienDo.contentDescription = "Cập nhật tiến độ, hiện ${GiaoDien.nhanTrangThai(item)} ${tvTienDo.text}"
        // Nút hẹn ngày làm chỉ hiện khi đã bật trong cài đặt và việc hẹn được.
        val btnHenNgayLam = findViewById<TextView>(R.id.btnHenNgayLam)
        // coHenLam returns a nullable flag; comparing with true treats null as off. Temporary
        // tasks never get the button.
        btnHenNgayLam.visibility = if (CaiDat.coHenLam(this) == true
            && QuyTacHenLam.henDuoc(item) && !item.laTam) View.VISIBLE else View.GONE
        // Nhãn nút nói thẳng ngày đang hẹn.
        val ngayHen = TgVN.ngay(item.ngayLam)
        // With a scheduled day the label shows weekday, short date, optional time and " · Đổi";
        // without one it offers to schedule.
        btnHenNgayLam.text = if (ngayHen != null)
            "Hẹn làm: ${TgVN.thuDoc(ngayHen)} ${TgVN.ngayNgan(ngayHen)}" +
                (item.gioLam?.let { " $it" } ?: "") + " · Đổi"
        else "Hẹn ngày làm"
        btnGhiChu.isEnabled = coTheSua; btnGhiChu.alpha = if (btnGhiChu.isEnabled) 1f else .45f
        // The signed-in user's names go to SoanTin so the user is not counted as the one to
        // remind.
        val khach = CaiDat.khach(this)
        val tinPhoiHop = SoanTin.coTheNhac(
            item.dauMoi, item.phoiHop,
            khach?.tenGoi.orEmpty(), khach?.hoTen.orEmpty()
        )
        // The reminder button shows only when SoanTin.coTheNhac finds someone to remind.
        btnNhacPhoiHop.visibility = if (tinPhoiHop) View.VISIBLE else View.GONE
        val nguoiNhan = SoanTin.tenNguoiNhan(
            item.dauMoi, item.phoiHop,
            khach?.tenGoi.orEmpty(), khach?.hoTen.orEmpty()
        )
        btnNhacPhoiHop.contentDescription =
            nguoiNhan?.let { "Nhắc phối hợp: soạn tin gửi $it" } ?: "Nhắc phối hợp"

        // The flag is cleared before asking, so later redraws (quiet reloads, queued actions)
        // never reopen the dialog. It asks only when the button is enabled, so a done or frozen
        // task is not prompted.
        if (canHoiXong) {
            canHoiXong = false
            if (btnXong.isEnabled) hoiXong()
        }
    }

    // ---------- Vẽ ----------

    private fun veNhan(a: ViecActivity, chu: String, mauVien: Int, bieuTuong: Int? = null) {
        // A pill with a coloured outline. When an icon is given it is tinted to the same colour
        // with 4dp spacing, then the pill is appended to the badge row with a 6dp end margin.
        val card = Ve.vienThuoc(a, chu, mauVien, 13f)
        bieuTuong?.let { id -> bieuTuongDau(card, id, R.color.ink, 13); card.compoundDrawablesRelative[0]?.setTint(mauVien); card.compoundDrawablePadding = a.dp(4) }
        a.hangNhan.addView(
            card,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = a.dp(6) })
    }

    private fun veDong(a: ViecActivity, nhan: String, gt: String?) {
        // A null or blank value adds no row at all, so optional fields simply disappear.
        if (gt.isNullOrBlank()) return
        // Each row is a horizontal pair: fixed-width muted label, then the value.
        val kh = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, a.dp(6), 0, 0)
        }
        // The label has a fixed 96dp width so the values line up in one column.
        kh.addView(TextView(a).apply {
            text = nhan
            textSize = 13.5f; setTextColor(
            ContextCompat.getColor(
                a,
                R.color.muted
            )
        )
            typeface = Ve.phong(a, Ve.Phong.NHAN)
        },
            LinearLayout.LayoutParams(
                a.dp(96),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // The value takes the remaining width through weight 1 and can be selected for copying.
        kh.addView(
            TextView(a).apply { text = gt; textSize = 15f; setTextColor(ContextCompat.getColor(a, R.color.ink)); setTextIsSelectable(true) },
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        a.dsThongTin.addView(kh)
    }

    // ---------- Nhắc người phối hợp ----------

    /** Soạn sẵn tin nhắc (các việc con chưa xong) cho người phối hợp, sửa được trước khi gửi. */
    private fun nhacPhoiHop() {
        // Builds the message from the task with pending actions applied, so sub-tasks the user has
        // just ticked offline are not listed.
        val v = viec ?: return
        val ban = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        val khach = CaiDat.khach(this)
        // Only unfinished sub-task names go into the message, together with the deadline, both
        // people fields, today's date and the user's name and unit.
        val noiDung = SoanTin.soan(
            ban.ten,
            TgVN.ngay(ban.han),
            ban.viecCon.filter { !it.xong }.map { it.ten },
            ban.dauMoi,
            ban.phoiHop,
            TgVN.homNay(),
            khach?.tenGoi.orEmpty(),
            khach?.donVi.orEmpty(),
            khach?.hoTen.orEmpty(),
        )
        // The draft is editable; both send buttons read the field when tapped, so the user's edits
        // are what gets sent.
        val o = EditText(this).apply {
            setText(noiDung)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
            maxLines = 12
            textSize = 15f
        }
        val khung = LinearLayout(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(o, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        // The dialog title uses the recipient's name when SoanTin can find one, otherwise a
        // generic title text.
        val nguoiNhan = SoanTin.tenNguoiNhan(ban.dauMoi, ban.phoiHop, khach?.tenGoi.orEmpty(), khach?.hoTen.orEmpty())
        // The positive button's handler passes the trimmed text to ChiaSe.guiZalo; the neutral one
        // passes it to ChiaSe.chiaSe with a chooser title. Both are trimmed first.
        MaterialAlertDialogBuilder(this)
            .setTitle("Tin nh\u1eafc " + (nguoiNhan ?: "ng\u01b0\u1eddi ph\u1ed1i h\u1ee3p"))
            .setView(khung)
            .setPositiveButton("G\u1eedi Zalo") { _, _ ->
                ChiaSe.guiZalo(this, o.text.toString().trim())
            }
            .setNeutralButton("Chia s\u1ebb kh\u00e1c") { _, _ ->
                ChiaSe.chiaSe(this, o.text.toString().trim(), "G\u1eedi tin nh\u1eafc qua\u2026")
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

    // ---------- Tình trạng lệnh ở chính việc ----------

    /**
     * Hiện tình trạng lệnh của việc: lệnh đang chờ gửi (chưa có mạng) được ưu tiên hơn
     * lệnh mới nhất đã có.
     */
    private fun veLenh(v: Viec, cho: List<ThaoTac>) {
        // The status line and the "assign to secretary" button are looked up by id on every
        // render.
        val tv = findViewById<TextView>(R.id.tvLenh)
        val nutLam = findViewById<TextView>(R.id.btnGiaoXuLy)
        // A queued "ra_lenh" action wins over any stored command, because the new command has not
        // reached the server yet.
        val dangCho = cho.any { it.loai == "ra_lenh" }
        val lenh = lenhMoiNhat(v)

        when {
            // While pending, the line only informs: its click handler is removed so it does not
            // open an older command.
            dangCho -> {
                tv.text = "\u0110ang g\u1eedi l\u1ec7nh cho th\u01b0 k\u00fd (t\u1ef1 g\u1eedi khi c\u00f3 m\u1ea1ng)"
                tv.setTextColor(mau(R.color.dang))
                tv.setOnClickListener(null)
                tv.isClickable = false
            }
            // With a stored command, the line summarises it for today, takes the command's colour,
            // shows an open icon and opens the draft screen by "lenh_id".
            lenh != null -> {
                tv.text = QuyTacLenh.dongViec(lenh, TgVN.homNay())
                tv.setTextColor(GiaoDien.mauLenh(this, lenh.mau))
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_mo, 0)
                tv.compoundDrawableTintList = ColorStateList.valueOf(GiaoDien.mauLenh(this, lenh.mau))
                tv.setOnClickListener { startActivity(Intent(this, DuThaoActivity::class.java).putExtra("lenh_id", lenh.id)) }
            }
        }
        tv.visibility = if (dangCho || lenh != null) View.VISIBLE else View.GONE

        // Luồng bốn trạm của lệnh; trạm đang chạy (hoặc lỗi) mang theo giờ ngắn.
        val khLuong = findViewById<LinearLayout>(R.id.khLuongLenh)
        khLuong.removeAllViews()
        // The flow always has four stations. A pending command shows the first as running and the
        // rest as waiting; a stored one maps its status through QuyTacGiaoDien.luongLenh; with
        // neither, the flow is hidden.
        val luong = when {
            dangCho -> listOf(TramTT.DANG, TramTT.CHO, TramTT.CHO, TramTT.CHO)
            lenh != null -> QuyTacGiaoDien.luongLenh(lenh.trangThai)
            else -> null
        }
        if (luong != null) {
            // The short time is shown only for a stored command; a pending one has no time yet.
            val gio = if (dangCho || lenh == null) "" else QuyTacLenh.gioNgan(lenh.lucHien, TgVN.homNay()).orEmpty()
            // Only the first running or failed station gets the time. If none matches, the index
            // is -1 and no station shows one.
            val viTramDang = luong.indexOfFirst { it == TramTT.DANG || it == TramTT.LOI }
            val tenTram = listOf("Ra l\u1ec7nh", "M\u00e1y t\u00ednh so\u1ea1n", "Ch\u1edd duy\u1ec7t", "\u0110\u00e3 duy\u1ec7t")
            val iconTram = listOf(R.drawable.ic_but, R.drawable.ic_may_tinh, R.drawable.ic_cho_duyet, R.drawable.ic_duyet)
            // For example with status "da_trinh", the fourth station's label becomes "Đã trình"
            // instead of the default name.
            khLuong.addView(Ve.luongTram(
                this,
                tenTram.indices.map { i -> Ve.Tram(iconTram[i], if (i == 3 && lenh?.trangThai == "da_trinh") "Đã trình" else tenTram[i], luong[i], if (i == viTramDang) gio else "") },
            ))
            khLuong.visibility = View.VISIBLE
            // The flow opens the command only when a stored command exists and nothing is pending;
            // otherwise its listener is removed.
            if (lenh != null && !dangCho) {
                khLuong.setOnClickListener { startActivity(Intent(this, DuThaoActivity::class.java).putExtra("lenh_id", lenh.id)) }
            } else khLuong.setOnClickListener(null)
        } else khLuong.visibility = View.GONE

        // The button is hidden for moved, closed or temporary tasks, without a configured account,
        // or when KhoLenh.khongHoTro reports commands unsupported.
        val an = v.daChuyenSang != null || TrangThai.daKhep(v.tt) || v.laTam ||
            !CaiDat.daCauHinh(this) || KhoLenh.khongHoTro(this)
        nutLam.visibility = if (an) View.GONE else View.VISIBLE
        // While a command is pending, the button stays visible but disabled and half-faded so a
        // second one cannot be queued.
        nutLam.isEnabled = !dangCho
        nutLam.alpha = if (dangCho) .5f else 1f
    }

    /** Lệnh mới nhất giữa bản đã lưu của lệnh gắn với việc, chính lệnh đó và lệnh mới nhất trong kho. */
    private fun lenhMoiNhat(v: Viec): LenhXuLy? = QuyTacLenh.moiNhat(
        v.lenh?.let { l -> KhoLenh.motDaLuu(this, l.id) },
        v.lenh,
        KhoLenh.moiNhatCuaViec(this, v.ma),
    )

    /** Nếu việc đã có lệnh đang mở thì cho mở lệnh đó, nếu không thì mở hộp giao xử lý. */
    private fun giaoThuKy() {
        // Works on the task with pending actions applied, the same view the user sees.
        val v = viec ?: return
        val ban = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        // Only a command that QuyTacLenh.dangMo still considers open counts; a finished one falls
        // through to a new assignment.
        val lenhMo = lenhMoiNhat(ban)?.takeIf { QuyTacLenh.dangMo(it.trangThai) }
        if (lenhMo != null) {
            // When QuyTacLamTiep.hienO allows extra requests for this status, the dialog offers
            // "send more" as the main button and "open" as neutral; otherwise "open" is the only
            // action.
            val coYeuCau = QuyTacLamTiep.hienO(lenhMo.trangThai)
            MaterialAlertDialogBuilder(this)
                .setTitle("Việc này đang có lệnh «${lenhMo.nhan}»")
                .setMessage("${lenhMo.yeuCau}\n\n" + if (coYeuCau)
                    "Gửi thêm yêu cầu — thư ký làm tiếp sau khi soạn xong lần này."
                else "Duyệt, hoặc Sửa / làm tiếp ngay trên dự thảo đó.")
                .setNegativeButton(R.string.thoi, null)
                .apply {
                    if (coYeuCau) {
                        setPositiveButton("Gửi thêm yêu cầu") { _, _ ->
                            giaoThuKyMoLenh(lenhMo, true)
                        }
                        setNeutralButton("Mở lệnh") { _, _ -> giaoThuKyMoLenh(lenhMo, false) }
                    } else setPositiveButton("Mở lệnh") { _, _ -> giaoThuKyMoLenh(lenhMo, false) }
                }
                .show()
            // The early return keeps a second command from being assigned while one is open.
            return
        }
        // No open command: the assignment dialog opens for the current task and gets voice input
        // through chinhTa.
        HopGiaoXuLy(this) { khiCo ->
            chinhTa.nghe(khiCo = khiCo)
        }.mo(ban)
    }

    /**
     * Opens the draft screen for the command; the "hanh_dong" extra with "lam_tiep" is added only
     * when the user chose to send more requests.
     */
    private fun giaoThuKyMoLenh(lenh: LenhXuLy, coYeuCau: Boolean) = startActivity(
        Intent(this, DuThaoActivity::class.java).putExtra("lenh_id", lenh.id).also { intent ->
            if (coYeuCau) intent.putExtra("hanh_dong", "lam_tiep")
        })

    private fun veXuLyMayTinh(v: Viec, cho: List<ThaoTac>) {
        val nhan = findViewById<TextView>(R.id.tvXuLyMayTinh)
        val nut  = findViewById<TextView>(R.id.btnXuLyMayTinh)
        // A queued "xu_ly_tren_may_tinh" action shows a waiting line instead of the task's stored
        // desktop-processing status.
        val dangCho = cho.any { it.loai == "xu_ly_tren_may_tinh" }
        val dong = when {
            dangCho -> "Đang gửi yêu cầu sang máy tính (tự gửi khi có mạng)"
            else -> v.xuLyMayTinh?.dongHien(TgVN.homNay())
        }
        // The line is hidden when there is no text, including when the task has no
        // desktop-processing record.
        nhan.text = dong.orEmpty()
        nhan.visibility = if (dong.isNullOrBlank()) View.GONE else View.VISIBLE
        // Hidden for moved, closed or temporary tasks; unlike the command button, no account check
        // is made here.
        val an = v.daChuyenSang != null || TrangThai.daKhep(v.tt) || v.laTam
        nut.visibility = if (an) View.GONE else View.VISIBLE
        // Disabled and faded while a request is queued, so it is not sent twice.
        nut.isEnabled = !dangCho
        nut.alpha = if (dangCho) .5f else 1f
        // Runs last, after both veLenh and this method have set their views' visibility.
        capNhatKhLenh()
    }

    /** Khung lệnh chỉ hiện khi có ít nhất một phần con của nó đang hiện. */
    private fun capNhatKhLenh() {
        val the = findViewById<LinearLayout>(R.id.khLenh)
        val truongCon = listOf(R.id.khLuongLenh, R.id.tvLenh, R.id.btnGiaoXuLy,
            R.id.tvXuLyMayTinh, R.id.btnXuLyMayTinh)
        // The command card is shown if any of its five child views is visible and hidden
        // otherwise, so an empty card never shows a frame.
        the.visibility = if (truongCon.any { findViewById<View>(it).visibility == View.VISIBLE }) {
            View.VISIBLE
        } else View.GONE
    }

    /** Gửi thao tác nhờ máy tính xử lý việc đang mở. */
    private fun xuLyTrenMayTinh() {
        // Needs a loaded task. The action is queued even offline and sent later by the worker.
        if (viec == null) return
        guiThaoTac(ThaoTac.moi(ma, "xu_ly_tren_may_tinh"))
        NhatKy.i("xu-ly-may-tinh", "nhờ máy tính xử lý việc $ma")
        Toast.makeText(this, "Đã gửi sang máy tính", Toast.LENGTH_SHORT).show()
    }

    /** Số của các VB giao: cắt khoảng trắng, bỏ số trống và số trùng, nối bằng dấu phẩy. */
    private fun soVbGiao(v: Viec): String =
        v.vbGiao.map { it.so.trim() }.filter { it.isNotBlank() }.distinct().joinToString(", ")

    /**
     * Vẽ phần VB ĐI: danh sách VB phát hành, các gợi ý cần xác nhận,
     * dòng trạng thái và nút KIỂM TRA VB ĐI.
     */
    internal fun veVbDi(v: Viec, cho: List<ThaoTac>) {
        // Issued documents are listed first, each with number, "ngày" plus the full date when it
        // parses, and its summary.
        dsVbPhatHanh.removeAllViews()
        v.vbPhatHanh.forEach {
            themVb(dsVbPhatHanh, it.so,
                TgVN.ngay(it.ngay)?.let { n -> "ngày " + TgVN.ngayDu(n) } ?: "", it.ty)
        }
        // Trạng thái tự động (nếu có) hiện ngay dưới danh sách VB phát hành.
        v.ttTuDong?.takeIf { it.isNotBlank() }?.let {
            // The automatic status line is green, selectable and carries a done icon.
            val t = chu(it, 12.5f, R.color.xong, chon = true, tren = 6)
            bieuTuongDau(t, R.drawable.ic_xong, R.color.xong, 16)
            t.compoundDrawablePadding = dp(4)
            dsVbPhatHanh.addView(t)
        }
        // Chỉ gợi ý khi việc còn mở: chưa chuyển sang, chưa khép, không phải việc tạm.
        val dangMo = v.daChuyenSang == null && !TrangThai.daKhep(v.tt) && !v.laTam
        // Các gợi ý đang chờ bác (thao tác chưa gửi) được bỏ khỏi danh sách.
        val daBac = cho.filter { it.loai == "bac_goi_y_vb_di" }.mapNotNull { it.noiDung }
        // Suggestions are shown only for open tasks. QuyTacKiemVbDi.locGoiY gets the suggestions,
        // the issued numbers and the pending rejections, and returns what is left to ask about.
        val goiY = if (dangMo)
            QuyTacKiemVbDi.locGoiY(v.vbDiGoiY, v.vbPhatHanh.map { it.so }, daBac) else emptyList()
        val hopGoiY = findViewById<LinearLayout>(R.id.dsGoiYVbDi)
        hopGoiY.removeAllViews()
        if (goiY.isNotEmpty()) {
            // The heading gets less top space when no issued documents sit above it.
            val tieu = chu("Cần anh xác nhận", 13.5f, R.color.nhan_chu,
                tren = if (v.vbPhatHanh.isEmpty()) 2 else 12)
            tieu.typeface = Ve.phong(this, Ve.Phong.NHAN)
            bieuTuongDau(tieu, R.drawable.ic_canh_bao, R.color.nhan_chu, 16)
            tieu.compoundDrawablePadding = dp(4)
            hopGoiY.addView(tieu)
            for (di in goiY) {
                // Each suggestion gives a bold, selectable main line, an optional summary and a
                // muted reason.
                hopGoiY.addView(chu(QuyTacKiemVbDi.dongGoiY(di), 14f, R.color.ink, true, true, 8))
                if (di.ty.isNotBlank())
                    hopGoiY.addView(chu(di.ty, 13.5f, R.color.ink, chon = true, tren = 2))
                hopGoiY.addView(chu(QuyTacKiemVbDi.lyDo(di), 12.5f, R.color.muted, tren = 2))
                // Gợi ý còn chờ và có số: hỏi ĐÚNG / KHÔNG PHẢI; còn lại chỉ một nút "Đã xong".
                val hang = Ve.hang(this)
                hang.setPadding(0, dp(8), 0, dp(4))
                // Only an unhandled suggestion with a number gets the yes/no pair; handled or
                // number-less ones get a single "Đã xong" button.
                if (!di.laDaXuLy && di.so.isNotBlank()) {
                    hang.addView(Ve.nut(this, "Đúng, đã trả lời", true,
                        R.drawable.ic_xong, 44) {
                        // thaoTacTraLoi may return null; then nothing is queued and no toast is
                        // shown.
                        val tt = thaoTacTraLoi(ma, di, "dung")
                        if (tt != null) {
                            guiThaoTac(tt)
                            Toast.makeText(this, "Đã ghi ${di.so} trả lời việc này", Toast.LENGTH_SHORT).show()
                        }
                    }, Ve.lp(this, 0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1.3f))
                    hang.addView(Ve.nut(this, "Không phải", false, null,
                        44) {
                        val tt = thaoTacTraLoi(ma, di, "khong")
                        if (tt != null) {
                            guiThaoTac(tt)
                            Toast.makeText(this, "Đã bỏ gợi ý ${di.so}", Toast.LENGTH_SHORT).show()
                        }
                    }, Ve.lp(this, 0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8, nang = 1f))
                } else {
                    hang.addView(Ve.nut(this, "Đã xong", true,
                        R.drawable.ic_xong, 44) {
                        // Goes through the normal confirmation, the same as the main "Done"
                        // button.
                        hoiXong()
                    }, Ve.lp(this, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                hopGoiY.addView(hang)
            }
        }
        hopGoiY.visibility = if (goiY.isEmpty()) View.GONE else View.VISIBLE
        val tvTt = findViewById<TextView>(R.id.tvKiemVbDi)
        // The last outgoing-document check run stored for this task, or null if none ran.
        val luotKiem = KhoKiemVbDi.luot(this, ma)
        val now = System.currentTimeMillis()
        val soVbGiao = soVbGiao(v)
        // A missing run counts as not running.
        val dangChay = luotKiem?.dangChay(now) ?: false
        val dong = luotKiem?.let {
            when {
                // A running check always shows its progress, whatever its age, because this case
                // is tested before the age limit.
                dangChay -> QuyTacKiemVbDi.dongTienDo(it.buoc, it.tt?.trangThai, it.tramTrucTuyen) +
                        " — chạm để xem"
                // Kết quả cũ hơn 3 ngày thì không hiện.
                now - it.luc > 3 * 86_400_000L -> null
                // A finished run with no matches and no suggestions reports what was not found,
                // using the first unmatched entry's number or, if blank, all assigned numbers;
                // otherwise it uses the general summary.
                it.tt?.trangThai == "xong" -> {
                    val gio = TgVN.gioNgay(it.luc)
                    val tomTat = it.ketQua?.let { kq ->
                        if (kq.khop.isEmpty() && kq.goiY.isEmpty())
                            QuyTacKiemVbDi.dongChuaThay(
                                kq.chuaKhop.firstOrNull()?.vbGiao?.takeIf { s -> s.isNotBlank() } ?: soVbGiao, kq)
                        else QuyTacKiemVbDi.tomTat(kq)
                    } ?: "đã xong"
                    "Kiểm tra lúc $gio: $tomTat"
                }
                // A failed run shows the error through QuyTacQuet.moTaLoi.
                it.tt?.trangThai == "loi" -> "Kiểm tra VB đi chưa xong: ${QuyTacQuet.moTaLoi(it.tt?.ketQua)}"
                else -> null
            }
        }
        tvTt.text = dong ?: ""
        tvTt.visibility = if (dong == null) View.GONE else View.VISIBLE
        tvTt.setTextColor(mau(if (dangChay) R.color.nhan_chu else R.color.muted))
        // The status line opens the check viewer only when it shows text; otherwise the listener
        // is set to null.
        tvTt.setOnClickListener(dong?.let { View.OnClickListener { xem -> HopKiemVbDi.xem(this, ma, soVbGiao) } })
        val nut = findViewById<TextView>(R.id.btnKiemVbDi)
        // The button needs an open task, at least one assigned document and a configured account.
        nut.visibility = if (!dangMo || v.vbGiao.isEmpty() ||
            !CaiDat.daCauHinh(this)) View.GONE else View.VISIBLE
        nut.text = if (dangChay) "Đang kiểm tra VB đi — xem tiến độ" else "Kiểm tra VB đi"
        // The whole outgoing section hides only when the list, the suggestions, the status line
        // and the button are all absent.
        khVbPhatHanh.visibility =
            if (v.vbPhatHanh.isEmpty() && goiY.isEmpty()
                && tvTt.visibility != View.VISIBLE && nut.visibility != View.VISIBLE) View.GONE else View.VISIBLE
        // Called on every render, including quiet reloads and redraws after queued actions.
        HopKiemVbDi.moNeuChuaXem(this, ma, soVbGiao)
    }

    /**
     * If a check is running, the progress view is opened instead of starting a second run.
     */
    private fun kiemVbDi() {
        val v = viec ?: return
        val luot = KhoKiemVbDi.luot(this, ma)
        if (luot != null && luot.dangChay(System.currentTimeMillis()))
            HopKiemVbDi.xem(this, ma, soVbGiao(v))
        else HopKiemVbDi.batDau(this, ma, soVbGiao(v))
    }

    /** Same as VB ĐI: the incoming-doc check status line and its button. */
    internal fun veVbDen(v: Viec) {
        // Unlike veVbDi, this method does not set the visibility of a surrounding section.
        val tvTt = findViewById<TextView>(R.id.tvKiemVbDen)
        val nut = findViewById<TextView>(R.id.btnKiemVbDen)
        val dangMo = v.daChuyenSang == null && !TrangThai.daKhep(v.tt) && !v.laTam
        val luot = KhoKiemVbDen.luot(this, ma)
        val now = System.currentTimeMillis()
        val soVbGiao = soVbGiao(v)
        val dangChay = luot?.dangChay(now) ?: false
        val dong = luot?.let {
            when {
                // The running case is tested first, so it shows progress whatever its age; other
                // runs older than 72 hours show nothing.
                dangChay -> it.dongTienDo() + " — chạm để xem"
                now - it.luc > 3 * 86_400_000L -> null
                it.tt?.trangThai == "xong" ->
                    "Kiểm tra VB đến lúc ${TgVN.gioNgay(it.luc)}: ${it.tomTat() ?: "đã xong"}"
                it.tt?.trangThai == "loi" -> "Kiểm tra VB đến chưa xong: ${QuyTacQuet.moTaLoi(it.tt?.ketQua)}"
                else -> null
            }
        }
        tvTt.text = dong ?: ""
        tvTt.visibility = if (dong == null) View.GONE else View.VISIBLE
        tvTt.setTextColor(mau(if (dangChay) R.color.nhan_chu else R.color.muted))
        // The same viewer as outgoing checks, given the "vb_den" argument to select the incoming
        // check.
        tvTt.setOnClickListener(dong?.let { View.OnClickListener { xem -> HopKiemVbDi.xem(this, ma, soVbGiao, "vb_den") } })
        // Shown under the same three conditions as the outgoing check button.
        nut.visibility = if (!dangMo || v.vbGiao.isEmpty() ||
            !CaiDat.daCauHinh(this)) View.GONE else View.VISIBLE
        nut.text = if (dangChay) "Đang kiểm tra VB đến — xem tiến độ" else "Kiểm tra VB đến"
    }

    /**
     * Starts an incoming check through HopKiemVbDi.batDauVbDen unless one is running, in which
     * case it shows that run.
     */
    private fun kiemVbDen() {
        val v = viec ?: return
        val luot = KhoKiemVbDen.luot(this, ma)
        if (luot != null && luot.dangChay(System.currentTimeMillis()))
            HopKiemVbDi.xem(this, ma, soVbGiao(v), "vb_den")
        else HopKiemVbDi.batDauVbDen(this, ma, soVbGiao(v))
    }

    /**
     * Resolves a colour resource id to its colour value for the current theme.
     */
    private fun mau(i: Int) = ContextCompat.getColor(this, i)

    /**
     * Builds a TextView with size in sp, a colour resource, optional bold, optional selection and
     * a top padding given in dp.
     */
    private fun chu(s: CharSequence, co: Float, mauId: Int, dam: Boolean = false, chon: Boolean = false, tren: Int = 0) =
        TextView(this).apply {
            text = s; textSize = co; setTextColor(mau(mauId)); setPadding(0, dp(tren), 0, 0)
            if (dam) setTypeface(typeface, android.graphics.Typeface.BOLD)
            if (chon) setTextIsSelectable(true)
        }

    /**
     * A done-coloured, selectable line with a done icon for a processing entry, used both under
     * matched documents and for unmatched ones.
     */
    private fun dongXuLyDen(s: String): TextView =
        chu(s, 13f, R.color.xong, chon = true).apply {
            bieuTuongDau(this, R.drawable.ic_xong, R.color.xong, 16)
            compoundDrawablePadding = dp(6)
            gravity = Gravity.CENTER_VERTICAL
            contentDescription = "Đã xử lý trên iOffice: $s"
        }

/**
 * Draws the automatic role line, the instruction list and the progress block; each container is
 * emptied first.
 */
private fun veChiDaoTienTrinh(v: Viec) {
        val vaiTro = findViewById<TextView>(R.id.tvVaiTroTuDong)
        // A fixed prefix is removed from the automatic role and the rest trimmed. Visibility tests
        // the raw value, so a value that is only the prefix still shows the line.
        vaiTro.text = v.vaiTroTuDong?.removePrefix("iOffice:")?.trim()?.let { "Vai trò theo iOffice: $it" }.orEmpty()
        vaiTro.visibility = if (v.vaiTroTuDong.isNullOrBlank()) View.GONE else View.VISIBLE
        val khChiDao = findViewById<LinearLayout>(R.id.khChiDao)
        khChiDao.removeAllViews()
        // The instruction block, heading included, appears only when there is at least one
        // instruction.
        khChiDao.visibility = if (v.chiDao.isEmpty()) View.GONE else View.VISIBLE
        if (v.chiDao.isNotEmpty()) {
            khChiDao.addView(chu("Chỉ đạo", 13.5f, R.color.nhan_chu).apply {
                typeface = Ve.phong(this@ViecActivity, Ve.Phong.NHAN)
                bieuTuongDau(this, R.drawable.ic_nguoi, R.color.nhan_chu, 16)
            })
            v.chiDao.forEachIndexed { idx, dao ->
                khChiDao.addView(chu(
                    SpannableStringBuilder(listOf(dao.nguoi, dao.ngayNgan).filter { it.isNotBlank() }.joinToString(" · ")).apply {
                        setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, length, 0)
                        if (dao.yKien.isNotBlank()) append(": ${dao.yKien}") else if (dao.thaoTac.isNotBlank()) append(" · ${dao.thaoTac}")
                    }, 14f, R.color.ink, chon = true, tren = if (idx == 0) 4 else 8
                ))
                // Chuyển tiếp lưu ở `chuyenToi`, đồng xử lý lưu ở `dongXuLy`.
                val chiDaoPhu = listOf(
                    dao.chuyenToi.takeIf { it.isNotBlank() }?.let { "Giao: ${TienTrinh.rutGonTen(it)}" },
                    dao.dongXuLy.takeIf { it.isNotBlank() }?.let {
                        "Đồng xử lý: ${it.split('.', ';').map { s -> s.trim() }.filter { s -> s.isNotBlank() }.joinToString(", ")}"
                    },
                    dao.so.takeIf { it.isNotBlank() },
                ).filterNotNull().joinToString(" · ")
                // The secondary line appears only when it has a forward, a co-processing list or a
                // number.
                if (chiDaoPhu.isNotBlank()) khChiDao.addView(chu(chiDaoPhu, 12f, R.color.muted, chon = true, tren = 2))
            }
        }
        val khTt = findViewById<View>(R.id.khTienTrinh)
        val dsTt = findViewById<LinearLayout>(R.id.dsTienTrinh)
        dsTt.removeAllViews()
        val tt = v.tienTrinh
        // The block follows the presence of tienTrinh, even if every field in it turns out blank.
        khTt.visibility = if (tt == null) View.GONE else View.VISIBLE
        if (tt != null) {
            // nhanNgan gives a label and a state code: 1 uses the in-progress colour with a
            // waiting icon, 2 the late colour with a returned icon, anything else the label colour
            // with a pen icon.
            tt.nhanNgan()?.let { (nhan, trang) ->
                val nhanMau = when (trang) {
                    1 -> R.color.dang
                    2 -> R.color.tre
                    else -> R.color.nhan_chu
                }
                dsTt.addView(TextView(this).apply {
                    textSize = 12f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding(dp(9), dp(3), dp(9), dp(3))
                    GiaoDien.datNhan(this, QuyTacGiaoDien.boKyHieu(nhan), mau(nhanMau))
                    bieuTuongDau(this, when (trang) {
                        1 -> R.drawable.ic_cho_duyet
                        2 -> R.drawable.ic_tra_lai
                        else -> R.drawable.ic_but
                    }, nhanMau, 14)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(6) })
            }
            if (tt.nhan.isNotBlank()) dsTt.addView(chu(tt.nhan, 14f, R.color.ink, chon = true, tren = 6))
            dongTt(dsTt, "Dự thảo", tt.duThao)
            // The location row is labelled "Chờ duyệt" while choDuyet is true and "Đang ở"
            // otherwise.
            dongTt(dsTt, if (tt.choDuyet) "Chờ duyệt" else "Đang ở", tt.dangO)
            // Last action and last person are joined; if both are blank the row is skipped.
            dongTt(dsTt, "Thao tác cuối", listOf(tt.thaoTacCuoi, tt.nguoiCuoi).filter { it.isNotBlank() }.joinToString(" · "))
            dongTt(dsTt, "Lúc", tt.luc)
            dongTt(dsTt, "Ý kiến", tt.yKien)
        }
    }

    /**
     * A muted "label: " followed by the value in ink colour inside one selectable line; blank
     * values add nothing.
     */
    private fun dongTt(cha: LinearLayout, ten: String, giaTri: String) {
        if (giaTri.isBlank()) return
        cha.addView(chu(SpannableStringBuilder("$ten: ").apply {
            setSpan(ForegroundColorSpan(mau(R.color.muted)), 0, length, 0); append(giaTri)
        }, 13f, R.color.ink, chon = true, tren = 4))
    }

    /**
     * Builds one assigned-document block: header, summary, processing lines, summary or waiting
     * line, listen button and files.
     */
    private fun themVbGiao(vb: VbGiao, xuLyDen: List<XuLyDen> = emptyList()) {
        val phan = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(12), 0, dp(4))
            // A divider is placed at the top of every block except the first one in the list.
            if (dsVbGiao.childCount > 0) addView(View(context).apply { setBackgroundColor(mau(R.color.line)) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).also { it.bottomMargin = dp(12) })
        }
        val nhan = Ve.hang(this)
        nhan.gravity = Gravity.TOP
        // The document icon is decorative and hidden from accessibility; the number beside it
        // carries the meaning.
        nhan.addView(Ve.vongBuoc(this, R.drawable.ic_tai_lieu, TramTT.DANG, 36).apply {
            background = Ve.tron(Ve.mo(mau(R.color.nhan_chu), 36))
            imageTintList = ColorStateList.valueOf(mau(R.color.nhan_chu)); contentDescription = null; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        val cot = Ve.cot(this).apply {
            // A document without a number shows "(chưa có số)" so the row is never empty.
            addView(Ve.chu(this@ViecActivity, vb.so.ifBlank { "(chưa có số)" }, 15f,
                R.color.ink, Ve.Phong.SO).apply { setTextIsSelectable(true) })
            // The meta line holds agency, date label, deadline and urgency. Blank parts are
            // dropped, and urgency is also dropped when it is "Thường".
            val dong = listOf(vb.coQuan.ifBlank { null },
                QuyTacGiaoDien.nhanNgayVb(vb.ngayVb, vb.ngayDen, TgVN.homNay()),
                TgVN.ngay(vb.han)?.let { "hạn ${TgVN.ngayNgan(it)}" },
                vb.khan.ifBlank { null }?.takeUnless { it == "Thường" })
                .filterNotNull()
            if (dong.isNotEmpty()) addView(Ve.chu(this@ViecActivity, dong.joinToString(" · "), 13f, R.color.muted),
                Ve.lp(this@ViecActivity, tren = 1))
        }
        nhan.addView(cot, Ve.lp(this, 0, LinearLayout.LayoutParams.WRAP_CONTENT, trai = 12, nang = 1f))
        phan.addView(nhan)
        if (vb.ty.isNotBlank()) phan.addView(chu(vb.ty, 14.5f, R.color.ink, chon = true, tren = 8))
        xuLyDen.forEach { phan.addView(dongXuLyDen(it.dongHien), Ve.lp(this@ViecActivity, tren = 6)) }
        // Chưa có tóm tắt thì hiện dòng chờ.
        vb.docId?.let { chiTietVb[it]?.tomTat }?.let { veTomTat(phan, it) } ?: vb.docId?.let {
            phan.addView(chu("Thư ký đang đọc văn bản…", 13.5f, R.color.faint, tren = 8).apply {
                bieuTuongDau(this, R.drawable.ic_dong_ho, R.color.faint, 16)
            })
        }
        // The listen button is added to every block, even without details; the text it reads comes
        // from QuyTacNgheVb.cauDoc.
        phan.addView(taoNutNghe(vb, vb.docId?.let { chiTietVb[it] }), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(10) })
        vb.docId?.let { docId ->
            val tep = chiTietVb[docId]?.tep.orEmpty()
            // More than one known file gives a titled list with one tappable row per file.
            if (tep.size > 1) {
                phan.addView(chu("Tệp văn bản · ${tep.size}", 13f, R.color.muted, tren = 12).apply {
                    typeface = Ve.phong(this@ViecActivity, Ve.Phong.NHAN)
                })
                tep.forEach { t ->
                    phan.addView(dongTep(t.ten, QuyTacNgheVb.dongPhuTep(t), chamDuoc = true) { moTep(vb, t) })
                }
            } else {
                // One known file counts as 1; with no file list the document's own soTep is used.
                // For example soTep 3 gives "Văn bản gốc · 3 tệp", and 0 gives no button.
                val soTep = tep.size.takeIf { it == 1 } ?: vb.soTep
                if (soTep > 0) {
                    val nhan = "Văn bản gốc" + if (soTep > 1) " · $soTep tệp" else ""
                    phan.addView(Ve.nut(this, nhan, false, cao = 48) { xemVanBanGoc(vb) }.apply {
                        bieuTuongDau(this, R.drawable.ic_tai_lieu, R.color.ink, 18)
                        setPadding(dp(16), dp(6), dp(16), dp(6))
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(10) })
                }
            }
            // External files are listed as plain, non-tappable rows with size and reason.
            chiTietVb[docId]?.tepNgoai.orEmpty().forEach { t ->
                phan.addView(dongTep(t.ten, listOf(QuyTacNgheVb.dungLuong(t.kichThuoc), t.lyDo)
                    .filter { it.isNotBlank() }.joinToString(" · "), chamDuoc = false, bam = null))
            }
        }
        dsVbGiao.addView(phan)
    }

    /** Một dòng tệp đính kèm. Chạm được (có [bam]) thì bấm vào sẽ gọi [bam]. */
    private fun dongTep(ten: String, phu: String, chamDuoc: Boolean, bam: (() -> Unit)?): View {
        val dong = Ve.hang(this).apply {
            minimumHeight = dp(48)
            setPadding(dp(4), dp(6), dp(4), dp(6))
            // Only a row that is both marked tappable and given a handler gets the ripple
            // background, focus and the click.
            if (chamDuoc && bam != null) {
                isClickable = true
                isFocusable = true
                val c = TypedValue()
                // selectableItemBackground is resolved from the theme so the row gets the platform
                // touch feedback.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, c, true)
                setBackgroundResource(c.resourceId)
                setOnClickListener { bam() }
                contentDescription = "Mở tệp ${QuyTacNgheVb.tenGon(ten)}"
            }
        }
        dong.addView(ImageView(this).apply {
            setImageResource(if (chamDuoc) R.drawable.ic_tai_lieu else R.drawable.ic_dinh_kem)
            imageTintList = ColorStateList.valueOf(mau(if (chamDuoc) R.color.nhan_chu else R.color.faint))
            // dòng đã có chữ tên tệp, biểu tượng này chỉ trang trí, khỏi đọc lặp
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }, LinearLayout.LayoutParams(dp(20), dp(20)))
        val cot = Ve.cot(this)
        cot.addView(Ve.chu(this, QuyTacNgheVb.tenGon(ten), 14f,
            if (chamDuoc) R.color.ink else R.color.muted).apply { maxLines = 2 })
        if (phu.isNotBlank()) cot.addView(Ve.chu(this, phu, 12f, R.color.faint))
        dong.addView(cot, Ve.lp(this, 0, LinearLayout.LayoutParams.WRAP_CONTENT,
            trai = 10, nang = 1f))
        // The trailing arrow appears only on tappable rows and, like the leading icon, is hidden
        // from screen readers.
        if (chamDuoc) dong.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_sau)
            imageTintList = ColorStateList.valueOf(mau(R.color.faint))
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }, LinearLayout.LayoutParams(dp(18), dp(18)))
        return dong
    }

    /** Nút "Nghe tóm tắt" của một văn bản; đang đọc thì bấm lại để dừng. */
    private fun taoNutNghe(vb: VbGiao, ct: ChiTietVb?): TextView {
        /** Đặt chữ, biểu tượng và mô tả cho nút nghe theo trạng thái đang đọc. */
        fun veNut(nut: TextView, vb: VbGiao, dangDoc: Boolean) {
            nut.text = if (dangDoc) "Dừng" else "Nghe tóm tắt"
            bieuTuongDau(nut, if (dangDoc) R.drawable.ic_dong else R.drawable.ic_loa, R.color.nhan_chu, 16)
            nut.contentDescription = (if (dangDoc) "Dừng đọc văn bản " else "Nghe tóm tắt văn bản ") + vb.so
        }

        // Văn bản nào không có docId thì dùng số ký hiệu, không có số thì dùng đầu trích yếu.
        val slot = "nghe-vb-" + (vb.docId ?: vb.so.ifBlank { vb.ty.take(40) })
        val nut = TextView(this).apply {
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(mau(R.color.nhan_chu))
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(40)
            setPadding(dp(12), dp(6), dp(14), dp(6))
            background = ContextCompat.getDrawable(this@ViecActivity, R.drawable.pill_outline)
        }
        // Each redraw replaces the map entry, so the end-of-reading callback updates the button
        // currently on screen, not one from an older render.
        nutNghe[slot] = nut
        // A redraw during reading shows "Dừng" straight away because the state is read from DocTo.
        veNut(nut, vb, DocTo.dangDocCau(slot))
        nut.setOnClickListener {
            // A second tap while this slot is reading stops it instead of starting again.
            if (DocTo.dangDocCau(slot)) {
                DocTo.dung()
                return@setOnClickListener
            }
            // The reading text is built from the document, the loaded summary and any prepared
            // sentences; without details the last two are null and empty.
            val cau = QuyTacNgheVb.cauDoc(vb, ct?.tomTat, ct?.cauDoc.orEmpty())
            // The button flips to "Dừng" before reading starts, so the change is visible at once.
            nutNghe[slot]?.let {
                it.text = "Dừng"
                bieuTuongDau(it, R.drawable.ic_dong, R.color.nhan_chu, 16)
            }
            // Đọc xong thì nút trở lại "Nghe tóm tắt".
            DocTo.docTheoDoi(this, cau, slot) { _ ->
                val n = nutNghe[slot] ?: return@docTheoDoi
                n.text = "Nghe tóm tắt"
                bieuTuongDau(n, R.drawable.ic_loa, R.color.nhan_chu, 16)
                n.contentDescription = "Nghe tóm tắt văn bản ${vb.so}"
            }
        }
        return nut
    }

    /** Bơm tóm tắt văn bản vào khung [o]: mỗi trường có nhãn riêng, trường trống thì bỏ qua. */
    private fun veTomTat(o: LinearLayout, t: TomTatVb) {
        /** Nhãn tiêu đề của một trường trong tóm tắt. */
        fun nhan(s: String): TextView {
            val n = chu(s, 13f, R.color.muted, tren = 10)
            n.setTypeface(Ve.phong(this, Ve.Phong.NHAN))
            return n
        }

        if (t.viecTrongTam.isNotEmpty()) {
            o.addView(nhan("Việc trọng tâm"))
            for (v in t.viecTrongTam) o.addView(chu("•  $v", 14.5f, R.color.ink, chon = true, tren = 2))
        }
        // Không có hạn ghi sẵn thì tính thứ-ngày từ hạn.
        val hanShow: CharSequence = t.hanGhi.ifBlank {
            TgVN.ngay(t.han)?.let { TgVN.thuNgay(it) }.orEmpty()
        }
        if (hanShow.isNotBlank()) {
            o.addView(nhan("Hạn"))
            o.addView(chu(hanShow, 14f, R.color.ink, chon = true, tren = 2))
        }
        if (t.doiTuong.isNotEmpty()) {
            o.addView(nhan("Đối tượng liên quan"))
            for (x in t.doiTuong) {
                // A blank name is shown as "?", so the bold part is never empty.
                val ten = x.ten.ifBlank { "?" }
                o.addView(chu(SpannableStringBuilder(ten).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                    if (x.viec.isNotBlank()) append(" — ").append(x.viec)
                }, 14f, R.color.ink, chon = true, tren = 2))
            }
        }
        if (t.viecCuaToi.isNotBlank()) {
            o.addView(nhan("Việc của tôi"))
            o.addView(chu(t.viecCuaToi, 14f, R.color.ink, chon = true, tren = 2))
        }
        if (t.ghiChu.isNotBlank()) o.addView(chu(t.ghiChu, 12f, R.color.muted, chon = true, tren = 6))
        // Marks a summary made from the abstract only, as opposed to the full text.
        if (t.tuTrichYeu) o.addView(chu("Tóm từ trích yếu (chưa có toàn văn)", 12f, R.color.faint, tren = 6))
    }

    /** Lấy chi tiết cho các văn bản của việc chưa hỏi lần nào, lưu vào [chiTietVb]:
     *  trước hết từ kho đệm, rồi (nếu đã cấu hình) kéo từ máy chủ ở nền. */
    private fun taiChiTietVb(v: Viec) {
        // Only distinct docIds not asked about in this screen session are handled; repeated
        // renders then do nothing.
        val ids = v.vbGiao.mapNotNull { it.docId }.distinct().filter { it !in daHoiVb }
        // The ids are marked as asked before any fetch, so the ve() calls that happen while
        // fetching do not start the same request again.
        if (ids.isEmpty()) return; daHoiVb.addAll(ids)
        val app = applicationContext
        ids.forEach { id ->
            if (id !in chiTietVb) KhoDem.doc(app, KhoDem.vb(id))?.let {
                chiTietVb[id] = ChiTietVb.tuJson(it.json) }
        }
        // Without a configured account only cached details are used.
        if (!CaiDat.daCauHinh(app)) return
        lifecycleScope.launch {
            // Entries already filled from the local cache are never refreshed from the server
            // here. A failed document is skipped, and it stays without details.
            taiChiTietVb(ids.filter { it !in chiTietVb }, app)
        }
    }

    /** Xem văn bản gốc: một tệp thì mở thẳng, nhiều tệp thì cho chọn theo tên. */
    private fun xemVanBanGoc(vb: VbGiao) {
        // Documents without a docId have no files to open.
        val docId = vb.docId ?: return
        val tep = chiTietVb[docId]?.tep.orEmpty()
        when {
            // Several files: a chooser lists each short name (or "Tệp n" when the name is blank)
            // with its subline, and the picked index opens that file.
            tep.size > 1 -> MaterialAlertDialogBuilder(this).setTitle("Chọn tệp — ${vb.so}")
                .setItems(tep.map { "${QuyTacNgheVb.tenGon(it.ten.ifBlank { "Tệp ${it.stt}" })} · ${QuyTacNgheVb.dongPhuTep(it)}" }.toTypedArray()) { _, i -> moTep(vb, tep[i]) }
                .setNegativeButton(R.string.thoi, null).show()
            tep.size == 1 -> moTep(vb, tep[0])
            else -> moTep(vb, TepVb(1, "", "", 0L)) // chưa rõ tệp
        }
    }

    /** Mở một tệp: tệp Drive mở theo liên kết, còn lại tải về (kèm hộp chờ) rồi mở. */
    private fun moTep(vb: VbGiao, tep: TepVb) {
        val docId = vb.docId ?: return
        // A Drive file is opened through its link with ACTION_VIEW and is not downloaded.
        if (tep.laDrive) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tep.lienKet)))
                Toast.makeText(this, "Mở bằng đúng tài khoản Google đã lưu tệp",
                    Toast.LENGTH_SHORT).show()
            }
            catch (e: Exception) {
                NhatKy.w("vb", "mở liên kết Drive lỗi", e)
                Toast.makeText(this, "Không mở được tệp. Mở bằng đúng tài khoản Google đã lưu tệp",
                    Toast.LENGTH_LONG).show()
            }
            return
        }
        val app = applicationContext
        // The waiting dialog cannot be cancelled by the user; it stays until the download
        // finishes.
        val dlg = MaterialAlertDialogBuilder(this).setMessage("Đang tải văn bản ${vb.so}…")
            .setCancelable(false).show()
        lifecycleScope.launch {
            // taiTep runs on IO and returns file, type and error text together.
            val (file, loai, err) = withContext(Dispatchers.IO) { taiTep(app, docId, tep) }
            // If the waiting dialog is no longer showing when the download ends, nothing else is
            // opened.
            if (!dlg.isShowing) return@launch
            dlg.dismiss()
            // A null file means failure; err holds the message built in taiTep.
            if (file == null) {
                MaterialAlertDialogBuilder(this@ViecActivity).setTitle("Chưa xem được")
                    .setMessage("${vb.so}: $err")
                    .setPositiveButton("Thôi", null).show(); return@launch
            }
            // The viewer receives the cached file's path, its type and the docId.
            val viewer = Intent(this@ViecActivity, VanBanActivity::class.java).apply {
                putExtra("file", file.absolutePath); putExtra("loai", loai)
                putExtra("maVb", vb.docId)
            }
            startActivity(viewer)
        }
    }

    /** Tải một tệp văn bản vào thư mục đệm. Trả (tệp, loại, lỗi); tải hỏng thì tệp null và
     *  lỗi là lời báo. Gọi ở luồng nền vì có thể kéo mạng. */
    fun taiTep(app: Context, docId: String, tep: TepVb):
        Triple<File?, String, String> {
        /** Tên an toàn cho tệp: chỉ giữ chữ, số, `.`, `_`, `-`; tối đa 80 ký tự. */
        fun an(s: String): String = Regex("[^\\p{L}\\p{N}._-]+").replace(s, "_").take(80)

        // Dọn tệp đệm cũ hơn 7 ngày.
        val thuMuc = File(app.cacheDir, "vb")
        // Cutoff is now minus 604,800,000 ms (7 days). walkBottomUp visits files before their
        // folders, and the root folder itself is kept. Errors are ignored so cleanup never blocks
        // a download.
        try { val h = System.currentTimeMillis() - 7 * 86_400_000L
            thuMuc.walkBottomUp().forEach { if (it != thuMuc && it.lastModified() < h) it.delete() } } catch (_: Exception) {}
        // One folder per document, named after the cleaned docId.
        val dir = File(thuMuc, an(docId)).apply { mkdirs() }
        // The file name starts with the file's stt, so files of the same document never share a
        // name even with equal names; a blank name becomes "van_ban".
        val file = File(dir, "${tep.stt}_${an(tep.ten.ifBlank { "van_ban" })}")
        // The sidecar file stores the type reported by the server for later cache hits.
        val loaiFile = File(dir, "${tep.stt}.loai")
        // Tệp đã tải trong vòng 6 giờ thì dùng lại.
        val coTep = file.exists() && file.length() > 0
        // A non-empty file modified within 21,600,000 ms (6 hours) is reused without going to the
        // network. The type comes from the file entry, else the sidecar, else "".
        if (coTep && System.currentTimeMillis() - file.lastModified() < 6 * 60 * 60 * 1000L)
            return Triple(file, tep.loai.ifBlank { if (loaiFile.exists()) loaiFile.readText() else "" }, "")
        val r = MayChu.taiTepVb(app, docId, tep.stt, file)
        if (!r.ok) {
            // Code -1 gives the server's message or "mất mạng" when blank; 404 and 402 have fixed
            // texts; any other code is shown as "máy chủ trả N".
            val err = when (r.ma) { -1 -> r.loi.ifBlank { "mất mạng" }
                404 -> "máy chủ chưa có tệp này"; 402 -> "hết bản quyền"
                else -> "máy chủ trả ${r.ma}" }
            return Triple(null, "", err)
        }
        // Ghi loại tệp cạnh tệp để lần dùng lại đệm còn biết loại.
        try { loaiFile.writeText(r.loai) } catch (_: Exception) {}
        // The type in the file entry is preferred over the one the server sent.
        return Triple(file, tep.loai.ifBlank { r.loai }, "")
    }

    /**
     * Adds one issued-document row: bold selectable number (or "(chưa có số)"), optional muted
     * subline and optional selectable summary.
     */
    private fun themVb(khung: LinearLayout, so: String, phu: String, ty: String) {
        val ctx = this
        val dong = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(4))
        }
        dong.addView(TextView(ctx).apply {
            text = so.ifBlank { "(chưa có số)" }
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.ink))
            setTextIsSelectable(true)
        })
        if (phu.isNotBlank()) dong.addView(TextView(ctx).apply {
            text = phu
            textSize = 12f
            setTextColor(ContextCompat.getColor(ctx, R.color.muted))
        })
        if (ty.isNotBlank()) dong.addView(TextView(ctx).apply {
            text = ty
            textSize = 13f
            setTextColor(ContextCompat.getColor(ctx, R.color.ink))
            setPadding(0, dp(2), 0, 0)
            setTextIsSelectable(true)
        })
        khung.addView(dong)
    }

    // ───────── Thao tác đơn lẻ ─────────

    /** Xếp thao tác vào hàng đợi gửi (DongBoOpWorker) trên luồng IO rồi vẽ lại màn. */
    private fun guiThaoTac(t: ThaoTac) {
        val app = applicationContext
        lifecycleScope.launch {
            // Vẽ trên bản việc mới nhất trong kho đệm: thao tác đã gửi xong thì DongBoOpWorker ghi
            // bản máy chủ trả về vào đó và bỏ nó khỏi hàng chờ.
            withContext(Dispatchers.IO) { DongBoOpWorker.xep(app, t); KhoDem.doc(app, KhoDem.viec(ma)) }
                ?.let { Viec.tuJson(it.json) }?.let { viec = it }
            ve()
        }
    }

    /** Đánh dấu xong việc (sau khi hỏi xác nhận 1 lần). */
    private fun hoiXong() {
        // Needs a loaded task; the dialog shows its name, and the action is queued only after
        // "Xong" is tapped.
        val v = viec ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle("Đánh dấu xong việc?")
            .setMessage(v.ten)
            .setPositiveButton("Xong") { _, _ ->
                guiThaoTac(ThaoTac.moi(ma, "xong_viec"))
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }


    /** Dời hạn bằng date picker. */
    private fun chonHanMoi() {
        val v = viec ?: return
        val ban = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        // The picker opens on the current deadline (with pending changes), or on today when the
        // task has none.
        val ngay = TgVN.ngay(ban.han) ?: TgVN.homNay()
        DatePickerDialog(this, { _, y, m, d ->
            val moi = LocalDate.of(y, m + 1, d)
            // Picking the same deadline again queues nothing and shows no toast; the comparison is
            // between the picked date's ISO text and ban.han.
            if (moi.toString() != ban.han) {
                guiThaoTac(
                    ThaoTac.moi(
                        ma, "doi_han", hanMoi = moi.toString()
                    )
                )
                Toast.makeText(
                    this, "Dời hạn sang ${TgVN.thu(moi)} ${TgVN.ngayNgan(moi)}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }, ngay.year, ngay.monthValue - 1, ngay.dayOfMonth).show()
    }

    /**
     * Hẹn ngày làm — chọn ngày và giờ làm trong cùng một hộp thoại.
     */
    private fun henNgayLam() {
        val v = viec ?: return
        val ban = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        val bay = TgVN.homNay()
        // Starts from the scheduled day if it parses, otherwise today.
        var ngayChon = TgVN.ngay(ban.ngayLam) ?: bay
        var gioChon: String? = ban.gioLam              // null = giờ mặc định
        // lateinit because the quick-day buttons' callbacks refer to nutGio before it is created
        // below; those callbacks only run after the dialog is shown, by which time it is assigned.
        lateinit var nutGio: MaterialButton

        val ctx = this
        val khung = Ve.cot(ctx).apply { setPadding(dp(20), dp(4), dp(20), 0) }

        // Hàng nút chọn nhanh vài ngày gần.
        val nutNhanh = mutableListOf<Pair<MaterialButton, LocalDate>>()
        val dong = Ve.chu(ctx, "", 17f, R.color.ink, Ve.Phong.THAN_DAM)

        val hangNhanh = Ve.hang(ctx)
        // Each quick button sets the chosen day and redraws the choice; buttons after the first
        // get a 6dp gap.
        QuyTacHenLam.ngayNhanh(bay).forEachIndexed { i, (nhan, ngay) ->
            val nut = Ve.nut(ctx, nhan, chinh = false, cao = 44) {
                ngayChon = ngay
                henNgayLamVeChon(dong, ngayChon, nutGio, gioChon, nutNhanh)
            }
            nutNhanh += nut to ngay
            hangNhanh.addView(
                nut, Ve.lp(ctx, w = 0, h = -2, nang = 1f, trai = if (i > 0) 6 else 0)
            )
        }
        khung.addView(hangNhanh)

        // Ngày chọn ngoài hàng nút nhanh phải nằm trong phạm vi cho phép quanh hôm nay.
        khung.addView(Ve.nut(
            ctx, "Chọn ngày khác…", chinh = false, icon = R.drawable.ic_su_kien, cao = 44
        ) {
            DatePickerDialog(ctx, { _, y, m, d ->
                val moi = LocalDate.of(y, m + 1, d)
                // A date from the picker is accepted only inside QuyTacHenLam's range around
                // today; otherwise the choice is kept and a toast explains the limit.
                if (QuyTacHenLam.trongPhamVi(moi, bay)) {
                    ngayChon = moi
                    henNgayLamVeChon(dong, ngayChon, nutGio, gioChon, nutNhanh)
                } else {
                    Toast.makeText(
                        ctx, "Chọn ngày trong khoảng 400 ngày quanh hôm nay",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }, ngayChon.year, ngayChon.monthValue - 1, ngayChon.dayOfMonth).show()
        }, Ve.lp(ctx, tren = 6))

        // The chosen-day line sits below the day buttons; its text is set by henNgayLamVeChon.
        khung.addView(dong, Ve.lp(ctx, tren = 14))

        // Nhắc hạn gốc của việc, nếu có.
        TgVN.ngay(ban.han)?.let { han ->
            khung.addView(Ve.chu(
                ctx, "Hạn: ${TgVN.thuDoc(han)} ${TgVN.ngayNgan(han)}" +
                    (ban.gioHan?.let { " $it" } ?: ""), 13f, R.color.muted, Ve.Phong.SO
            ), Ve.lp(ctx, tren = 2))
        }

        // Nút giờ mở đồng hồ chọn giờ; nhãn phía trên chỉ hiện kết quả.
        nutGio = Ve.nut(ctx, "", chinh = false, icon = R.drawable.ic_dong_ho, cao = 44) {
            // The clock opens on the chosen time normalised by chuanGio, or 08:00; "08:00" splits
            // into (8, 0).
            val (gh, pt) = (QuyTacHenLam.chuanGio(gioChon) ?: "08:00")
                .split(":").map { it.toInt() }
            TimePickerDialog(ctx, { _, gio, phut ->
                gioChon = "%02d:%02d".format(Locale.ROOT, gio, phut)
                henNgayLamVeChon(dong, ngayChon, nutGio, gioChon, nutNhanh)
            }, gh, pt, true).show() // 24 giờ
        }
        khung.addView(nutGio, Ve.lp(ctx, tren = 10))

        // The first draw sets the labels and the highlight before the dialog appears.
        henNgayLamVeChon(dong, ngayChon, nutGio, gioChon, nutNhanh)

        MaterialAlertDialogBuilder(ctx)
            .setTitle("Hẹn ngày làm")
            .setView(khung)
            .setPositiveButton("Hẹn") { _, _ -> guiHen(ban, ngayChon, gioChon) }
            .setNegativeButton(R.string.thoi, null)
            .also { d -> if (ban.ngayLam != null) d.setNeutralButton("Bỏ hẹn") { _, _ ->
                guiThaoTac(ThaoTac.henNgayLam(ma, null, null))
                Toast.makeText(this, "Đã bỏ hẹn ngày làm", Toast.LENGTH_SHORT).show()
            } }
            .show()
    }

    /** Vẽ lại nhãn ngày + nút giờ theo lựa chọn hiện tại trong tờ hẹn. */
    private fun henNgayLamVeChon(
        dong: TextView, ngay: LocalDate, nutGio: MaterialButton,
        gio: String?, nutNhanh: MutableList<Pair<MaterialButton, LocalDate>>
    ) {
        // Refreshes the day text and the time button, and highlights the quick button whose date
        // equals the chosen day; none is highlighted for other days.
        dong.text = "${TgVN.thuDoc(ngay)}, ${TgVN.ngayDu(ngay)}"
        // A null time is shown as the default 08:00.
        nutGio.text = "Giờ làm: ${gio ?: "08:00 (mặc định)"}"
        nutNhanh.forEach { (nut, ngayNut) ->
            Ve.kieuNut(nut, ngayNut == ngay, null)
        }
    }

    /**
     * Queues the scheduling action and confirms it with text from QuyTacHenLam.nhanLam.
     */
    private fun guiHenGui(ngay: LocalDate, gio: String?) {
        guiThaoTac(ThaoTac.henNgayLam(ma, ngay, gio))
        Toast.makeText(this, QuyTacHenLam.nhanLam(ngay, gio), Toast.LENGTH_SHORT).show()
    }

    private fun guiHen(v: Viec, ngay: LocalDate, gio: String?) {
        // A day after the deadline asks for confirmation first; "Vẫn hẹn" sends anyway, and
        // cancelling sends nothing.
        if (QuyTacHenLam.sauHan(ngay, v.han)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Ngày làm sau hạn")
                .setMessage(QuyTacHenLam.cauSauHan(ngay, v.han))
                .setPositiveButton("Vẫn hẹn") { _, _ -> guiHenGui(ngay, gio) }
                .setNegativeButton(R.string.thoi, null)
                .show()
        } else guiHenGui(ngay, gio)
    }

    /** Nối một dòng vào cuối ghi chú của việc. */
    private fun suaGhiChu() {
        // Needs a loaded task; the note is sent as a "ghi_chu" action and added to the existing
        // note, not replacing it.
        if (viec == null) return
        val ctx = this
        val oNhap = EditText(ctx).apply {
            hint = "Ví dụ: đã gọi phòng GDTrH, chờ số liệu"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 2
            maxLines = 6
        }
        val khung = LinearLayout(ctx).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(oNhap, LinearLayout.LayoutParams(-1, -2))
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("Thêm ghi chú")
            .setMessage("Dòng mới được nối vào cuối ghi chú của việc, kèm ngày giờ.")
            .setView(khung)
            .setPositiveButton("Thêm") { _, _ ->
                val dong = oNhap.text.toString().trim()
                // Blank input is ignored silently and the dialog closes.
                if (dong.isNotBlank()) {
                    guiThaoTac(
                        ThaoTac.moi(
                            ma, "ghi_chu", noiDung = dong
                        )
                    )
                }
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

    private fun capNhatTienDo() {
        val goc = viec ?: return
        // The dialog starts from the task with pending actions applied, so a second edit builds on
        // the first one even offline.
        val v = KhoThaoTac.apDung(goc, KhoThaoTac.cuaViec(this, ma))
        // Returns silently when QuyTacTienDo does not allow editing; the button is normally
        // disabled in that case too.
        if (!QuyTacTienDo.moDuoc(v)) return
        val pad = dp(2)

        val box = Ve.cot(this).apply { setPadding(dp(20), pad, dp(20), dp(4)) }
        box.addView(
            Ve.chu(this, v.ten, 14.5f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2)
        )
        // Sub-tasks counted for progress; the summary line shows e.g. "2/5 việc con" with them, or
        // "40%" without.
        val con = QuyTacTienDo.viecConTinh(v)
        val hien = listOf(
            GiaoDien.nhanTrangThai(v),
            if (con.isNotEmpty())
                "${con.count { it.xong }}/${con.size} việc con"
            else "${v.tienDo}%"
        ).joinToString(" · ")
        // "Hiện:" — dòng chỉ đọc, cho biết trạng thái và tiến độ hiện tại
        box.addView(
            Ve.chu(this, "Hiện: $hien", 13f, R.color.muted),
            Ve.lp(this, tren = 2)
        )

        // tt and tienDo hold the dialog's working values, and every button, slider and text
        // callback reads and writes them.
        var tt = QuyTacTienDo.ttBanDau(v)
        // Becomes true once the user taps a status; after that, moving the slider no longer picks
        // the status.
        var daNgTuChon = false
        var tienDo = QuyTacTienDo.tienDoBanDau(v)

        val oGhi = EditText(this)
        // Stays null until the dialog is shown, so the capNhatLuu calls made while building do
        // nothing.
        var nutLuu: Button? = null

        box.addView(nhanNho("Trạng thái"))
        val luaChonTt = QuyTacTienDo.luaChonTt(v)
        // Việc đã Xong thì xếp các nút thành cột, còn lại xếp thành hàng.
        val laXong = v.tt == "Xong"
        // Done tasks get the choices stacked in a column with 6dp gaps; others get a row of
        // equal-width buttons.
        val xep = if (laXong) Ve.cot(this) else Ve.hang(this)
        val rowTt = ArrayList<Pair<MaterialButton, String>>()
        luaChonTt.forEachIndexed { i, (gtrTt, nhanTt) ->
            val b = Ve.nut(this, nhanTt, false, cao = 44) {
                // Tapping a status records it, marks it as chosen by hand, updates the highlight
                // and re-checks whether there is anything to save.
                tt = gtrTt; daNgTuChon = true; veTt(rowTt, tt); capNhatLuu(nutLuu, v, tt, tienDo, oGhi)
            }.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
            }
            rowTt.add(b to gtrTt)
            xep.addView(
                b,
                if (laXong) Ve.lp(
                    this, tren = if (i > 0) 6 else 0
                ) else Ve.lp(
                    this, 0, -2, trai = if (i > 0) 8 else 0, nang = 1f
                )
            )
        }
        box.addView(xep)
        veTt(rowTt, tt)

        // QuyTacTienDo.ghiChuQuaHan gives a red overdue note for today, or null when there is
        // none.
        val quaHan = QuyTacTienDo.ghiChuQuaHan(v, TgVN.homNay())
        if (quaHan != null) {
            // chữ đỏ kèm biểu tượng quá hạn
            box.addView(
                Ve.chu(this, quaHan, 12.5f, R.color.tre).also {
                    it.bieuTuongDau(R.drawable.ic_qua_han, R.color.tre, 14)
                    it.compoundDrawablePadding = dp(4)
                },
                Ve.lp(this, tren = 6)
            )
        }

        // With sub-tasks, progress cannot be set here: there is no slider, only the computed line
        // and a hint to tick sub-tasks in the list.
        if (QuyTacTienDo.coViecCon(v)) {
            box.addView(nhanNho("Tiến độ"))
            box.addView(Ve.chu(this, QuyTacTienDo.dongViecCon(v), 14f, R.color.ink))
            box.addView(
                Ve.chu(this, "Chạm từng việc con trong khối Việc con để đánh dấu — tiến độ tự đổi.", 12.5f, R.color.muted),
                Ve.lp(this, tren = 2)
            )
        } else {
            val hang = Ve.hang(this)
            hang.addView(nhanNho("Tiến độ"), Ve.lp(this, 0, -2, nang = 1f))
            val nhanSo = Ve.chu(this, "$tienDo%", 17f, R.color.nhan_chu, Ve.Phong.SO)
            hang.addView(nhanSo, Ve.lp(this, -2, -2))
            box.addView(hang)
            val nut = ContextCompat.getColor(this, R.color.nut)
            box.addView(
                Slider(this).apply {
                    // The slider runs from 0 to TOI_DA_THANH in steps of BUOC, starting at the
                    // current value.
                    valueFrom = 0f; valueTo = QuyTacTienDo.TOI_DA_THANH.toFloat(); stepSize = QuyTacTienDo.BUOC.toFloat(); value = tienDo.toFloat()
                    setLabelFormatter { "${it.toInt()}%" }
                    // tô thanh trượt theo màu nút
                    trackActiveTintList = ColorStateList.valueOf(nut)
                    trackInactiveTintList = ColorStateList.valueOf(mau(R.color.cho_nen))
                    thumbTintList = ColorStateList.valueOf(nut)
                    haloTintList = ColorStateList.valueOf(Ve.mo(nut, 51))
                    tickActiveTintList = ColorStateList.valueOf(mau(R.color.tren_nut))
                    tickInactiveTintList = ColorStateList.valueOf(mau(R.color.muted))
                    contentDescription = "Tiến độ phần trăm, bước 10"
                    addOnChangeListener { _, gtr, _ ->
                        tienDo = gtr.toInt()
                        nhanSo.text = "$tienDo%"
                        // Chưa tự chọn trạng thái thì trạng thái đi theo mức kéo
                        if (!daNgTuChon) { tt = QuyTacTienDo.ttTuKeo(v, tienDo); veTt(rowTt, tt) }
                        capNhatLuu(nutLuu, v, tt, tienDo, oGhi)
                    }
                },
                Ve.lp(this, tren = 0)
            )
        }

        box.addView(nhanNho("Ghi tiến độ (tùy chọn)"))
        oGhi.apply {
            hint = "VD: đã xin ý kiến phòng GDTrH, chờ số liệu"
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            maxLines = 5
            textSize = 15f
            // The length filter caps typed text at NOI_DUNG_TOI_DA characters; spoken text is cut
            // to the same length below.
            filters = arrayOf(InputFilter.LengthFilter(QuyTacTienDo.NOI_DUNG_TOI_DA))
            background = ContextCompat.getDrawable(this@ViecActivity, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            gravity = Gravity.TOP or Gravity.START
            setTextColor(mau(R.color.ink))
            setHintTextColor(mau(R.color.faint))
        }
        box.addView(
            oGhi,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        val hangGio = Ve.hang(this)
        val nutNoi = Ve.nut(
            this,
            "Nói",
            false, R.drawable.ic_mic, 44
        ) {
            // Nối câu nói vào cuối ghi chú; ghi chú trống thì viết hoa chữ đầu.
            chinhTa.nghe("Nói tiến độ") { cau ->
                val cu = oGhi.text.toString().trimEnd()
                // Empty field: the spoken sentence starts with a capital. Otherwise it is added
                // after one space; "đã gọi" plus "chờ số liệu" gives "đã gọi chờ số liệu".
                val goc = if (cu.isBlank()) {
                    cau.replaceFirstChar { it.uppercase() }
                } else "$cu $cau"
                oGhi.setText(goc.take(QuyTacTienDo.NOI_DUNG_TOI_DA))
                // The cursor moves to the end so further typing continues after the spoken text.
                oGhi.setSelection(oGhi.text.length)
            }
        }
        nutNoi.contentDescription = "Nói để ghi tiến độ"
        hangGio.addView(nutNoi, Ve.lp(this, -2, -2))
        hangGio.addView(View(this), Ve.lp(this, 0, 1, nang = 1f))
        // Character counter "used/max", updated by the watcher below.
        val demG = Ve.chu(this, "0/${QuyTacTienDo.NOI_DUNG_TOI_DA}", 12f, R.color.faint, Ve.Phong.SO)
        hangGio.addView(demG, Ve.lp(this, -2, -2))
        box.addView(hangGio, Ve.lp(this, tren = 8))
        // Gõ ghi chú thì cập nhật bộ đếm ký tự và trạng thái nút "Lưu"
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit, typed or spoken, refreshes the counter and the save button.
                demG.text = "${s?.length ?: 0}/${QuyTacTienDo.NOI_DUNG_TOI_DA}"
                capNhatLuu(nutLuu, v, tt, tienDo, oGhi)
            }
        }
        oGhi.addTextChangedListener(watcher)

        // The positive button has no listener here so that a tap does not close the dialog at
        // once; its own listener is attached after show().
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Cập nhật tiến độ")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Lưu", null)
            .setNegativeButton(R.string.thoi, null)
            .show()
        // getButton returns the button only once show() has run. Until then nutLuu stays null and
        // capNhatLuu does nothing.
        nutLuu = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Sets the save button's first enabled state, which the capNhatLuu calls made while
        // building could not do.
        capNhatLuu(nutLuu, v, tt, tienDo, oGhi)
        nutLuu?.setOnClickListener {
            val td = thayDoi(v, tt, tienDo, oGhi)
            if (td.trong) return@setOnClickListener  // không có gì đổi thì không lưu
            dialog.dismiss()
            // The status, progress and note from thayDoi go into one progress action; it is
            // queued, logged and confirmed with a toast.
            val t = ThaoTac.capNhatTienDo(ma, td.tt, td.tienDo, td.noiDung)
            guiThaoTac(t); NhatKy.i("tien-do", "việc $ma — ${QuyTacTienDo.moTa(t)}"); Toast.makeText(this, "Đã cập nhật tiến độ", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Small muted section heading with 14dp above and 6dp below.
     */
    private fun nhanNho(s: String) = Ve.chu(
        this, s, 12.5f, R.color.muted, Ve.Phong.NHAN
    ).also { it.setPadding(0, dp(14), 0, dp(6)) }

    /**
     * Compares the dialog values and note with the task; the result's trong flag is true when
     * nothing changed.
     */
    private fun thayDoi(v: Viec, tt: String?, tienDo: Int, oGhi: EditText) =
        QuyTacTienDo.thayDoi(v, tt, tienDo, oGhi.text.toString())

    private fun capNhatLuu(
        ok: Button?, v: Viec, tt: String?, tienDo: Int, oGhi: EditText
    ) {
        // Enables Save only when something differs from the task; a null button is ignored.
        if (ok != null) Ve.bat(ok, !thayDoi(v, tt, tienDo, oGhi).trong)
    }

    private fun veTt(
        rowTt: ArrayList<Pair<MaterialButton, String>>, tt: String?
    ) {
        // Highlights the button whose value equals tt and adds a check icon; the others are drawn
        // unselected.
        for ((b, gtr) in rowTt) {
            val dangChon = gtr == tt
            Ve.kieuNut(b, dangChon, if (dangChon) R.drawable.ic_xong else null)
            // Báo cả trạng thái đang chọn cho trình đọc màn hình
            b.contentDescription = "${b.text}${if (dangChon) ", đang chọn" else ""}"
        }
    }

    // Mở lại từ thông báo nhắc: xóa thông báo nhắc đó.
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Only the notification is cleared; the task on screen stays the same.
        i.getStringExtra("id_nhac")?.let { ThongBao.xoaNhac(this, it) }
    }

    /**
     * Tải kết quả việc theo mã hiện tại và lưu vào bộ đệm khi thành công.
     * Đồng thời làm mới danh sách lệnh (tối đa 30s một lần).
     */
    internal suspend fun taiKetQua(app: Context?): MayChu.KetQua = withContext(Dispatchers.IO) {
        // app must be non-null; a null context throws here.
        val qua = MayChu.viec(app!!, ma)
        // Only successful bodies are cached, so an error response never replaces a good copy.
        qua.json()?.let { if (qua.ok) KhoDem.luu(app, KhoDem.viec(ma), it.toString()) }
        // The command list is refreshed at most once per 30,000 ms and only after a successful
        // task fetch.
        if (qua.ok && System.currentTimeMillis() - lanTaiLenh > 30_000) {
            lanTaiLenh = System.currentTimeMillis()
            KhoLenh.taiDs(app)
        }
        qua
    }

    /** Tải chi tiết các văn bản còn thiếu, lưu vào bộ đệm rồi vẽ lại nếu có văn bản mới. */
    internal suspend fun taiChiTietVb(can: List<String>, app: Context?) {
        var daTai = false
        for (docId in can) {
            val qua = withContext(Dispatchers.IO) { MayChu.vb(app!!, docId) }
            val o = qua.json()
            // Accepted only when the request succeeded, the body parsed, and the body's own "ok"
            // flag is not false; a missing flag counts as true.
            if (qua.ok && o?.optBoolean("ok", true) != false && o != null) {
                // Saved under the document's cache key so later screens can show it without the
                // network.
                withContext(Dispatchers.IO) { KhoDem.luu(app!!, KhoDem.vb(docId), o.toString()) }
                chiTietVb[docId] = ChiTietVb.tuJson(o); daTai = true
            } else NhatKy.d("vb", "chưa lấy được chi tiết VB $docId (${qua.ma})")
        }
        // The redraw happens only when at least one document was added, once for the whole batch.
        if (daTai) ve()
    }
}
