/*
 * Builds the settings screen as collapsible sections, each drawn by its own ve* method from stored
 * settings into texts, visibility and a summary chip. onViewCreated binds every view and wires the
 * click handlers, then draws everything with veHet, applies any section opening that was requested
 * early, and starts redrawing the connection section on each TinHieu signal while the view is
 * STARTED. User actions launch coroutines that run storage or network work on Dispatchers.IO, show
 * a Toast with the application context, and redraw only if the view still exists. Shared flags
 * such as dangCapNhat, dangDangXuat and the read-aloud test state stop repeated actions and steer
 * what the ve* methods show.
 */
package vn.elmemex.app

import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.DayOfWeek
import kotlin.jvm.internal.Ref

/** Trang Cài đặt: các khối gập Tài khoản, Kết nối, Bản quyền, Nhắc, Lịch, Quyền, AI, Cập nhật, Nâng cao. */
class CaiDatFragment : Fragment(R.layout.fragment_cai_dat), MainActivity.ManHinh {

    /** Một khối gập: hàng đầu (chạm để mở/gập), thân, mũi tên và chip tóm tắt. */
    enum class Khoi(val dau: Int, val than: Int, val mui: Int, val chip: Int) {
        /**
         * Each entry holds four view ids that must exist in fragment_cai_dat: tapping the header
         * toggles the body, the arrow is rotated 90 degrees while open, and the chip receives the
         * one-line summary written by chip().
         */
        TAI_KHOAN(R.id.dauTaiKhoan, R.id.thanTaiKhoan, R.id.muiTaiKhoan, R.id.chipTaiKhoan),
        KET_NOI(R.id.dauKetNoi, R.id.thanKetNoi, R.id.muiKetNoi, R.id.chipKetNoi),
        BAN_QUYEN(R.id.dauBanQuyen, R.id.thanBanQuyen, R.id.muiBanQuyen, R.id.chipBanQuyen),
        NHAC(R.id.dauNhac, R.id.thanNhac, R.id.muiNhac, R.id.chipNhac),
        LICH(R.id.dauLich, R.id.thanLich, R.id.muiLich, R.id.chipLich),
        QUYEN(R.id.dauQuyen, R.id.thanQuyen, R.id.muiQuyen, R.id.chipQuyen),
        AI(R.id.dauAi, R.id.thanAi, R.id.muiAi, R.id.chipAi),
        CAP_NHAT(R.id.dauCapNhat, R.id.thanCapNhat, R.id.muiCapNhat, R.id.chipCapNhat),
        NANG_CAO(R.id.dauNangCao, R.id.thanNangCao, R.id.muiNangCao, R.id.chipNangCao),
    }

    // Tài khoản
    private lateinit var tvTaiKhoan: TextView
    /**
     * All lateinit views are assigned in onViewCreated; touching one before that throws, which is
     * why the ve* methods first return when view is null.
     */
    private lateinit var btnDangNhap: View
    private lateinit var btnDangXuat: View
    private lateinit var btnLayMaDatLai: View
    private lateinit var tvMaDatLai: TextView
    // Kết nối
    private lateinit var tvTrangThaiGhep: TextView
    private lateinit var tvHienDien: TextView
    private lateinit var tvLyDoMayTinh: TextView
    private lateinit var khungHangCho: View
    private lateinit var tvHangDoi: TextView
    private lateinit var dsHangDoi: LinearLayout
    // Bản quyền
    private lateinit var tvBqTrangThai: TextView
    private lateinit var tvBqLoi: TextView
    private lateinit var edTriThuc: EditText
    // Nhắc
    private lateinit var tvLoiNhac: TextView
    private lateinit var swDocTo: CompoundButton
    private lateinit var tvGiong: TextView
    private lateinit var tvTrangThaiDoc: TextView
    private lateinit var dsChanDoan: LinearLayout
    private lateinit var tvHop: TextView
    private lateinit var tvNguyenTacIm: TextView
    private lateinit var btnYlTu: TextView
    private lateinit var btnYlDen: TextView
    private lateinit var swChuNhat: CompoundButton
    // Lịch
    private lateinit var swLich: CompoundButton
    private lateinit var tvTrangThaiLich: TextView
    private lateinit var btnQuyenLich: View
    // Quyền
    private lateinit var tvThongBao: TextView
    private lateinit var tvMic: TextView
    private lateinit var tvHenGio: TextView
    private lateinit var tvPin: TextView
    // AI
    private lateinit var khoiAi: View
    private lateinit var tvMoHinh: TextView
    // Cập nhật
    private lateinit var tvBanApp: TextView
    /**
     * Not private, unlike the other views; taiVaCaiLoi posts download progress onto tvCapNhat from
     * the CapNhatApp callback.
     */
    lateinit var btnKiemCapNhat: TextView
    lateinit var tvCapNhat: TextView
    // Nâng cao
    private lateinit var khNhatKy: View
    private lateinit var dsNhatKy: TextView

