/*
 * Builds the whole meeting screen in code and switches it between three frames by clearing and
 * refilling the body column `than`: the meeting list, the preparation form, and the live recording
 * panel. Each frame setter (veDanhSach, moChuanBi/veChuanBi, veGhi) first sets `cheDo`, and the
 * long-lived collectors started in onCreate check that mode before redrawing anything. Server
 * calls go through MayChu.hop on Dispatchers.IO, and their results are applied back on the
 * lifecycle scope. Late results are dropped by comparing a captured counter (`lanMo`, `lanTim`) or
 * the current mode. `dangGui` blocks a second start or import while one is running. Recording
 * itself belongs to DichVuGhiHop; this screen only sends commands and redraws from its `trangThai`
 * flow.
 */
package vn.elmemex.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Màn Họp, ba chế độ ([cheDo]):
 *  - "ds": danh sách cuộc họp — sắp họp trước, đã họp sau;
 *  - "chuan_bi": chuẩn bị cuộc họp dự kiến (hoặc họp mới): thông tin, văn bản, tệp; lưu,
 *    bắt đầu ghi, hoặc nhập một bản ghi có sẵn;
 *  - "dang_hop": đang ghi — dịch vụ [DichVuGhiHop] ghi, màn chỉ vẽ trạng thái và gửi lệnh.
 */
class HopActivity : AppCompatActivity() {

    /** "ds" / "chuan_bi" / "dang_hop". */
    var cheDo = "ds"
    /** Vẽ lại khung đang ghi theo [DichVuGhiHop.trangThai]; null khi không ở khung ghi. */
    var veDangHop: (() -> Unit)? = null
    /** Cuộc họp dự kiến đang chuẩn bị (bản của máy chủ); null = họp mới. */
    var duKien: JSONObject? = null
    /** Văn bản chọn làm tài liệu (tối đa 5). */
    val vbChon = mutableListOf<JSONObject>()
    /** Tệp trên máy đính kèm làm tài liệu. */
    val tepChon = mutableListOf<Uri>()
    /** Ô tên cuộc họp. */
    var oTen: EditText? = null
    /** Năm ô thông tin: Tên, Địa điểm, Chủ trì, Thành phần, Chương trình. */
    var oTruong = listOf<EditText>()
    /** Lượt tìm văn bản mới nhất — kết quả của lượt cũ về muộn thì bỏ. */
    var lanTim = 0
    /** Đang tạo/bắt đầu/nhập — chặn bấm hai lần. */
    var dangGui = false
    /** Vào thẳng chế độ chuẩn bị (moDuKien) thì Quay lại đóng màn; từ danh sách thì về danh sách. */
    private var tuDanhSach = false
    /** Lượt mở khung chuẩn bị mới nhất — cuộc họp của lượt cũ tải về muộn thì bỏ. */
    private var lanMo = 0

    /**
     * Set once in onCreate and used by every frame-drawing method, so none of them may run before
     * onCreate has built the layout.
     */
    private lateinit var tieuDe: TextView
    private lateinit var phu: TextView
    private lateinit var than: LinearLayout
    /**
     * Recreated by every veChuanBi call. baoTienDo writes to whichever label was drawn last and
     * does nothing while this is still null.
     */
    private var nhanTienDo: TextView? = null

