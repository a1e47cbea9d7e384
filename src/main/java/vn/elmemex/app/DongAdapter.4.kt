package vn.elmemex.app

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Dòng của màn Phiên — 9 hình.
 */
class DongAdapter(
    private val dangKiemCuc: () -> Boolean,
    private val dangChep: () -> Boolean,
    private val tb: Tablet,
    /** Tra kích thước một tiến độ tải từ máy. */
    private val kichThuocTaiDe: (String) -> String? = { null },
    /** Có đường bay thật không. */
    private val coDuongBay: () -> Boolean = { true },
    private val moLich: () -> Unit,
    private val moVaoTay: () -> Unit,
    private val moIPhone: () -> Unit,
    private val datKetNoi: () -> Unit,
    private val doiTimKiem: (String) -> Unit,
    private val guiTimKiem: () -> Unit,
    private val moPhien: (String) -> Unit,
    private val moFTreo: (String?) -> Unit,
    private val moMo: (String) -> Unit,
    private val datLenh: (String) -> Unit,
    private val btnLenh: () -> Unit,
    private val tiepTuc: () -> Unit,
    private val choDeoFTreo: (String) -> Boolean,
    private val danhDauXemFTreo: () -> Unit,
    private val datViecChoFTreo: () -> Unit,
    private val lamMoiDuyet: () -> Unit,
    private val ganSoHop: (String, String) -> Unit,
    private val giaoThuKy: (noi: Boolean) -> Unit,
    /** Bấm một cuộc họp sắp tới — mở đúng cuộc đó. */
    private val moHopDuKien: (id: String) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /** Ngày đang nhìn còn của máy nào: 0 = F, 1 = T, 2 = hai máy cùng có. */
        const val TAI_C = "ngay_tai_c"
        /** Đã có ít nhất một lần THẤY dòng "Của F" chưa. */
        const val DA_THAY_F = "da_thay_f"

        private val Diff = object : DiffUtil.ItemCallback<Dong>() {
            // Identity is maDong alone, so a row whose content changes is redrawn in place rather
            // than removed and reinserted.
            override fun areItemsTheSame(a: Dong, b: Dong) = a.maDong() == b.maDong()
            // maLich phải vào: tên phiên có thể đổi SAU khi dòng đã hiện; đổi tên thì dòng phải vẽ lại.
            override fun areContentsTheSame(a: Dong, b: Dong) =
                a == b && a.cuc?.maLich() == b.cuc?.maLich()
        }
    }

    // This when covers every Dong case, so a new Dong type must get a view type here before it
    // compiles.
    override fun getItemViewType(i: Int): Int = when (getItem(i)) {
        is Dong.CuaF -> F
        is Dong.Cua2 -> HAI
        is Dong.SoTang -> SO_TANG
        Dong.KheTang -> KHE_TANG
        Dong.Doc -> DOC
        Dong.Giay -> GIAY
        is Dong.NutKem -> NUT_KEM
        Dong.Khung -> KHUNG
        is Dong.HopSapToiThe -> HOP_SAP_TOI
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
        val c = p.context
        return when (t) {
            F -> RowVH(Ve.hang(c).also {
                it.id = R.id.row
                it.minimumHeight = dp(64)
                it.setPadding(dp(12), dp(6), dp(8), dp(6))
                it.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                // Focus stays on the row itself, so its children are not focused or traversed one
                // by one.
                it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            })
            HOP_SAP_TOI -> KhungVH(Ve.cot(c).also {
                it.id = R.id.row
                it.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                it.layoutTransition = Ve.moVien()
            })
            GIAY -> KhungVH(Ve.hang(c).also {
                it.id = R.id.row
                it.minimumHeight = dp(32)
                it.setPadding(dp(12), 0, dp(12), 0)
                it.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            })
            DOC -> KhungVH(Ve.cot(c).also {
                it.id = R.id.row
                it.minimumHeight = dp(72)
                it.setPadding(dp(12), dp(2), dp(12), dp(2))
                it.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                // The empty-state block is always exposed to screen readers, so its message is
                // announced.
                it.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
            })
            else -> KhungVH(Ve.cot(c).also {
                it.id = R.id.row
                it.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            })
        }
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
        val d = getItem(i)
        // This is set on every bind because holders are recycled, so a row keeps no clickability
        // from an earlier item. Only CuaF, Cua2, SoTang and NutKem rows are clickable.
        if (h is RowVH) h.goc.isClickable =
            (d is Dong.CuaF) || (d is Dong.Cua2) || (d is Dong.SoTang) || (d is Dong.NutKem)
        // Only NutKem rows get a listener here; a tap shows the touch feedback, then runs that
        // row's own onClick.
        if (h is RowVH && d is Dong.NutKem) h.goc.setOnClickListener {
            Ve.chamTo(it)
            d.onClick()
        }
        when (h) {
            is RowVH -> when (d) {
                is Dong.CuaF -> h.ganCuaF(d)
                is Dong.Cua2 -> h.ganCua2(d, tb)
                is Dong.SoTang -> h.ganSoTang(d)
                is Dong.NutKem -> h.ganNutKem(d)
                else -> Unit
            }
            is KhungVH -> when (d) {
                Dong.Khung -> h.ganKhung()
                is Dong.HopSapToiThe -> h.ganHopSapToi(d)
                Dong.Giay -> h.ganTinhHuong("Cuốn này online.", false, null)
                Dong.Doc -> h.ganTinhHuong("Chưa có cuốn nào.", true, "Nói luôn")
                else -> Unit
            }
        }
    }

    private inner class RowVH(val goc: LinearLayout) : RecyclerView.ViewHolder(goc)

    private inner class KhungVH(val goc: LinearLayout) : RecyclerView.ViewHolder(goc) {

        fun ganKhung() {
            // The holder is reused across binds, so all children are cleared before rebuilding;
            // otherwise views from the previous bind would stack up.
            goc.removeAllViews()
            goc.gravity = Gravity.CENTER_HORIZONTAL
            goc.setPadding(0, Ve.DMR2, 0, Ve.DMR2)
            val d = goc.resources.displayMetrics.density
            val onLuc = Bot.khoe(c, TinhTrang(), dexBot, dexF, dexNuoc)
            fun vien(daSang: Boolean) = Ve.blocContent(c,
                fill = if (daSang) R.color.nhan else R.color.nou,
                stroke = R.color.nhan, corner = 6, pad = 12).apply {
                // The width is 70dp converted with the screen density (at 2.75 it is 192px); -2 is
                // WRAP_CONTENT for the height.
                layoutParams = LinearLayout.LayoutParams((70 * d).toInt(), -2)
            }
            val cMay = vien(true); val cBot = vien(Bot.khiNgu()); val cF = vien(onLuc.cTan3)
            Ve.buoc(c, cMay, "$first", 35f, R.color.surface, bold = true)
            Ve.buoc(c, cMay, "$T", 10f, R.color.surface, bold = true)
            Ve.buoc(c, cBot, "$last", 35f, R.color.ink, bold = true)
            Ve.buoc(c, cBot, "$HD1", 10f, R.color.muted, bold = true)
            Ve.buoc(c, cF, "$F", 35f, R.color.surface, bold = true)
            Ve.buoc(c, cF, onLuc.domain, 10f, R.color.surface, bold = true)
            Ve.cum(c, goc, cMay, cBot, cF)

            goc.contentDescription = "Máy $first, bộ nhớ $TRUNG đa bận $PM. FCHUM $last khoẻ, " +
                "lục ${onLuc.bot}. F ${onLuc.f} / công ${onLuc.nuoc}, dùng ${onLuc.dung} megabyte"
            // The minimum height is three quarters of the screen height in pixels, so on a 2400px
            // screen the block is at least 1800px tall.
            goc.minimumHeight = goc.resources.displayMetrics.heightPixels * 3 / 4
        }

        fun ganHopSapToi(d: Dong.HopSapToiThe) {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)

            val the = Ve.the(c)
            the.setPadding(dp(14), dp(12), dp(14), dp(6))

            val nhan = Ve.hang(c)
            nhan.addView(Ve.vongBuoc(c, R.drawable.ic_mic, TramTT.DANG, 24))
            val nLabel = Ve.chu(c, "Họp sắp tới", 14f, R.color.nhan_chu, Ve.Phong.NHAN, soDong = 1)
            // This marks the label as a heading, so screen reader users can jump to the card.
            nLabel.accessibilityHeading = true
            nhan.addView(nLabel, Ve.lp(c, 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, leftMargin = 10, weight = 1f))
            the.addView(nhan, Ve.lp(c))

            // Màn rộng và chữ không phóng to: chữ bên trái, nút bên phải trên cùng một hàng.
            val cauHinh = c.resources.configuration
            // One row (text left, button right) only when the screen is at least 400dp wide and
            // text is scaled below 1.15×. For example, 411dp at 1.0× gives one row, but 411dp at
            // 1.3× or 360dp at 1.0× stacks the button under the text.
            val rong = cauHinh.screenWidthDp >= 400 && cauHinh.fontScale < 1.15f

            // The card shows at most the first three meetings of d.ds, in list order. The
            // remainder is only counted at the end.
            d.ds.take(3).forEachIndexed { i, toi ->
                if (i > 0) {
                    val vach = View(c)
                    vach.setBackgroundColor(Ve.mau(c, R.color.line))
                    the.addView(vach, Ve.lp(c, h = 1, topMargin = 6))
                }
                val dongHop = if (rong) Ve.hang(c) else Ve.cot(c)
                dongHop.setPadding(0, dp(8), 0, dp(8))
                dongHop.minimumHeight = dp(56)
                dongHop.background = Ve.gon(c, null)
                dongHop.isClickable = true
                dongHop.isFocusable = true
                // The whole row and the "Bắt đầu" button open the same meeting by toi.id.
                dongHop.setOnClickListener { moHopDuKien(toi.id) }

                val cotChu = Ve.cot(c)
                cotChu.addView(Ve.chu(c, QuyTacLichHop.nhanGio(toi.batDau, d.homNay), 13.5f,
                    R.color.nhan_chu, Ve.Phong.SO, soDong = 2))
                cotChu.addView(Ve.chu(c, toi.ten, 15.5f, R.color.ink, Ve.Phong.THAN_DAM, soDong = 2),
                    Ve.lp(c, topMargin = 2))
                val phu = QuyTacLichHop.dongPhu(toi)
                // The sub-line is added only when dongPhu returns non-blank text, so a meeting
                // with no details gets no empty line.
                if (phu.isNotBlank())
                    cotChu.addView(Ve.chu(c, phu, 13f, R.color.muted, soDong = 2),
                        Ve.lp(c, topMargin = 2))

                val nut = Ve.nut(c, "Bắt đầu", true, R.drawable.ic_mic) { moHopDuKien(toi.id) }
                if (rong) {
                    dongHop.addView(cotChu, Ve.lp(c, 0, LinearLayout.LayoutParams.WRAP_CONTENT,
                        weight = 1f))
                    dongHop.addView(nut, Ve.lp(c, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, leftMargin = 8))
                } else {
                    dongHop.addView(cotChu, Ve.lp(c))
                    dongHop.addView(nut, Ve.lp(c, topMargin = 8))
                }
                dongHop.contentDescription = "Họp ${QuyTacLichHop.nhanGio(toi.batDau, d.homNay)}: " +
                    "${toi.ten}. $phu. Chạm để bắt đầu ghi"
                the.addView(dongHop, Ve.lp(c))
            }

            // The count covers what take(3) left out. With 5 meetings the card shows 3 and reads
            // "Còn 2 cuộc họp"; with exactly 3 the line is not added.
            if (d.ds.size > 3)
                the.addView(Ve.chu(c, "Còn ${d.ds.size - 3} cuộc họp — xem ở màn Họp",
                    13f, R.color.muted), Ve.lp(c, topMargin = 2, bottomMargin = 8))

            goc.addView(the, Ve.lp(c))
        }
        fun ganGiaoThuKy() {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(10), 0, 0)
            val hang = Ve.hang(c).apply {
                background = Ve.gon(c, Ve.nen(c, R.color.surface, R.color.line, 12))
                minimumHeight = dp(56)
                setPadding(dp(14), dp(4), dp(4), dp(4)); isClickable = true; isFocusable = true
                contentDescription = "Giao việc cho thư ký. Chạm để gõ"
                // Tapping the row asks for typed input (false); the mic button below asks for
                // spoken input (true).
                setOnClickListener { giaoThuKy(false) }
            }
            hang.addView(Ve.bieuTuong(c, R.drawable.ic_but, R.color.nhan_chu, 20))
            hang.addView(Ve.chu(c, "Giao việc cho thư ký…", 15.5f,
                R.color.faint, soDong = 1).apply {
                // The row's contentDescription already says this, so the text is hidden from
                // screen readers and not read twice.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, Ve.lp(c, 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, leftMargin = 10, weight = 1f))
            hang.addView(ImageView(c).apply {
                setImageResource(R.drawable.ic_mic)
                imageTintList = ColorStateList.valueOf(Ve.mau(c, R.color.nhan_chu))
                setPadding(dp(12), dp(12), dp(12), dp(12))
                background = Ve.gon(c, Ve.tron(Ve.mo(Ve.mau(c, R.color.nhan), 36)))
                isClickable = true; isFocusable = true; contentDescription = "Nói việc giao cho thư ký"
                setOnClickListener { giaoThuKy(true) }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
            goc.addView(hang, Ve.lp(c))
        }
    }
}
