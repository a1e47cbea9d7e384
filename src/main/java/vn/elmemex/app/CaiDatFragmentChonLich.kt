package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Hiện danh sách lịch Google có ghi được, cho chọn lịch đích. */
private suspend fun CaiDatFragment.chonLich(ctx: Context) {
    val ds = withContext(Dispatchers.IO) { LichGoogle.dsLich(ctx) }
    if (ds.isEmpty()) {
        Toast.makeText(ctx, "Không có lịch Google ghi được", Toast.LENGTH_LONG).show(); return
    }
    val hienTai = DongBoLich.idLich(ctx)
    // indexOfFirst gives -1 when the saved calendar is not listed, so nothing starts checked.
    val at = ds.indexOfFirst { it.id == hienTai }
    MaterialAlertDialogBuilder(requireContext())
        .setTitle("Chọn lịch đích")
        .setSingleChoiceItems(ds.map { "${it.ten} · ${it.taiKhoan}${if (it.chinh) " (chính)" else ""}" }
            .toTypedArray(), at) { d, i ->
            d.dismiss(); val chon = ds[i]
            // Picking the calendar already in use does nothing: no re-save, no sync.
            if (chon.id == DongBoLich.idLich(ctx)) return@setSingleChoiceItems
            // A view-lifecycle scope, so veLich is not reached once the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                withContext(Dispatchers.IO) { DongBoLich.datLichDich(ctx, chon) }
                veLich()
                // đã bật thì đồng bộ ngay vào lịch mới
                if (DongBoLich.bat(ctx)) dongBoLichNgay()
            }
        }
        .setNegativeButton(R.string.thoi, null).show()
}