    /** Đang hỏi bản mới hoặc đang tải bản mới: khóa nút kiểm. */
    var dangCapNhat = false
    /**
     * Set when logout is confirmed and cleared in xuLyDangXuat once GhepMay.dangXuat returns;
     * while true, the confirm handler ignores further taps and veTaiKhoan keeps the logout button
     * disabled.
     */
    var dangDangXuat = false
    /** Mã đặt lại mật khẩu web vừa lấy; null = chưa lấy hoặc đã đăng xuất. */
    var maDatLai: MaDatLai? = null
    /** Khối được yêu cầu mở trước khi view dựng xong. */
    private var khoiCanMo: Khoi? = null
    /** Kiểm đọc to: kết quả kiểm bộ đọc (null = chưa kiểm), trạng thái câu đọc thử, đang kiểm. */
    private var ketQuaTts: QuyTacDocTo.Tts? = null
    /**
     * cauThu is null before any test, "dang" while the test sentence is spoken, "xong" when it
     * finished, otherwise DocTo.ketCuc or null when that is blank.
     */
    private var cauThu: String? = null
    private var dangKiem = false
    /** Xin quyền micro; xong thì vẽ lại hàng quyền. */
    private val xinMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (view != null) veQuyen() }

    /**
     * Order matters: views are bound first, handlers attached, then veHet draws every section, a
     * pending khoiCanMo is opened (it needs the views), and finally the signal listener starts.
     */
    override fun onViewCreated(v: View, b: Bundle?) {
        tvTaiKhoan = v.findViewById(R.id.tvTaiKhoan)
        btnDangNhap = v.findViewById(R.id.btnDangNhap)
        btnDangXuat = v.findViewById(R.id.btnDangXuat)
        btnLayMaDatLai = v.findViewById(R.id.btnLayMaDatLai)
        tvMaDatLai = v.findViewById(R.id.tvMaDatLai)
        tvTrangThaiGhep = v.findViewById(R.id.tvTrangThaiGhep)
        tvHienDien = v.findViewById(R.id.tvHienDien)
        tvLyDoMayTinh = v.findViewById(R.id.tvLyDoMayTinh)
        khungHangCho = v.findViewById(R.id.khungHangCho)
        tvHangDoi = v.findViewById(R.id.tvHangDoi)
        dsHangDoi = v.findViewById(R.id.dsHangDoi)
        tvBqTrangThai = v.findViewById(R.id.tvBqTrangThai)
        tvBqLoi = v.findViewById(R.id.tvBqLoi)
        edTriThuc = v.findViewById(R.id.edTriThuc)
        tvLoiNhac = v.findViewById(R.id.tvLoiNhac)
        swDocTo = v.findViewById(R.id.swDocTo)
        tvGiong = v.findViewById(R.id.tvGiong)
        tvTrangThaiDoc = v.findViewById(R.id.tvTrangThaiDoc)
        dsChanDoan = v.findViewById(R.id.dsChanDoan)
        tvHop = v.findViewById(R.id.tvHop)
        tvNguyenTacIm = v.findViewById(R.id.tvNguyenTacIm)
        btnYlTu = v.findViewById(R.id.btnYlTu)
        btnYlDen = v.findViewById(R.id.btnYlDen)
        swChuNhat = v.findViewById(R.id.swChuNhat)
        swLich = v.findViewById(R.id.swLich)
        tvTrangThaiLich = v.findViewById(R.id.tvTrangThaiLich)
        btnQuyenLich = v.findViewById(R.id.btnQuyenLich)
        tvThongBao = v.findViewById(R.id.tvThongBao)
        tvMic = v.findViewById(R.id.tvMic)
        tvHenGio = v.findViewById(R.id.tvHenGio)
        tvPin = v.findViewById(R.id.tvPin)
        khoiAi = v.findViewById(R.id.khoiAi)
        tvMoHinh = v.findViewById(R.id.tvMoHinh)
        tvBanApp = v.findViewById(R.id.tvBanApp)
        btnKiemCapNhat = v.findViewById(R.id.btnKiemCapNhat)
        tvCapNhat = v.findViewById(R.id.tvCapNhat)
        khNhatKy = v.findViewById(R.id.khNhatKy)
        dsNhatKy = v.findViewById(R.id.dsNhatKy)
        // Handlers capture the application context, so work that outlives the view still has a
        // context for storage and Toasts.
        val app = v.context.applicationContext

        // Open state is read from the body's visibility rather than kept in a field, so a tap
        // flips just that section and leaves the others as they are.
        for (k in Khoi.values()) v.findViewById<View>(k.dau).setOnClickListener {
            datMo(k, !v.findViewById<View>(k.than).isVisible)
        }

        // ── Tài khoản
        btnDangNhap.setOnClickListener { (activity as? MainActivity)?.moDangNhap() }
        // Logout needs confirmation because the message warns that locally stored tasks, reminders
        // and unsent actions are deleted.
        btnDangXuat.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Đăng xuất")
                .setMessage("Đăng xuất khỏi máy này? Việc, lời nhắc và thao tác chưa gửi lưu trên máy sẽ bị xoá.")
                .setPositiveButton("Đăng xuất") { _, _ ->
                    if (dangDangXuat) return@setPositiveButton
                    // The flag and the disabled button are set before launching, so a second
                    // confirm while the first logout is running does nothing.
                    dangDangXuat = true; btnDangXuat.isEnabled = false
                    // Uses the fragment's lifecycleScope, not the view's, so logout continues if
                    // the view is destroyed; xuLyDangXuat checks view before redrawing.
                    lifecycleScope.launch { xuLyDangXuat(app) }
                }
                .setNegativeButton(R.string.thoi, null).show()
        }
        // layMaDatLai disables this button itself and re-enables it when the request finishes.
        btnLayMaDatLai.setOnClickListener { layMaDatLai(app) }

        // ── Kết nối
        v.findViewById<View>(R.id.btnBoHangDoi).setOnClickListener { chonBoHangCho(KhoThaoTac.dangDung(app)) }

        // ── Bản quyền
        edTriThuc.setText(if (BanQuyen.triThucRieng(app)) BanQuyen.triThuc(app) else "")
        edTriThuc.hint = BanQuyen.TRI_THUC_MAC_DINH
        v.findViewById<View>(R.id.btnLuuTriThuc).setOnClickListener {
            // After saving, the field is refilled from storage so it shows what was stored rather
            // than what was typed.
            BanQuyen.datTriThuc(app, edTriThuc.text.toString())
            edTriThuc.setText(if (BanQuyen.triThucRieng(app)) BanQuyen.triThuc(app) else "")
            Toast.makeText(app, "Máy chủ bản quyền: ${BanQuyen.triThuc(app)}", Toast.LENGTH_SHORT).show()
        }
        v.findViewById<View>(R.id.btnTriThucMacDinh).setOnClickListener {
            // Passing null returns to the default server; the field is cleared so the hint shows
            // again.
            BanQuyen.datTriThuc(app, null); edTriThuc.setText("")
            Toast.makeText(app, "Về máy chủ bản quyền mặc định", Toast.LENGTH_SHORT).show()
        }
        v.findViewById<View>(R.id.btnKiemBq).setOnClickListener {
            lifecycleScope.launch {
                // loiKiemBanQuyen returns null on success; the Toast then shows the description of
                // BanQuyen.danhGia instead of an error.
                val loi = withContext(Dispatchers.IO) { loiKiemBanQuyen(app) }
                Toast.makeText(app, loi ?: ("Bản quyền: " + QuyTacBanQuyen.moTa(BanQuyen.danhGia(app))),
                    Toast.LENGTH_LONG).show()
                if (view != null) veBanQuyen()
            }
        }
        v.findViewById<View>(R.id.btnGiaHan).setOnClickListener {
            // The callback redraws the licence section only if the view still exists.
            GiaHan.batDau(requireActivity() as AppCompatActivity) { if (view != null) veBanQuyen() }
        }

        // ── Nhắc
        v.findViewById<View>(R.id.btnTaiNhac).setOnClickListener { lifecycleScope.launch { taiNhacNen(app) } }
        // A click listener, not a change listener, so veNhac setting isChecked from storage does
        // not save again.
        swDocTo.setOnClickListener { CaiDat.datDocTo(app, swDocTo.isChecked); veDoc() }
        v.findViewById<View>(R.id.hangGiong).setOnClickListener { docThu(app) }
        v.findViewById<View>(R.id.btnDocThu).setOnClickListener { docThu(app) }
        // Chế độ họp: bật tới 1, 2 hoặc 3 giờ nữa, hoặc tắt.
        for ((id, gio) in listOf(R.id.btnHop1 to 1, R.id.btnHop2 to 2, R.id.btnHop3 to 3, R.id.btnHopTat to 0))
            v.findViewById<View>(id).setOnClickListener {
                // Example: tapping the 2-hour button at time T stores T + 7_200_000 ms; the off
                // button stores 0L.
                CaiDat.datHopDen(app, if (gio == 0) 0L else System.currentTimeMillis() + gio * 3_600_000L); veNhac()
            }
        // Both time buttons share chonGioYenLang; tu selects which end of the quiet window is
        // edited.
        btnYlTu.setOnClickListener { chonGioYenLang(app, tu = true) }
        btnYlDen.setOnClickListener { chonGioYenLang(app, tu = false) }
        // Redraws via veNhac so the rule sentence gains or loses the Sunday clause.
        swChuNhat.setOnClickListener { CaiDat.datYenLangChuNhat(app, swChuNhat.isChecked); veNhac() }

        // ── Lịch: bấm công tắc (không nghe đổi trạng thái, để veLich đặt lại không kích hoạt)
        swLich.setOnClickListener { if (swLich.isChecked) batLich(app) else tatLich(app) }
        // The same permission request used by the calendar pick button when permission is missing.
        btnQuyenLich.setOnClickListener { (activity as? MainActivity)?.xinQuyenLich() }
        v.findViewById<View>(R.id.btnChonLich).setOnClickListener {
            // Without calendar permission the button asks for it instead of listing; the list
            // coroutine uses the view's scope so it is cancelled with the view.
            if (!LichGoogle.coQuyen(app)) (activity as? MainActivity)?.xinQuyenLich()
            else viewLifecycleOwner.lifecycleScope.launch { chonLich(app) }
        }
        // dongBoLichNgay toasts start and result and redraws the calendar section.
        v.findViewById<View>(R.id.btnDongBoLich).setOnClickListener { dongBoLichNgay() }

        // ── Quyền: mở đúng màn cài đặt của máy
        v.findViewById<View>(R.id.hangThongBao).setOnClickListener { SanSang.sua(requireActivity(), SanSang.Loai.THONG_BAO) }
        // Micro: lần đầu xin quyền; đã hỏi rồi thì mở trang cài đặt của app.
        v.findViewById<View>(R.id.hangMic).setOnClickListener {
            // The first tap stores the asked flag before requesting, so every later tap opens the
            // app's system details page instead of requesting again.
            if (!CaiDat.daHoiMic(app)) { CaiDat.datDaHoiMic(app); xinMic.launch(android.Manifest.permission.RECORD_AUDIO) }
            else mo(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")))
        }
        // Alarm and battery rows both hand over to SanSang.sua with their own kind.
        v.findViewById<View>(R.id.hangHenGio).setOnClickListener { SanSang.sua(requireActivity(), SanSang.Loai.HEN_GIO) }
        v.findViewById<View>(R.id.hangPin).setOnClickListener { SanSang.sua(requireActivity(), SanSang.Loai.PIN) }

        // ── AI
        v.findViewById<View>(R.id.hangMoHinh).setOnClickListener { chonMoHinh(app) }

        // ── Cập nhật
        btnKiemCapNhat.setOnClickListener { kiemCapNhat() }

        // ── Nâng cao
        v.findViewById<View>(R.id.btnNhatKy).setOnClickListener { lifecycleScope.launch { xemNhatKy(app) } }

        veHet()
        // khoiCanMo is cleared first, and moKhoi now finds a view, so it opens and scrolls instead
        // of storing the request again.
        khoiCanMo?.let { khoiCanMo = null; moKhoi(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle restarts the collection each time the view reaches STARTED and
            // cancels it when it stops.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { langNgheTinHieu() }
        }
    }

    /**
     * Called through MainActivity.ManHinh when this screen is shown; it redraws everything only
     * when the view exists.
     */
    override fun khiHien() {
        if (view != null) veHet()
    }

    /**
     * onResume runs after returning from system settings, so permission rows are refreshed; hidden
     * fragments skip it and redraw through khiHien.
     */
    override fun onResume() {
        super.onResume()
        // Quay lại từ màn cài đặt của máy: quyền có thể đã đổi.
        if (!isHidden) veQuyen()
    }

    /** Mở một khối (gập các khối khác không đổi) và cuộn tới nó. */
    fun moKhoi(k: Khoi) {
        // Without a view the request is kept in khoiCanMo, replacing any earlier one, and
        // onViewCreated opens it.
        val v = view ?: run { khoiCanMo = k; return }
        datMo(k, true)
        // The header's parent is taken as the section frame and its top is the scroll target; the
        // root view must be a ScrollView for the cast below.
        val khung = v.findViewById<View>(k.dau).parent as View
        (v as ScrollView).post { v.smoothScrollTo(0, khung.top) }
    }

    /**
     * Does nothing without a view; the arrow turns 90 degrees when open and back to 0 when closed.
     */
    private fun datMo(k: Khoi, mo: Boolean) {
        val v = view ?: return
        v.findViewById<View>(k.than).isVisible = mo
        v.findViewById<View>(k.mui).rotation = if (mo) 90f else 0f
    }

    /**
     * Does nothing when the view is gone or the chip id is not found.
     */
    private fun chip(k: Khoi, s: String) {
        view?.findViewById<TextView>(k.chip)?.text = s
    }

    /** Vẽ lại mọi khối. */
    fun veHet() {
        // Each ve* method also checks the view itself, so they can be called alone from callbacks.
        if (view == null) return
        veTaiKhoan(); veGhep(); veBanQuyen(); veNhac(); veLich(); veQuyen(); veAi(); veCapNhat()
        val app = requireContext().applicationContext
        // Hiện diện máy tính trên Kênh: tải nền rồi vẽ lại phần ghép.
        if (CaiDat.daCauHinh(app)) lifecycleScope.launch {
            withContext(Dispatchers.IO) { taiHienDienKenh(app) }
            if (view != null) veGhep()
        }
    }

    // ───────────── Tài khoản

    private fun veTaiKhoan() {
        val c = view?.context ?: return
        val daGhep = CaiDat.daCauHinh(c)
        // Without pairing the line says not logged in; otherwise QuyTacTaiKhoan.dongTaiKhoan
        // builds it from the guest flag and login name.
        tvTaiKhoan.text = if (!daGhep) "Chưa đăng nhập" else QuyTacTaiKhoan.dongTaiKhoan(CaiDat.khach(c), CaiDat.tenDangNhap(c))
        // Login stays visible when an auth error is stored, so an expired session can sign in
        // again while still paired.
        btnDangNhap.isVisible = !daGhep || CaiDat.loiXacThuc(c)
        btnDangXuat.isVisible = daGhep
        btnDangXuat.isEnabled = !dangDangXuat
        // Hidden once layMaDatLai has stored the server-not-supported flag.
        btnLayMaDatLai.isVisible = daGhep && !MaDatLai.khongHoTro(c)
        val m = maDatLai
        tvMaDatLai.isVisible = m != null
        // listOfNotNull drops the expiry line when hetHan is null and the login-name line when the
        // list is empty, so the box can show just the code.
        if (m != null) tvMaDatLai.text = listOfNotNull(
            "Mã đặt lại mật khẩu web: ${MaDatLai.hienThi(m.ma)}",
            m.hetHan?.let { "Hết hạn ${QuyTacBanQuyen.hienThoiDiem(it)}" },
            m.tenDangNhap.takeIf { it.isNotEmpty() }?.let { "Tên đăng nhập: ${it.joinToString(", ")}" },
        ).joinToString("\n")
        // Chip priority: not logged in, then session expired, then logged in.
        chip(Khoi.TAI_KHOAN, if (!daGhep) "Chưa đăng nhập" else if (CaiDat.loiXacThuc(c)) "Hết phiên" else "Đã đăng nhập")
    }

    /** Lấy mã 6 số để đặt lại mật khẩu trên cổng web. */
    private fun layMaDatLai(app: Context) {
        // The button stays disabled until the request ends; it is re-enabled only if the view
        // still exists.
        btnLayMaDatLai.isEnabled = false
        lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { layKetQuaMaDatLai(app) }
            val j = qua.json()
            // The body is parsed only on success; a null from tuJson falls through to the error
            // branches.
            val m = if (qua.ok) MaDatLai.tuJson(j) else null
            when {
                m != null -> maDatLai = m
                // This branch stores a persistent flag, which from now on hides the reset button
                // in veTaiKhoan.
                MaDatLai.mayChuChuaCo(qua.ma, j) -> {
                    MaDatLai.datKhongHoTro(app, true)
                    Toast.makeText(app, "Máy chủ chưa hỗ trợ đặt lại mật khẩu web", Toast.LENGTH_LONG).show()
                }
                MaDatLai.chuaCoTaiKhoan(qua.ma, j) ->
                    Toast.makeText(app, "Tài khoản chưa có mật khẩu web", Toast.LENGTH_LONG).show()
                else -> Toast.makeText(app, MaDatLai.thongDiepLoi(j)?.ifBlank { null } ?: GiaoDien.moTaLoi(qua),
                    Toast.LENGTH_LONG).show()
            }
            if (view != null) { btnLayMaDatLai.isEnabled = true; veTaiKhoan() }
        }
    }

    /** Đăng xuất qua GhepMay trên luồng IO; báo người dùng máy chủ đã xác nhận hay chưa. */
    internal suspend fun xuLyDangXuat(app: Context) {
        // GhepMay.dangXuat returns true when the server confirmed revocation; the local logout
        // happens either way, only the message differs.
        val daThuHoi = withContext(Dispatchers.IO) { GhepMay.dangXuat(app) }
        // Both are cleared whatever the result, so the button is usable again and no old reset
        // code remains.
        dangDangXuat = false
        maDatLai = null
        Toast.makeText(
            app,
            if (daThuHoi) "Đã đăng xuất"
            else "Đã đăng xuất trên máy (máy chủ chưa xác nhận — khóa cũ hết hiệu lực khi quản trị thu hồi)",
            Toast.LENGTH_LONG,
        ).show()
        // View đã gỡ thì không vẽ lại.
        if (view != null) veHet() // hiện lại trạng thái khóa
        // Về Hôm nay rồi mở ngay màn Đăng nhập.
        (activity as? MainActivity)?.apply {
            // Switching tab first, then opening login, leaves the Today tab under the login
            // screen.
            chonTab("hom_nay")
            moDangNhap()
        }
    }

    // ───────────── Kết nối: ghép máy, máy tính trên Kênh, hàng chờ thao tác

    fun veGhep() {
        val c = view?.context ?: return
        tvTrangThaiGhep.text = when {
            // Status priority: not paired, then expired session, then the server address.
            !CaiDat.daCauHinh(c) -> getString(R.string.chua_ghep_may_dong)
            CaiDat.loiXacThuc(c) -> "Phiên đăng nhập hết hiệu lực — đăng nhập lại"
            else -> "Máy chủ: ${CaiDat.mayChu(c)}"
        }
        tvHienDien.text = KenhAWord.dongHienDien(c)
        // The reason line is shown only when lyDoKhongGuiTram returns a text for the saved
        // presence.
        val lyDo = QuyTacKenh.lyDoKhongGuiTram(KenhAWord.hienDienDaLuu(c))
        tvLyDoMayTinh.isVisible = lyDo != null
        tvLyDoMayTinh.text = lyDo
        // The queue frame is hidden when nothing is pending; the list is rebuilt from scratch on
        // each redraw.
        val cho = KhoThaoTac.dangDung(c)
        khungHangCho.isVisible = cho.isNotEmpty()
        tvHangDoi.text = QuyTacHangCho.canhBao(cho.size)
        dsHangDoi.removeAllViews()
        for (t in cho) {
            val moTa = QuyTacHangCho.moTa(t, DongBoOpWorker.tenViec(c, t.maViec))
            // The last error, when non-blank, is added on its own line below the description.
            dsHangDoi.addView(Ve.chu(c, moTa + (t.loiCuoi?.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: ""),
                14f, R.color.ink).apply {
                minHeight = Ve.dp(c, 48)
                background = Ve.gon(c, null)
                contentDescription = "$moTa. Chạm để gửi lại"
                // Chạm một dòng: gửi lại thao tác đó (cùng các thao tác sau của cùng việc).
                setOnClickListener { lifecycleScope.launch { thuLaiHangCho(c.applicationContext, t.id) } }
            }, Ve.lp(c, tren = 6))
        }
        // Chip priority: not paired, then the pending count, for example "3 chờ gửi", then paired.
        chip(Khoi.KET_NOI, when {
            !CaiDat.daCauHinh(c) -> getString(R.string.chua_ghep_may)
            cho.isNotEmpty() -> "${cho.size} chờ gửi"
            else -> "Đã ghép"
        })
    }

    /** Hỏi bỏ thao tác nào trong hàng chờ. */
    private fun chonBoHangCho(cho: List<ThaoTac>) {
        // No dialog when the queue is empty.
        if (cho.isEmpty()) return
        val app = requireContext().applicationContext
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Bỏ thao tác không gửi nữa")
            .setItems(cho.map { QuyTacHangCho.moTa(it, DongBoOpWorker.tenViec(app, it.maViec)) }.toTypedArray()) { _, i ->
                lifecycleScope.launch { hoiBoHangCho(app, cho[i]) }
            }
            .setNegativeButton(R.string.thoi, null).show()
    }

    /** Bỏ một thao tác đang chờ rồi vẽ lại phần ghép. */
    private suspend fun hoiBoHangCho(app: Context, t: ThaoTac) {
        withContext(Dispatchers.IO) { DongBoOpWorker.bo(app, t.id) }
        // veGhep returns early if the view has gone while the op was removed.
        veGhep()
    }

    // Gửi lại các thao tác đang chờ và báo số thao tác.
    suspend fun thuLaiHangCho(app: Context, id: String) {
        // n is the number of ops resent; 0 means nothing matched and gives the no-pending message.
        val n = withContext(Dispatchers.IO) { thuLaiHangChoNen(app, id) }
        Toast.makeText(
            app,
            if (n > 0) "Đang gửi lại $n thao tác" else "Không còn thao tác chờ gửi lại",
            Toast.LENGTH_SHORT
        ).show()
        veGhep()
    }

    /** Vẽ lại phần ghép máy mỗi khi có tín hiệu, khi màn Cài đặt đang hiện. */
    internal suspend fun langNgheTinHieu() {
        // collect never ends by itself; it stops when repeatOnLifecycle cancels it, and hidden
        // screens skip the redraw.
        TinHieu.luong.collect { if (!isHidden) veGhep() }
    }

    // ───────────── Bản quyền

    private fun veBanQuyen() {
        val c = view?.context ?: return
        val dg = BanQuyen.danhGia(c)
        // When a 402 is stored, its message is appended, with a fixed text when the message is
        // blank.
        tvBqTrangThai.text = QuyTacBanQuyen.moTa(dg) +
            if (BanQuyen.bi402(c)) "\nMáy chủ Thư ký báo: ${BanQuyen.thongDiep402(c).ifBlank { "hết bản quyền" }}" else ""
        val loi = BanQuyen.loiKiem(c)
        // The error line is hidden when the stored check error is blank.
        tvBqLoi.isVisible = loi.isNotBlank()
        tvBqLoi.text = loi
        chip(Khoi.BAN_QUYEN, if (BanQuyen.duocDung(c)) "Được dùng" else "Không được dùng")
    }

    // ───────────── Nhắc

    fun veNhac() {
        // Returns without a view; later reads use the application context.
        val app = view?.context?.applicationContext ?: return
        swDocTo.isChecked = CaiDat.docTo(app)
        val hopDen = CaiDat.hopDen(app)
        // Shows the end time only while meeting mode is on.
        tvHop.text = if (CaiDat.dangHop(app)) "Chế độ họp: bật tới ${TgVN.gioNgay(hopDen)}" else "Chế độ họp: tắt"
        val tu = CaiDat.yenLangTu(app); val den = CaiDat.yenLangDen(app)
        btnYlTu.text = "Từ $tu"; btnYlDen.text = "Đến $den"
        swChuNhat.isChecked = CaiDat.yenLangChuNhat(app)
        // Example: quiet 22:00 to 6:30 with Sunday on gives "Từ 22:00 đến 6:30 và cả ngày Chủ
        // nhật: …".
        tvNguyenTacIm.text = "Từ $tu đến $den" + (if (swChuNhat.isChecked) " và cả ngày Chủ nhật" else "") +
            ": lời nhắc thường dời tới lúc hết giờ yên lặng, lời nhắc khẩn vẫn báo."
        veDoc()
        // Counts load on the IO dispatcher in the view's scope, so the text and chip update later
        // and are dropped if the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val (n, keTiep) = withContext(Dispatchers.IO) { duLieuNhac(app) }
            tvLoiNhac.text = "$n lời nhắc đang hẹn" +
                (keTiep?.let { "\nKế tiếp: ${TgVN.gioNgay(it.lucMs)} · ${it.tieuDe}" } ?: "") +
                CaiDat.lanTaiNhac(app).takeIf { it > 0 }?.let { "\nTải lần cuối ${TgVN.gioNgay(it)}" }.orEmpty()
            chip(Khoi.NHAC, "$n lời nhắc")
        }
    }

    /** Chọn giờ bắt đầu ([tu]) hoặc kết thúc giờ yên lặng; lưu dạng "H:mm". */
    private fun chonGioYenLang(app: Context, tu: Boolean) {
        // Stored "H:mm" is split into numbers; a part that does not parse becomes 0, and a missing
        // minute defaults to 0, so "22:30" opens at 22:30 and "abc" at 0:00.
        val cu = (if (tu) CaiDat.yenLangTu(app) else CaiDat.yenLangDen(app)).split(":").map { it.toIntOrNull() ?: 0 }
        TimePickerDialog(requireContext(), { _, h, m ->
            val gio = "$h:%02d".format(Locale.ROOT, m)
            // Only the edited end is replaced; the other end is read again from storage.
            if (tu) CaiDat.datYenLang(app, gio, CaiDat.yenLangDen(app)) else CaiDat.datYenLang(app, CaiDat.yenLangTu(app), gio)
            if (view != null) veNhac()
        }, cu[0], cu.getOrElse(1) { 0 }, true).show()
    }

    /** Tình trạng âm thanh của máy lúc này, cho chẩn đoán đọc to. */
    private fun amThanh(c: Context): QuyTacDocTo.AmThanh {
        val am = c.getSystemService(AudioManager::class.java)
        // Volumes are -1 when no AudioManager is available, so the diagnostics can tell unknown
        // from silent.
        fun muc(s: Int) = am?.getStreamVolume(s) ?: -1
        fun max(s: Int) = am?.getStreamMaxVolume(s) ?: -1
        val nay = System.currentTimeMillis()
        return QuyTacDocTo.AmThanh(
            muc(AudioManager.STREAM_ALARM), max(AudioManager.STREAM_ALARM),
            muc(AudioManager.STREAM_ACCESSIBILITY), max(AudioManager.STREAM_ACCESSIBILITY),
            muc(AudioManager.STREAM_MUSIC), max(AudioManager.STREAM_MUSIC),
            chuong = when (am?.ringerMode) {
                // Any ringer mode other than silent or vibrate, including an unknown one, counts
                // as ringing.
                AudioManager.RINGER_MODE_SILENT -> QuyTacDocTo.Chuong.IM_LANG
                AudioManager.RINGER_MODE_VIBRATE -> QuyTacDocTo.Chuong.RUNG
                else -> QuyTacDocTo.Chuong.CHUONG
            },
            khongLamPhien = (c.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter
                ?: NotificationManager.INTERRUPTION_FILTER_ALL) > NotificationManager.INTERRUPTION_FILTER_ALL,
            dangHop = CaiDat.dangHop(c), docTo = CaiDat.docTo(c), hetBanQuyen = !BanQuyen.duocDung(c),
            yenLang = when {
                // yenLang is null outside quiet hours, "Chủ nhật" when the Sunday option is on and
                // today is Sunday, else the range such as "22:00–6:30".
                !TgVN.trongGioYenLang(c, nay) -> null
                CaiDat.yenLangChuNhat(c) && TgVN.homNay().dayOfWeek == DayOfWeek.SUNDAY -> "Chủ nhật"
                else -> "${CaiDat.yenLangTu(c)}–${CaiDat.yenLangDen(c)}"
            },
        )
    }

    /** Hàng giọng đọc, tóm tắt và các dòng chẩn đoán đọc to (mỗi dòng kèm nút hành động). */
    private fun veDoc() {
        val c = view?.context ?: return
        val am = amThanh(c)
        // dongTrangThai returns the level and the voice line; the level picks the text colour.
        val (muc, dong) = QuyTacDocTo.dongTrangThai(CaiDat.daKiemGiong(c), CaiDat.thieuGiongViet(c), CaiDat.boDocCuoi(c),
            am.baoThuc, am.baoThucMax)
        tvGiong.text = dong
        tvGiong.setTextColor(Ve.mau(c, mauMuc(muc)))
        // The diagnostic list also depends on the test state, so it changes while docThu is
        // running.
        val ds = QuyTacDocTo.chanDoan(am, ketQuaTts, cauThu, dangKiem)
        tvTrangThaiDoc.text = QuyTacDocTo.tomTat(ds)
        dsChanDoan.removeAllViews()
        // Each diagnostic adds its main line, an optional grey sub-line, then one button per
        // action that runs lam.
        for (d in ds) {
            dsChanDoan.addView(Ve.chu(c, d.chu, 14f, mauMuc(d.muc)), Ve.lp(c, tren = 8))
            if (d.phu.isNotBlank()) dsChanDoan.addView(Ve.chu(c, d.phu, 13f, R.color.muted))
            for (h in d.hanhDong) dsChanDoan.addView(Ve.nut(c, QuyTacDocTo.nhanNut(h), false, cao = 40) { lam(h) }, Ve.lp(c, w = -2, tren = 4))
        }
    }

    /**
     * The when is exhaustive, so adding a Muc value needs a colour here.
     */
    private fun mauMuc(m: QuyTacDocTo.Muc) = when (m) {
        QuyTacDocTo.Muc.OK -> R.color.xong
        QuyTacDocTo.Muc.CANH_BAO -> R.color.cho
        QuyTacDocTo.Muc.LOI -> R.color.tre
        QuyTacDocTo.Muc.CHO -> R.color.muted
    }

    /** Đọc thử: kiểm bộ đọc của máy và đọc một câu thử qua DocTo; ghi kết quả vào nhật ký. */
    private fun docThu(app: Context) {
        // State is reset before both checks start, so the diagnostics show the test as running.
        dangKiem = true; ketQuaTts = null; cauThu = "dang"
        veDoc()
        // When the engine check returns, the result is logged with a fresh audio snapshot and the
        // whole reminder section is redrawn.
        DocTo.kiem(app) { t ->
            dangKiem = false; ketQuaTts = t
            NhatKy.i("doc-to", QuyTacDocTo.dongNhatKy(amThanh(app), t))
            if (view != null) veNhac()
        }
        // The spoken-sentence callback is separate from the engine check; they can finish in
        // either order and each updates its own field.
        DocTo.docTheoDoi(app, "Thư ký đọc thử: lời nhắc sẽ được đọc to như thế này.", "doc-thu") { xong ->
            cauThu = if (xong) "xong" else DocTo.ketCuc.ifBlank { null }
            if (view != null) veDoc()
        }
    }

    /** Nút của một dòng chẩn đoán: làm đúng việc [h] nêu. */
    private fun lam(h: QuyTacDocTo.HanhDong) {
        // requireContext is used because these buttons exist only while the view is attached.
        val c = requireContext()
        val am = c.getSystemService(AudioManager::class.java)
        when (h) {
            // Raises the alarm stream by one step and shows the system volume panel.
            QuyTacDocTo.HanhDong.AM_LUONG_BAO_THUC ->
                am?.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            QuyTacDocTo.HanhDong.AM_LUONG_TRO_NANG ->
                am?.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            QuyTacDocTo.HanhDong.CAI_DAT_AM_THANH -> mo(Intent(Settings.ACTION_SOUND_SETTINGS))
            QuyTacDocTo.HanhDong.TAT_HOP -> CaiDat.datHopDen(c, 0L)
            QuyTacDocTo.HanhDong.BAT_DOC_TO -> CaiDat.datDocTo(c, true)
            QuyTacDocTo.HanhDong.CAI_DAT_TTS -> SanSang.sua(requireActivity(), SanSang.Loai.GIONG)
            QuyTacDocTo.HanhDong.TAI_GIONG -> mo(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
            QuyTacDocTo.HanhDong.CAI_GOOGLE_TTS ->
                mo(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${QuyTacDocTo.GOOGLE_TTS}"))) ||
                mo(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${QuyTacDocTo.GOOGLE_TTS}")))
            QuyTacDocTo.HanhDong.GIA_HAN ->
                GiaHan.batDau(requireActivity() as AppCompatActivity) { if (view != null) { veBanQuyen(); veNhac() } }
        }
        // Redraws afterwards so a diagnostic fixed by the action, such as turning meeting mode
        // off, disappears.
        veNhac()
    }

    /** Mở một màn của máy; false khi máy không có màn đó. */
    private fun mo(i: Intent): Boolean = try { startActivity(i); true } catch (_: Exception) { false }

    // Tải lời nhắc mới rồi hẹn lại; báo kết quả bằng Toast.
    internal suspend fun taiNhacNen(ctx: Context) {
        val taiMoi = withContext(Dispatchers.IO) { HenNhac.taiVaHen(ctx) }
        // Message priority: loaded, then stopped by licence, then fallback to saved reminders.
        val msg = when {
            taiMoi -> "Đã tải và hẹn lại lời nhắc"
            BanQuyen.dungDongBo(ctx) -> "Hết bản quyền — không tải nhắc mới"
            else -> "Không tải được — dùng lời nhắc đã lưu"
        }
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        // The Toast uses the passed context; redraw happens only with a view.
        if (view != null) veNhac()
    }

    // ───────────── Lịch Google

    fun veLich() {
        val c = view?.context ?: return
        val bat = DongBoLich.bat(c)
        // Setting isChecked here does not re-enter batLich or tatLich, since those run on clicks.
        swLich.isChecked = bat
        tvTrangThaiLich.text = DongBoLich.dongTrangThai(c)
        // The permission button shows only when sync is on but calendar permission is missing.
        btnQuyenLich.isVisible = bat && !LichGoogle.coQuyen(c)
        chip(Khoi.LICH, if (bat) "Bật" else "Tắt")
    }

    /** Bật đồng bộ lịch: chọn lịch mặc định (nếu đã có quyền), đăng ký chạy định kỳ và chạy ngay. */
    private fun batLich(app: Context) {
        viewLifecycleOwner.lifecycleScope.launch {
            // With permission, the default calendar is chosen before sync is switched on; without
            // it, permission is requested after switching on.
            if (LichGoogle.coQuyen(app)) sauKhiCoQuyenLichNen(app)
            DongBoLich.datBat(app, true)
            if (!LichGoogle.coQuyen(app)) (activity as? MainActivity)?.xinQuyenLich()
            veLich()
        }
    }

    /** Tắt đồng bộ lịch; hỏi có xoá các sự kiện app đã tạo không. */
    private fun tatLich(app: Context) {
        // tat relaunches in the view's scope, runs tatLichNen on the IO dispatcher, then redraws
        // the switch.
        fun tat(xoa: Boolean) = viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { tatLichNen(app, xoa) }
            veLich()
        }
        // setCancelable(false) forces one of the two answers, so a switch already turned off
        // always reaches tatLichNen.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Tắt đồng bộ lịch")
            .setMessage("Xoá luôn các sự kiện app đã tạo trên lịch Google?")
            .setPositiveButton("Xoá sự kiện") { _, _ -> tat(true) }
            .setNegativeButton("Giữ lại") { _, _ -> tat(false) }
            .setCancelable(false).show()
    }

    /** Đồng bộ ngay vào lịch đang chọn, báo kết quả rồi vẽ lại. */
    fun dongBoLichNgay() {
        val app = requireContext().applicationContext
        Toast.makeText(app, "Đang đồng bộ lịch…", Toast.LENGTH_SHORT).show()
        // Uses the fragment's scope so the sync finishes even if the view is destroyed; the redraw
        // is skipped then.
        lifecycleScope.launch {
            // DongBoLich.chay returns null on success, which selects the success Toast.
            val loi = withContext(Dispatchers.IO) { chayDongBoLich(app) }
            Toast.makeText(app, loi ?: "Đã đồng bộ lịch", Toast.LENGTH_LONG).show()
            if (view != null) veLich()
        }
    }

    /** Gọi lõi đồng bộ vào lịch đang chọn; trả về lỗi nếu có. */
    private suspend fun chayDongBoLich(ctx: Context): String? = DongBoLich.chay(ctx)

    /** Hiện danh sách lịch Google có ghi được, cho chọn lịch đích. */
    private suspend fun chonLich(ctx: Context) {
        val ds = withContext(Dispatchers.IO) { LichGoogle.dsLich(ctx) }
        // An empty list only shows a Toast; no dialog appears.
        if (ds.isEmpty()) {
            Toast.makeText(ctx, "Không có lịch Google ghi được", Toast.LENGTH_LONG).show(); return
        }
        val hienTai = DongBoLich.idLich(ctx)
        // The index is -1 when the stored calendar is not listed, so nothing starts selected.
        val at = ds.indexOfFirst { it.id == hienTai }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Chọn lịch đích")
            .setSingleChoiceItems(ds.map { "${it.ten} · ${it.taiKhoan}${if (it.chinh) " (chính)" else ""}" }
                .toTypedArray(), at) { d, i ->
                d.dismiss(); val chon = ds[i]
                // Picking the calendar already in use only closes the dialog.
                if (chon.id == DongBoLich.idLich(ctx)) return@setSingleChoiceItems
                viewLifecycleOwner.lifecycleScope.launch {
                    withContext(Dispatchers.IO) { DongBoLich.datLichDich(ctx, chon) }
                    veLich()
                    // đã bật thì đồng bộ ngay vào lịch mới
                    if (DongBoLich.bat(ctx)) dongBoLichNgay()
                }
            }
            .setNegativeButton(R.string.thoi, null).show()
    }

    // Sau khi user cấp quyền Lịch → tải danh sách lịch + đồng bộ ngay (nếu bật).
    internal suspend fun sauKhiCoQuyenLichNen(ctx: Context) {
        val ds = withContext(Dispatchers.IO) { LichGoogle.dsLich(ctx) }
        // With no writable calendar the section is redrawn and nothing is stored.
        if (ds.isEmpty()) {
            Toast.makeText(ctx, "Máy chưa có tài khoản Google nào có lịch ghi được", Toast.LENGTH_LONG).show()
            veLich(); return
        }
        // Lịch mặc định = cal AWord (hoặc lịch đầu tiên)
        if (DongBoLich.idLich(ctx) == -1L || ds.none { it.id == DongBoLich.idLich(ctx) }) {
            // The stored id is replaced when it is -1 or no longer listed; a calendar whose
            // diacritic-free name contains "thu ky aword" is preferred, else the first.
            val macDinh = ds.firstOrNull { PhanTichLenh.boDau(it.ten).contains("thu ky aword") } ?: ds.first()
            withContext(Dispatchers.IO) { datLichSauKhiCoQuyen(ctx, macDinh) }
        }
        // The sync runs only when sync is on; veLich runs either way.
        if (DongBoLich.bat(ctx)) dongBoLichNgay()
        veLich()
    }

    // ───────────── Quyền của máy

    private fun veQuyen() {
        val c = view?.context ?: return
        // Each check is read fresh, as permissions may change in system settings.
        val tb = SanSang.coThongBao(c); val hg = SanSang.coHenGio(c); val pin = SanSang.khongToiUuPin(c)
        val mic = SanSang.coMic(c)
        tvThongBao.text = if (tb) "Đang bật" else "Đang tắt — chạm để bật"
        tvMic.text = if (mic) "Đã cho phép" else "Chưa cho phép — chạm để cấp"
        tvHenGio.text = if (hg) "Đã cho phép" else "Chưa cho phép — chạm để cấp"
        tvPin.text = if (pin) "Không bị tối ưu pin" else "Đang bị tối ưu pin — chạm để bỏ"
        // Counts missing items; two false checks give the chip "Thiếu 2".
        val thieu = listOf(tb, mic, hg, pin).count { !it }
        chip(Khoi.QUYEN, if (thieu == 0) "Đủ" else "Thiếu $thieu")
    }

    // ───────────── AI

    fun veAi() {
        val app = view?.context?.applicationContext ?: return
        // The section's visibility is set from stored data first and again after loading.
        khoiAi.isVisible = !KhoMoHinh.chuaHoTro(app)
        viewLifecycleOwner.lifecycleScope.launch {
            // The one-argument veAi loads on the IO dispatcher; a null result means the list could
            // not be loaded.
            val ds = withContext(Dispatchers.IO) { veAi(app) }
            khoiAi.isVisible = !KhoMoHinh.chuaHoTro(app)
            // dang is null when no item matches dangDung, which shows automatic mode.
            val dang = ds?.ds?.firstOrNull { it.id == ds.dangDung }
            tvMoHinh.text = when {
                ds == null -> "Chưa tải được danh sách mô hình"
                dang != null -> dang.nhan
                else -> "Tự động (theo quản trị)"
            }
            chip(Khoi.AI, dang?.nhan ?: "Tự động")
        }
    }

    /** Hộp chọn mô hình AI; lưu trên máy chủ. */
    private fun chonMoHinh(app: Context) {
        // Only the cached list is used; without one a Toast is shown and veAi tries to load again.
        val ds = KhoMoHinh.daLuu(app)
        if (ds == null || ds.ds.isEmpty()) {
            Toast.makeText(app, "Chưa có danh sách mô hình", Toast.LENGTH_SHORT).show(); veAi(); return
        }
        // IntRef carries the choice between the item and button callbacks; it starts at -1 when
        // the current model is not listed.
        val chon = Ref.IntRef().apply { element = ds.ds.indexOfFirst { it.id == ds.dangDung } }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Mô hình AI của thư ký")
            .setSingleChoiceItems(ds.ds.map { if (it.moTa.isBlank()) it.nhan else "${it.nhan} — ${it.moTa}" }
                .toTypedArray(), chon.element) { _, i -> chon.element = i }
            .setPositiveButton("Chọn") { _, _ ->
                if (chon.element < 0) return@setPositiveButton
                lifecycleScope.launch { luuVaThongBao(app, ds, chon, ds.ds[chon.element].id) }
            }
            .setNegativeButton(R.string.thoi, null).show()
    }

    /** Lưu rồi báo là mô hình nào đang dùng (hoặc báo lý do không lưu được). */
    private suspend fun luuVaThongBao(app: Context, ds: DsMoHinh, chon: Ref.IntRef, id: String) {
        // KhoMoHinh.luu returns null on success and an error text otherwise.
        val loi = withContext(Dispatchers.IO) { KhoMoHinh.luu(app, id) }
        Toast.makeText(
            app,
            if (loi == null) "Đã chọn ${ds.ds[chon.element].nhan}" else "Chưa lưu được: $loi",
            Toast.LENGTH_LONG
        ).show()
        // Redraws so the row and chip show the model just saved.
        if (view != null) veAi()
    }

    // ───────────── Cập nhật app

    fun veCapNhat() {
        val c = view?.context ?: return
        // The version line shows both the name and the code from BuildConfig.
        tvBanApp.text = "Thư ký ${BuildConfig.VERSION_NAME} (mã ${BuildConfig.VERSION_CODE})"
        btnKiemCapNhat.isEnabled = !dangCapNhat
        // A cached newest release counts only when QuyTacCapNhat.moiHon says it is newer than
        // VERSION_CODE.
        val moi = CapNhatApp.banMoiNhatDaLuu(c)?.takeIf { QuyTacCapNhat.moiHon(it.versionCode, BuildConfig.VERSION_CODE) }
        chip(Khoi.CAP_NHAT, if (moi != null) "Có bản mới" else BuildConfig.VERSION_NAME)
        // Đang kiểm/tải: tvCapNhat đang hiện tiến độ.
        if (dangCapNhat) return
        val lan = CaiDat.lanKiemBan(c)
        // Text priority: new version, then last check time, then never checked.
        tvCapNhat.text = when {
            moi != null -> "Có bản mới ${moi.versionName}"
            lan > 0 -> "Kiểm lần cuối ${TgVN.gioNgay(lan)}"
            else -> "Chưa kiểm bản mới"
        }
    }

    /** Hỏi máy chủ có bản mới không (nút Kiểm tra cập nhật). */
    fun kiemCapNhat() {
        // Ignored while busy or without a view; the flag and disabled button block repeats until
        // xuLyKiemCapNhat ends.
        if (dangCapNhat || view == null) return
        dangCapNhat = true
        btnKiemCapNhat.text = "Đang kiểm…"; btnKiemCapNhat.isEnabled = false
        val app = requireContext().applicationContext
        lifecycleScope.launch { xuLyKiemCapNhat(app) }
    }

    /** Hỏi máy chủ bản phát hành mới; có bản mới hơn thì hiện hộp thoại cập nhật. */
    internal suspend fun xuLyKiemCapNhat(ctx: Context) {
        val hoi = withContext(Dispatchers.IO) { CapNhatApp.hoi(ctx) }
        // The check time is saved whatever the result.
        CaiDat.datLanKiemBan(ctx, System.currentTimeMillis())
        // The flag is cleared before the view check, so a destroyed view does not leave the button
        // locked later.
        dangCapNhat = false
        // Phần còn lại vẽ view (nút, nhãn, hộp thoại): View đã gỡ thì không xuống tiếp.
        if (view == null) return
        btnKiemCapNhat.text = "Kiểm tra cập nhật"
        veCapNhat()
        when (hoi) {
            is CapNhatApp.KetQuaHoi.ChuaCoBan ->
                Toast.makeText(ctx, "Máy chủ chưa có bản phát hành", Toast.LENGTH_LONG).show()
            is CapNhatApp.KetQuaHoi.Loi ->
                Toast.makeText(ctx, hoi.chu, Toast.LENGTH_LONG).show()
            is CapNhatApp.KetQuaHoi.CoBan -> {
                val ban = hoi.ban
                // When the server's release is not newer, a Toast says so and no dialog opens.
                if (!CapNhatApp.moiHon(ban)) { Toast.makeText(ctx, "Đang dùng bản mới nhất", Toast.LENGTH_LONG).show(); return }
                // Example: 15_728_640 bytes / 1_048_576 gives " · 15.0 MB" (decimal mark follows
                // the default locale); a size of 0 or less leaves the part out.
                val phanKichThuoc = if (ban.kichThuoc > 0) " · %.1f MB".format(ban.kichThuoc / 1_048_576.0) else ""
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Có bản mới ${ban.versionName}")
                    .setMessage("Đang dùng ${BuildConfig.VERSION_NAME}.$phanKichThuoc\n\n${ban.ghiChu.ifBlank { "(không có ghi chú)" }}")
                    .setPositiveButton("Cập nhật") { _, _ -> taiVaCai(ban) }
                    .setNegativeButton("Để sau", null)
                    .show()
            }
        }
    }

    /** Tải bản mới (hiện % trên tvCapNhat) rồi mở trình cài đặt. */
    fun taiVaCai(ban: CapNhatApp.Ban) {
        // Same guard as kiemCapNhat, so a check and a download never run together.
        if (dangCapNhat || view == null) return
        val app = requireContext().applicationContext
        dangCapNhat = true; btnKiemCapNhat.isEnabled = false
        tvCapNhat.text = "Đang tải bản ${ban.versionName}…"
        lifecycleScope.launch {
            // taiVaCaiLoi returns a blank string on success and an error text otherwise.
            val loi = withContext(Dispatchers.IO) { taiVaCaiLoi(app, ban) }
            dangCapNhat = false
            // The error Toast is shown even if the view has gone.
            if (loi.isNotBlank()) Toast.makeText(app, loi, Toast.LENGTH_LONG).show()
            if (view == null) return@launch
            veCapNhat()
            // veCapNhat runs first, then the final text replaces its summary.
            tvCapNhat.text = loi.ifBlank { "Đã tải bản ${ban.versionName} — đang mở trình cài đặt" }
        }
    }

    // Tải và cài bản mới (hiện % tiến độ trên tvCapNhat).
    internal suspend fun taiVaCaiLoi(ctx: Context, ban: CapNhatApp.Ban): String {
        // post sends each percentage to the UI thread, whatever thread the progress callback runs
        // on.
        return CapNhatApp.taiVaCai(ctx, ban) { pt ->
            tvCapNhat.post { tvCapNhat.text = "Đang tải bản ${ban.versionName}… ${pt}%" }
        }
    }

    // ───────────── Nâng cao: nhật ký

    // Hiện 300 dòng cuối của file nhatky/app-<ngày>.txt hôm nay.
    suspend fun xemNhatKy(app: Context) {
        // The file is looked up under filesDir/nhatky and named from TgVN.homNay().
        val f = java.io.File(java.io.File(app.filesDir, "nhatky"), "app-${TgVN.homNay()}.txt")
        val txt = withContext(Dispatchers.IO) {
            try {
                // takeLast(300) keeps every line of a shorter file; any read failure becomes a
                // message instead of an exception.
                if (f.exists()) f.readLines(Charsets.UTF_8).takeLast(300).joinToString("\n")
                else "(chưa có dòng nào hôm nay)"
            } catch (e: Exception) { "Không đọc được nhật ký: ${e.message}" }
        }
        // hienNhatKy skips the update if the view is gone.
        hienNhatKy(txt)
    }

    fun hienNhatKy(txt: String) {
        if (view == null) return
        // The log frame starts hidden and stays visible once shown.
        khNhatKy.isVisible = true
        dsNhatKy.text = txt
    }
}
