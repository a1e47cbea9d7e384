package vn.elmemex.app

import android.content.Context
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hỏi máy chủ bản phát hành mới; có bản mới hơn thì hiện hộp thoại cập nhật. */
internal suspend fun CaiDatFragment.xuLyKiemCapNhat(ctx: Context) {
    val hoi = withContext(Dispatchers.IO) { CapNhatApp.hoi(ctx) }
    // The check time is recorded for every result, including errors.
    CaiDat.datLanKiemBan(ctx, System.currentTimeMillis())
    // Cleared before the view check so the flag resets even when the view is gone.
    dangCapNhat = false
    // Phần còn lại vẽ view (nút, nhãn, hộp thoại): View đã gỡ thì không xuống tiếp.
    if (view == null) return
    btnKiemCapNhat.text = "Kiểm tra cập nhật"
    veCapNhat()
    when (hoi) {
        is CapNhatApp.KetQuaHoi.ChuaCoBan ->
            Toast.makeText(ctx, "Máy chủ chưa có bản phát hành", Toast.LENGTH_LONG).show()
        is CapNhatApp.KetQuaHoi.Loi ->
            Toast.makeText(ctx, hoi.chu, Toast.LENGTH_LONG).show()
        is CapNhatApp.KetQuaHoi.CoBan -> {
            val ban = hoi.ban
            // A release that is not newer gets only a toast, no dialog.
            if (!CapNhatApp.moiHon(ban)) { Toast.makeText(ctx, "Đang dùng bản mới nhất", Toast.LENGTH_LONG).show(); return }
            // Size is shown in MiB only when known; 15_728_640 bytes gives " · 15.0 MB".
            val rieng = if (ban.kichThuoc > 0) " · %.1f MB".format(ban.kichThuoc / 1_048_576.0) else ""
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Có bản mới ${ban.versionName}")
                .setMessage("Đang dùng ${BuildConfig.VERSION_NAME}.$rieng\n\n${ban.ghiChu.ifBlank { "(không có ghi chú)" }}")
                .setPositiveButton("Cập nhật") { _, _ -> taiVaCai(ban) }
                .setNegativeButton("Để sau", null)
                .show()
        }
    }
}
