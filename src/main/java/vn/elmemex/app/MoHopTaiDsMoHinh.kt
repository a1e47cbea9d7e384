package vn.elmemex.app

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tải danh sách mô hình từ IO và (nếu hộp chưa đóng) vẽ hàng tùy chọn. */
internal suspend fun moHopTaiDsMoHinh(
    dsMoHinh: Ref.ObjectRef<DsMoHinh>, hopDong: Ref.BooleanRef, app: Context,
    tvTuyChon: TextView, moHinhChon: Ref.ObjectRef<String>, khTuyChon: LinearLayout,
    hopGiaoXuLy: HopGiaoXuLy
) {
    // Loading runs on IO, and the caller resumes after it completes.
    dsMoHinh.element = withContext(Dispatchers.IO) { taiDsMoHinh(app) }
    // The box may have closed during loading, so rows are drawn only while it is still open.
    if (!hopDong.element) HopGiaoXuLy.moHopVeTuyChon(
        dsMoHinh, tvTuyChon, app, moHinhChon, khTuyChon, hopGiaoXuLy
    )
}
