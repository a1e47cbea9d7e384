package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gửi lại các thao tác đang chờ, báo số lượng bằng toast rồi vẽ lại. */
internal suspend fun HomNayFragment.suaSanSangThuLai(app: Context) {
    // The count comes back from the IO dispatcher before the toast.
    val dem = withContext(Dispatchers.IO) { DongBoOpWorker.thuLai(app, null) }
    // A zero or negative count shows the nothing-pending message.
    val mo = if (dem > 0)
        "Đang gửi lại $dem thao tác — muốn bỏ thao tác nào: Cài đặt › Kết nối"
    else "Không còn thao tác chờ gửi lại"
    Toast.makeText(app, mo, Toast.LENGTH_LONG).show()
    ve()
}
