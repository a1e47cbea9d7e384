package vn.elmemex.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class DongAdapter(
    private val moRaSoat: () -> Unit,
    private val moThuKyNho: () -> Unit,
    private val moChiTiet: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private inner class KhungVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item view must be a LinearLayout; any other view makes this cast throw.
         */
        private val goc = itemView as LinearLayout

        fun ganTomTatGon(d: Dong.TomTatGon) {
            // The holder is recycled between both bind methods, so children, gravity and padding
            // are reset here; otherwise views from the previous item would remain.
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)
            val box = Ve.the(c).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12))
            }
            val hang = Ve.hang(c)
            val tieu = Ve.chu(c, d.tieuDe, 18f, R.color.ink, Ve.Phong.TIEU_DE, maxLines = 2).apply {
                setAccessibilityHeading(true)
            }
            // Width 0 with weight 1 gives the title the remaining space, while the label keeps its
            // natural width.
            hang.addView(tieu, Ve.lp(c, 0, WRAP_CONTENT, weight = 1f))
            val nhan = Ve.chu(
                c,
                if (d.mo) "Thu gọn ⌃" else "Chi tiết ⌄",
                13.5f,
                R.color.nhan_chu,
                Ve.Phong.NHAN,
                maxLines = 1,
            )
            hang.addView(nhan, Ve.lp(c, WRAP_CONTENT, WRAP_CONTENT, startDp = 8))
            box.addView(hang, Ve.lp(c))

            // Hàng phụ: nội dung và cảnh báo, chỉ thêm khi có.
            val chiSo = Ve.hang(c).apply { gravity = Gravity.TOP }
            if (d.chu.isNotBlank()) {
                chiSo.addView(Ve.chu(c, d.chu, 14.5f, R.color.ink, maxLines = 2), Ve.lp(c, WRAP_CONTENT, WRAP_CONTENT))
            }
            if (d.canhBao.isNotBlank()) {
                // The " · " separator is added only when body text precedes it, so a warning shown
                // alone does not start with a dot.
                val phu = (if (d.chu.isNotBlank()) " · " else "") + d.canhBao
                chiSo.addView(Ve.chu(c, phu, 14.5f, R.color.tre, Ve.Phong.THAN_DAM, maxLines = 2), Ve.lp(c, 0, WRAP_CONTENT, weight = 1f))
            }
            // The sub-row is added only when it has a child, so an empty row leaves no extra 4dp
            // gap.
            if (chiSo.childCount > 0) box.addView(chiSo, Ve.lp(c, topDp = 4))

            // Nhãn đồng bộ, nếu có.
            if (d.dongBo.isNotBlank()) {
                val dongBo = Ve.chu(c, d.dongBo, 12f, R.color.faint, Ve.Phong.SO, maxLines = 1)
                box.addView(dongBo, Ve.lp(c, topDp = 4))
            }
            box.background = Ve.gon(c, Ve.nen(c, R.color.surface, R.color.line))
            box.isClickable = true
            box.isFocusable = true
            box.setOnClickListener { moChiTiet() }
            // Blank chu or canhBao still appear here as empty text between the separators.
            box.contentDescription = "${d.tieuDe}. ${d.chu} ${d.canhBao}. " +
                if (d.mo) "Chạm để thu gọn" else "Chạm để xem chi tiết"
            goc.addView(box, Ve.lp(c))
        }

        // Thẻ tóm tắt rà soát của thư ký.
        fun ganRaSoat(d: Dong.RaSoatThe) {
            val r = d.rs
            val rong = r.chuY.isEmpty() // rỗng: không có nút "Cần chú ý", thẻ không bấm được
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)
            val box = Ve.the(c).apply { setPadding(dp(14), dp(12), dp(14), dp(12)) }

            val dong = Ve.hang(c)
            dong.addView(Ve.vongBuoc(c, R.drawable.ic_danh_sach, TramTT.DANG, 24))
            // Chỉ tiêu đề thẻ khai báo vai trò heading.
            val tieu = Ve.chu(c, "Thư ký rà soát", 14f, R.color.nhan_chu, Ve.Phong.NHAN, maxLines = 1).apply { setAccessibilityHeading(true) }
            dong.addView(tieu, Ve.lp(c, 0, WRAP_CONTENT, startDp = 10, weight = 1f))
            val thoiDiem = TgVN.docIso(r.luc)
            // If the timestamp cannot be parsed, the time label is left out and the title keeps
            // the full width.
            if (thoiDiem != null) {
                dong.addView(Ve.chu(c, TgVN.gio(thoiDiem), 12f, R.color.faint, Ve.Phong.SO, maxLines = 1),
                    Ve.lp(c, WRAP_CONTENT, WRAP_CONTENT, startDp = 8))
            }
            box.addView(dong, Ve.lp(c))

            // Dòng tóm tắt, tối đa 5 dòng.
            val tomTat = QuyTacThuKy.dongTomTat(r)
            if (tomTat.isNotBlank()) {
                box.addView(Ve.chu(c, tomTat, 14.5f, R.color.ink, maxLines = 5),
                    Ve.lp(c, topDp = 8))
            }

            // Chip đếm: xám khi bằng 0, còn lại tô màu theo loại.
            val hangChip = Ve.hang(c).apply { gravity = Gravity.TOP }
            QuyTacThuKy.chipRaSoat(r.tong).forEachIndexed { i, (x, nhan, so) ->
                val mau = when {
                    // The zero check comes first, so a zero count is grey even for "qua_han" or
                    // "den_han".
                    so == 0 -> R.color.muted
                    x == "qua_han" -> R.color.tre
                    x == "den_han" -> R.color.dang
                    else -> R.color.nhan_chu
                }
                // Số trước, nhãn viết thường.
                val tag = Ve.vienThuoc(c, "$so ${nhan.lowercase()}", Ve.mau(c, mau), 12.5f).apply {
                    gravity = Gravity.CENTER
                    maxLines = 2
                    // With ellipsize cleared and two lines allowed, a long label wraps instead of
                    // being cut off.
                    ellipsize = null
                }
                hangChip.addView(tag, Ve.lp(c, 0, WRAP_CONTENT, startDp = if (i > 0) 6 else 0, weight = 1f))
            }
            box.addView(hangChip, Ve.lp(c, topDp = 10))

            // Mỗi cảnh báo ngày nặng là một hàng có biểu tượng.
            QuyTacThuKy.canhBaoNgayNang(r.ngayNang, d.homNay).forEach { b ->
                val bt = Ve.hang(c).apply { gravity = Gravity.TOP }
                bt.addView(Ve.bieuTuong(c, R.drawable.ic_canh_bao, R.color.dang, 16),
                    Ve.lp(c, dp(16), dp(16), topDp = 2))
                bt.addView(Ve.chu(c, b, 13.5f, R.color.dang, maxLines = 2), Ve.lp(c, 0, WRAP_CONTENT, startDp = 6, weight = 1f))
                box.addView(bt, Ve.lp(c, topDp = 8))
            }

            // Hàng nút dưới cùng.
            val nuts = Ve.hang(c)
            if (!rong) {
                nuts.addView(Ve.nut(c, "Cần chú ý (${r.chuY.size})", false,
                    R.drawable.ic_danh_sach) { moRaSoat() }, Ve.lp(c, 0, WRAP_CONTENT, weight = 1f))
            }
            if (d.coNho) {
                nuts.addView(Ve.nut(c, "Thư ký nhớ", false, R.drawable.ic_ghi_chu) { moThuKyNho() },
                    Ve.lp(c, 0, WRAP_CONTENT, startDp = if (nuts.childCount > 0) 6 else 0, weight = 1f))
            }
            // If neither button applies, the row is skipped so no empty 12dp strip appears.
            if (nuts.childCount > 0) box.addView(nuts, Ve.lp(c, topDp = 12))

            // Mô tả trợ năng gộp tóm tắt và các con số.
            val t = r.tong
            box.contentDescription = "Thư ký rà soát. $tomTat. Quá hạn " +
                t.quaHan + ", đến hạn " + t.denHan + ", cần xác nhận " + t.canXacNhan + "." +
                if (!rong) " Chạm để xem việc cần chú ý" else ""
            // When chuY is empty the card gets no background, click handler or focus, matching the
            // description above, which then omits the tap hint.
            if (!rong) {
                box.background = Ve.gon(c, Ve.nen(c, R.color.surface, R.color.line))
                box.isClickable = true
                box.isFocusable = true
                box.setOnClickListener { moRaSoat() }
            }
            goc.addView(box)
        }
    }

}
