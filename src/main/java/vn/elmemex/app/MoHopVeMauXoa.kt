/*
 * Deletes a command template on the IO dispatcher, then redraws the template row. A non-null
 * result from moHopXoaMauLoi is an error message: it is shown in a toast and nothing is redrawn. A
 * device-only template is redrawn at once from the current bo, and only while hopDong is false.
 * Any other template first triggers a forced reload of the template set through moHopTaiLai, with
 * the redraw passed as its callback.
 */
package vn.elmemex.app

import android.content.Context
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Xóa mẫu rồi vẽ lại: mẫu chỉ trên máy → vẽ lại ngay (nếu hộp chưa đóng);
 * còn lại → tải lại bộ mẫu (ép) rồi vẽ lại.
 */
internal suspend fun moHopVeMauXoa(
    m: MauLenh, app: Context, hopDong: Ref.BooleanRef, nhomChon: Ref.ObjectRef<String>,
    hangNhom: LinearLayout, hangMau: LinearLayout, ly: HopGiaoXuLy, tvGoiYXoa: TextView,
    cuonMau: HorizontalScrollView, bo: Ref.ObjectRef<BoMau>, ch: HopGiaoXuLy.CauHinh,
    ed: EditText, loai: Ref.ObjectRef<String>, mauId: Ref.ObjectRef<String>,
    tvLoi: TextView, chipLoai: LinkedHashMap<String, TextView>
) {
    // The deletion runs off the main thread, and the steps below resume in the caller's context.
    val s = withContext(Dispatchers.IO) { moHopXoaMauLoi(app, m) }
    if (s != null) { Toast.makeText(app, "Chưa xóa được: $s", Toast.LENGTH_LONG).show(); return }
    if (m.chiTrenMay) {
        if (!hopDong.element) HopGiaoXuLy.moHopVeMau(nhomChon, hangNhom, hangMau, ly, tvGoiYXoa,
            cuonMau, bo, ch, app, ed, loai, mauId, tvLoi, chipLoai, hopDong)
    }
    else {
        // Passing true forces the reload, so the redraw in the callback sees the set as loaded
        // after the deletion.
        HopGiaoXuLy.moHopTaiLai(ly, hopDong, bo, app, ch, true) {
            HopGiaoXuLy.moHopVeMau(nhomChon, hangNhom, hangMau, ly, tvGoiYXoa, cuonMau, bo, ch,
                app, ed, loai, mauId, tvLoi, chipLoai, hopDong)
        }
    }
}
