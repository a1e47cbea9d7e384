package vn.elmemex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Màn chi tiết một việc.
 */
class ViecActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MA = "ma_viec"
        const val EXTRA_ID_NHAC = "id_nhac"
        const val EXTRA_HOI_XONG = "hoi_xong"
        const val LOAI_XU_LY_MAY_TINH = "xu_ly_tren_may_tinh"

        /** Lấy mã việc từ Intent mở màn. */
        fun maTuYDinh(intent: Intent): String {
            // A non-blank "ma_viec" extra wins. Otherwise the shared text is trimmed and used, and
            // the result is empty when neither extra is present.
            EXTRA_MA?.let { intent.getStringExtra(it)?.let { m -> if (m.isNotBlank()) return m } }
            return intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        }

    }

    private lateinit var ma: String
    private lateinit var keo: SwipeRefreshLayout
    private lateinit var tvMa: TextView
    private lateinit var tvTen: TextView
    private lateinit var hangNhan: LinearLayout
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

    private val chinhTa = ChinhTa(this)
    private var dangTai = false
    private var canHoiXong = false
    private var lanTaiLenh = 0L

    private var viec: Viec? = null
    private val chiTietVb = HashMap<String, ChiTietVb>()
    private val daHoiVb = HashSet<String>()
    private val nutNghe = HashMap<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XemMay.apTuIntent(this, intent)
        ma = maTuYDinh(intent)
        // This returns before the layout is set, so none of the view fields are assigned on this
        // path.
        if (ma.isBlank()) { finish(); return }

        setContentView(R.layout.activity_viec)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))
        intent.getStringExtra(EXTRA_ID_NHAC)?.let { ThongBao.xoaNhac(this, it) } // xoá thông báo nhắc đã bấm mở
        // Chỉ hỏi "xong" ở lần tạo đầu; khi màn được tạo lại (xoay màn) thì không hỏi lại.
        canHoiXong = savedInstanceState == null && intent.getBooleanExtra(EXTRA_HOI_XONG, false)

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
        // A manual pull clears the set of documents already asked about, so the following load can
        // ask for each of them again.
        keo.setOnRefreshListener { daHoiVb.clear(); tai() }

        btnXong.setOnClickListener { hoiXong() }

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
            visibility = if (CaiDat.daCauHinh(this@ViecActivity)) View.VISIBLE else View.GONE
            setOnClickListener { HoiDapActivity.mo(this@ViecActivity, PhamViHoi.viec(ma), viec?.ten) } // hỏi về chính việc này
        }

        // Hiện ngay bản đã lưu, bản mới được tải lại sau.
        KhoDem.doc(this, KhoDem.viec(ma))?.let { rec ->
            Viec.tuJson(rec.json)?.let { viec = it; ve() }
        }
        // repeatOnLifecycle cancels the collection when the screen stops and starts it again on
        // each return to STARTED.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                login?.tokenTenant
                    ?.filterNotNull()
                    ?.collect { dangNhap ->
                        if (dangNhap.two == null) {
                            keo.isRefreshing = true
                            tai(true)
                        }
                    }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                login?.phienSuyGiam?.collect { v ->
                    val dangNhap = login.tokenTenant.value ?: return@collect
                    val tt = thuTuDong(dangNhap.one, v ?: return@collect) ?: return@collect
                    giuHon(nguoi = tt.one, huy = tt.two)
                    finish()
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The error is read once each time the screen reaches STARTED, not observed. An
                // error set while the screen is visible shows only after the next stop and start.
                if (login?.loi != null) {
                    keo.isRefreshing = false
                    keo.isEnabled = true
                    findViewById<View>(R.id.panelTai).visibility = View.GONE
                    findViewById<View>(R.id.panelLoi).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.loiChinh).text = StatusVi.chu(login?.loi)
                    // Retry forces a load with true, whatever the value of viec.
                    findViewById<View>(R.id.btnTaiLai).setOnClickListener { tai(true) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This passes true only when a task is already drawn, either from the cache in onCreate or
        // from an earlier load. The load runs on every resume.
        tai(viec != null)
    }

    /**
     * ChinhTa is ended on every pause, not only when the screen is closed.
     */
    override fun onPause() { super.onPause(); chinhTa.ketThuc() }

}
