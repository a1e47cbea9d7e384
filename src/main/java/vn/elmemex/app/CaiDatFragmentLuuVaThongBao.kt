package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Lưu rồi báo là mô hình nào đang dùng (hoặc báo lý do không lưu được). */
private suspend fun CaiDatFragment.luuVaThongBao(app: Context, ds: DsMoHinh, chon: Ref.IntRef, id: String) {
    val loi = withContext(Dispatchers.IO) { KhoMoHinh.luu(app, id) }
    Toast.makeText(
        app,
        if (loi == null) "Đã chọn ${ds.ds[chon.element].nhan}" else "Chưa lưu được: $loi",
        Toast.LENGTH_LONG
    ).show()
    // The save can outlast the view; the toast only needs the passed context, but veAi needs a
    // live view.
    if (view != null) veAi()
}
