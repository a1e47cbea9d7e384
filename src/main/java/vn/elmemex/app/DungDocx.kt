package vn.elmemex.app

import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The request runs on IO; the toast and reload stay on the main thread.
 */
internal fun KetQuaHopActivity.dungDocx() {
    val app = applicationContext
    lifecycleScope.launch {
        val qua = withContext(Dispatchers.IO) { dungDocxKq(app) }
        Toast.makeText(app,
            if (qua.ok) "Đã giao máy tính dựng lại .docx" else GiaoDien.moTaLoi(qua),
            Toast.LENGTH_LONG).show()
        // Reloads after success or failure so the screen shows the current state.
        tai()
    }
}
