package vn.elmemex.app

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gia hạn bản quyền: chọn số kỳ theo biểu giá, tạo đơn trên máy chủ bản quyền
 * rồi mở màn thanh toán. [xong] chạy khi đã có kết quả tạo đơn (để vẽ lại).
 */
object GiaHan {

    fun batDau(a: AppCompatActivity, xong: () -> Unit) {
        val kq = BanQuyen.ketQua(a)
        val ds = QuyTacBanQuyen.luaChonGiaHan(kq)
        val cot = Ve.cot(a).apply { setPadding(Ve.dp(a, 24), Ve.dp(a, 8), Ve.dp(a, 24), 0) }
        cot.addView(Ve.chu(a, QuyTacBanQuyen.GHI_CHU_GIA, 13f, R.color.muted))
        val hop = MaterialAlertDialogBuilder(a)
            .setTitle(QuyTacBanQuyen.tieuDeGiaHan(kq))
            .setView(cot)
            .setNegativeButton(R.string.thoi, null)
            .create()
        for (l in ds) {
            // Nhãn kỳ · số tiền (nếu biết) · phần giảm (nếu có)
            val nhan = listOfNotNull(l.nhan, l.soTien?.let { QuyTacBanQuyen.dinhDangTien(it) },
                QuyTacBanQuyen.phanGiam(l)).joinToString(" · ")
            cot.addView(Ve.nut(a, nhan, false) { hop.dismiss(); taoDon(a, l.soKy, xong) }, Ve.lp(a, tren = 8))
        }
        hop.show()
    }

    /** Tạo đơn cho [soKy] kỳ: có đơn → màn thanh toán; đang miễn phí hoặc lỗi → báo lý do. */
    private fun taoDon(a: AppCompatActivity, soKy: Int, xong: () -> Unit) {
        val app = a.applicationContext
        Toast.makeText(app, "Đang tạo đơn gia hạn…", Toast.LENGTH_SHORT).show()
        a.lifecycleScope.launch {
            when (val kq = withContext(Dispatchers.IO) { BanQuyen.taoDon(app, soKy) }) {
                is BanQuyen.KetQuaDon.Ok -> a.startActivity(Intent(a, ThanhToanActivity::class.java)
                    .putExtra(ThanhToanActivity.EXTRA_DON, kq.json))
                is BanQuyen.KetQuaDon.DangMienPhi -> bao(a, "Đang miễn phí", kq.chu)
                is BanQuyen.KetQuaDon.Loi -> bao(a, "Chưa gia hạn được", kq.chu)
            }
            xong()
        }
    }

    private fun bao(a: AppCompatActivity, tieuDe: String, chu: String) {
        MaterialAlertDialogBuilder(a).setTitle(tieuDe).setMessage(chu)
            .setPositiveButton(R.string.dong, null).show()
    }
}
