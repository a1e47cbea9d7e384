package vn.elmemex.app

import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViecActivity : AppCompatActivity() {

    private lateinit var keo: SwipeRefreshLayout
    private lateinit var tvTen: TextView

    private var viec: Viec? = null
    private var dangTai = false
    private fun dp(v: Int): Int = GiaoDien.dp(this, v)

    // imLang: quiet reload, without the refresh spinner and without an error toast
    private fun tai(imLang: Boolean) {
        if (!CaiDat.daCauHinh(this)) {
            keo.isRefreshing = false; if (viec == null) tvTen.text = "Chưa đăng nhập."; return
        }
        // A call made while a load is running is dropped, not queued, so its imLang value is
        // ignored.
        if (dangTai) return
        dangTai = true; if (!imLang) keo.isRefreshing = true
        val app = applicationContext
        lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { kq(app, this@ViecActivity) }
            // Cleared before parsing, so a failed or unparsable reply still hides the spinner and
            // allows the next load.
            dangTai = false; keo.isRefreshing = false
            val obj = qua.json()
            val got = if (qua.ok && obj != null) Viec.tuJson(obj) else null
            // On failure the last loaded viec stays on screen; tvTen shows the error only if
            // nothing has loaded yet.
            if (got != null) { viec = got; ve() }
            else { if (viec == null) tvTen.text = GiaoDien.moTaLoi(qua); if (!imLang) Toast.makeText(this@ViecActivity, GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show() }
        }
    }
}
