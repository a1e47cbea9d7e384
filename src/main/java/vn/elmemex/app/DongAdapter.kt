package vn.elmemex.app

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate

/**
 * Only moViec is required; every other callback defaults to a no-op, so rows whose action has no
 * handler do nothing when tapped.
 */
class DongAdapter(
    private val moViec: (Viec) -> Unit,
    private val moMoc: (MocThang) -> Unit = {},
    private val bamNhom: (Dong.NhomGap) -> Unit = {},
    private val suaSanSang: (SanSang.Muc) -> Unit = {},
    private val xongViec: (Viec) -> Unit = {},
    private val doiHan: (Viec) -> Unit = {},
    private val bamTram: (String) -> Unit = {},
    private val locTuan: (NhomTT) -> Unit = {},
    private val locNgay: (LocalDate) -> Unit = {},
    private val giaoThuKy: (Boolean) -> Unit = {},
    private val moRaSoat: () -> Unit = {},
    private val moThuKyNho: () -> Unit = {},
    private val traLoiHoi: (CauHoiThuKy, LuaChonHoi) -> Unit = { _, _ -> },
    private val moHetHoi: () -> Unit = {},
    private val moMaViec: (String) -> Unit = {},
    private val capNhatApp: () -> Unit = {},
    private val deSauCapNhat: (AppMoi) -> Unit = {},
    private val moHopDuKien: (String) -> Unit = {},
    private val hoiViec: (Viec) -> Unit = {},
    private val moChiTiet: () -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var ds = listOf<Dong>()
    companion object {
        // These values only need to be distinct. GHICHU has no branch of its own in
        // onCreateViewHolder and reaches ChuVH through else.
        private const val VIEC = 2; private const val GHICHU = 3; private const val MOC = 4
        private const val TIEU_DE = 6; private const val SAN_SANG = 7; private const val TIEP_THEO = 8
        private const val TONG_QUAN = 9; private const val TONG_QUAN_TUAN = 10; private const val GIAO_THUKY = 11
        private const val RA_SOAT = 12; private const val THUKY_HOI = 13; private const val CO_BAN_MOI = 14
        private const val HOP_SAP_TOI = 15; private const val TOM_TAT_GON = 16
    }


    // Swaps the whole list and rebinds every row, with no diffing, so there are no per-item
    // animations.
    @SuppressLint("NotifyDataSetChanged")
    fun datDuLieu(moi: List<Dong>) { ds = moi; notifyDataSetChanged() }

    /** Vị trí nhóm [ma], hoặc -1 nếu không thấy. */
    fun viTriNhom(ma: String): Int = ds.indexOfFirst { it is Dong.NhomGap && it.ma == ma }

    override fun getItemCount() = ds.size
    // This when has no else, so a new Dong subtype will not compile here until it gets a view
    // type. It then also needs a holder in onCreateViewHolder and a bind branch.
    override fun getItemViewType(p: Int) = when (ds[p]) {
        is Dong.MotViec -> VIEC
        is Dong.MotMoc -> MOC
        is Dong.GhiChu -> GHICHU
        is Dong.NhomGap -> TIEU_DE
        is Dong.SanSangThe -> SAN_SANG
        is Dong.TomTatGon -> TOM_TAT_GON
        is Dong.TiepTheo -> TIEP_THEO
        is Dong.TongQuan -> TONG_QUAN
        is Dong.TongQuanTuan -> TONG_QUAN_TUAN
        is Dong.GiaoThuKy -> GIAO_THUKY
        is Dong.RaSoatThe -> RA_SOAT
        is Dong.ThuKyHoi -> THUKY_HOI
        is Dong.CoBanMoi -> CO_BAN_MOI
        is Dong.HopSapToiThe -> HOP_SAP_TOI
    }

    override fun onCreateViewHolder(parent: ViewGroup, kieu: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (kieu) {
            TIEU_DE -> NhomVH(inf.inflate(R.layout.dong_nhom, parent, false))
            // Card rows share one bare vertical LinearLayout built in code. Their ganX methods
            // fill it.
            SAN_SANG, TIEP_THEO, TONG_QUAN, TONG_QUAN_TUAN, GIAO_THUKY, RA_SOAT, THUKY_HOI, CO_BAN_MOI, HOP_SAP_TOI, TOM_TAT_GON -> KhungVH(
                LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    layoutParams = RecyclerView.LayoutParams(-1, -2)
                }
            )
            VIEC, MOC -> ViecVH(inf.inflate(R.layout.dong_viec, parent, false))
            else -> ChuVH(inf.inflate(R.layout.dong_ghi_chu, parent, false))
        }
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
        // Each cast holds only while the type mapping above stays in step. MotViec and MotMoc both
        // use ViecVH.
        when (val d = ds[p]) {
            is Dong.MotViec -> (h as ViecVH).gan(d.v, d.nut)
            is Dong.MotMoc -> (h as ViecVH).ganMoc(d.m)
            is Dong.GhiChu -> (h as ChuVH).tv.text = d.chu
            is Dong.NhomGap -> (h as NhomVH).gan(d)
            is Dong.SanSangThe -> (h as KhungVH).ganSanSang(d)
            is Dong.TiepTheo -> (h as KhungVH).ganTiepTheo(d)
            is Dong.TongQuan -> (h as KhungVH).ganTongQuan(d)
            is Dong.TongQuanTuan -> (h as KhungVH).ganTongQuanTuan(d)
            is Dong.GiaoThuKy -> (h as KhungVH).ganGiaoThuKy()
            is Dong.RaSoatThe -> (h as KhungVH).ganRaSoat(d)
            is Dong.ThuKyHoi -> (h as KhungVH).ganThuKyHoi(d)
            is Dong.CoBanMoi -> (h as KhungVH).ganCoBanMoi(d)
            is Dong.HopSapToiThe -> (h as KhungVH).ganHopSapToi(d)
            is Dong.TomTatGon -> (h as KhungVH).ganTomTatGon(d)
        }
    }

    /** Mục vuốt được ở [p] (việc làm được), hoặc null nếu không vuốt được. */
    fun vuotDuoc(p: Int): Viec? {
        val m = ds.getOrNull(p) as? Dong.MotViec ?: return null
        val v = m.v ?: return null
        if (v.laTam) return null
        // The group is computed against today's date, so the result can change when the day
        // changes.
        val tt = QuyTacGiaoDien.nhom(v, TgVN.homNay())
        if (tt == NhomTT.XONG || tt == NhomTT.BO) return null
        return v
    }

    private class ChuVH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v.findViewById(R.id.tvChu) }
}
