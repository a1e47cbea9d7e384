/*
 * Shows one drafted command: the copy cached by KhoLenh is drawn first, then a fresh load runs on
 * an IO coroutine, and ve() redraws every section from the fields l, loi and cauHinh. Approve,
 * request changes, cancel, submit and drop-queue each follow the same pattern. Each one sets
 * dangGui and calls KhoLenh off the main thread. It then passes the result to sauGui, or redraws,
 * and reloads the list. Reloads go through tai, which dangTai limits to one at a time, and they
 * also fire on each TinHieu.luong signal while the screen is started. The hanh_dong extra is
 * cleared by the first load that completes and is acted on only if that load produced a command.
 */
package vn.elmemex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dự thảo thư ký soạn cho một lệnh: xem tệp, ảnh trình, duyệt / yêu cầu sửa / hủy, trình lên
 * iOffice, gửi thêm yêu cầu làm tiếp. Extra "lenh_id" (trống → lệnh mặc định), "hanh_dong"
 * ("trinh" mở hộp trình, "lam_tiep" mở ô làm tiếp), "uu_tien_trinh" (ưu tiên lệnh đang trình).
 */
class DuThaoActivity : AppCompatActivity() {

    /** Mã lệnh đang xem; trống thì lần tải đầu chọn lệnh mặc định. */
    private var id = ""
    /**
     * Read from the intent. It matters only when no id is given, where it is passed to
     * QuyTacTrinh.chonMacDinh to pick the default command.
     */
    private var uuTienTrinh = false
    /** Đang gửi quyết định/trình/bỏ hàng đợi: tín hiệu làm mới bị bỏ qua. */
    private var dangGui = false
    /**
     * True while tai's coroutine runs, so a second tai call returns at once instead of starting a
     * parallel load. It is reset in a finally block, so a load that throws does not block later
     * reloads.
     */
    private var dangTai = false
    /** Hành động mở sẵn, làm một lần sau lần tải đầu. */
    private var hanhDong: String? = null

    /**
     * The command on screen, null until the cache or a load supplies one. Loads overwrite it only
     * with a non-null result, so a failed reload keeps the previous copy visible.
     */
    private var l: LenhXuLy? = null
    /**
     * Last load error, replaced by every completed load and null on success. ve() shows it as the
     * hint only when l is null.
     */
    private var loi: String? = null
    /**
     * Starts as TAT until the stored settings are read in onCreate. It is refreshed by every load
     * and again before each approval dialog.
     */
    private var cauHinh: CauHinhTrinh = CauHinhTrinh.TAT

    /**
     * Released in onDestroy through ketThuc. Its nghe callback feeds recognised speech both to the
     * follow-up field and, through the lambda below, to HopTrinh.
     */
    private val chinhTa = ChinhTa(this)
    /**
     * Built on first use, which happens after onCreate. It shares chinhTa.nghe so the dialog uses
     * the same voice input as this screen.
     */
    private val hopTrinh by lazy { HopTrinh(this) { nhac, khiCo -> chinhTa.nghe(nhac, khiCo) } }

    private lateinit var keo: SwipeRefreshLayout
    private lateinit var tvTieuDe: TextView
    private lateinit var tvTrangThai: TextView
    private lateinit var tvHuongDan: TextView
    private lateinit var tvLoi: TextView
    private lateinit var khYeuCau: View
    private lateinit var tvYeuCau: TextView
    private lateinit var tvYKien: TextView
    private lateinit var khTomTat: View
    private lateinit var tvTomTat: TextView
    private lateinit var btnNghe: Button
    private lateinit var khTep: View
    private lateinit var dsTep: LinearLayout
    private lateinit var khTrinh: View
    private lateinit var tvTrinhNhan: TextView
    private lateinit var tvTrinhChiTiet: TextView
    private lateinit var cuonAnh: View
    private lateinit var dsAnh: LinearLayout
    private lateinit var khungHangCho: View
    private lateinit var tvHangDoi: TextView
    private lateinit var dsHangDoi: LinearLayout
    private lateinit var btnBoHangDoi: Button
    private lateinit var khLamTiep: View
    private lateinit var edLamTiep: EditText
    private lateinit var tvLoiLamTiep: TextView
    private lateinit var btnGuiLamTiep: Button
    private lateinit var btnDuyet: Button
    private lateinit var btnSua: Button
    private lateinit var btnHuy: Button
    private lateinit var btnMoViec: Button
    private lateinit var khNhatKy: View
    private lateinit var dsNhatKy: LinearLayout

    private fun dp(v: Int) = Ve.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XemMay.apTuIntent(this, intent)
        // A missing or blank lenh_id leaves id empty, which makes taiDuLieu pick a default
        // command.
        id = intent.getStringExtra("lenh_id").orEmpty().trim()
        uuTienTrinh = intent.getBooleanExtra(ThongBao.EXTRA_UU_TIEN_TRINH, false)
        // Chỉ ở lần tạo đầu; màn tạo lại (xoay màn) thì không mở lại hộp.
        hanhDong = if (savedInstanceState == null) intent.getStringExtra("hanh_dong") else null

