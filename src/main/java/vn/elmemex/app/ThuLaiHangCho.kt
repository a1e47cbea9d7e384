package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Gửi lại các thao tác đang chờ và báo số thao tác.
suspend fun CaiDatFragment.thuLaiHangCho(app: Context, id: String) {
    // Resending runs on IO; the toast and veGhep then run on the caller's context.
    val n = withContext(Dispatchers.IO) { resendPending(app, id) }
    Toast.makeText(
        app,
        if (n > 0) "Đang gửi lại $n thao tác" else "Không còn thao tác chờ gửi lại",
        Toast.LENGTH_SHORT
    ).show()
    veGhep()
}
