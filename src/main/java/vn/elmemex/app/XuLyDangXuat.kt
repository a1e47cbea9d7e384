package vn.elmemex.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Đăng xuất qua GhepMay trên luồng IO; báo người dùng máy chủ đã xác nhận hay chưa. */
internal suspend fun CaiDatFragment.xuLyDangXuat(app: Context) {
    // A false result still logs out locally; only the toast wording changes.
    val daThuHoi = withContext(Dispatchers.IO) { GhepMay.dangXuat(app) }
    // Cleared before the view check, so flags reset even without a view.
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
        chonTab("hom_nay")
        moDangNhap()
    }
}
