package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kiểm tra lại bản quyền, báo kết quả bằng toast rồi vẽ lại. */
internal suspend fun HomNayFragment.suaSanSangKiemQuyen(app: Context) {
    // Runs the check on the IO dispatcher; the toast and ve() run after it returns.
    val thong = withContext(Dispatchers.IO) { BanQuyen.kiem(app) }
    // A null from kiem means: describe danhGia's evaluation instead.
    val mo = thong ?: ("Bản quyền: " + QuyTacBanQuyen.moTa(BanQuyen.danhGia(app)))
    Toast.makeText(app, mo, Toast.LENGTH_LONG).show()
    ve()
}
