package vn.elmemex.app

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class DongAdapter(
    private val moViec: (Viec) -> Unit,
    private val suaSanSang: (SanSang.Muc) -> Unit,
    private val xongViec: (Viec) -> Unit,
    private val doiHan: (Viec) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Thẻ dạng khung (sẵn sàng / tiếp theo). */
    private inner class KhungVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * itemView must be a LinearLayout, or the cast throws when the holder is created.
         */
        private val goc = itemView as LinearLayout

        private fun dongCanhBao(m: SanSang.Muc, muc: SanSang.Muc): View =
            Ve.hang(c).also {
                it.minimumHeight = dp(56)
                it.setPadding(dp(14), dp(8), dp(10), dp(8))
                val mau = if (m.`do`) R.color.tre else R.color.dang
                // Biểu tượng chỉ để trang trí, TalkBack bỏ qua.
                val o = ImageView(c).apply {
                    setImageResource(R.drawable.ic_canh_bao)
                    imageTintList = ColorStateList.valueOf(Ve.mau(c, mau))
                    background = Ve.tron(Ve.mo(Ve.mau(c, mau), 36))
                    setPadding(dp(7), dp(7), dp(7), dp(7))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                it.addView(o, LinearLayout.LayoutParams(dp(32), dp(32)))
                it.addView(
                    Ve.chu(c, QuyTacGiaoDien.boKyHieu(m.chu), 15f, R.color.ink, soDong = 3),
                    Ve.lp(c, 0, -2, trai = 12, trongSo = 1f)
                )
                it.addView(
                    Ve.nut(c, m.nut, true, minTap = 44) { suaSanSang(muc) }.apply {
                        setPadding(dp(14), dp(6), dp(14), dp(6)); textSize = 14f
                    },
                    Ve.lp(c, -2, -2, trai = 8)
                )
            }

        /** Dựng thẻ "Việc tiếp theo": hạn, việc con và các nút Xong / Dời / Mở. */
        fun ganTiepTheo(d: Dong.TiepTheo) {
            // The holder is recycled, so views, gravity and padding from an earlier bind are
            // cleared before the card is built again.
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY; goc.setPadding(0, dp(12), 0, 0)
            val v = d.v
            val theNoi = Ve.cot(c).apply {
                background = Ve.nen(c, R.color.surface, R.color.nhan, 12)
                // The rounded background also clips the children to its corners.
                clipToOutline = true; setPadding(dp(14), dp(12), dp(14), dp(14))
            }
            val hangDau = Ve.hang(c).apply {
                addView(Ve.vongBuoc(c, R.drawable.ic_mo, if (v == null) TramTT.XONG else TramTT.DANG, 24))
                addView(Ve.chu(c, "Việc tiếp theo", 14f, R.color.nhan_chu, Ve.Phong.NHAN, soDong = 1).apply {
                    isAccessibilityHeading = true
                }, Ve.lp(c, 0, -2, trai = 10, trongSo = 1f))
            }
            val date = TgVN.homNay()
            // Hàng thẻ hạn / Khẩn; dòng meta có thể được thêm vào sau.
            val hangMeta = Ve.hang(c)
            if (v != null) {
                val nhom = QuyTacGiaoDien.nhom(v, date)
                QuyTacGiaoDien.demNgay(TgVN.ngay(v.han), date)?.let { soNgay ->
                    hangMeta.addView(Ve.vienThuoc(c, soNgay, Ve.mau(c, when {
                        nhom == NhomTT.QUA_HAN -> R.color.tre
                        soNgay == "hôm nay" -> R.color.dang
                        else -> R.color.nhan_chu
                    })), Ve.lp(c, -2, -2, phai = 6))
                }
                if (v.khan) hangMeta.addView(Ve.vienThuoc(c, "Khẩn", Ve.mau(c, R.color.tre))
                    .also { bieuTuongDau(it, R.drawable.ic_khan, R.color.tre, 13); it.compoundDrawablePadding = dp(3) }, Ve.lp(c, -2, -2, phai = 8))
            }
            theNoi.addView(hangDau, Ve.lp(c))
            // With no task the card shows only the heading and the empty message, and no meta or
            // buttons.
            if (v == null) {
                theNoi.addView(Ve.chu(c, "Không còn việc gấp", 17f, R.color.ink, Ve.Phong.THAN_DAM), Ve.lp(c, tren = 8))
                theNoi.addView(Ve.chu(c, "Xem Tuần để làm trước", 14f, R.color.muted), Ve.lp(c, tren = 2))
                goc.addView(theNoi)
                return
            }
            theNoi.addView(Ve.chu(c, v.ten, 17f, R.color.ink, Ve.Phong.THAN_DAM, soDong = 2), Ve.lp(c, tren = 8))
            val hanNgay = TgVN.ngay(v.han)
            // Example: "date time · number". Time is added only when gioHan is non-null and the
            // date parsed. The first document number is kept only if it is non-blank.
            val meta = listOfNotNull(
                hanNgay?.let { TgVN.ngayNgan(it) + (" " + v.gioHan).takeIf { gio -> v.gioHan != null }.orEmpty() },
                v.vbGiao.firstOrNull()?.so?.takeIf { it.isNotBlank() }).joinToString(" · ")
            val config = c.resources.configuration
            // Màn rộng, chữ cỡ thường: meta chung hàng với các thẻ hạn / Khẩn;
            // còn lại meta xuống một dòng riêng.
            val meApDung = if (meta.isNotBlank()) Ve.chu(c, meta, 12.5f, R.color.muted, Ve.Phong.SO, soDong = 1) else null
            // Meta shares the badge row only at width ≥ 400dp and font scale below 1.15; for
            // example 411dp at 1.0 shares the row, while 411dp at 1.3 puts meta on its own line.
            val metaHeader = config.screenWidthDp >= 400 && config.fontScale < 1.15f
            if (meApDung != null && metaHeader) hangMeta.addView(meApDung, Ve.lp(c, 0, -2, trongSo = 1f))
            // The badge row is added only when it has a child, so an empty row never adds its 6dp
            // top gap.
            if (hangMeta.childCount > 0) theNoi.addView(hangMeta, Ve.lp(c, tren = 6))
            if (meApDung != null && !metaHeader) theNoi.addView(meApDung, Ve.lp(c, tren = 4))
            if (v.viecCon.isNotEmpty()) {
                val tt = QuyTacGiaoDien.buocViecCon(v.viecCon)
                theNoi.addView(Ve.hang(c).apply {
                    addView(Ve.thanhBuoc(c, tt), Ve.lp(c, 0, -2, trongSo = 1f))
                    addView(Ve.chu(c, "${v.soViecConXong}/${v.viecCon.size}", 13.5f, R.color.nhan_chu, Ve.Phong.SO), Ve.lp(c, -2, -2, trai = 10))
                }, Ve.lp(c, tren = 10))
                // Hiện bước đang làm dở.
                val dang = tt.indexOf(TramTT.DANG)
                // indexOf gives -1 when no step is DANG, and then no row is shown. The number
                // shown is 1-based.
                if (dang >= 0) theNoi.addView(Ve.hang(c).apply {
                    minimumHeight = dp(32)
                    addView(Ve.vongSo(c, dang + 1, TramTT.DANG, 22))
                    addView(Ve.chu(c, v.viecCon[dang].ten, 14f, R.color.ink, Ve.Phong.THAN_DAM, soDong = 1), Ve.lp(c, 0, -2, trai = 8, trongSo = 1f))
                }, Ve.lp(c, tren = 6))
            }
            theNoi.addView(Ve.hang(c).apply {
                // Weights 1.3 : 1 : 1 give Xong about 39% of the row width.
                addView(Ve.nut(c, "Xong", true, R.drawable.ic_xong) { xongViec(v) }, Ve.lp(c, 0, -2, trongSo = 1.3f))
                addView(Ve.nut(c, "Dời", false, R.drawable.ic_su_kien) { doiHan(v) }, Ve.lp(c, 0, -2, trai = 6, trongSo = 1f))
                addView(Ve.nut(c, "Mở", false, R.drawable.ic_mo) { moViec(v) }, Ve.lp(c, 0, -2, trai = 6, trongSo = 1f))
            }, Ve.lp(c, tren = 12))
            theNoi.contentDescription = null
            goc.addView(theNoi)
        }
    }

}
