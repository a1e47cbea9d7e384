package vn.elmemex.app

import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Danh sách các dòng của tổng quan: khung tổng quan cùng các thẻ việc.
 */
class DongAdapter(
    /** Gọi khi bấm vào vòng tuần ("tuan") hoặc một trạm, với mã tương ứng. */
    private val bamTram: (maChon: String) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /** Biểu tượng cho mã nhóm việc; mã lạ dùng biểu tượng nhóm chung. */
        fun bieuTuongNhom(ma: String): Int = when (ma) {
            "han_hom_nay" -> R.drawable.ic_su_kien
            "vb_moi" -> R.drawable.ic_tai_lieu
            "khong_han" -> R.drawable.ic_ghi_chu
            "CN" -> R.drawable.ic_nguoi
            "moi" -> R.drawable.ic_them
            "qua_han" -> R.drawable.ic_qua_han
            "lam_hom_nay" -> R.drawable.ic_danh_sach
            "sap_han" -> R.drawable.ic_sap_han
            else -> R.drawable.ic_nhom
        }

        /** Đổ một việc vào các view của thẻ việc; [mo] chạy khi bấm vào thẻ. */
        fun ganViec(
            item: View,
            x: Viec,
            cham: View,
            tvTen: TextView,
            tvPhu: TextView,
            tvPhu2: TextView,
            tvNhan: TextView,
            tvSoCon: TextView,
            thanhCon: ThanhTienDo,
            mo: () -> Unit,
        ) {
            val ctx = item.context
            val homNay = TgVN.homNay()
            val tt = QuyTacGiaoDien.nhom(x, homNay)
            // mutate() gives this dot its own drawable state, so tinting it does not recolour
            // other views that load the same background resource.
            cham.background.mutate().setTint(Ve.mau(ctx, Ve.mauNhom(tt)))

            tvTen.text = x.ten
            // Rows are recycled, so each bind resets the leading icon, typeface, strike-through
            // and colour; every branch sets both the on and off state.
            tvTen.bieuTuongDau(null, R.color.tre)
            tvTen.typeface = Ve.phong(ctx, if (x.laLon) Ve.Phong.THAN_DAM else Ve.Phong.THAN)
            // Việc đã bỏ thì gạch ngang tên
            tvTen.paintFlags = if (tt == NhomTT.BO) tvTen.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else tvTen.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            tvTen.setTextColor(
                ContextCompat.getColor(ctx, if (tt != NhomTT.XONG && tt != NhomTT.BO) R.color.ink else R.color.muted),
            )

            tvPhu.text = QuyTacGiaoDien.dongPhu(x, homNay)
            tvPhu.setTextColor(ContextCompat.getColor(ctx, if (tt == NhomTT.QUA_HAN) R.color.tre else R.color.muted))

            val tenGoi = CaiDat.tenGoi(ctx)
            val nhanLam = QuyTacGiaoDien.nhanLam(x, homNay)
            // Đầu mối trùng tên gọi của chính người dùng thì không hiện
            val phu2 = listOfNotNull(
                nhanLam,
                x.dauMoi.takeUnless { it.isBlank() }
                    ?.takeUnless { tenGoi.isNotBlank() && it.trim().equals(tenGoi, ignoreCase = true) }
                    ?.let { "Đầu mối: $it" },
                x.daChuyenSang?.let { "Đã chuyển sang $it" },
            ).joinToString(" · ")
            tvPhu2.text = phu2
            tvPhu2.visibility = if (phu2.isBlank()) View.GONE else View.VISIBLE
            tvPhu2.bieuTuongDau(if (nhanLam != null) R.drawable.ic_dong_ho else null, R.color.nhan_chu, 13)
            if (nhanLam != null) tvPhu2.compoundDrawablePadding = Ve.dp(ctx, 4)

            // Progress is dropped for done or closed items, so they show no draft label or draft
            // icon.
            val tienTrinh = x.tienTrinh?.takeIf { tt != NhomTT.XONG && tt != NhomTT.BO }
            val duThao = tienTrinh?.nhanNgan()
            // Chọn nhãn dài nhất còn vừa bề rộng tối đa của nhãn
            val nhanVua = tienTrinh?.let { trinh ->
                val toiDa = tvNhan.maxWidth - tvNhan.paddingLeft - tvNhan.paddingRight - Ve.dp(ctx, 15)
                // Each candidate has its symbols stripped before it is measured, so the measured
                // text is the text that is shown. If nhanVua is null, the first draft label is
                // used instead.
                QuyTacGiaoDien.chonVua(trinh.nhanTuDuToiGon().map { QuyTacGiaoDien.boKyHieu(it) }) { s ->
                    toiDa <= 0 || tvNhan.paint.measureText(s) <= toiDa
                }
            }

            // Order sets priority: a pending new item beats a draft label, a draft beats done,
            // done beats urgent, and urgent beats personal.
            val nhan = when {
                x.laTam -> "mới" to R.color.nhan_chu
                duThao != null -> (nhanVua ?: QuyTacGiaoDien.boKyHieu(duThao.first)) to when (duThao.second) {
                    1 -> R.color.dang
                    2 -> R.color.tre
                    else -> R.color.nhan_chu
                }
                tt == NhomTT.XONG -> "Xong" to R.color.xong
                x.khan -> "Khẩn" to R.color.tre
                x.nhom == "CN" -> "Cá nhân" to R.color.cho
                else -> null
            }
            if (nhan != null) {
                tvNhan.visibility = View.VISIBLE
                val mauNhan = ContextCompat.getColor(ctx, nhan.second)
                tvNhan.text = nhan.first
                tvNhan.setTextColor(mauNhan)
                tvNhan.background = GradientDrawable().apply {
                    // A 99 dp radius rounds the label into a pill at any normal text height.
                    cornerRadius = Ve.dpf(ctx, 99f)
                    setColor(Ve.mo(mauNhan, 36))
                }
                val icon = when {
                    x.laTam -> null
                    duThao != null -> when (duThao.second) {
                        1 -> R.drawable.ic_cho_duyet
                        2 -> R.drawable.ic_tra_lai
                        else -> R.drawable.ic_but
                    }
                    // Only the urgent label gets an icon here. Done and personal labels show none.
                    nhan.first == "Khẩn" -> R.drawable.ic_khan
                    else -> null
                }
                tvNhan.bieuTuongDau(icon, nhan.second, 12)
                tvNhan.compoundDrawablePadding = Ve.dp(ctx, 3)
            } else {
                tvNhan.visibility = View.GONE
            }

            if (x.viecCon.isNotEmpty()) {
                tvSoCon.visibility = View.VISIBLE
                thanhCon.visibility = View.VISIBLE
                // For example, 3 of 5 subtasks done shows "3/5" and fills the bar 3 of 5.
                tvSoCon.text = "${x.soViecConXong}/${x.viecCon.size}"
                thanhCon.dat(x.soViecConXong, x.viecCon.size)
            } else {
                tvSoCon.visibility = View.GONE
                thanhCon.visibility = View.GONE
            }

            // Mô tả cả thẻ cho TalkBack
            val trangThai = when (tt) {
                NhomTT.XONG -> "Đã xong"
                NhomTT.QUA_HAN -> "Quá hạn"
                NhomTT.DANG_LAM -> "Đang làm"
                NhomTT.BO -> "Đã khép"
                else -> "Chưa làm"
            }
            // This reads tvPhu.text, so it must run after tvPhu is filled above.
            item.contentDescription = (if (x.khan) "Khẩn. " else "") + x.ten + ". " + tvPhu.text + ". " +
                (duThao?.let { "Dự thảo: ${QuyTacGiaoDien.boKyHieu(it.first)}. " } ?: "") + trangThai +
                (if (x.viecCon.isNotEmpty()) ", việc con ${x.soViecConXong} trên ${x.viecCon.size}" else "")

            // This runs after tvPhu2 is filled, so the pending-upload text replaces any earlier
            // secondary line. The click listener is set on every bind so a recycled card never
            // keeps the previous item's action.
            if (x.laTam) {
                tvPhu2.text = "Chờ gửi lên máy chủ"
                tvPhu2.visibility = View.VISIBLE
                item.setOnClickListener {
                    Toast.makeText(
                        ctx,
                        "Việc mới đang chờ gửi — mở chi tiết được sau khi máy chủ nhận",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } else {
                item.setOnClickListener { mo() }
            }
        }
    }

    /**
     * Khung tổng quan: thẻ có vòng tuần cùng tiêu đề và dòng phụ, dưới đó là hàng các trạm.
     */
    private inner class KhungVH(val goc: LinearLayout) : RecyclerView.ViewHolder(goc) {
        private val c get() = goc.context
        private fun dp(v: Int) = Ve.dp(c, v)

        fun ganTongQuan(d: Dong.TongQuan) {
            // The holder builds its views from scratch on every bind. Without clearing, a recycled
            // frame would stack old views under the new ones.
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)

            // The date bar needs both the viewed date and today. If either is null it is skipped.
            if (d.ngayXem != null && d.homNay != null) veThanhNgay(d.ngayXem, d.homNay)

            val mau = Ve.mauSucKhoe(d.sk)
            val td = d.td

            val thai = Ve.the(c).apply {
                setPadding(dp(14), dp(14), dp(14), dp(14))
                addView(
                    Ve.hang(c).apply {
                        addView(
                            VongTrangThai(c).apply {
                                // Without weekly data, the ring shows 0 with a dash in the waiting
                                // colour and its own spoken description.
                                if (td != null) dat(
                                    td.phanTram,
                                    "${td.phanTram}%",
                                    "",
                                    mau,
                                    "Tuần: xong ${td.xong} trên ${td.tong} việc, ${td.phanTram} phần trăm. " +
                                        "${QuyTacGiaoDien.nhanSucKhoe(d.sk)}. Chạm để xem Tuần",
                                )
                                else dat(0, "—", "", R.color.cho, "Chưa có dữ liệu tuần")
                                // Bấm vào vòng để mở Tuần
                                background = Ve.gon(c, Ve.tron(0))
                                // Clickable and focusable let TalkBack reach the ring and announce
                                // its description.
                                isClickable = true
                                isFocusable = true
                                setOnClickListener { bamTram("tuan") }
                            },
                            LinearLayout.LayoutParams(dp(88), dp(88)),
                        )
                        addView(
                            Ve.cot(c).apply {
                                if (d.tieuDe.isNotBlank()) addView(
                                    Ve.chu(c, d.tieuDe, 20f, R.color.ink, Ve.Phong.TIEU_DE, maxLan = 2)
                                        .apply { setAccessibilityHeading(true) },
                                )
                                addView(
                                    Ve.hang(c).apply {
                                        addView(
                                            Ve.vienThuoc(
                                                c,
                                                if (td == null) "Chưa tải" else QuyTacGiaoDien.nhanSucKhoe(d.sk),
                                                Ve.mau(c, if (td == null) R.color.cho else mau),
                                            ),
                                        )
                                        // The done/total count appears only when weekly data
                                        // exists. Otherwise only the "Chưa tải" chip is shown.
                                        if (td != null) addView(
                                            Ve.chu(
                                                c,
                                                "${td.xong}/${td.tong} việc",
                                                13f,
                                                R.color.muted,
                                                Ve.Phong.SO,
                                                maxLan = 1,
                                            ),
                                            Ve.lp(
                                                c,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                le = 8,
                                            ),
                                        )
                                    },
                                    Ve.lp(c, tren = 6),
                                )
                                if (d.phu.isNotBlank()) addView(
                                    Ve.chu(c, d.phu, 14f, R.color.muted, maxLan = 1),
                                    Ve.lp(c, tren = 4),
                                )
                                if (d.dongBo.isNotBlank()) addView(
                                    Ve.chu(c, d.dongBo, 11.5f, R.color.faint, Ve.Phong.SO, maxLan = 1),
                                    Ve.lp(c, tren = 2),
                                )
                            },
                            Ve.lp(c, 0, LinearLayout.LayoutParams.WRAP_CONTENT, le = 14, trong = 1f),
                        )
                    },
                    Ve.lp(c),
                )
            }
            goc.addView(thai, Ve.lp(c))

            // Các trạm chia đều bề ngang
            if (d.tram.isNotEmpty()) {
                goc.addView(
                    Ve.hang(c).apply {
                        gravity = Gravity.TOP
                        // All stations get weight 1 with zero width, so they share the row
                        // equally. Each one after the first adds a 6 dp left gap, so four stations
                        // use 18 dp of gaps.
                        d.tram.forEachIndexed { i, dl ->
                            addView(
                                Ve.oTram(c, dl.icon, dl.so, dl.nhan, dl.mauId, d.chon == dl.ma) { bamTram(dl.ma) },
                                Ve.lp(
                                    c,
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    le = if (i > 0) 6 else 0,
                                    trong = 1f,
                                ),
                            )
                        }
                    },
                    Ve.lp(c, tren = 8),
                )
            }
        }
    }
}
