package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tra việc + lệnh của một gợi ý (nền), rồi hỏi xác nhận. Tên việc dùng để soạn câu xác nhận. */
internal suspend fun HoiDapActivity.xacNhanSuspend(hd: HanhDongGoiY, app: Context, khoa: String) {
    // The lookup runs off the main thread.
    val (viec, ly) = withContext(Dispatchers.IO) {
        HoiDapActivity.timViecVaLenh(hd, app)
    }
    // Việc đã ở trạng thái khiến hành động thừa: báo, đánh dấu đã làm rồi vẽ lại.
    if (hd.thua(viec?.tt)) {
        Toast.makeText(
            app,
            "Việc này đã ${viec?.tt} — không cần đánh dấu nữa",
            Toast.LENGTH_LONG,
        ).show()
        h.daLam.add(khoa)
        ve()
        return
    }
    // Only the LENH path with a found command whose state allows it uses continuation; otherwise
    // lam gets null.
    val soanLamTiep = hd.duong == HanhDongGoiY.Duong.LENH &&
        ly != null && QuyTacHoiDap.soanBangLamTiep(ly.trangThai)
    // Checked after the IO lookup because the activity may start finishing while it runs, and no
    // dialog should be shown then.
    if (isFinishing) return   // Activity đang đóng — bỏ dialog
    // Đồng ý: làm hành động, kèm lệnh nếu soạn bằng làm tiếp.
    MaterialAlertDialogBuilder(this@xacNhanSuspend)
        .setTitle(hd.nhanNut)
        .setMessage(hd.cauXacNhan(viec?.ten, soanLamTiep))
        .setPositiveButton("Đồng ý") { _, _ ->
            lam(hd, khoa, viec, if (soanLamTiep) ly else null)
        }
        .setNegativeButton("Thôi", null)
        .show()
}
