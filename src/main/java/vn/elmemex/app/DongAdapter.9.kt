package vn.elmemex.app

import android.content.res.ColorStateList
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class DongAdapter(
    private val moViec: (Viec) -> Unit,
    private val moMoc: (MocThang) -> Unit,
    private val bamNhom: (Dong.NhomGap) -> Unit,
    private val xongViec: (Viec) -> Unit,
    private val hoiViec: (Viec) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val cac = mutableListOf<Dong>()

    override fun getItemCount() = cac.size
    /**
     * Only group rows get their own view type (0). Task rows and milestone rows both use type 1
     * and share the same ViecVH holder.
     */
    override fun getItemViewType(pos: Int) = if (cac[pos] is Dong.NhomGap) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == 0)
            NhomVH(inf.inflate(R.layout.item_nhom_gap, parent, false))
        else
            ViecVH(inf.inflate(R.layout.item_viec, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val d = cac[pos]
        // A type-1 row that is neither MucViec nor MucMoc is not bound at all, so the holder keeps
        // whatever a recycled row left in it.
        if (holder is NhomVH) holder.gan(d as Dong.NhomGap)
        else (d as? Dong.MucViec)?.let { mv ->
            (holder as ViecVH).gan(mv.viec, nut = mv.nut)
        } ?: (d as? Dong.MucMoc)?.let { mm ->
            (holder as ViecVH).ganMoc(mm.moc)
        }
    }

    private inner class NhomVH(v: View) : RecyclerView.ViewHolder(v) {
        private val ivIcon: ImageView = v.findViewById(R.id.ivIcon)
        private val tvChu: TextView = v.findViewById(R.id.tvChu)
        private val tvSo: TextView = v.findViewById(R.id.tvSo)
        private val thanh: ThanhTienDo = v.findViewById(R.id.thanh)
        private val ivMui: ImageView = v.findViewById(R.id.ivMui)
        fun gan(d: Dong.NhomGap) {
            val c = itemView.context
            tvChu.text = d.chu
            val tienDo = d.tienDo
            // With progress data, the health colour is used only when something is overdue (quaHan
            // > 0); otherwise the group stays neutral. Without progress, the group's own mauSo is
            // used.
            val mauGoc = if (tienDo != null) {
                Ve.mauSucKhoe(
                    QuyTacGiaoDien.sucKhoe(
                        tienDo,
                        TgVN.homNay()
                    )
                ).takeIf { tienDo.quaHan > 0 } ?: R.color.nhan_chu
            } else {
                d.mauSo
            }
            val mau = Ve.mau(c, mauGoc)
            ivIcon.setImageResource(bieuTuongNhom(d.ma))
            ivIcon.imageTintList = ColorStateList.valueOf(mau)
            ivIcon.background = Ve.tron(Ve.mo(mau, 36))
            // Progress groups show a count such as "3/5" in muted text with no chip. Plain groups
            // show d.so in a tinted chip and hide the bar.
            if (tienDo != null) {
                tvSo.text = "${tienDo.xong}/${tienDo.tong}"
                tvSo.setTextColor(Ve.mau(c, R.color.muted))
                tvSo.background = null
                thanh.visibility = View.VISIBLE
                thanh.dat(tienDo)
            } else {
                tvSo.text = d.so.toString()
                tvSo.setTextColor(mau)
                tvSo.background = GiaoDien.nenChip(c, Ve.mo(mau, 34))
                thanh.visibility = View.GONE
            }
            // Link rows always point right at full opacity. Collapsible rows turn the arrow 90°
            // while open.
            if (d.lienKet) {
                ivMui.rotation = 0f
                ivMui.alpha = 1f
            } else {
                ivMui.rotation = if (d.mo) 90f else 0f
                ivMui.alpha = 0.8f
            }
            // The spoken count always uses d.so, even when the visible text shows xong/tong.
            itemView.contentDescription =
                "${d.chu}, ${d.so} mục, ${
                    when {
                        d.lienKet -> "chạm để mở"
                        d.mo -> "đang mở, chạm để gập"
                        else -> "đang gập, chạm để mở"
                    }
                }"
            itemView.setOnClickListener { bamNhom(d) }
        }
    }

    private inner class ViecVH(v: View) : RecyclerView.ViewHolder(v) {
        private val cham: View = v.findViewById(R.id.cham)
        private val tvTen: TextView = v.findViewById(R.id.tvTen)
        private val tvPhu: TextView = v.findViewById(R.id.tvPhu)
        private val tvPhu2: TextView = v.findViewById(R.id.tvPhu2)
        private val tvNhan: TextView = v.findViewById(R.id.tvNhan)
        private val tvSoCon: TextView = v.findViewById(R.id.tvSoCon)
        private val thanhCon: ThanhTienDo = v.findViewById(R.id.thanhCon)
        private val hangNut: View = v.findViewById(R.id.hangNut)
        private val btnHoi: TextView = v.findViewById(R.id.btnHoiViec)
        private val btnXong: TextView = v.findViewById(R.id.btnXongViec)

        fun gan(x: Viec, nut: Boolean = false) {
            ganViec(
                itemView,
                x,
                cham,
                tvTen,
                tvPhu,
                tvPhu2,
                tvNhan,
                tvSoCon,
                thanhCon,
                { moViec(x) }
            )
            // This is set before the early return because recycled holders may still show the
            // button row from an earlier bind.
            hangNut.visibility = if (nut) View.VISIBLE else View.GONE
            if (!nut) return
            val tenHienThi = x.ten.ifBlank { x.ma }
            btnHoi.contentDescription = "Hỏi thư ký về việc $tenHienThi"
            btnHoi.setOnClickListener { hoiViec(x) }
            // Ẩn "Xong" với việc tạm, việc đã hoàn thành hoặc đã bỏ
            val tt = if (x.laTam) null else QuyTacGiaoDien.nhom(x, TgVN.homNay())
            // A null tt (temporary task) also hides the button.
            val coTheXong = tt != null && tt != NhomTT.XONG && tt != NhomTT.BO
            btnXong.visibility = if (coTheXong) View.VISIBLE else View.GONE
            btnXong.contentDescription = "Đánh dấu xong việc $tenHienThi"
            btnXong.setOnClickListener { xongViec(x) }
        }

        fun ganMoc(m: MocThang) {
            val c = itemView.context
            val nen = m.ttViec
                .takeIf(String::isNotBlank)
                ?.let { GiaoDien.mau(c, it) }
                ?: ContextCompat.getColor(c, R.color.nhan)
            // mutate() keeps the tint from spreading to other rows that share the same background
            // drawable.
            cham.background.mutate().setTint(nen)
            // This clears any strike-through left behind when the holder last showed a finished
            // task.
            tvTen.paintFlags = tvTen.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            tvTen.typeface = Ve.phong(c, if (m.loai == "Lớn") Ve.Phong.THAN_DAM else Ve.Phong.THAN)
            bieuTuongDau(tvTen, null, R.color.ink)
            tvTen.setTextColor(ContextCompat.getColor(c, R.color.ink))
            // filterNotNull drops a missing time, leaving only the name. A blank ten falls back to
            // tenDoc.
            tvTen.text = listOf(
                m.gio,
                m.ten.ifBlank { m.tenDoc }
            ).filterNotNull().joinToString(" · ")
            tvPhu.setTextColor(ContextCompat.getColor(c, R.color.muted))
            tvPhu.text = listOf(
                "Mốc",
                m.loai.takeIf(String::isNotBlank),
                "lặp".takeIf { m.lap },
                m.vaiTro.takeIf(String::isNotBlank),
                m.ttViec.takeIf(String::isNotBlank)
            ).filterNotNull().joinToString(" · ")
            // When there is no contact, the second line is emptied and then hidden.
            val dauMoi = m.dauMoi.takeIf(String::isNotBlank)?.toString()
            tvPhu2.text = dauMoi?.let { "Đầu mối: $it" }.orEmpty()
            tvPhu2.visibility = if (tvPhu2.text.isBlank()) View.GONE else View.VISIBLE
            // Task-only views are hidden because this holder may last have shown a task.
            tvNhan.visibility = View.GONE
            tvSoCon.visibility = View.GONE
            thanhCon.visibility = View.GONE
            hangNut.visibility = View.GONE
            itemView.contentDescription =
                "Mốc ${tvTen.text}, ${tvPhu.text}"
            itemView.setOnClickListener { moMoc(m) }
        }
    }

    companion object {
        /**
         * Any unrecognised group code gets the default icon.
         */
        fun bieuTuongNhom(ma: String): Int = when (ma) {
            "qua_han" -> R.drawable.bieu_tuong_nhom_qua_han
            "hom_nay" -> R.drawable.bieu_tuong_nhom_hom_nay
            "sap_toi" -> R.drawable.bieu_tuong_nhom_sap_toi
            "dang_lam" -> R.drawable.bieu_tuong_nhom_dang_lam
            "hon_lau" -> R.drawable.bieu_tuong_nhom_hon_lau
            "bang_hai_tuan" -> R.drawable.bieu_tuong_nhom_bang_hai
            "da_quen" -> R.drawable.bieu_tuong_nhom_da_quen
            "postit_tam" -> R.drawable.bieu_tuong_viec
            "muc_that_bai" -> R.drawable.bieu_tuong_gio_tam_dung
            else -> R.drawable.bieu_tuong_cai
        }
    }
}
