package vn.elmemex.app

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate

class DongAdapter(
    private val suaSanSang: (SanSang.Muc?) -> Unit,
    private val locTuan: (NhomTT?) -> Unit,
    private val locNgay: (LocalDate?) -> Unit         // tap ngày có việc → lọc vào ngày đó, tap ngày đang lọc → bỏ lọc
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private inner class KhungVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val goc = itemView as LinearLayout              // khung rỗng, vẽ thẻ vào đây

        fun ganTongQuanTuan(d: Dong.TongQuanTuan) {
            // The holder is reused for both card kinds, so clear its children and reset gravity
            // and padding before drawing, or old cards would stack up.
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY; goc.setPadding(0, dp(8), 0, 0)
            val the = Ve.the(c).apply { setPadding(dp(14), dp(14), dp(14), dp(14)) }
            val hang = Ve.hang(c)
            // Vòng tiến độ tuần, kèm câu mô tả cho trình đọc màn hình
            val vong = VongTrangThai(c).apply {
                dat(d.td.phanTram,
                    "${d.td.phanTram}%", "${d.td.xong}/${d.td.tong}", Ve.mauSucKhoe(d.sk),
                    "Tiến độ tuần ${d.td.xong} trên ${d.td.tong} việc, ${d.td.phanTram} phần trăm. ${QuyTacGiaoDien.nhanSucKhoe(d.sk)}")
            }
            // Màn hẹp (dưới 400dp) dùng vòng nhỏ hơn
            val kichVong = if (c.resources.configuration.screenWidthDp < 400) 100 else 128
            hang.addView(vong, LinearLayout.LayoutParams(dp(kichVong), dp(kichVong)))

            val cot = Ve.cot(c).apply {
                // Bấm ô số là lọc theo nhóm đó; bấm lại nhóm đang lọc thì bỏ lọc
                addView(hangHai(oNhom(d, NhomTT.XONG, d.td.xong, "Xong"),
                    oNhom(d, NhomTT.DANG_LAM, d.td.dangLam, "Đang làm")))
                addView(hangHai(oNhom(d, NhomTT.CHUA_LAM, d.td.chuaLam, "Chưa làm"),
                    oNhom(d, NhomTT.QUA_HAN, d.td.quaHan, "Quá hạn")),
                    Ve.lp(c, topDp = 6))
            }
            // Width 0 with weight 1 lets the group grid take all the width left beside the ring.
            hang.addView(cot, Ve.lp(c, 0, -2, leftDp = 10, weight = 1f))
            the.addView(hang, Ve.lp(c))

            // Đang lọc theo nhóm hoặc theo ngày → hiện nút "Bỏ lọc"
            if (d.loc != null || d.ngayLoc != null) {
                the.addView(Ve.nut(c, "Bỏ lọc", false, R.drawable.ic_dong, 44) {
                    locTuan(null)
                }.apply {
                    setTextColor(Ve.mau(c, R.color.nhan_chu)); iconTint = ColorStateList.valueOf(Ve.mau(c, R.color.nhan_chu))
                }, Ve.lp(c, -2, -2, topDp = 10))
            }

            // Dải các ngày trong tuần: chạm ngày có việc để lọc theo ngày đó
            if (d.dai.isNotEmpty()) {
                the.addView(View(c).apply { setBackgroundColor(Ve.mau(c, R.color.line)) },
                    Ve.lp(c, h = dp(1), topDp = 14))
                val dai = Ve.hang(c).apply { gravity = Gravity.TOP }
                d.dai.forEach { nt ->
                    val ngap = Ve.cot(c).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        isFocusable = true
                        val homNay = nt.ngay == d.homNay
                        val dangLoc = nt.ngay == d.ngayLoc
                        addView(Ve.chu(c, TgVN.thuNgan(nt.ngay), 12.5f,
                            if (homNay) R.color.nhan_chu else R.color.muted, Ve.Phong.NHAN, bold = true))
                        // The order sets priority: no tasks shows muted, and any overdue task
                        // shows late even if the done count equals the total.
                        val mau = when {
                            nt.tong == 0 -> R.color.muted
                            nt.quaHan > 0 -> R.color.tre
                            nt.xong == nt.tong -> R.color.xong
                            else -> R.color.nhan_chu
                        }
                        val mauSo = Ve.mau(c, mau)
                        // A day with no tasks shows a dot instead of 0.
                        val panPhi = Ve.chu(c, if (nt.tong == 0) "·" else nt.tong.toString(), 14f,
                            if (dangLoc) R.color.tren_nut else mau, Ve.Phong.SO, bold = true)
                        panPhi.gravity = Gravity.CENTER
                        // Ô số tròn: ngày đang lọc tô màu nút, hôm nay có viền
                        panPhi.background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            // The filtered day is filled with the button colour, an empty day with
                            // surface2, and any other day with Ve.mo of its status colour.
                            val xong = if (dangLoc) Ve.mau(c, R.color.nut)
                                       else if (nt.tong == 0) Ve.mau(c, R.color.surface2)
                                       else Ve.mo(mauSo, 36)
                            setColor(xong)
                            // The today outline is skipped on the filtered day, which already
                            // stands out by its fill.
                            if (homNay && !dangLoc) setStroke(dp(2), Ve.mau(c, R.color.nhan))
                        }
                        addView(panPhi, Ve.lp(c, dp(34), dp(34), topDp = 4))
                        // The day of month is padded to two digits, for example 5 becomes "05".
                        addView(Ve.chu(c, nt.ngay.dayOfMonth.toString().padStart(2, '0'), 11.5f,
                            R.color.muted, Ve.Phong.SO, bold = true), Ve.lp(c, -2, -2, topDp = 3))
                        val thuThu = TgVN.thu(nt.ngay)
                        contentDescription = "$thuThu ${TgVN.ngayNgan(nt.ngay)}: ${nt.tong} việc có hạn" +
                            (if (nt.tong > 0) ", xong ${nt.xong}" else "") +
                            (if (nt.quaHan > 0) ", quá hạn ${nt.quaHan}" else "") +
                            (if (dangLoc) ". Đang lọc, chạm để bỏ lọc" else if (nt.tong > 0) ". Chạm để lọc" else "")
                        // Chạm ngày chưa lọc thì lọc vào ngày đó, chạm ngày đang lọc thì bỏ lọc
                        if (nt.tong > 0 || dangLoc) {
                            // Only days with tasks, or the day being filtered, get the touch
                            // background and a click handler. Empty days that aren't filtered stay
                            // inert.
                            background = Ve.gon(c, null)
                            isClickable = true
                            // dangLoc is captured at bind time, so tapping the filtered day sends
                            // null to clear the filter, and any other day sends its date.
                            setOnClickListener { locNgay(if (dangLoc) null else nt.ngay) }
                        }
                        // Keeps each day column at least 48dp tall, the usual minimum touch size
                        // on Android.
                        minimumHeight = dp(48)
                    }
                    // Width 0 with weight 1 gives all day columns the same share of the row,
                    // whatever their content.
                    dai.addView(ngap, Ve.lp(c, 0, -2, weight = 1f))
                }
                the.addView(dai, Ve.lp(c, topDp = 12))
            }

            goc.addView(the, Ve.lp(c))
        }

        private fun hangHai(a: LinearLayout, b: LinearLayout): LinearLayout =
            Ve.hang(c).apply {
                addView(a, Ve.lp(c, 0, -2, weight = 1f))
                addView(b, Ve.lp(c, 0, -2, leftDp = 6, weight = 1f))
            }

        /**
         * Tapping the group that is already filtered passes null, which clears the filter.
         */
        private fun oNhom(
            tuan: Dong.TongQuanTuan, tt: NhomTT, v: Int, nhan: String,
        ): LinearLayout = Ve.oSo(c, v, nhan,
            Ve.mauNhom(tt), tuan.loc == tt) { locTuan(if (tuan.loc == tt) null else tt) }

        fun ganSanSang(d: Dong.SanSangThe) {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY; goc.setPadding(0, dp(12), 0, 0)
            // An empty list draws only a centred status chip and returns early, so no card is
            // built.
            if (d.ds.isEmpty()) {
                // Không có cảnh báo: chỉ hiện một chip trạng thái nằm giữa
                val hang = Ve.hang(c).apply { gravity = Gravity.CENTER }
                val mau = if (d.ngoaiTuyen) R.color.dang else R.color.xong
                hang.addView(Ve.hang(c).apply {
                        background = Ve.gon(c,
                            Ve.nen(c, if (d.ngoaiTuyen) R.color.dang_nen else R.color.xong_nen, cornerDp = 99))
                        setPadding(dp(6), dp(4), dp(14), dp(4))
                        minimumHeight = dp(36)
                        addView(Ve.vongBuoc(c,
                            if (d.ngoaiTuyen) R.drawable.ic_ngoai_tuyen else R.drawable.ic_xong,
                            if (d.ngoaiTuyen) TramTT.CHO else TramTT.XONG, 24).apply {
                            // Ngoại tuyến: nền tròn đặc màu "dang", biểu tượng tô màu tương phản
                            if (d.ngoaiTuyen) {
                                background = Ve.tron(Ve.mau(c, R.color.dang))
                                imageTintList = ColorStateList.valueOf(Ve.mau(c, R.color.tren_trang_thai))
                            }
                        })
                        addView(Ve.chu(c, if (d.ngoaiTuyen) "Ngoại tuyến · nhắc vẫn chạy"
                                                 else "Sẵn sàng nhắc", 13.5f, mau, Ve.Phong.NHAN),
                            Ve.lp(c, -2, -2, leftDp = 8))
                        // Only the offline chip reacts to a tap. It passes null because no warning
                        // item is attached.
                        if (d.ngoaiTuyen) {
                            setOnClickListener { suaSanSang(null) }
                            contentDescription = "Ngoại tuyến, nhắc vẫn chạy. Chạm để thử kết nối lại"
                        }
                    })
                goc.addView(hang)
                return
            }
            goc.addView(Ve.the(c).apply {
                setPadding(0, dp(4), 0, dp(4))
                // Ngoại tuyến thì thêm một dòng cảnh báo đứng đầu
                if (d.ngoaiTuyen)
                    // This extra warning row goes first and passes null as its item. The real rows
                    // below pass themselves.
                    addView(dongCanhBao(SanSang.Muc(SanSang.Loai.QUET,
                        "Ngoại tuyến — nhắc vẫn chạy", "Thử lại", false), null))
                d.ds.forEach { addView(dongCanhBao(it, it)) }
            })
        }
    }
}
