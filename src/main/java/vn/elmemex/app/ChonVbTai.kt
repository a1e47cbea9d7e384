package vn.elmemex.app

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.widget.LinearLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun HopActivity.taiDsChonVb(
    so: Int, lan: Ref.IntRef, ds: LinearLayout, app: Context, q: String, hop: AlertDialog,
) {
    val qua = withContext(Dispatchers.IO) {
        MayChu.hop(app, "/api/hop/vb-goi-y" + if (q.isNotEmpty()) "?q=" + Uri.encode(q) else "")
    }
    // Drop this result if a newer search started while the request was running, so an old reply
    // never overwrites the list.
    if (so != lan.element) return
    ds.removeAllViews()
    if (!qua.ok) {
        // 404: máy chủ chưa có API gợi ý VB.
        val thongBao = if (qua.ma == 404) "Máy chủ chưa hỗ trợ — cần cập nhật máy chủ"
                       else GiaoDien.moTaLoi(qua)
        ds.addView(Ve.chu(this, thongBao, 14f, R.color.tre))
        return
    }
    // A reply without a "vb" array is shown as the empty-list message, not as an error.
    val vb = qua.json()?.optJSONArray("vb") ?: JSONArray()
    if (vb.length() == 0) {
        ds.addView(Ve.chu(this, "Không thấy văn bản nào.", 14f, R.color.muted))
        return
    }
    for (i in 0 until vb.length()) {
        val d = vb.getJSONObject(i)
        @Suppress("DEPRECATION")
        val row = Ve.cot(this).apply {
            setPadding(dp(4), dp(9), dp(4), dp(9))
            foreground = Ve.gon(context, null)
        }
        // Dòng nhãn: số hiệu · ngày · giấy mời · số tệp.
        val soTep = d.optInt("so_tep_tren_may_chu")
        val nhan = StringBuilder().apply {
            // Fall back to doc_id when the document has no number.
            append(chuoi(d, "so").ifBlank { chuoi(d, "doc_id") })
            val ngay = QuyTacGiaoDien.ngayVbNgan(
                chuoiHoacNull(d, "ngay_vb"), TgVN.homNay(),
            )
            if (ngay != null) append(" · $ngay")
            if (d.optBoolean("la_giay_moi")) append(" · Giấy mời")
            append(
                when {
                    soTep > 0 -> " · $soTep tệp"
                    // A nonzero so_tep with zero server files means the files are only on Drive.
                    d.optInt("so_tep") > 0 -> " · tệp trên Drive"
                    else -> " · không có tệp"
                },
            )
        }.toString()
        row.addView(Ve.chu(this, nhan, 12.5f, R.color.nhan_chu, Ve.Phong.SO))
        row.addView(
            Ve.chu(this, chuoi(d, "ty"), 14f, R.color.ink, gach = 3),
            Ve.lp(this, tren = 2),
        )
        // The dialog closes and the form redraws even when the VB was not added because of a
        // duplicate or the five-item limit.
        row.setOnClickListener {
            // Không thêm trùng VB đã chọn; chọn tối đa 5 VB.
            if (vbChon.none { chuoi(it, "doc_id") == chuoi(d, "doc_id") } &&
                vbChon.size < 5) vbChon.add(d)
            hop.dismiss()
            veChuanBi(true)
            // Ô tên còn trống thì lấy tên cuộc họp từ trích yếu.
            if (oTen?.text.isNullOrBlank()) oTen?.setText(tenTuTrichYeu(chuoi(d, "ty")))
            // soTep counts only server files, so this warning also appears for VBs whose files are
            // on Drive.
            if (soTep == 0) {
                Toast.makeText(
                    this, "VB này chưa có tệp trên máy chủ — thư ký chỉ dùng trích yếu",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        ds.addView(row)
    }
}
