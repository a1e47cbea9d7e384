/*
 * Turns a list of Dong items into the session screen's RecyclerView rows, each drawn from plain
 * LinearLayouts. ListAdapter runs every new list through Diff to find which rows changed.
 * getItemViewType maps each Dong case to a view-type code, and onCreateViewHolder builds a holder
 * for that code: a horizontal RowVH or a vertical KhungVH. onBindViewHolder then sends the item to
 * that holder's gan* function. ganKhung clears its frame and builds the child views again on each
 * bind.
 */
package vn.elmemex.app

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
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
) : ListAdapter<Dong, RecyclerView.ViewHolder>(Diff) {

    companion object {
        /** Ngày đang nhìn còn của máy nào: 0 = F, 1 = T, 2 = hai máy cùng có. */
        const val TAI_C = "ngay_tai_c"
        /** Đã có ít nhất một lần THẤY dòng "Của F" chưa. */
        const val DA_THAY_F = "da_thay_f"

        /**
         * Rows count as the same item when maDong() matches. They are redrawn when the items are
         * unequal or their cuc's maLich() differs, even if the two items compare equal.
         */
        private val Diff = object : DiffUtil.ItemCallback<Dong>() {
            override fun areItemsTheSame(a: Dong, b: Dong) = a.maDong() == b.maDong()
            // maLich phải vào: tên phiên có thể đổi SAU khi dòng đã hiện; đổi tên thì dòng phải vẽ lại.
            override fun areContentsTheSame(a: Dong, b: Dong) =
                a == b && a.cuc?.maLich() == b.cuc?.maLich()
        }
    }

    // The when has no else branch, so it must cover every Dong case. A new case will not compile
    // until it gets a type code here. Object cases such as Khung are matched by equality, not with
    // is.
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
            // CuaF, HAI, SO_TANG and NUT_KEM all share the same horizontal row. Only the bind step
            // tells them apart.
            F, HAI, SO_TANG, NUT_KEM -> RowVH(Ve.hang(c).also {
                it.id = R.id.row
                it.minimumHeight = dp(64)
                it.setPadding(dp(12), dp(6), dp(8), dp(6))
                it.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                // Focus stops at the row itself. Its child views never take focus, so a row is one
                // focus and click target.
                it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            })
            HOP_SAP_TOI -> KhungVH(Ve.cot(c).also {
                it.id = R.id.row
                it.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                // Gives the column an animated layout transition, so child views fade in and out
                // as they are added or removed.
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
        // Set again on every bind because holders are recycled. A row that last showed a clickable
        // case must be reset for the next item.
        if (h is RowVH) h.goc.isClickable =
            (d is Dong.CuaF) || (d is Dong.Cua2) || (d is Dong.SoTang) || (d is Dong.NutKem)
        // Only NutKem rows get a listener here. A tap gives Ve.chamTo feedback on the row, then
        // runs the item's own onClick.
        if (h is RowVH && d is Dong.NutKem) h.goc.setOnClickListener {
            Ve.chamTo(it)
            d.onClick()
        }
        // A case the holder kind does not handle falls to else and binds nothing. For example,
        // KheTang gets an empty KhungVH.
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
                // Giay and Doc share ganTinhHuong with different text. Giay passes false and null,
                // and Doc passes true and a second string.
                Dong.Giay -> h.ganTinhHuong("Cuốn này online.", false, null)
                Dong.Doc -> h.ganTinhHuong("Chưa có cuốn nào.", true, "Nói luôn")
                else -> Unit
            }
        }
    }

    private inner class RowVH(val goc: LinearLayout) : RecyclerView.ViewHolder(goc)

    private inner class KhungVH(val goc: LinearLayout) : RecyclerView.ViewHolder(goc) {

        fun ganKhung() {
            // The holder may be reused, so the old children are removed before the three boxes are
            // added again.
            goc.removeAllViews()
            goc.gravity = Gravity.CENTER_HORIZONTAL
            goc.setPadding(0, Ve.DMR2, 0, Ve.DMR2)
            val c = goc.context
            val d = goc.resources.displayMetrics.density
            // Read on every bind, so the boxes show the state at bind time rather than when the
            // holder was created.
            val onLuc = Bot.khoe(c, TinhTrang(), dexBot, dexF, dexNuoc)
            // Builds one box, filled with nhan when lit and nou when not, always edged in nhan.
            // Its width is 70 dp in pixels: at density 2.75, 70 × 2.75 = 192.5, which truncates to
            // 192.
            fun vien(daSang: Boolean) = Ve.blocContent(c,
                fill = if (daSang) R.color.nhan else R.color.nou,
                stroke = R.color.nhan, corner = 6, pad = 12).apply {
                // -2 is WRAP_CONTENT, so each box's height follows its two text lines.
                layoutParams = LinearLayout.LayoutParams((70 * d).toInt(), -2)
            }
            // cMay is always lit. cBot is lit by Bot.khiNgu(), and cF by onLuc.cTan3.
            val cMay = vien(true); val cBot = vien(Bot.khiNgu()); val cF = vien(onLuc.cTan3)
            // Each box gets a 35sp line and then a 10sp line below it, in the order added.
            Ve.buoc(c, cMay, "$first", 35f, R.color.surface, bold = true)
            Ve.buoc(c, cMay, "$T", 10f, R.color.surface, bold = true)
            Ve.buoc(c, cBot, "$last", 35f, R.color.ink, bold = true)
            Ve.buoc(c, cBot, "$HD1", 10f, R.color.muted, bold = true)
            Ve.buoc(c, cF, "$F", 35f, R.color.surface, bold = true)
            Ve.buoc(c, cF, onLuc.domain, 10f, R.color.surface, bold = true)
            // The three boxes are added to goc in the order cMay, cBot, cF.
            Ve.cum(c, goc, cMay, cBot, cF)

            // Screen readers read this one summary for the whole frame instead of the separate box
            // texts.
            goc.contentDescription = "Máy $first, bộ nhớ $TRUNG đa bận $PM. FCHUM $last khoẻ, " +
                "lục ${onLuc.bot}. F ${onLuc.f} / công ${onLuc.nuoc}, dùng ${onLuc.dung} megabyte"
            // Multiplying before dividing keeps more precision in integer math. At 2402 px tall
            // this gives 2402 × 3 / 4 = 1801, where 2402 / 4 × 3 would give 1800.
            goc.minimumHeight = goc.resources.displayMetrics.heightPixels * 3 / 4
        }

    }
}