    /**
     * Converts dp to pixels for this activity, used for every padding and size below.
     */
    fun dp(v: Int): Int = Ve.dp(this, v)

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires. When permission is granted, the flow continues to the same
     * confirmation dialog that batDauGhi shows.
     */
    private val xinMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) hoiThongBaoGhi()
        else Toast.makeText(this, "Cần quyền micro để ghi họp", Toast.LENGTH_LONG).show()
    }

    /**
     * Only URIs not already in `tepChon` are added, so picking the same file twice does not list
     * it twice. The redraw passes true so text typed in the five fields survives.
     */
    private val chonTep = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { ds ->
        if (ds.isNotEmpty()) {
            // Filtering against the current list also removes duplicates against earlier picks,
            // not only within this batch.
            tepChon.addAll(ds.filter { it !in tepChon })
            veChuanBi(true)
        }
    }

    /**
     * A cancelled picker returns null, which is ignored.
     */
    private val chonGhiAm = registerForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u != null) nhapGhiAm(u)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Root column: a 3dp accent strip, the top bar, and a scroll view with height 0 and weight
        // 1 so the body fills whatever height is left.
        val goc = Ve.cot(this).apply { setBackgroundColor(Ve.mau(this@HopActivity, R.color.bg)) }
        goc.addView(View(this).apply { setBackgroundColor(Ve.mau(this@HopActivity, R.color.nhan)) },
            Ve.lp(this, h = dp(3)))
        // The top bar's back control calls quayLai, the same path as the system back button.
        val (thanh, td, dongPhu) = Ve.thanhTren(this, "HỌP") { quayLai() }
        tieuDe = td; phu = dongPhu
        goc.addView(thanh)
        than = Ve.cot(this).apply { setPadding(dp(16), dp(12), dp(16), dp(40)) }
        goc.addView(ScrollView(this).apply {
            addView(than)
            // Makes the scroll content stretch to the viewport, so short frames still fill the
            // screen.
            isFillViewport = true
        }, Ve.lp(this, h = 0, nang = 1f))
        setContentView(goc)
        // Applies the shared edge handling from GiaoDien to the root before any frame is drawn.
        GiaoDien.chuaLe(this, goc)
        // The callback is always enabled, so every system back press goes through quayLai and
        // never through the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = quayLai()
        })

        // The collectors start before the first frame is chosen and run in lifecycleScope, so they
        // stop when the activity is destroyed.
        theoDoiTinHieu(lifecycleScope)
        val id = intent.getStringExtra(EXTRA_ID)
        // A session still stored in KhoHop wins over the id extra, so opening a scheduled meeting
        // while a recording exists still shows the recording panel.
        when {
            // Còn buổi đang ghi (kể cả khi app bị dừng giữa chừng): mở thẳng khung ghi.
            KhoHop.dang(this) != null -> veGhi()
            !id.isNullOrBlank() -> moChuanBi(id)
            else -> veDanhSach()
        }
    }

    /**
     * Runs on every return to the screen, including the first start, so queued uploads get another
     * try each time the user comes back.
     */
    override fun onResume() {
        super.onResume()
        // The application context is handed to the IO job instead of the activity.
        val app = applicationContext
        // Gửi nốt đoạn/mốc/kết thúc còn chờ; gọi mạng nên chạy IO.
        lifecycleScope.launch(Dispatchers.IO) { guiConCho(app) }
    }

    /**
     * Back returns to the list only from a preparation form opened from that list. From the list
     * itself, from the recording panel, or from a form opened directly through moDuKien, back
     * closes the screen.
     */
    private fun quayLai() {
        if (cheDo == "chuan_bi" && tuDanhSach) veDanhSach() else finish()
    }

    /** Các luồng quan sát trạng thái ghi và tín hiệu làm mới. */
    fun theoDoiTinHieu(scope: CoroutineScope) {
        // Status updates redraw only in "dang_hop" mode. veDangHop is null in the other frames, so
        // the invoke is skipped there as well.
        scope.launch {
            DichVuGhiHop.trangThai.collect { if (cheDo == "dang_hop") veDangHop?.invoke() }
        }
        // Tín hiệu → tải lại danh sách khi đang ở màn danh sách.
        scope.launch {
            // Any signal reloads the list only while the list frame is showing. In other frames it
            // is ignored.
            TinHieu.luong.collect { if (cheDo == "ds") veDanhSach() }
        }
    }

    /**
     * Called from onResume on Dispatchers.IO.
     */
    suspend fun guiConCho(app: Context) {
        // When all three queues (chunks, markers, endings) are empty it returns early, so a resume
        // with nothing pending makes no call to TaiHop.
        if (KhoHop.dsDoan(app).isEmpty() && KhoHop.dsMoc(app).isEmpty() && KhoHop.dsKetThuc(app).isEmpty()) return
        TaiHop.guiHet(app)
    }

    // ------------------- danh sách -------------------

    fun veDanhSach() {
        // Clears veDangHop so later status updates stop touching views that removeAllViews is
        // about to drop.
        cheDo = "ds"
        veDangHop = null
        tieuDe.text = "HỌP"
        phu.text = ""
        than.removeAllViews()
        // Marks the form as opened from the list, so back returns here.
        than.addView(Ve.nut(this, "Họp mới", true, R.drawable.ic_mic, 48) {
            tuDanhSach = true
            moChuanBi(null)
        }, Ve.lp(this, duoi = 12))
        // A placeholder column is handed to the loader, which clears it and replaces "Đang tải…"
        // with either the rows or a message.
        val ds = Ve.cot(this)
        ds.addView(Ve.chu(this, "Đang tải…", 14f, R.color.muted))
        than.addView(ds)
        val app = applicationContext
        lifecycleScope.launch { taiVaVeDsHop(ds, app) }
    }

    /**
     * Asks for at most 50 meetings.
     */
    suspend fun taiDsHop(app: Context): MayChu.KetQua = MayChu.hop(app, "/api/hop?gioi_han=50")

    /** Vẽ danh sách cuộc họp: nhóm sắp họp trước, nhóm đã họp sau. */
    suspend fun taiVaVeDsHop(ds: LinearLayout, app: Context) {
        // The network call runs on IO. Views are only touched after it returns, back on the
        // main-bound lifecycle scope.
        val qua = withContext(Dispatchers.IO) { taiDsHop(app) }
        ds.removeAllViews()
        // A 404 is reported as a server without the meeting feature. Any other failure uses the
        // generic error text.
        if (!qua.ok) {
            ds.addView(
                Ve.chu(
                    this, if (qua.ma == 404)
                        "Máy chủ chưa có chức năng Họp — cần cập nhật máy chủ"
                    else GiaoDien.moTaLoi(qua),
                    14f, R.color.tre))
            return
        }
        // A response without a "hop" array is treated like an empty one.
        val mang = qua.json()?.optJSONArray("hop") ?: JSONArray()
        if (mang.length() == 0) {
            ds.addView(Ve.chu(
                this, "Chưa có cuộc họp nào.", 14f, R.color.muted))
            return
        }
        val dsHop = mutableListOf<DongHop>()
        for (i in 0 until mang.length()) {
            // Entries that are not objects, or that docDong rejects by returning null, are
            // skipped.
            mang.optJSONObject(i)?.let { QuyTacLichHop.docDong(it)?.let(dsHop::add) }
        }
        val (sapHop, daHop) = QuyTacLichHop.chiaNhom(dsHop)
        // Headings appear only when there are upcoming meetings. The "Đã họp" heading is added
        // only when both groups are non-empty, so a list of past meetings alone has no heading.
        if (sapHop.isNotEmpty()) {
            ds.addView(
                Ve.chu(this, "Sắp họp", 15f, R.color.nhan_chu, Ve.Phong.NHAN)
                    .also { it.isAccessibilityHeading = true },
                Ve.lp(this, duoi = 6))
            sapHop.forEach {
                ds.addView(dongHop(it), Ve.lp(this, duoi = 8))
            }
            if (daHop.isNotEmpty()) {
                ds.addView(
                    Ve.chu(this, "Đã họp", 15f, R.color.muted, Ve.Phong.NHAN)
                        .also { it.isAccessibilityHeading = true },
                    Ve.lp(
                        this, tren = 6, duoi = 6))
            }
        }
        // Past meetings are always drawn, after the upcoming group when there is one.
        daHop.forEach {
            ds.addView(dongHop(it), Ve.lp(this, duoi = 8))
        }
    }

    /** Một dòng cuộc họp: tên, giờ, nhãn trạng thái. Sắp họp → chuẩn bị; còn lại → kết quả. */
    fun dongHop(h: DongHop): View {
        // A card with a touch-feedback foreground, because the whole card is clickable.
        val the = Ve.the(this).apply {
            setPadding(dp(12), dp(10), dp(12), dp(10))
            foreground = Ve.gon(context, null)
        }
        // nhanTrangThai gives both the badge text and its colour for the status.
        val (nhan, mau) = HopHienThi.nhanTrangThai(h.trangThai)
        the.addView(Ve.chu(this, h.ten, 15f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2))
        val hang = Ve.hang(this)
        // The time takes the remaining width (width 0, weight 1). The badge wraps its content (-2)
        // on the right.
        hang.addView(Ve.chu(this, HopHienThi.gioNgay(h.batDau), 12.5f, R.color.muted, Ve.Phong.SO),
            Ve.lp(this, w = 0, nang = 1f))
        hang.addView(Ve.vienThuoc(this, nhan, Ve.mau(this, mau)), Ve.lp(this, w = -2, trai = 8))
        the.addView(hang, Ve.lp(this, tren = 4))
        // Screen readers read name, time and status as one label for the card.
        the.contentDescription = "${h.ten}, ${HopHienThi.gioNgay(h.batDau)}, $nhan"
        the.setOnClickListener {
            // Only DU_KIEN meetings open the preparation form. Every other status opens the result
            // screen.
            if (h.trangThai == QuyTacLichHop.DU_KIEN) {
                tuDanhSach = true
                moChuanBi(h.id)
            } else KetQuaHopActivity.mo(this, h.id)
        }
        return the
    }

    // ------------------- chuẩn bị -------------------

    /** Chuẩn bị họp: [id] = cuộc họp dự kiến (tải từ máy chủ), null = họp mới. */
    private fun moChuanBi(id: String?) {
        // Every call resets all form state, so nothing from the previous meeting leaks into the
        // next one.
        cheDo = "chuan_bi"
        // Each call bumps `lanMo`. For example, open A (lanMo = 1) and then B (lanMo = 2): when
        // A's load finishes late, it sees so = 1 ≠ 2 and drops its result.
        val so = ++lanMo
        veDangHop = null
        duKien = null
        vbChon.clear()
        tepChon.clear()
        oTruong = emptyList()
        // A new meeting needs no server data and draws at once with blank fields.
        if (id == null) {
            veChuanBi(false)
            return
        }
        tieuDe.text = "CHUẨN BỊ HỌP"
        phu.text = ""
        than.removeAllViews()
        than.addView(Ve.chu(this, "Đang mở cuộc họp…", 14f, R.color.muted))
        val app = applicationContext
        lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { moDuKienHop(app, id) }
            // Rời khung chuẩn bị trong lúc tải thì thôi.
            if (cheDo != "chuan_bi" || so != lanMo) return@launch
            // The payload is read before the status check. Either a failed call or a missing "hop"
            // object counts as failure.
            val h = qua.json()?.optJSONObject("hop")
            if (!qua.ok || h == null) {
                than.removeAllViews()
                than.addView(Ve.chu(this@HopActivity,
                    if (qua.ma == 404) "Không còn cuộc họp này."
                    else "Chưa mở được: ${GiaoDien.moTaLoi(qua)}",
                    15f, R.color.tre))
                // Retry calls moChuanBi again, which bumps `lanMo` and clears the form state once
                // more.
                than.addView(Ve.nut(this@HopActivity, "Thử lại", false, R.drawable.ic_lam_moi, 44) { moChuanBi(id) },
                    Ve.lp(this@HopActivity, tren = 12))
                return@launch
            }
            // `duKien` is set only on success. The redraw uses false so the fields take the
            // server's values.
            duKien = h
            veChuanBi(false)
        }
    }

    internal suspend fun moDuKienHop(app: Context, dkId: String): MayChu.KetQua =
        MayChu.hop(app, "/api/hop/$dkId")

    /** Vẽ lại khung chuẩn bị; [giu] = giữ chữ đang gõ trong các ô. */
    fun veChuanBi(giu: Boolean) {
        // Typed text is kept only when asked and when exactly five fields exist. Right after
        // moChuanBi empties `oTruong`, the server or blank values are used instead.
        val cu = if (giu && oTruong.size == 5) oTruong.map { it.text.toString() } else null
        val dk = duKien
        // Priority: typed text first, then dienSan from the scheduled meeting, then five empty
        // strings. A new meeting with nothing typed gets ["", "", "", "", ""].
        val san = cu ?: dk?.let { QuyTacLichHop.dienSan(it) } ?: List(5) { "" }
        tieuDe.text = if (dk != null) "CHUẨN BỊ HỌP" else "HỌP MỚI"
        // For a scheduled meeting the subtitle shows its start time. For a new meeting it is
        // empty.
        phu.text = dk?.let { HopHienThi.gioNgay(chuoi(it, "bat_dau")) }.orEmpty()
        than.removeAllViews()

        val thongTin = theMuc("Thông tin cuộc họp")
        val nhan = listOf("Tên cuộc họp", "Địa điểm", "Chủ trì", "Thành phần", "Chương trình")
        val goiY = listOf(
            "Tên cuộc họp (bắt buộc)", "Phòng họp số 2", "Ông Nguyễn Văn A, Giám đốc",
            "Mỗi dòng một người: Bà Trần Thị B, Trưởng phòng …", "Mỗi dòng một mục",
        )
        // The field order is relied on elsewhere: index 0 becomes `oTen`, and thongTin reads
        // indexes 1 to 4. Indexes 3 and 4 are multi-line.
        oTruong = nhan.indices.map { i ->
            val o = oChu(goiY[i], san[i], nhieuDong = i >= 3)
            thongTin.addView(Ve.chu(this, nhan[i], 13f, R.color.ink, Ve.Phong.NHAN), Ve.lp(this, tren = 6, duoi = 4))
            thongTin.addView(o)
            o
        }
        oTen = oTruong[0]

        val taiLieu = theMuc("Tài liệu")
        // Tài liệu đã có trên máy chủ.
        val daCo = dk?.let { QuyTacLichHop.tenTaiLieu(it) }.orEmpty()
        daCo.forEach { taiLieu.addView(Ve.chu(this, "• $it", 14f, R.color.ink), Ve.lp(this, duoi = 4)) }
        // Iterates over a copy. The remove button edits the live list and then redraws. The label
        // is the number, or doc_id when the number is blank, followed by the summary.
        vbChon.toList().forEach { v ->
            taiLieu.addView(dongBo(chuoi(v, "so").ifBlank { chuoi(v, "doc_id") } + " · " + chuoi(v, "ty")) {
                vbChon.remove(v)
                veChuanBi(true)
            })
        }
        tepChon.toList().forEach { u ->
            taiLieu.addView(dongBo(tenTep(this, u)) {
                tepChon.remove(u)
                veChuanBi(true)
            })
        }
        // The empty message shows only when there are no server, chosen or local documents at all.
        if (daCo.isEmpty() && vbChon.isEmpty() && tepChon.isEmpty()) {
            taiLieu.addView(Ve.chu(this, "Chưa có tài liệu.", 13.5f, R.color.muted))
        }
        val hangTl = Ve.hang(this)
        // The pick button disappears at 5 documents. The click handler in taiDsChonVb checks the
        // same limit.
        if (vbChon.size < 5) {
            hangTl.addView(Ve.nut(this, "Chọn văn bản", false, R.drawable.ic_tai_lieu, 40) { moChonVb() },
                Ve.lp(this, w = 0, nang = 1f, phai = 4))
        }
        hangTl.addView(Ve.nut(this, "Thêm tệp", false, R.drawable.ic_them, 40) { chonTep.launch(arrayOf("*/*")) },
            Ve.lp(this, w = 0, nang = 1f, trai = 4))
        taiLieu.addView(hangTl, Ve.lp(this, tren = 8))

        // Save exists only for a scheduled meeting, since luu returns early without `duKien`.
        // Importing a recording is offered only for a new meeting.
        if (dk != null) {
            than.addView(Ve.nut(this, "Lưu thông tin", false, R.drawable.ic_xong, 44) { luu() }, Ve.lp(this, duoi = 8))
        }
        than.addView(Ve.nut(this, "Bắt đầu ghi", true, R.drawable.ic_mic, 52) { batDauGhi() }, Ve.lp(this, duoi = 8))
        if (dk == null) {
            than.addView(Ve.nut(this, "Nhập bản ghi có sẵn", false, R.drawable.ic_tai_ve, 44) {
                chonGhiAm.launch(arrayOf("audio/*"))
            }, Ve.lp(this, duoi = 8))
        }
        // Hidden until baoTienDo gives it non-blank text.
        nhanTienDo = Ve.chu(this, "", 13.5f, R.color.nhan_chu).also {
            it.visibility = View.GONE
            than.addView(it, Ve.lp(this, duoi = 8))
        }
        than.addView(Ve.chu(this,
            "Ghi âm cần thông báo trước với mọi người dự họp. Máy chủ chép lời dần từng đoạn 5 phút.",
            12.5f, R.color.muted))
    }

    /**
     * Adds the card to `than` right away, so sections appear in the order theMuc is called. It
     * returns the card so the caller can fill it.
     */
    private fun theMuc(tieu: String): LinearLayout {
        val t = Ve.the(this).apply { setPadding(dp(12), dp(10), dp(12), dp(12)) }
        t.addView(Ve.chu(this, tieu.uppercase(), 12f, R.color.muted, Ve.Phong.TIEU_DE).apply {
            letterSpacing = 0.08f
            isAccessibilityHeading = true
        }, Ve.lp(this, duoi = 4))
        than.addView(t, Ve.lp(this, duoi = 12))
        return t
    }

    /**
     * Multi-line fields get the multi-line input flag, at least two lines, and text anchored to
     * the top-left. Single-line fields get neither.
     */
    private fun oChu(goiY: String, gt: String, nhieuDong: Boolean) = EditText(this).apply {
        hint = goiY
        setText(gt)
        textSize = 15f
        setTextColor(Ve.mau(context, R.color.ink))
        setHintTextColor(Ve.mau(context, R.color.faint))
        background = Ve.nen(context, R.color.surface2, R.color.line, 8)
        setPadding(dp(10), dp(8), dp(10), dp(8))
        // Always text with sentence capitalisation. The conditional adds the multi-line flag or
        // adds nothing (0).
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            if (nhieuDong) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
        if (nhieuDong) {
            minLines = 2
            gravity = Gravity.TOP or Gravity.START
        }
    }

    /** Một dòng tài liệu đã chọn, kèm nút bỏ. */
    private fun dongBo(chu: String, bo: () -> Unit) = Ve.hang(this).apply {
        addView(Ve.chu(this@HopActivity, chu, 14f, R.color.ink, dong = 2), Ve.lp(this@HopActivity, w = 0, nang = 1f))
        addView(Ve.nut(this@HopActivity, "Bỏ", false, cao = 36) { bo() }, Ve.lp(this@HopActivity, w = -2, trai = 8))
        setPadding(0, dp(2), 0, dp(2))
    }

    /** Tên cuộc họp từ trích yếu văn bản: bỏ "V/v", "Về việc", "Giấy mời", "Mời dự"… ở đầu, viết hoa chữ đầu. */
    fun tenTuTrichYeu(ty: String): String {
        // Loops so that stacked prefixes are all removed. For "V/v: Giấy mời dự họp giao ban", the
        // first pass leaves "Giấy mời dự họp giao ban", the second leaves "họp giao ban", and the
        // result is "Họp giao ban".
        var t = ty.trim()
        while (true) {
            // Each match uses the prefix word plus at least one separator, so every pass shortens
            // the text and the loop ends.
            val m = DAU_TRICH_YEU.find(t) ?: break
            t = t.substring(m.value.length)
        }
        return t.trim().replaceFirstChar { it.uppercase() }
    }

    /** thong_tin từ các ô: địa điểm, chủ trì, thành phần, chương trình. */
    private fun thongTin(): JSONObject {
        // Values are read by position: 1 place, 2 chair, 3 attendees, 4 agenda. The name at index
        // 0 is sent separately as "ten".
        val o = oTruong.map { it.text.toString().trim() }
        return JSONObject()
            .put("dia_diem", o[1])
            .put("chu_tri", HopHienThi.nguoi(o[2]) ?: JSONObject.NULL)
            .put("thanh_phan", QuyTacSuaHop.dsNguoi(o[3]))
            .put("chuong_trinh", JSONArray(QuyTacSuaHop.dong(o[4])))
    }

    /** Người dự họp để đánh dấu "ai đang nói" khi ghi: chủ trì rồi thành phần. */
    private fun nguoiNoi(tt: JSONObject): List<String> {
        // Order is chair first, then attendees in list order. Names are trimmed, blanks dropped,
        // and repeats removed keeping the first occurrence.
        val ds = mutableListOf<String>()
        tt.optJSONObject("chu_tri")?.let { ds.add(chuoi(it, "ho_ten")) }
        tt.optJSONArray("thanh_phan")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { ds.add(chuoi(it, "ho_ten")) }
        }
        return ds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * Trims and collapses runs of whitespace, so "  Họp   giao ban " gives "Họp giao ban". A
     * missing field gives "".
     */
    private fun tenHop(): String = oTen?.text?.toString().orEmpty().trim().replace(Regex("\\s+"), " ")

    /**
     * Null or blank hides the label. Any other text shows it.
     */
    private fun baoTienDo(s: String?) {
        nhanTienDo?.apply {
            text = s.orEmpty()
            visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Does nothing without a scheduled meeting, and stops with a field error when the name is
     * empty.
     */
    private fun luu() {
        val dk = duKien ?: return
        val ten = tenHop()
        if (ten.isEmpty()) {
            oTen?.error = "Nhập tên cuộc họp"
            return
        }
        val b = JSONObject().put("ten", ten).put("thong_tin", thongTin())
        val app = applicationContext
        // The save runs in the lifecycle scope with the application context.
        lifecycleScope.launch { luuHopDuKien(app, dk, b) }
    }

    internal suspend fun luuHopDuKien(
        app: Context, dk: JSONObject, b: JSONObject,
    ) {
        // Posts the name and info to the meeting's own path, using its server id.
        val qua = withContext(Dispatchers.IO) {
            MayChu.hop(app, "/api/hop/${chuoi(dk, "id")}", "POST", b)
        }
        // Success needs both an ok status and a returned "hop" object. On success `duKien` becomes
        // the server's copy.
        val dkMoi = qua.json()?.optJSONObject("hop")
        if (!qua.ok || dkMoi == null) {
            Toast.makeText(app, "Chưa lưu được: " + GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show()
            return
        }
        duKien = dkMoi
        Toast.makeText(app, "Đã lưu thông tin cuộc họp", Toast.LENGTH_SHORT).show()
        TinHieu.bao()
        // Redraws only if still on the form. Passing true keeps the typed text instead of
        // overwriting it with server values.
        if (cheDo == "chuan_bi") veChuanBi(true)
    }

    // ------------------- chọn văn bản -------------------

    /** Hộp "Chọn văn bản": ô tìm (tải sau 350 ms ngừng gõ) và danh sách văn bản gợi ý. */
    private fun moChonVb() {
        // The dialog shows suggestions right away (empty query) and reloads on typing after a 350
        // ms pause.
        val app = applicationContext
        val oTim = EditText(this).apply {
            hint = "Tìm theo số hoặc trích yếu"
            setSingleLine(true)
            textSize = 15f
        }
        val ds = Ve.cot(this)
        val cot = Ve.cot(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(oTim)
            addView(ds, Ve.lp(this@HopActivity, tren = 8))
        }
        val hop = AlertDialog.Builder(this)
            .setTitle("Chọn văn bản (tối đa 5)")
            .setView(ScrollView(this).apply { addView(cot) })
            .setNegativeButton(R.string.thoi, null)
            .create()
        // Each run bumps `lanTim` and passes its value along, so only the newest search may draw
        // into the list.
        val tai = Runnable {
            val so = ++lanTim
            lifecycleScope.launch { taiDsChonVb(so, ds, app, oTim.text.toString().trim(), hop) }
        }
        oTim.addTextChangedListener(ChonVbTextWatcher(oTim, tai))
        // The dialog is shown first, then the first load runs with whatever is in the search field
        // (empty at start).
        hop.show()
        tai.run()
    }

    internal suspend fun taiDsChonVb(
        so: Int, ds: LinearLayout, app: Context, q: String, hop: AlertDialog,
    ) {
        val qua = withContext(Dispatchers.IO) {
            // The query is URL-encoded. An empty query leaves out the parameter, so the server
            // returns default suggestions.
            MayChu.hop(app, "/api/hop/vb-goi-y" + if (q.isNotEmpty()) "?q=" + Uri.encode(q) else "")
        }
        // Drops results from an older search. For example, searches 1 and 2 both run; if 1
        // finishes last it sees so = 1 ≠ lanTim = 2 and returns.
        if (so != lanTim) return
        ds.removeAllViews()
        if (!qua.ok) {
            // 404: máy chủ chưa có API gợi ý VB.
            val thongBao = if (qua.ma == 404) "Máy chủ chưa hỗ trợ — cần cập nhật máy chủ"
                           else GiaoDien.moTaLoi(qua)
            ds.addView(Ve.chu(this, thongBao, 14f, R.color.tre))
            return
        }
        val vb = qua.json()?.optJSONArray("vb") ?: JSONArray()
        if (vb.length() == 0) {
            ds.addView(Ve.chu(this, "Không thấy văn bản nào.", 14f, R.color.muted))
            return
        }
        for (i in 0 until vb.length()) {
            val d = vb.getJSONObject(i)
            @Suppress("DEPRECATION")
            val row = Ve.cot(this).apply {
                setPadding(dp(4), dp(9), dp(4), dp(9))
                foreground = Ve.gon(context, null)
            }
            // Dòng nhãn: số hiệu · ngày · giấy mời · số tệp.
            val soTep = d.optInt("so_tep_tren_may_chu")
            val nhan = StringBuilder().apply {
                append(chuoi(d, "so").ifBlank { chuoi(d, "doc_id") })
                // ngayVbNgan gets today's date for comparison. When it returns null, the date part
                // is left out.
                val ngay = QuyTacGiaoDien.ngayVbNgan(
                    chuoiHoacNull(d, "ngay_vb"), TgVN.homNay(),
                )
                if (ngay != null) append(" · $ngay")
                if (d.optBoolean("la_giay_moi")) append(" · Giấy mời")
                append(
                    when {
                        soTep > 0 -> " · $soTep tệp"
                        d.optInt("so_tep") > 0 -> " · tệp trên Drive"
                        else -> " · không có tệp"
                    },
                )
            }.toString()
            row.addView(Ve.chu(this, nhan, 12.5f, R.color.nhan_chu, Ve.Phong.SO))
            row.addView(
                Ve.chu(this, chuoi(d, "ty"), 14f, R.color.ink, dong = 3),
                Ve.lp(this, tren = 2),
            )
            // Adds the document only if its doc_id is not already chosen and fewer than 5 are
            // chosen. The dialog closes and the form redraws either way.
            row.setOnClickListener {
                // Không thêm trùng VB đã chọn; chọn tối đa 5 VB.
                if (vbChon.none { chuoi(it, "doc_id") == chuoi(d, "doc_id") } &&
                    vbChon.size < 5) vbChon.add(d)
                hop.dismiss()
                // The name check below runs on the field just redrawn, which already carries the
                // text typed before the pick.
                veChuanBi(true)
                // Ô tên còn trống thì lấy tên cuộc họp từ trích yếu.
                if (oTen?.text.isNullOrBlank()) oTen?.setText(tenTuTrichYeu(chuoi(d, "ty")))
                // The warning depends only on server-side files, so a document with files only on
                // Drive still triggers it.
                if (soTep == 0) {
                    Toast.makeText(
                        this, "VB này chưa có tệp trên máy chủ — thư ký chỉ dùng trích yếu",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            ds.addView(row)
        }
    }

    /**
     * Mỗi lần gõ vào ô tìm kiếm thì hủy lần hẹn trước rồi hẹn lại, nên chỉ tải sau 350 ms
     * ngừng gõ.
     */
    private class ChonVbTextWatcher(
        private val oTim: EditText,
        private val hen: Runnable,
    ) : TextWatcher {
        /**
         * Only afterTextChanged is used. The other two callbacks are required by TextWatcher and
         * do nothing.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Cancel first, then post again. Typing "abc" with short gaps leaves only the post
            // from "c", so one search runs 350 ms after the last key.
            oTim.removeCallbacks(hen)
            oTim.postDelayed(hen, 350L)
        }
    }

    // ------------------- bắt đầu ghi -------------------

    private fun batDauGhi() {
        // Checks run in this order: a request already in progress, an empty name, microphone
        // permission, and then the confirmation dialog.
        if (dangGui) return
        if (tenHop().isEmpty()) {
            oTen?.error = "Nhập tên cuộc họp"
            oTen?.requestFocus()
            return
        }
        // Without permission it requests it and stops. xinMic continues to the dialog if
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            xinMic.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        hoiThongBaoGhi()
    }

    /** Ghi âm phải báo trước với người dự họp (da_thong_bao_ghi_am): hỏi rồi mới ghi. */
    private fun hoiThongBaoGhi() {
        // Only the positive button starts recording. "Thôi" just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Bắt đầu ghi âm cuộc họp?")
            .setMessage("Anh đã thông báo với mọi người dự họp là cuộc họp được ghi âm để lập biên bản.")
            .setPositiveButton("Đã thông báo — ghi") { _, _ -> ghiHop() }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

    /**
     * All inputs are captured before the coroutine starts, so edits made during the network calls
     * do not change what is sent.
     */
    private fun ghiHop() {
        val ten = tenHop()
        val tt = thongTin()
        val dk = duKien
        val tep = tepChon.toList()
        val vb = vbChon.toList()
        val app = applicationContext
        // Every exit path below clears the flag again, whether it fails or succeeds.
        dangGui = true
        baoTienDo("Đang bắt đầu…")
        lifecycleScope.launch {
            val hopId: String
            // A scheduled meeting is started on the server, and sauBatDau decides from the reply
            // whether recording may begin.
            if (dk != null) {
                val dkId = chuoi(dk, "id")
                val qua = withContext(Dispatchers.IO) { batDau(app, dkId, tt) }
                val (duoc, bao) = QuyTacLichHop.sauBatDau(qua.json())
                if (!duoc) {
                    dangGui = false
                    baoTienDo(null)
                    // When sauBatDau gives a message, it is shown and the meeting's result screen
                    // is opened. With no message, the generic start error is shown.
                    if (bao != null) {
                        Toast.makeText(app, bao, Toast.LENGTH_LONG).show()
                        KetQuaHopActivity.mo(this@HopActivity, dkId)
                    } else {
                        Toast.makeText(app, "Chưa bắt đầu được: " + GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show()
                    }
                    return@launch
                }
                hopId = dkId
            } else {
                val qua = withContext(Dispatchers.IO) { taoHopMoi(app, ten, tt) }
                // The new meeting's id is read from "hop"."id". A missing id counts as failure,
                // even with an ok status.
                val id = qua.json()?.optJSONObject("hop")?.let { chuoi(it, "id") }.orEmpty()
                if (!qua.ok || id.isBlank()) {
                    dangGui = false
                    baoTienDo(null)
                    Toast.makeText(app, "Chưa tạo được cuộc họp: " + GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show()
                    return@launch
                }
                hopId = id
            }
            // Recording starts on the service before the redraw. veGhi shows the panel only if
            // KhoHop.dang returns a session, and otherwise falls back to the list.
            DichVuGhiHop.batDau(app, hopId, ten, nguoiNoi(tt))
            dangGui = false
            TinHieu.bao()
            veGhi()
            // Tài liệu gửi sau khi micro đã chạy, để không mất phần đầu cuộc họp.
            if (dk != null) guiTaiLieuDuKien(app, hopId, tep, vb) else taoVaGhiTaiLieu(app, hopId, tep, vb)
        }
    }

    /**
     * The start body comes from QuyTacLichHop.thanBatDau, built from the current info fields.
     */
    internal suspend fun batDau(app: Context, dkId: String, tt: JSONObject): MayChu.KetQua =
        MayChu.hop(app, "/api/hop/$dkId/bat-dau", "POST", QuyTacLichHop.thanBatDau(tt))

    /**
     * da_thong_bao_ghi_am is always true, because this is reached only after the confirmation
     * dialog. bat_dau is the current time.
     */
    suspend fun taoHopMoi(app: Context, ten: String, tt: JSONObject): MayChu.KetQua =
        MayChu.hop(app, "/api/hop", "POST", JSONObject()
            .put("ten", ten).put("da_thong_bao_ghi_am", true)
            .put("thong_tin", tt).put("bat_dau", TgVN.isoBayGio()))

    /**
     * Uploads documents for a scheduled meeting by using its id as the meeting id.
     */
    internal suspend fun guiTaiLieuDuKien(
        app: Context, dkId: String, tep: List<Uri>, vb: List<JSONObject>,
    ) {
        guiTaiLieu(app, dkId, tep, vb)
    }

    /**
     * Uploads documents for a newly created meeting. Both paths end in guiTaiLieu.
     */
    suspend fun taoVaGhiTaiLieu(
        app: Context,
        id: String,
        tep: List<Uri>,
        vb: List<JSONObject>,
    ) {
        guiTaiLieu(app, id, tep, vb)
    }

    /**
     * Gửi tài liệu cuộc họp vào /api/hop/{id}/tai-lieu: văn bản đã chọn (POST {vb:[…]}) và từng
     * tệp trên máy (POST thân là tệp, ?ten=). Lỗi thì báo số tài liệu chưa gửi được.
     */
    suspend fun guiTaiLieu(app: Context, hopId: String, tep: List<Uri>, vb: List<JSONObject>) {
        // With nothing to send it returns before switching to IO.
        if (tep.isEmpty() && vb.isEmpty()) return
        // The failure count covers the whole batch. The documents go in one request, so a failed
        // request counts all of them: 3 documents plus one failed file gives 4.
        val loi = withContext(Dispatchers.IO) {
            var loi = 0
            if (vb.isNotEmpty()) {
                val r = MayChu.hop(app, "/api/hop/$hopId/tai-lieu", "POST", JSONObject().put("vb", JSONArray(vb)))
                if (!r.ok) loi += vb.size
            }
            for (u in tep) {
                val ten = tenTep(app, u)
                // Each file is copied to a temporary file under its display name in the cache
                // directory before upload.
                val f = File(app.cacheDir, "hop/tai_lieu/$ten")
                f.parentFile?.mkdirs()
                val ok = try {
                    // Success needs the stream to open (non-null) and the upload to return ok. An
                    // exception is logged and counted as one failure.
                    app.contentResolver.openInputStream(u)?.use { vao -> f.outputStream().use { vao.copyTo(it) } } != null &&
                        MayChu.guiTep(app, "/api/hop/$hopId/tai-lieu?ten=" + Uri.encode(ten), "POST", f,
                            app.contentResolver.getType(u) ?: "application/octet-stream").ok
                } catch (e: Exception) {
                    NhatKy.w("hop", "gửi tài liệu $ten lỗi", e)
                    false
                }
                // The temporary copy is deleted after every attempt, whether it succeeded or not.
                f.delete()
                if (!ok) loi++
            }
            loi
        }
        // The toast shows only when something failed, and it uses the application context.
        if (loi > 0) Toast.makeText(app, "Chưa gửi được $loi tài liệu của cuộc họp", Toast.LENGTH_LONG).show()
    }

    /** Tên hiển thị của một tệp chọn từ máy (bỏ ký tự "/"). */
    private fun tenTep(c: Context, u: Uri): String {
        // Asks the provider for the display name. A failed or empty query falls back to the URI's
        // last path segment, and then to "tep".
        val ten = try {
            c.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (_: Exception) { null }
        // Keeps only the part after the last "/", so a segment like "primary:Download/a.pdf" gives
        // "a.pdf". A blank result becomes "tep".
        return (ten ?: u.lastPathSegment ?: "tep").substringAfterLast('/').ifBlank { "tep" }
    }

    // ------------------- nhập bản ghi có sẵn -------------------

    private fun nhapGhiAm(u: Uri) {
        // Same guards as starting a recording: one request at a time and a non-empty name.
        if (dangGui) return
        val ten = tenHop()
        if (ten.isEmpty()) {
            oTen?.error = "Nhập tên cuộc họp"
            Toast.makeText(this, "Nhập tên cuộc họp trước khi nhập bản ghi", Toast.LENGTH_LONG).show()
            return
        }
        val tenTep = tenTep(this, u)
        // An unknown size gives 0. The size is used only in the progress text.
        val co = try {
            contentResolver.query(u, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            } ?: 0L
        } catch (_: Exception) { 0L }
        // When the provider reports no type, the file is sent as "audio/mpeg".
        val loai = contentResolver.getType(u) ?: "audio/mpeg"
        val tt = thongTin()
        val tep = tepChon.toList()
        val vb = vbChon.toList()
        val app = applicationContext
        dangGui = true
        lifecycleScope.launch {
            // Progress arrives as a fraction. 0.3 is shown as "30% · Chép …".
            val (id, loi) = nhapTepTaiLen(app, ten, tt, TgVN.isoBayGio(), u, tenTep, co, loai, tep, vb) { phan, chu ->
                baoTienDo("${(phan * 100).toInt()}% · $chu")
            }
            dangGui = false
            // A blank id means the import failed. The second value then holds the reason.
            if (id.isBlank()) {
                baoTienDo(null)
                Toast.makeText(app, "Chưa nhập được: $loi", Toast.LENGTH_LONG).show()
                return@launch
            }
            Toast.makeText(app, "Đã nhập bản ghi — máy chủ đang chép lời", Toast.LENGTH_LONG).show()
            TinHieu.bao()
            // Opens the result screen, and the list is redrawn underneath it for when the user
            // comes back.
            KetQuaHopActivity.mo(this@HopActivity, id)
            veDanhSach()
        }
    }

    /**
     * Passes straight through to taiLenGhiAm with the same arguments.
     */
    suspend fun nhapTepTaiLen(
        app: Context,
        ten: String,
        tt: JSONObject,
        batDau: String,
        u: Uri,
        tenTep: String,
        co: Long,
        loai: String,
        tep: List<Uri>,
        vb: List<JSONObject>,
        bao: (Double, String) -> Unit,
    ): Pair<String, String> =
        taiLenGhiAm(app, ten, tt, batDau, u, tenTep, co, loai, tep, vb, bao)

    /**
     * Nhập một bản ghi có sẵn theo đúng đường của hàng chờ: tạo cuộc họp (POST /api/hop), gửi tài
     * liệu, chép tệp vào thư mục họp làm đoạn 1, xếp đoạn và kết thúc vào [KhoHop] rồi gửi qua
     * [TaiHop]; chưa gửi hết thì [TaiHopWorker] gửi tiếp khi có mạng.
     * Trả (id cuộc họp, lỗi); id rỗng = chưa nhập được.
     */
    suspend fun taiLenGhiAm(
        app: Context, ten: String, tt: JSONObject, batDau: String, u: Uri, tenTep: String,
        co: Long, loai: String, tep: List<Uri>, vb: List<JSONObject>, bao: (Double, String) -> Unit,
    ): Pair<String, String> {
        // Progress steps go 0.05, 0.15, 0.3, 0.5 and 1.0 as each stage begins.
        bao(0.05, "Tạo cuộc họp…")
        val qua = withContext(Dispatchers.IO) {
            MayChu.hop(app, "/api/hop", "POST", JSONObject()
                .put("ten", ten).put("da_thong_bao_ghi_am", true)
                .put("thong_tin", tt).put("bat_dau", batDau))
        }
        val id = qua.json()?.optJSONObject("hop")?.let { chuoi(it, "id") }.orEmpty()
        // Failure returns an empty id with the error description, before any file is touched.
        if (!qua.ok || id.isBlank()) return "" to GiaoDien.moTaLoi(qua)
        if (tep.isNotEmpty() || vb.isNotEmpty()) {
            bao(0.15, "Gửi tài liệu…")
            // Document upload failures only raise a toast inside guiTaiLieu. They do not stop the
            // import.
            guiTaiLieu(app, id, tep, vb)
        }
        bao(0.3, "Chép $tenTep (${co / 1024} KB)…")
        // The extension is lowercased from the picked name, so "ban ghi.MP3" gives "mp3". A name
        // without a dot gives "m4a".
        val duoi = tenTep.substringAfterLast('.', "").lowercase().ifBlank { "m4a" }
        // The whole recording is stored as chunk 1, named "doan_0001.<ext>" in the meeting's
        // folder.
        val f = File(KhoHop.thuMuc(app, id), String.format("doan_%04d.%s", 1, duoi))
        // Returns -1 when the copy fails, 0 when the duration cannot be read, and otherwise the
        // duration in milliseconds.
        val doDai = withContext(Dispatchers.IO) {
            val chep = try {
                app.contentResolver.openInputStream(u)?.use { vao -> f.outputStream().use { vao.copyTo(it) } } != null
            } catch (e: Exception) {
                NhatKy.w("hop", "chép bản ghi $tenTep lỗi", e)
                false
            }
            if (!chep) return@withContext -1L
            // Độ dài (ms) đọc từ tệp; không đọc được thì 0, máy chủ tự tính.
            try {
                MediaMetadataRetriever().use { r ->
                    r.setDataSource(f.path)
                    r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                }
            } catch (_: Exception) { 0L }
        }
        // A failed copy removes any partial file and reports that the file could not be read.
        if (doDai < 0) {
            f.delete()
            return "" to "Không đọc được tệp ghi âm"
        }
        bao(0.5, "Gửi bản ghi lên máy chủ…")
        // Queues chunk 1 (starting at 0, lasting doDai), then the end entry, then tries to send
        // everything. The result is true only when everything was sent.
        val sach = withContext(Dispatchers.IO) {
            KhoHop.themDoan(app, KhoHop.DoanCho(id, 1, f.path, 0L, doDai, loai))
            KhoHop.themKetThuc(app, KhoHop.KetThucCho(id, 1, null))
            TaiHop.guiHet(app)
        }
        // Anything left over is handed to TaiHopWorker. The meeting id is still returned, so the
        // import counts as done.
        if (!sach) TaiHopWorker.xep(app)
        bao(1.0, if (sach) "Đã gửi" else "Sẽ gửi tiếp khi có mạng")
        return id to ""
    }

    // ------------------- đang ghi -------------------

    /** Khung đang ghi: thời gian, mức âm, tạm dừng/ghi tiếp, đánh dấu, ai đang nói, kết thúc. */
    private fun veGhi() {
        // Without a stored session there is nothing to show, so it goes back to the list.
        val d = KhoHop.dang(this)
        if (d == null) {
            veDanhSach()
            return
        }
        cheDo = "dang_hop"
        // App bị dừng giữa buổi mà dịch vụ không chạy: chạy lại để ghi tiếp.
        DichVuGhiHop.tiepTuc(this)
        tieuDe.text = "ĐANG GHI HỌP"
        phu.text = d.ten
        than.removeAllViews()

        val the = Ve.the(this).apply { setPadding(dp(16), dp(14), dp(16), dp(14)) }
        the.addView(Ve.chu(this, d.ten, 17f, R.color.ink, Ve.Phong.THAN_DAM, dong = 3))
        // Starts from the stored elapsed time until the first status update arrives.
        val gio = Ve.chu(this, TgGhi.dinhDang(d.daGhiMs), 40f, R.color.nhan_chu, Ve.Phong.SO)
        the.addView(gio, Ve.lp(this, tren = 8))
        // The bar runs from 0 to 60. Below, level + 60 is clamped to that range: -20 shows 40, -75
        // shows 0, and 5 shows 60.
        val muc = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 60 }
        the.addView(muc, Ve.lp(this, tren = 4))
        val tinh = Ve.chu(this, "Đang mở micro…", 13.5f, R.color.muted)
        the.addView(tinh, Ve.lp(this, tren = 6))
        than.addView(the, Ve.lp(this, duoi = 12))

        val hang = Ve.hang(this)
        val nutDung = Ve.nut(this, "Tạm dừng", false, R.drawable.ic_dong_ho, 48) {
            // Sends the opposite of the current pause state. With no status yet, null != true is
            // true, so the press pauses.
            DichVuGhiHop.tamDung(this, DichVuGhiHop.trangThai.value?.tamDung != true)
        }
        hang.addView(nutDung, Ve.lp(this, w = 0, nang = 1f, phai = 4))
        hang.addView(Ve.nut(this, "Đánh dấu", false, R.drawable.ic_them, 48) {
            DichVuGhiHop.danhDau(this, "danh_dau", null)
            // The toast quotes the clock as currently shown on screen.
            Toast.makeText(this, "Đã đánh dấu lúc ${gio.text}", Toast.LENGTH_SHORT).show()
        }, Ve.lp(this, w = 0, nang = 1f, trai = 4))
        than.addView(hang, Ve.lp(this, duoi = 12))

        // The speaker panel appears only when the session has names. Each button records a
        // "nguoi_noi" mark with that name.
        if (d.nguoiNoi.isNotEmpty()) {
            val ai = Ve.the(this).apply { setPadding(dp(12), dp(10), dp(12), dp(10)) }
            ai.addView(Ve.chu(this, "AI ĐANG NÓI · chạm khi đổi người", 12f, R.color.muted, Ve.Phong.TIEU_DE))
            d.nguoiNoi.forEach { n ->
                ai.addView(Ve.nut(this, n, false, R.drawable.ic_nguoi, 40) {
                    DichVuGhiHop.danhDau(this, "nguoi_noi", n)
                }, Ve.lp(this, tren = 6))
            }
            than.addView(ai, Ve.lp(this, duoi = 12))
        }
        than.addView(Ve.nut(this, "Kết thúc họp", true, R.drawable.ic_xong, 52) { hoiKetThuc(d.hopId) })
        val cho = Ve.chu(this, "", 12.5f, R.color.muted)
        than.addView(cho, Ve.lp(this, tren = 8))

        // The closure holds this frame's views, which is why every other frame sets veDangHop to
        // null. With no status yet, only the waiting-chunk line updates.
        veDangHop = {
            DichVuGhiHop.trangThai.value?.let { t ->
                gio.text = TgGhi.dinhDang(t.daGhiMs)
                muc.progress = (t.muc + 60f).toInt().coerceIn(0, 60)
                // An error message takes priority over both the paused text and the recording
                // text, and it also sets the colour.
                tinh.text = t.loi ?: if (t.tamDung) "Tạm dừng — khoảng này không vào bản ghi" else "Đang ghi"
                tinh.setTextColor(Ve.mau(this, when {
                    t.loi != null -> R.color.tre
                    t.tamDung -> R.color.dang
                    else -> R.color.xong
                }))
                nutDung.text = if (t.tamDung) "Ghi tiếp" else "Tạm dừng"
            }
            val n = KhoHop.soDoanCho(this, d.hopId)
            cho.text = if (n > 0) "$n đoạn đang chờ gửi lên máy chủ" else ""
        }
        // Draws once right away instead of waiting for the next status emission.
        veDangHop?.invoke()
    }

    /** Hỏi biên bản đã thông qua tại cuộc họp chưa (ba lựa chọn) rồi kết thúc buổi ghi. */
    private fun hoiKetThuc(hopId: String) {
        // The three buttons map to true, false and null for whether the minutes were approved.
        AlertDialog.Builder(this)
            .setTitle("Kết thúc cuộc họp?")
            .setMessage("Biên bản đã được thông qua tại cuộc họp chưa?")
            .setPositiveButton("Đã thông qua") { _, _ -> ketThuc(hopId, true) }
            .setNegativeButton("Chưa thông qua") { _, _ -> ketThuc(hopId, false) }
            .setNeutralButton("Chưa rõ") { _, _ -> ketThuc(hopId, null) }
            .show()
    }

    /**
     * Clears veDangHop before leaving the frame, opens the result screen, and redraws the list
     * underneath it.
     */
    private fun ketThuc(hopId: String, thongQua: Boolean?) {
        DichVuGhiHop.ketThuc(this, thongQua)
        veDangHop = null
        Toast.makeText(this, "Đã kết thúc — máy chủ chép nốt phần cuối rồi lập biên bản", Toast.LENGTH_LONG).show()
        KetQuaHopActivity.mo(this, hopId)
        veDanhSach()
    }

    companion object {
        private const val EXTRA_ID = "hop_id"

        /** Đầu trích yếu không thuộc tên cuộc họp. */
        private val DAU_TRICH_YEU = Regex("""^(V/v|Về việc|Giấy mời( dự)?|Mời( dự)?)[\s:.,-]+""", RegexOption.IGNORE_CASE)

        /** Mở danh sách cuộc họp. */
        fun mo(c: Context) = c.startActivity(Intent(c, HopActivity::class.java))

        /** Mở thẳng khung chuẩn bị cuộc họp dự kiến [id]. */
        fun moDuKien(c: Context, id: String) =
            c.startActivity(Intent(c, HopActivity::class.java).putExtra(EXTRA_ID, id))
    }
}
