/*
 * Shows one renewal order, passed as JSON in EXTRA_DON, with its amount and discount, the bank
 * transfer details, a transfer code to copy, an optional payment page and a QR image loaded on the
 * IO dispatcher. While the screen is at least started, a loop asks the licence server about the
 * order every HOI_MS. The loop stops once hoiDon sets daKhep from the server's answer. The "check
 * now" button calls the same hoiDon, and when the order is paid, hoiDon rechecks the licence
 * before showing the new expiry.
 */
package vn.elmemex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Màn thanh toán một đơn gia hạn ([DonThanhToan], JSON trong [EXTRA_DON]): số tiền, QR,
 * thông tin chuyển khoản; hỏi trạng thái đơn định kỳ tới khi đơn đóng.
 */
class ThanhToanActivity : AppCompatActivity() {

    private lateinit var don: DonThanhToan
    private lateinit var tvTrangThai: TextView
    /** Đơn đã đóng (đã thanh toán / huỷ / hết hạn): thôi hỏi. */
    private var daKhep = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unparsable extra, or an order with a blank code, finishes the screen before
        // any view is set, so the later lateinit fields are never read in that case.
        val d = try { intent.getStringExtra(EXTRA_DON)?.let { DonThanhToan.tuJson(JSONObject(it)) } } catch (e: Exception) { null }
        if (d == null || d.maDon.isBlank()) { finish(); return }
        don = d
        setContentView(R.layout.activity_thanh_toan)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))
        tvTrangThai = findViewById(R.id.tvTrangThai)

        // The discount suffix is added only when coGiam is true; a missing original price is
        // formatted as 0.
        findViewById<TextView>(R.id.tvSoTien).text = don.soTienChu +
            if (don.coGiam) "\n(giá gốc ${QuyTacBanQuyen.dinhDangTien(don.giaGoc ?: 0)}, −${don.giamPt}%" +
                " · tiết kiệm ${QuyTacBanQuyen.dinhDangTien(don.tietKiem)})" else ""
        findViewById<TextView>(R.id.tvDienGiai).text = listOf(don.dienGiai, don.dienGiaiGia, don.thoiHan)
            .filter { it.isNotBlank() }.joinToString("\n")
        findViewById<TextView>(R.id.tvHuongDan).text = listOfNotNull(
            don.tenNganHang.takeIf { it.isNotBlank() }?.let { "Ngân hàng: $it" },
            don.soTaiKhoan.takeIf { it.isNotBlank() }?.let { "Số tài khoản: $it" },
            don.chuTaiKhoan.takeIf { it.isNotBlank() }?.let { "Chủ tài khoản: $it" },
            don.huongDan.takeIf { it.isNotBlank() },
            don.hetHanDon.takeIf { it.isNotBlank() }?.let { "Đơn hết hạn lúc ${QuyTacBanQuyen.hienThoiDiem(it)}" },
        ).joinToString("\n")
        // Mã ghi vào nội dung chuyển khoản; máy chủ không gửi thì dùng mã đơn.
        val ma = don.noiDungCk.ifBlank { don.maDon }
        // The same code is shown here and copied to the clipboard by the button below.
        findViewById<TextView>(R.id.tvMa).text = ma
        findViewById<View>(R.id.btnChepMa).setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Nội dung chuyển khoản", ma))
            Toast.makeText(this, "Đã chép: $ma", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.btnMoTrang).apply {
            // The button is hidden when the order has no payment page; if no app can open the
            // link, the toast shows the address so it can be opened by hand.
            isVisible = don.trangThanhToan.isNotBlank()
            setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(don.trangThanhToan))
                        .addCategory(Intent.CATEGORY_BROWSABLE))
                } catch (e: Exception) {
                    Toast.makeText(this@ThanhToanActivity, "Máy chưa có trình duyệt — mở ${don.trangThanhToan}", Toast.LENGTH_LONG).show()
                }
            }
        }
        // Runs alongside the polling loop; hoiDon returns at once when daKhep is already set, so a
        // press after closing does nothing.
        findViewById<View>(R.id.btnKiemNgay).setOnClickListener { lifecycleScope.launch { hoiDon() } }
        tvTrangThai.text = "Đang chờ thanh toán…"
        taiQr()

        // Hỏi trạng thái đơn mỗi 10 giây khi màn đang hiện, tới khi đơn đóng.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the screen stops and restarts it on the next
            // start, so polling pauses while hidden. The first query runs right away, then every
            // 10 s; once daKhep is true, a restart queries nothing.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (!daKhep) {
                    hoiDon()
                    delay(HOI_MS)
                }
            }
        }
    }

    /** Tải ảnh QR của đơn; không có hoặc lỗi thì báo chuyển khoản theo thông tin bên dưới. */
    private fun taiQr() {
        val iv = findViewById<ImageView>(R.id.ivQr)
        val pb = findViewById<View>(R.id.pbQr)
        val loi = findViewById<TextView>(R.id.tvQrLoi)
        // A blank qrUrl hides both the image and the spinner and shows the fallback text instead
        // of starting a download.
        if (don.qrUrl.isBlank()) {
            iv.isVisible = false; pb.isVisible = false
            loi.text = "Đơn không có mã QR — chuyển khoản theo thông tin bên dưới"; loi.isVisible = true
            return
        }
        pb.isVisible = true; loi.isVisible = false
        lifecycleScope.launch {
            val anh = withContext(Dispatchers.IO) { BanQuyen.taiAnh(don.qrUrl) }
            pb.isVisible = false
            // taiAnh returning null is treated as a failed download.
            if (anh != null) { iv.setImageBitmap(anh); iv.isVisible = true }
            else {
                iv.isVisible = false
                loi.text = "Không tải được mã QR — chuyển khoản theo thông tin bên dưới"; loi.isVisible = true
            }
        }
    }

    /** Hỏi máy chủ bản quyền trạng thái đơn; đã thanh toán thì kiểm lại bản quyền. */
    private suspend fun hoiDon() {
        if (daKhep) return
        val app = applicationContext
        val tt = withContext(Dispatchers.IO) { BanQuyen.hoiDon(app, don.maDon) }
        // A failed query leaves daKhep unchanged, so the loop keeps trying on its next tick.
        if (tt == null) {
            tvTrangThai.text = "Chưa hỏi được trạng thái đơn — sẽ thử lại"
            return
        }
        // Closed state comes from the server and is set before the text, so the loop ends after
        // this answer whatever the status.
        daKhep = tt.daKhep
        tvTrangThai.text = when {
            tt.daThanhToan -> {
                // Paid orders trigger a licence recheck on the IO dispatcher before the text is
                // updated.
                withContext(Dispatchers.IO) { BanQuyen.kiem(app) }
                "Đã thanh toán" + (tt.hetHanBanQuyen?.let { " — bản quyền đến ${QuyTacBanQuyen.hienThoiDiem(it)}" } ?: "")
            }
            tt.trangThai == "huy" -> "Đơn đã huỷ"
            tt.trangThai == "het_han" -> "Đơn đã hết hạn — tạo đơn mới để gia hạn"
            else -> "Đang chờ thanh toán…"
        } + tt.thongDiep.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
    }

    companion object {
        const val EXTRA_DON = "don"
        private const val HOI_MS = 10_000L
    }
}