        setContentView(R.layout.activity_du_thao)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))
        findViewById<View>(R.id.btnQuayLai).setOnClickListener { finish() }

        keo = findViewById(R.id.keo)
        tvTieuDe = findViewById(R.id.tvTieuDe); tvTrangThai = findViewById(R.id.tvTrangThai)
        tvHuongDan = findViewById(R.id.tvHuongDan); tvLoi = findViewById(R.id.tvLoi)
        khYeuCau = findViewById(R.id.khYeuCau); tvYeuCau = findViewById(R.id.tvYeuCau); tvYKien = findViewById(R.id.tvYKien)
        khTomTat = findViewById(R.id.khTomTat); tvTomTat = findViewById(R.id.tvTomTat); btnNghe = findViewById(R.id.btnNghe)
        khTep = findViewById(R.id.khTep); dsTep = findViewById(R.id.dsTep)
        khTrinh = findViewById(R.id.khTrinh); tvTrinhNhan = findViewById(R.id.tvTrinhNhan)
        tvTrinhChiTiet = findViewById(R.id.tvTrinhChiTiet); cuonAnh = findViewById(R.id.cuonAnh); dsAnh = findViewById(R.id.dsAnh)
        khungHangCho = findViewById(R.id.khungHangCho); tvHangDoi = findViewById(R.id.tvHangDoi)
        dsHangDoi = findViewById(R.id.dsHangDoi); btnBoHangDoi = findViewById(R.id.btnBoHangDoi)
        khLamTiep = findViewById(R.id.khLamTiep); edLamTiep = findViewById(R.id.edLamTiep)
        tvLoiLamTiep = findViewById(R.id.tvLoiLamTiep); btnGuiLamTiep = findViewById(R.id.btnGuiLamTiep)
        btnDuyet = findViewById(R.id.btnDuyet); btnSua = findViewById(R.id.btnSua); btnHuy = findViewById(R.id.btnHuy)
        btnMoViec = findViewById(R.id.btnMoViec)
        khNhatKy = findViewById(R.id.khNhatKy); dsNhatKy = findViewById(R.id.dsNhatKy)

        // A manual pull is a visible load: it shows the spinner and may show an error toast.
        keo.setOnRefreshListener { tai(false) }
        btnDuyet.setOnClickListener { hoiDuyet() }
        btnSua.setOnClickListener { hoiSua() }
        btnHuy.setOnClickListener { guiQuyetDinh("huy", null) }
        btnBoHangDoi.setOnClickListener { boHangDoi() }
        btnGuiLamTiep.setOnClickListener { guiLamTiep() }
        findViewById<View>(R.id.btnNoiLamTiep).setOnClickListener {
            // Recognised text either fills a blank field with its first letter capitalised or is
            // appended after one space. For example, existing "Thêm bảng" plus "và hình" gives
            // "Thêm bảng và hình". The cursor is then moved to the end.
            chinhTa.nghe("Nói yêu cầu làm tiếp") { cau ->
                val co = edLamTiep.text.toString().trimEnd()
                edLamTiep.setText(if (co.isBlank()) cau.replaceFirstChar { it.uppercase() } else "$co $cau")
                edLamTiep.setSelection(edLamTiep.text.length)
            }
        }
        btnNghe.setOnClickListener { nghe() }
        btnMoViec.setOnClickListener {
            // Only a non-blank maViec opens the task screen; ve() also hides the button in that
            // case.
            l?.maViec?.takeIf { it.isNotBlank() }?.let {
                startActivity(Intent(this, ViecActivity::class.java).putExtra(ViecActivity.EXTRA_MA, it))
            }
        }

        // Hiện ngay bản đã lưu, rồi tải mới.
        if (id.isNotBlank()) l = KhoLenh.motDaLuu(this, id)
        cauHinh = KhoLenh.cauHinhTrinhDaLuu(this)
        // Draws the cached copy, or the loading text, before the background load started on the
        // next line replaces it.
        ve()
        tai(false)
        // repeatOnLifecycle cancels the collection when the screen stops and restarts it on the
        // next start, so signals are only handled while STARTED.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { langNgheLuong() } }
    }

    override fun onDestroy() {
        // Voice input is shut down before the activity finishes being destroyed.
        chinhTa.ketThuc()
        super.onDestroy()
    }

    /**
     * Suspends for as long as the flow runs; signals during a send are ignored.
     */
    // Signals arriving during a send are dropped, not deferred.
    private suspend fun langNgheLuong(): Nothing =
        TinHieu.luong.collect { if (!dangGui) tai(true) }

    /** Tải lại lệnh và cấu hình trình; [im] = true thì không hiện vòng tải, không báo lỗi. */
    private fun tai(im: Boolean) {
        // Lần tải đang chạy sẽ tắt vòng tải khi xong.
        if (dangTai) return
        // Set before the coroutine is launched, so a call arriving immediately after this one is
        // already rejected.
        dangTai = true
        // Silent loads never turn the spinner on, but the finally below still turns it off.
        if (!im) keo.isRefreshing = true
        // The IO work receives the application context rather than the activity.
        val app = applicationContext
        lifecycleScope.launch {
            // The finally resets dangTai and the spinner even when taiDuLieu throws. In that case
            // the exception propagates and none of the fields below are updated.
            val (moi, loiMoi, ch) = try { withContext(Dispatchers.IO) { taiDuLieu(app) } }
                finally { dangTai = false; keo.isRefreshing = false }
            // id follows the loaded command, so a default pick becomes the id used by later
            // reloads and by khoaDoc.
            if (moi != null) { l = moi; id = moi.id }
            loi = loiMoi
            cauHinh = ch
            ve()
            // Lỗi khi đã có bản lưu: vẫn hiện bản lưu, chỉ báo lỗi.
            if (!im && moi != null && loiMoi != null)
                Toast.makeText(this@DuThaoActivity, loiMoi, Toast.LENGTH_LONG).show()
            // The action is taken and cleared before it is used, so it runs at most once even if
            // later loads succeed.
            val hd = hanhDong
            hanhDong = null
            // "trinh" runs the same flow as the main button. "lam_tiep" focuses the field and
            // opens the keyboard only if ve() made the follow-up box visible.
            if (moi != null) when (hd) {
                "trinh" -> hoiDuyet()
                "lam_tiep" -> if (khLamTiep.visibility == View.VISIBLE) {
                    edLamTiep.requestFocus()
                    getSystemService(InputMethodManager::class.java)?.showSoftInput(edLamTiep, 0)
                }
            }
        }
    }

    /**
     * Runs on IO. Without an id, it first refreshes the list through KhoLenh.taiDs, keeping that
     * error, then picks from the stored list. For example, an empty id with an empty stored list
     * returns (null, the list error or "Chưa có dự thảo nào", settings). The settings are fetched
     * on every path.
     */
    private suspend fun taiDuLieu(app: Context): Triple<LenhXuLy?, String?, CauHinhTrinh> {
        // A local copy; the field is only changed on the main thread, in tai.
        var id = this.id
        var loiDs: String? = null
        if (id.isBlank()) {           // chưa có id → chọn mặc định
            loiDs = KhoLenh.taiDs(app)
            id = QuyTacTrinh.chonMacDinh(KhoLenh.dsDaLuu(app), uuTienTrinh)?.id.orEmpty()
        }
        val (l, loi) = if (id.isBlank()) null to (loiDs ?: "Chưa có dự thảo nào")
        else KhoLenh.taiMot(app, id)
        return Triple(l, loi, KhoLenh.cauHinhTrinh(app))
    }

    /** PDF lên đầu, rồi Word, rồi tệp khác. */
    private class ThuTuTep : Comparator<TepLenh> {
        /**
         * Ranks are PDF 0, laWord 1 and other 2; a file with both flags counts as PDF. Files of
         * equal rank compare as 0, and sortedWith is stable, so files of one kind keep their
         * original order.
         */
        override fun compare(o: TepLenh, o2: TepLenh): Int =
            compareValues(
                if (o.laPdf) 0 else if (o.laWord) 1 else 2,
                if (o2.laPdf) 0 else if (o2.laWord) 1 else 2,
            )
    }

    // ─── vẽ ─────────────────────────────────────────────────────────────────

    private fun ve() {
        val lc = l
        // Every optional section is hidden first, and each is shown again below only if its data
        // is present, so a redraw never leaves a section from older data visible.
        for (v in listOf(tvTrangThai, khYeuCau, khTomTat, khTep, khTrinh, khungHangCho, khLamTiep,
                btnDuyet, btnSua, btnHuy, btnMoViec, khNhatKy, tvLoi))
            v.visibility = View.GONE
        // With no command, only the title and hint are set: the hint is the load error, or a
        // loading text when there is no error.
        if (lc == null) {
            tvTieuDe.text = "Dự thảo"
            tvHuongDan.text = loi ?: "Đang tải…"
            return
        }
        // Blank parts are dropped before joining. For example, soVb "12/TTr" with a blank tenViec
        // gives "12/TTr"; if both are blank the title falls back to "Dự thảo".
        tvTieuDe.text = listOf(lc.soVb, lc.tenViec).filter { it.isNotBlank() }.joinToString(" · ")
            .ifBlank { "Dự thảo" }
        tvTrangThai.visibility = View.VISIBLE
        GiaoDien.datNhan(tvTrangThai, QuyTacTrinh.nhanDay(lc, cauHinh), GiaoDien.mauLenh(this, lc.mau))
        tvHuongDan.text = QuyTacTrinh.huongDan(lc, cauHinh.trinhDuoc).orEmpty()
        hien(tvLoi, lc.loi.isNotBlank()); tvLoi.text = lc.loi

        hien(khYeuCau, lc.yeuCau.isNotBlank() || lc.yKien.isNotBlank())
        tvYeuCau.text = lc.yeuCau
        hien(tvYKien, lc.yKien.isNotBlank()); tvYKien.text = "Ý kiến: ${lc.yKien}"
        hien(khTomTat, lc.tomTat.isNotBlank()); tvTomTat.text = lc.tomTat
        // The label follows whether DocTo is reading this screen's key, so it stays correct across
        // redraws and recreation.
        datNutNghe(DocTo.dangDocCau(khoaDoc()))

        // Tệp: PDF → Word → khác.
        dsTep.removeAllViews()
        hien(khTep, lc.tep.isNotEmpty())
        for (t in lc.tep.sortedWith(ThuTuTep())) {
            val phu = listOf(QuyTacNgheVb.loaiNgan(t.ten, t.loai), QuyTacNgheVb.dungLuong(t.kichThuoc))
                .filter { it.isNotBlank() }.joinToString(" · ")
            // Each row shows the short name, or "Tệp n" for a nameless file, then the type and
            // size with blank parts left out.
            dsTep.addView(Ve.chu(this, "${QuyTacNgheVb.tenGon(t.ten.ifBlank { "Tệp ${t.stt}" })} · $phu", 15f, R.color.nhan_chu).apply {
                setPadding(0, dp(10), 0, dp(10))
                setOnClickListener { bamTep(t) }
            })
        }

        veTrinh(lc)
        veHangDoi(lc)
        hien(khLamTiep, QuyTacLamTiep.hienO(lc.trangThai))

        // Nút: chính (duyệt / trình / thử trình lại) + sửa + hủy theo trạng thái.
        val nut = QuyTacLenh.nutHopLe(lc.trangThai)
        val chinh = QuyTacTrinh.nutChinh(lc, cauHinh.trinhDuoc)
        hien(btnDuyet, chinh != null); btnDuyet.text = chinh?.chu.orEmpty()
        hien(btnSua, QuyTacLenh.Nut.SUA in nut)
        btnSua.text = if (lc.trangThai == QuyTacLenh.LOI) "Soạn lại" else "Yêu cầu sửa"
        hien(btnHuy, QuyTacLenh.Nut.HUY in nut)
        hien(btnMoViec, !lc.maViec.isNullOrBlank())
        // Send buttons are disabled while dangGui is true. Callers set dangGui and then call ve(),
        // so the buttons grey out before the request starts.
        for (b in listOf(btnDuyet, btnSua, btnHuy, btnBoHangDoi, btnGuiLamTiep)) b.isEnabled = !dangGui

        dsNhatKy.removeAllViews()
        hien(khNhatKy, lc.nhatKy.isNotEmpty())
        for (n in lc.nhatKy) {
            // Times are shortened relative to today. A null time or blank author is left out, and
            // a line with neither is just the action text.
            val gio = QuyTacLenh.gioNgan(n.luc, TgVN.homNay())
            val dong = listOfNotNull(gio, n.ai.takeIf { it.isNotBlank() }).joinToString(" · ")
            dsNhatKy.addView(Ve.chu(this, if (dong.isBlank()) n.viec else "$dong — ${n.viec}", 13f, R.color.muted).apply {
                setPadding(0, dp(3), 0, dp(3))
            })
        }
    }

    private fun hien(v: View, co: Boolean) { v.visibility = if (co) View.VISIBLE else View.GONE }

    /** Thông tin trình: bước, người nhận, ý kiến, dự thảo VB đi, bước đã làm, ảnh. */
    private fun veTrinh(lc: LenhXuLy) {
        val t = lc.trinh
        hien(khTrinh, t != null)
        // Thumbnails are cleared before the null check, so images from a previous command do not
        // stay on screen.
        dsAnh.removeAllViews()
        if (t == null) return
        val buoc = QuyTacTrinh.tenBuoc(lc, cauHinh)
        // A blank step name falls back to a fixed label. For example, step "A" and person "B"
        // gives "A → B", and a blank person gives just "A".
        tvTrinhNhan.text = listOf(buoc.ifBlank { "Trình iOffice" }, t.nguoi).filter { it.isNotBlank() }.joinToString(" → ")
        // Each detail line appears only when its value is present, so the block may be empty and
        // is then hidden below.
        tvTrinhChiTiet.text = listOfNotNull(
            t.yKienTrinh.takeIf { it.isNotBlank() }?.let { "Ý kiến trình: $it" },
            t.docIdVbDi.takeIf { it.isNotBlank() }?.let { "Dự thảo VB đi số $it" },
            t.buocDaLam.takeIf { it.isNotEmpty() }?.let { ds -> "Đã làm: " + ds.joinToString(", ") { QuyTacTrinh.tenBuocDaLam(it) } },
            QuyTacLenh.gioNgan(t.luc, TgVN.homNay())?.let { "Lúc $it" },
        ).joinToString("\n")
        hien(tvTrinhChiTiet, tvTrinhChiTiet.text.isNotBlank())
        hien(cuonAnh, t.anh.isNotEmpty())
        val app = applicationContext
        // Thumbnails are square, 96dp per side, and the same pixel size is used as the decode
        // target width.
        val rong = dp(96)
        for (a in t.anh) {
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = Ve.nen(context, R.color.surface2, R.color.line, 6)
                contentDescription = a.ten.ifBlank { "Ảnh trình ${a.stt}" }
                setOnClickListener { moAnh(a) }
            }
            dsAnh.addView(iv, LinearLayout.LayoutParams(rong, rong).apply { marginEnd = dp(8) })
            // Each thumbnail loads in its own coroutine. If the download or the decode fails, the
            // ImageView keeps only its background.
            lifecycleScope.launch {
                val bm = withContext(Dispatchers.IO) { veAnhBitmap(app, lc, a, this@DuThaoActivity, rong) }
                if (bm != null) iv.setImageBitmap(bm)
            }
        }
    }

    /** Hàng đợi làm tiếp trên máy chủ + yêu cầu còn chờ gửi trên máy. */
    private fun veHangDoi(lc: LenhXuLy) {
        // Pending local sends are counted from KhoThaoTac, so the box also shows when the server
        // queue is empty but sends are waiting. The drop button, however, needs a server queue.
        val choGui = KhoThaoTac.lamTiepCho(this, lc.id).size
        hien(khungHangCho, lc.hangDoi.isNotEmpty() || choGui > 0)
        hien(btnBoHangDoi, lc.hangDoi.isNotEmpty())
        tvHangDoi.text = "Hàng đợi làm tiếp (${lc.hangDoi.size})"
        dsHangDoi.removeAllViews()
        val homNay = TgVN.homNay()
        // Queue entries are numbered from 1.
        lc.hangDoi.forEachIndexed { i, m ->
            dsHangDoi.addView(Ve.chu(this, QuyTacLamTiep.dong(i + 1, m, homNay), 14f, R.color.ink).apply {
                setPadding(0, dp(4), 0, dp(4))
            })
        }
        if (choGui > 0) dsHangDoi.addView(Ve.chu(this, "$choGui yêu cầu chờ gửi (tự gửi khi có mạng)", 13f, R.color.muted))
    }

    /**
     * The key contains id, so it changes when a default pick sets id after the first load.
     */
    private fun khoaDoc() = "du_thao_$id"

    private fun datNutNghe(dang: Boolean) {
        btnNghe.text = if (dang) "Dừng" else "Nghe"
    }

    /** Nghe tóm tắt dự thảo; bấm lần nữa khi đang đọc thì dừng. */
    private fun nghe() {
        // Tapping while this screen's text is being read stops it instead of starting a new
        // reading.
        if (DocTo.dangDocCau(khoaDoc())) { DocTo.dung(); datNutNghe(false); return }
        val lc = l ?: return
        datNutNghe(true)
        // The completion callback can arrive after the screen is destroyed, which is why
        // isDestroyed is checked.
        DocTo.docTheoDoi(this, lc.tomTat, khoaDoc()) {
            if (!isDestroyed) datNutNghe(false)
        }
    }

    // ─── tệp + ảnh ──────────────────────────────────────────────────────────

    private fun bamTep(t: TepLenh) {
        val lc = l ?: return
        val app = applicationContext
        // The dialog cannot be dismissed by the user, which blocks further taps until the download
        // ends.
        val hop = MaterialAlertDialogBuilder(this).setMessage("Đang tải tệp…").setCancelable(false).show()
        lifecycleScope.launch { moTep(hop, t, lc, app) }
    }

    private suspend fun moTep(hop: AlertDialog, t: TepLenh, l: LenhXuLy, app: Context) {
        // The dialog is dismissed in a finally block, so it closes even when the download throws;
        // errors from dismiss itself are swallowed.
        val (file, mime, loi) = try { withContext(Dispatchers.IO) { taiTepNen(app, l, t) } }
            finally { try { hop.dismiss() } catch (_: Exception) {} }
        if (file == null) {
            Toast.makeText(this, "Chưa tải được tệp: ${loi.ifBlank { "lỗi mạng" }}",
                Toast.LENGTH_LONG).show(); return
        }
        when {
            // The file opens in the in-app PDF viewer if laPdf is set, the MIME type mentions pdf,
            // or batDauBangPdf(file) is true.
            t.laPdf || mime.contains("pdf", ignoreCase = true) || batDauBangPdf(file) ->
                startActivity(Intent(this, XemPdfActivity::class.java)
                    .putExtra("duong_dan", file.absolutePath)
                    .putExtra("tieu_de", "Dự thảo ${l.soVb.ifBlank { t.ten }}"))
            else -> try {
                // Parameters after ";" are dropped; for example, "text/plain; charset=utf-8"
                // becomes "text/plain".
                var m = mime.substringBefore(';').trim()
                // An empty or generic type is replaced by the type for the file extension. Failing
                // that, laWord files get the docx type and all others get octet-stream.
                if (m.isBlank() || m == "application/octet-stream")
                    m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        file.extension.lowercase()) ?: when {
                        t.laWord -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        else -> "application/octet-stream"
                    }
                // The authority must match the one the FileProvider is declared with. The read
                // grant lets the receiving app open the content URI.
                val uri = FileProvider.getUriForFile(this, "$packageName.tep", file)
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, m).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "Máy chưa có app mở tệp Word (cài Microsoft Word hoặc WPS)",
                    Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                NhatKy.w("lenh", "mở tệp dự thảo bằng app ngoài lỗi", e)
                Toast.makeText(this, "Không mở được tệp: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns the downloaded file or null, the server MIME type, and an error text.
     */
    private suspend fun taiTepNen(app: Context, l: LenhXuLy, t: TepLenh): Triple<File?, String, String> = KhoLenh.taiTep(app, l, t)

    /** Tải ảnh về rồi giải mã thu nhỏ theo bề rộng. */
    private suspend fun veAnhBitmap(app: Context, l: LenhXuLy, a: AnhTrinh, vt: DuThaoActivity, rong: Int): Bitmap? =
        KhoLenh.taiAnh(app, l, a).first?.let { vt.giaiMaNho(it, rong) }

    /** Giải mã ảnh thu nhỏ sao cho bề rộng không dưới [rong] quá 2 lần; lỗi → null. */
    private fun giaiMaNho(f: File, rong: Int): Bitmap? = try {
        val kich = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the bounds are read here. If that fails, outWidth is -1, so the loop below never
        // runs.
        BitmapFactory.decodeFile(f.absolutePath, kich)
        var mau = 1
        // The largest power of two that keeps the width at least rong. For width 1000 and rong 96:
        // 500, 250 and 125 pass, but 62 fails, so mau is 8 and the decoded width is 125.
        while (kich.outWidth / (mau * 2) >= rong) mau *= 2
        // decodeFile returns null if the file cannot be decoded, and that null is passed on to
        // callers.
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = mau })
    } catch (e: Exception) {
        NhatKy.w("lenh", "giải mã ảnh ${f.name} lỗi", e)
        null
    }

    /** Mở một ảnh trình cỡ lớn trong hộp thoại. */
    private fun moAnh(a: AnhTrinh) {
        val lc = l ?: return
        val app = applicationContext
        lifecycleScope.launch {
            // The download and the decode are separate IO steps; the decode runs only if a file
            // came back.
            val (f, loiAnh) = withContext(Dispatchers.IO) { duThaoMoAnh(app, lc, a) }
            val bm = f?.let { withContext(Dispatchers.IO) { duThaoMoAnhBm(it) } }
            // A null here means either the download or the decode failed. With no download error
            // text, the toast falls back to "ảnh hỏng".
            if (bm == null) {
                Toast.makeText(this@DuThaoActivity, "Chưa mở được ảnh: ${loiAnh.orEmpty().ifBlank { "ảnh hỏng" }}",
                    Toast.LENGTH_LONG).show()
                return@launch
            }
            MaterialAlertDialogBuilder(this@DuThaoActivity)
                .setTitle(a.ten.ifBlank { "Ảnh trình ${a.stt}" })
                .setView(ImageView(this@DuThaoActivity).apply { adjustViewBounds = true; setImageBitmap(bm) })
                .setPositiveButton(R.string.dong, null)
                .show()
        }
    }

    private suspend fun duThaoMoAnh(
        app: Context,
        l: LenhXuLy,
        a: AnhTrinh,
    ): Pair<File?, String?> = KhoLenh.taiAnh(app, l, a)

    /**
     * 1600 is the minimum width for the large view. For example, a 4000px wide image decodes at
     * 2000, because 1000 is below 1600.
     */
    private suspend fun duThaoMoAnhBm(f: File): Bitmap? =
        giaiMaNho(f, 1600)

    // ─── duyệt / sửa / hủy / trình ──────────────────────────────────────────

    /**
     * Nút chính và hanh_dong "trinh": lấy lại cấu hình trình rồi mở hộp theo
     * [QuyTacTrinh.hopKhiNoi].
     */
    private fun hoiDuyet() {
        val app = applicationContext
        lifecycleScope.launch {
            // Settings are fetched again on every tap, so the dialog uses the server's current
            // switch rather than the last load.
            val ch = withContext(Dispatchers.IO) { duThaoHoiDuyetCh(app) }
            cauHinh = ch
            // l is read after the fetch, so a reload that finished in the meantime is used.
            val lc = l ?: return@launch
            val canKiem = QuyTacTrinh.canKiemIOffice(lc)
            when (QuyTacTrinh.hopKhiNoi(lc, ch.trinhDuoc)) {
                // This mode either approves only, through khiChiDuyet, or sends approval and
                // submission together, with daKiem false.
                QuyTacTrinh.Hop.DUYET_VA_TRINH ->
                    hopTrinh.mo(lc, ch, HopTrinh.CheDo.DUYET_VA_TRINH, null,
                        khiChiDuyet = { guiQuyetDinh("duyet", null) }, canKiem = canKiem) { y, _ ->
                        guiTrinh(y, kemDuyet = true, daKiem = false)
                    }
                // The same canKiem value goes to the dialog and, as daKiem, to the send.
                QuyTacTrinh.Hop.TRINH ->
                    hopTrinh.mo(lc, ch, HopTrinh.CheDo.TRINH, canKiem = canKiem) { y, _ ->
                        guiTrinh(y, kemDuyet = false, daKiem = canKiem)
                    }
                QuyTacTrinh.Hop.THU_LAI ->
                    hopTrinh.mo(lc, ch, HopTrinh.CheDo.THU_LAI, canKiem = canKiem) { y, _ ->
                        guiTrinh(y, kemDuyet = false, daKiem = canKiem)
                    }
                // When submission is off, a state that can be approved is still approved directly.
                // Otherwise the settings' lyDo, or a default reason, is shown.
                QuyTacTrinh.Hop.CHUA_BAT ->
                    if (QuyTacLenh.duocDuyet(lc.trangThai)) guiQuyetDinh("duyet", null)
                    else Toast.makeText(this@DuThaoActivity,
                        ch.lyDo.ifBlank { "Bước trình iOffice chưa bật (quản trị bật ở máy chủ và trạm máy tính)" },
                        Toast.LENGTH_LONG).show()
                QuyTacTrinh.Hop.KHONG_TRINH_DUOC ->
                    Toast.makeText(this@DuThaoActivity, "Lệnh «${lc.nhan}» chưa trình được", Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun duThaoHoiDuyetCh(app: Context): CauHinhTrinh =
        KhoLenh.cauHinhTrinh(app)

    /** Yêu cầu sửa (chờ duyệt: kèm ý kiến) hoặc soạn lại (lỗi). */
    private fun hoiSua() {
        val lc = l ?: return
        // States that take no comment get a plain confirmation and send "sua" with no text.
        if (!QuyTacLenh.canYKien(lc.trangThai)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Thư ký soạn lại dự thảo?")
                .setPositiveButton("Soạn lại") { _, _ -> guiQuyetDinh("sua", null) }
                .setNegativeButton(R.string.thoi, null)
                .show()
            return
        }
        val ed = EditText(this).apply {
            hint = "Cần sửa gì — thư ký soạn lại theo ý kiến"
            minLines = 2
        }
        val khung = LinearLayout(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(ed, LinearLayout.LayoutParams(-1, -2))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Yêu cầu sửa")
            .setView(khung)
            .setPositiveButton("Gửi") { _, _ -> guiQuyetDinh("sua", ed.text.toString().trim().ifBlank { null }) }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

    /** Gửi quyết định duyet / sua / huy, rồi tải lại danh sách. */
    private fun guiQuyetDinh(qd: String, yKien: String?) {
        // Nothing is sent when no command is shown or a send is already running.
        val lc = l ?: return
        if (dangGui) return
        // ve() runs right after dangGui is set, so the buttons are disabled before the coroutine
        // starts.
        dangGui = true; ve()
        val app = applicationContext
        lifecycleScope.launch {
            val kq = try {
                // The list reload runs in the same IO block, only after the decision returns
                // normally, and its error is ignored. The finally clears dangGui even if the send
                // throws.
                withContext(Dispatchers.IO) { duThaoGuiQuyetDinhKq(app, lc, qd, yKien).also { duThaoTaiDs(app) } }
            } finally { dangGui = false }
            sauGui(kq, when (qd) {
                "duyet" -> "Đã duyệt"
                "sua" -> "Đã gửi yêu cầu sửa — thư ký soạn lại"
                "huy" -> "Đã hủy lệnh"
                else -> "Đã gửi"
            })
        }
    }

    /** Trình (hoặc duyệt kèm trình), rồi tải lại danh sách. */
    private fun guiTrinh(y: YeuCauTrinh, kemDuyet: Boolean, daKiem: Boolean) {
        val lc = l ?: return
        if (dangGui) return
        dangGui = true; ve()
        val app = applicationContext
        lifecycleScope.launch {
            val kq = try {
                // The same ordering applies: send, then reload the list, then clear dangGui in the
                // finally.
                withContext(Dispatchers.IO) { duThaoGuiTrinhKq(kemDuyet, app, lc, y, daKiem).also { duThaoTaiDs(app) } }
            } finally { dangGui = false }
            sauGui(kq, if (kemDuyet) "Đã duyệt và gửi trình — thư ký trình trên iOffice" else "Đã gửi trình — thư ký trình trên iOffice")
        }
    }

    /** Lệnh máy chủ trả về thay bản đang xem; lỗi thì báo. */
    private fun sauGui(kq: KhoLenh.KetQuaGui, xong: String) {
        // A command returned by the server replaces l directly; without one, a silent reload
        // follows at the end.
        kq.lenh?.let { l = it }
        // An error takes precedence. Otherwise a skipped submission is appended; for example, "Đã
        // duyệt" with trinhBoQua "X" gives "Đã duyệt — chưa trình: X".
        val bao = kq.loi ?: if (kq.trinhBoQua.isNotBlank()) "$xong — chưa trình: ${kq.trinhBoQua}" else xong
        Toast.makeText(this, bao, Toast.LENGTH_LONG).show()
        // Redrawing after dangGui has been cleared re-enables the send buttons.
        ve()
        if (kq.lenh == null) tai(true)
    }

    private suspend fun duThaoGuiQuyetDinhKq(
        app: Context,
        l: LenhXuLy,
        quyetDinh: String,
        yKien: String?,
    ): KhoLenh.KetQuaGui = KhoLenh.quyetDinh(app, l.id, quyetDinh, yKien)

    private suspend fun duThaoGuiTrinhKq(
        kemDuyet: Boolean,
        app: Context,
        l: LenhXuLy,
        y: YeuCauTrinh,
        daKiem: Boolean,
    ): KhoLenh.KetQuaGui =
        if (kemDuyet) {
            // Approval with submission goes through quyetDinh with the request y; daKiem is not
            // used on this path.
            KhoLenh.quyetDinh(app, l.id, "duyet", null, y)
        } else {
            KhoLenh.trinh(app, l.id, y, daKiem)
        }

    /**
     * Suspends on KhoLenh.taiDs and returns its string without change (null = OK).
     */
    private suspend fun duThaoTaiDs(app: Context): String? =
        KhoLenh.taiDs(app)

    // ─── làm tiếp ───────────────────────────────────────────────────────────

    private fun guiLamTiep() {
        val lc = l ?: return
        val y = edLamTiep.text.toString().trim()
        // The text is checked against the current queue length. A non-null message blocks sending
        // and is shown under the field, while null hides that message.
        val loiKiem = QuyTacLamTiep.kiemYKien(y, lc.hangDoi.size)
        tvLoiLamTiep.text = loiKiem.orEmpty()
        hien(tvLoiLamTiep, loiKiem != null)
        if (loiKiem != null) return
        // The operation is built on the main thread from the values read above, before the
        // coroutine starts.
        val t = ThaoTac.lamTiep(lc.id, lc.maViec, y)
        val app = applicationContext
        lifecycleScope.launch {
            // An exception while queueing is logged and shown; the field keeps its text in that
            // case.
            try { duThaoGuiLamTiep(app, lc, y, t) } catch (e: Exception) {
                NhatKy.w("lenh", "xếp yêu cầu làm tiếp lỗi", e)
                Toast.makeText(this@DuThaoActivity, "Chưa gửi được: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Gửi thêm yêu cầu làm tiếp: xếp thao tác vào hàng đợi đồng bộ rồi xoá ô nhập. */
    private suspend fun duThaoGuiLamTiep(
        app: Context,
        l: LenhXuLy,
        y: String,
        t: ThaoTac,
    ) {
        // The operation is queued through DongBoOpWorker, so reaching the next line means it was
        // queued, not delivered.
        withContext(Dispatchers.IO) { duThaoGuiLamTiepXep(app, t) }
        // The log keeps only the first 80 characters of the request.
        NhatKy.i(
            "lenh",
            "gửi thêm yêu cầu lệnh ${l.id}: ${y.take(80)}",
        )
        edLamTiep.setText("")
        // Redrawing refreshes the queue box, which counts pending sends from KhoThaoTac.
        ve()
        Toast.makeText(
            this,
            "Đã gửi — thư ký làm tiếp sau khi soạn xong (tự gửi khi có mạng)",
            Toast.LENGTH_LONG,
        ).show()
    }

    private fun duThaoGuiLamTiepXep(app: Context, t: ThaoTac) {
        DongBoOpWorker.xep(app, t)
    }

    /** Bỏ hàng đợi làm tiếp của lệnh, báo kết quả rồi tải lại danh sách. */
    private fun boHangDoi() {
        val lc = l ?: return
        if (dangGui) return
        // ve() right after setting dangGui disables the send buttons for the duration of the
        // request.
        dangGui = true; ve()
        val app = applicationContext
        lifecycleScope.launch {
            // On success p is set; otherwise loiBo holds the error text. The finally clears
            // dangGui either way.
            val (p, loiBo) = try { withContext(Dispatchers.IO) { duThaoBoHangDoiHuy(app, lc) } }
                finally { dangGui = false }
            p?.lenh?.let { l = it }
            // A successful reply is reported through QuyTacLamTiep.cauBao; otherwise the error is
            // shown, which is empty if there was none.
            Toast.makeText(this@DuThaoActivity, p?.let { QuyTacLamTiep.cauBao(it) } ?: loiBo.orEmpty(),
                Toast.LENGTH_LONG).show()
            ve()
            // The list is refreshed after the redraw. A silent reload follows only when the server
            // returned no command, and tai skips it if a load is already running.
            withContext(Dispatchers.IO) { duThaoTaiDs(app) }
            if (p?.lenh == null) tai(true)
        }
    }

    private suspend fun duThaoBoHangDoiHuy(
        app: Context,
        l: LenhXuLy,
    ): Pair<QuyTacLamTiep.PhanHoi?, String?> = KhoLenh.huyHangDoi(app, l.id)
}
