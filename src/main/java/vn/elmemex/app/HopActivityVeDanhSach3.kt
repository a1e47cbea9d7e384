package vn.elmemex.app

import android.content.Context
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Vẽ danh sách cuộc họp: nhóm sắp họp trước, nhóm đã họp sau. */
private suspend fun HopActivity.veDanhSach3(ds: LinearLayout, app: Context) {
    // The fetch runs on the IO dispatcher. Clearing and redrawing happen after it returns, back on
    // the caller's dispatcher.
    val qua = withContext(Dispatchers.IO) { kq(app) }
    ds.removeAllViews()
    // A 404 gets its own message. Every other failure uses GiaoDien.moTaLoi.
    if (!qua.ok) {
        ds.addView(
            Ve.chu(
                this, if (qua.ma == 404)
                    "Máy chủ chưa có chức năng Họp — cần cập nhật máy chủ"
                else GiaoDien.moTaLoi(qua),
                14f, R.color.tre))
        return
    }
    val mang = qua.json()?.optJSONArray("hop") ?: JSONArray()
    if (mang.length() == 0) {
        ds.addView(Ve.chu(
            this, "Chưa có cuộc họp nào.", 14f, R.color.muted))
        return
    }
    val hopsChuaChia = mutableListOf<DongHop>()
    for (i in 0 until mang.length()) {
        // Items that are not objects, or that docDong rejects, are skipped without notice.
        mang.optJSONObject(i)?.let { QuyTacLichHop.docDong(it)?.let(hopsChuaChia::add) }
    }
    val (saphop, dahop) = QuyTacLichHop.chiaNhom(hopsChuaChia)
    if (saphop.isNotEmpty()) {
        ds.addView(
            Ve.chu(this, "Sắp họp", 15f, R.color.nhan_chu, Ve.Phong.NHAN)
                .also { it.isAccessibilityHeading = true },
            Ve.lp(this, bottom = 6))
        saphop.forEach {
            ds.addView(dongHop(it), Ve.lp(this, bottom = 8))
        }
        // The "Đã họp" heading appears only when an upcoming group is above it. With no upcoming
        // meetings, past ones are listed with no heading.
        if (dahop.isNotEmpty()) {
            ds.addView(
                Ve.chu(this, "Đã họp", 15f, R.color.muted, Ve.Phong.NHAN)
                    .also { it.isAccessibilityHeading = true },
                Ve.lp(
                    this, top = 6, bottom = 6))
        }
    }
    dahop.forEach {
        ds.addView(dongHop(it), Ve.lp(this, bottom = 8))
    }
}
