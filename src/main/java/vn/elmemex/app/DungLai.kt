package vn.elmemex.app

import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bảo máy tính dựng lại biên bản. */
internal fun KetQuaHopActivity.dungLai() {
    val app = applicationContext
    lifecycleScope.launch {
        val qua = withContext(Dispatchers.IO) { dungLaiKq(app) }
        // dang_tong_hop and chua_ket_thuc get their own messages; other errors use
        // GiaoDien.moTaLoi.
        Toast.makeText(app,
            if (qua.ok) "Đã giao máy tính dựng lại — có phiên bản mới sau vài phút"
            else if (qua.loi() == "dang_tong_hop") "Máy tính đang lập biên bản, đợi xong rồi dựng lại"
            else if (qua.loi() == "chua_ket_thuc") "Cuộc họp chưa kết thúc"
            else GiaoDien.moTaLoi(qua),
            Toast.LENGTH_LONG).show()
        // Reloads whatever the outcome, to show a new version or state.
        tai()
    }
}
