package vn.elmemex.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Màn chính: thanh trên (chip máy tính, nút quét, bản tin, micro ra lệnh) và năm tab dưới.
 *
 * Mỗi tab chỉ thêm một lần rồi ẩn/hiện, không thay; tab vừa hiện lại được báo qua [ManHinh.khiHien].
 * Extra "tab" (mở từ màn khác với CLEAR_TOP|SINGLE_TOP) chọn tab, ở onCreate lẫn onNewIntent.
 */
class MainActivity : AppCompatActivity() {

    /** Tab muốn tải lại khi được hiện lại sau lúc bị ẩn. */
    interface ManHinh { fun khiHien() }

    /** Nói yêu cầu; tạo ngay lúc dựng activity vì nó đăng ký hộp xin quyền micro. */
    val chinhTa = ChinhTa(this)
    /** Câu lệnh gõ hoặc nói đều đi qua đây. */
    internal val dieuPhoi = DieuPhoiLenh(this)

    private lateinit var thanhTren: ThanhTrenPc
    private lateinit var dieuHuong: BottomNavigationView
    private var tabHien = "hom_nay"

    // Quyền thông báo: vẽ lại nhờ onResume sau khi hộp xin quyền đóng.
    private val xinThongBao = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Quyền lịch: có đủ thì chọn lịch mặc định + đồng bộ (qua Cài đặt nếu tab đó đã mở).
    private val xinLich = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (!LichGoogle.coQuyen(this)) return@registerForActivityResult
        val app = applicationContext
        val caiDat = timTab("cai_dat") as? CaiDatFragment
        if (caiDat != null) caiDat.lifecycleScope.launch { caiDat.sauKhiCoQuyenLichNen(app) }
        else DongBoLich.henNgay(app)
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        setContentView(R.layout.activity_main)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))
        thanhTren = ThanhTrenPc(this)
        dieuHuong = findViewById(R.id.dieuHuong)
        dieuHuong.setOnItemSelectedListener { hienTab(maTab(it.itemId)); true }
        findViewById<View>(R.id.btnBanTin).setOnClickListener { (timTab("hom_nay") as? HomNayFragment)?.xemBanTin() }
        findViewById<View>(R.id.btnNghe).setOnClickListener { (timTab("hom_nay") as? HomNayFragment)?.ngheBanTin() }
        findViewById<View>(R.id.btnMic).setOnClickListener {
            chinhTa.nghe("Ra lệnh bằng giọng nói") { dieuPhoi.xuLy(it, true) }
        }

        // Xoay màn thì giữ tab đang xem; mở mới thì theo extra "tab".
        chonTab(saved?.getString("tab") ?: intent.getStringExtra("tab") ?: "hom_nay")
        if (saved == null) xuLyYDinh(intent)

        // Kiểm bản quyền 12 giờ một lần (KEEP: gọi mỗi lần mở không đặt lại chu kỳ).
        BanQuyen.datLich(this)
        // Đã ghép máy: bật dịch vụ theo dõi nền (bat tự bỏ qua khi chưa ghép) và lịch quét nhắc 15 phút.
        DichVuTheoDoi.bat(this)
        if (CaiDat.daCauHinh(this)) GiamSat.datLich(this)
        lifecycleScope.launch(Dispatchers.IO) { KhoDem.donCu(applicationContext) }

        // Máy tính / quét / xác nhận đổi thì vẽ lại thanh trên.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { TinHieu.luong.collect { thanhTren.ve() } }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("tab")?.let { chonTab(it) }
        xuLyYDinh(intent)
    }

    override fun onResume() {
        super.onResume()
        thanhTren.capNhat(tabHien)
        // Mở app: quá 30 phút từ lần kiểm trước thì hỏi máy chủ có bản mới không (chạy nền).
        val bayGio = System.currentTimeMillis()
        if (CaiDat.daCauHinh(this) && QuyTacCapNhat.canKiemKhiMo(CaiDat.lanKiemBan(this), bayGio)) {
            CaiDat.datLanKiemBan(this, bayGio)
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "kiem-cap-nhat-khi-mo", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<KiemCapNhatWorker>().build())
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("tab", tabHien)
    }

    /** Extra từ thông báo: mở hộp xác nhận, hoặc phần cập nhật app. */
    private fun xuLyYDinh(i: Intent) {
        i.getStringExtra(ThongBao.EXTRA_XAC_NHAN)?.let { HopXacNhan.moTheoId(this, it) }
        if (i.getBooleanExtra(ThongBao.EXTRA_CAP_NHAT, false)) moCapNhat()
    }

    /** Chọn tab theo mã: "hom_nay", "tuan", "thang", "hoi", "cai_dat". Mã lạ thì bỏ qua. */
    fun chonTab(ma: String) {
        val id = TAB.firstOrNull { it.first == ma }?.second ?: return
        dieuHuong.menu.findItem(id).isChecked = true
        hienTab(ma)
    }

    private fun hienTab(ma: String) {
        val fm = supportFragmentManager
        val gd = fm.beginTransaction()
        for ((m, _) in TAB) if (m != ma) fm.findFragmentByTag(m)?.takeIf { !it.isHidden }?.let { gd.hide(it) }
        val f = fm.findFragmentByTag(ma)
        val vuaAn = f?.isHidden == true
        if (f == null) gd.add(R.id.khung, taoTab(ma), ma) else gd.show(f)
        gd.commitNowAllowingStateLoss()
        tabHien = ma
        // Tab mới thêm tự tải ở onResume; tab hiện lại sau khi ẩn thì được báo.
        if (vuaAn) (f as? ManHinh)?.khiHien()
        thanhTren.capNhat(ma)
        val banTin = if (ma == "hom_nay") View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnBanTin).visibility = banTin
        findViewById<View>(R.id.btnNghe).visibility = banTin
    }

    private fun taoTab(ma: String): Fragment = when (ma) {
        "tuan" -> TuanFragment()
        "thang" -> ThangFragment()
        "hoi" -> HoiFragment()
        "cai_dat" -> CaiDatFragment()
        else -> HomNayFragment()
    }

    private fun maTab(id: Int) = TAB.firstOrNull { it.second == id }?.first ?: "hom_nay"

    private fun timTab(ma: String): Fragment? = supportFragmentManager.findFragmentByTag(ma)

    /** Mở khối Cập nhật trong Cài đặt rồi hỏi máy chủ bản mới (thẻ Hôm nay, thông báo cập nhật). */
    fun moCapNhat() {
        moCaiDat(CaiDatFragment.Khoi.CAP_NHAT)
        val f = timTab("cai_dat") as? CaiDatFragment ?: return
        f.lifecycleScope.launchWhenResumed { f.kiemCapNhat() }
    }

    fun moDangNhap() {
        startActivity(Intent(this, DangNhapActivity::class.java))
    }

    /** Sang tab Cài đặt và mở khối [k]. */
    fun moCaiDat(k: CaiDatFragment.Khoi) {
        chonTab("cai_dat")
        (timTab("cai_dat") as? CaiDatFragment)?.moKhoi(k)
    }

    /** Lần đầu thì xin quyền thông báo; đã hỏi rồi (bị từ chối) thì mở cài đặt thông báo của máy. */
    fun xinQuyenThongBao() {
        if (CaiDat.daHoiThongBao(this)) { SanSang.sua(this, SanSang.Loai.THONG_BAO); return }
        CaiDat.datDaHoiThongBao(this)
        xinThongBao.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun xinQuyenLich() {
        xinLich.launch(LichGoogle.DS_QUYEN)
    }

    /** Câu mà điện thoại không tự xử lý: hỏi thư ký, xem trả lời ở tab Hỏi (nói thì đọc to trả lời). */
    fun hoiThuKy(cau: String, tuGiongNoi: Boolean) {
        chonTab("hoi")
        PhienHoi.hoi(this, cau, docTraLoi = tuGiongNoi)
    }

    private companion object {
        val TAB = listOf(
            "hom_nay" to R.id.tab_hom_nay,
            "tuan" to R.id.tab_tuan,
            "thang" to R.id.tab_thang,
            "hoi" to R.id.tab_hoi,
            "cai_dat" to R.id.tab_cai_dat,
        )
    }
}
