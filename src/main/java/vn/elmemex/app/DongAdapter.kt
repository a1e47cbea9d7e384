/*
 * Turns a list of Dong rows into the home list's views and sends every tap back out through the
 * constructor callbacks. Each Dong subtype maps to a view-type id, and onCreateViewHolder groups
 * those ids into four holders. Task and milestone rows share the inflated ViecVH, group headers
 * use NhomVH, and note rows use ChuVH. The ten card kinds share KhungVH, an empty vertical
 * LinearLayout whose children are rebuilt on every bind. The only state is the row list, which
 * datDuLieu replaces as a whole. The companion's ganViec fills a task card from plain views and
 * needs no adapter instance.
 */
package vn.elmemex.app

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate

/**
 * Every callback except moViec defaults to a no-op, so a screen only wires the actions for the row
 * kinds it shows. Apart from the Toast for a task still waiting to be sent, a tap never does more
 * here than call one of these lambdas. Date-bar and station taps share bamTram and are told apart
 * by string codes such as "tuan", "ngay:chon", "ngay:-1", "ngay:+1" and "ngay:homnay".
 */
class DongAdapter(
    private val moViec: (Viec) -> Unit,
    private val moMoc: (MocThang) -> Unit = {},
    private val bamNhom: (Dong.NhomGap) -> Unit = {},
    private val suaSanSang: (SanSang.Muc?) -> Unit = {},
    private val xongViec: (Viec) -> Unit = {},
    private val doiHan: (Viec) -> Unit = {},
    /** Gọi khi bấm vào vòng tuần ("tuan") hoặc một trạm, với mã tương ứng. */
    private val bamTram: (String) -> Unit = {},
    private val locTuan: (NhomTT?) -> Unit = {},
    private val locNgay: (LocalDate?) -> Unit = {},         // tap ngày có việc → lọc vào ngày đó, tap ngày đang lọc → bỏ lọc
    private val giaoThuKy: (Boolean) -> Unit = {},
    private val moRaSoat: () -> Unit = {},
    private val moThuKyNho: () -> Unit = {},
    private val traLoiHoi: (CauHoiThuKy, LuaChonHoi) -> Unit = { _, _ -> },
    private val moHetHoi: () -> Unit = {},
    private val moMaViec: (String) -> Unit = {},
    private val capNhatApp: () -> Unit = {},
    private val deSauCapNhat: (AppMoi) -> Unit = {},
    /** Bấm một cuộc họp sắp tới — mở đúng cuộc đó. */
    private val moHopDuKien: (String) -> Unit = {},
    private val hoiViec: (Viec) -> Unit = {},
    private val moChiTiet: () -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The current rows. Item count, view type and binding all read this list by position, so it
    // must only change through datDuLieu, which notifies the adapter in the same call.
    private var ds = listOf<Dong>()
    companion object {
        // View-type ids returned by getItemViewType. They only need to be distinct;
        // onCreateViewHolder decides which holder class each id gets.
        private const val VIEC = 2; private const val GHICHU = 3; private const val MOC = 4
        private const val TIEU_DE = 6; private const val SAN_SANG = 7; private const val TIEP_THEO = 8
        private const val TONG_QUAN = 9; private const val TONG_QUAN_TUAN = 10; private const val GIAO_THUKY = 11
        private const val RA_SOAT = 12; private const val THUKY_HOI = 13; private const val CO_BAN_MOI = 14
        private const val HOP_SAP_TOI = 15; private const val TOM_TAT_GON = 16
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
            // The date is read once per bind and passed to every rule call below, so the group,
            // the subtitle and the work label are all computed against the same day.
            val homNay = TgVN.homNay()
            // tt is the task's NhomTT group for today. It decides the dot colour, the
            // strike-through, the name colour, the subtitle colour and the spoken state further
            // down.
            val tt = QuyTacGiaoDien.nhom(x, homNay)
            // mutate() gives this view its own drawable state before tinting. Without it, rows
            // inflated from the same layout could share one dot drawable and recolour each other
            // when recycled.
            cham.background.mutate().setTint(Ve.mau(ctx, Ve.mauNhom(tt)))

            tvTen.text = x.ten
            // Written on every bind, even with no icon, because holders are recycled and each
            // property must be set again for each task.
            tvTen.bieuTuongDau(null, R.color.tre)
            // Large tasks (laLon) get the bold body face and all others the regular one, so a
            // recycled holder never keeps the previous row's weight.
            tvTen.typeface = Ve.phong(ctx, if (x.laLon) Ve.Phong.THAN_DAM else Ve.Phong.THAN)
            // Việc đã bỏ thì gạch ngang tên
            tvTen.paintFlags = if (tt == NhomTT.BO) tvTen.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else tvTen.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // Only tasks outside XONG and BO get the ink colour; finished and dropped tasks are
            // greyed with muted.
            tvTen.setTextColor(
                ContextCompat.getColor(ctx, if (tt != NhomTT.XONG && tt != NhomTT.BO) R.color.ink else R.color.muted),
            )

            tvPhu.text = QuyTacGiaoDien.dongPhu(x, homNay)
            // The subtitle turns the tre colour only for overdue tasks (QUA_HAN) and is muted
            // otherwise.
            tvPhu.setTextColor(ContextCompat.getColor(ctx, if (tt == NhomTT.QUA_HAN) R.color.tre else R.color.muted))

            // tenGoi is compared case-insensitively against the trimmed contact name. A blank
            // tenGoi never hides anyone, because of the isNotBlank guard.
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
            // At most three parts are joined with " · ". For example, a work label plus a contact
            // gives "label · Đầu mối: X". When all three are null the text is empty and the row is
            // hidden on the next line.
            tvPhu2.text = phu2
            tvPhu2.visibility = if (phu2.isBlank()) View.GONE else View.VISIBLE
            // The clock icon appears only when a work label exists. The extra icon padding is set
            // only in that case.
            tvPhu2.bieuTuongDau(if (nhanLam != null) R.drawable.ic_dong_ho else null, R.color.nhan_chu, 13)
            if (nhanLam != null) tvPhu2.compoundDrawablePadding = Ve.dp(ctx, 4)

            // Progress data is ignored for finished or dropped tasks, so those never show a draft
            // label or the draft icon.
            val tienTrinh = x.tienTrinh?.takeIf { tt != NhomTT.XONG && tt != NhomTT.BO }
            // duThao is a pair: first is the label text and second is a code. Code 1 and code 2
            // choose their own colour and icon; any other value falls back to the default pen
            // style.
            val duThao = tienTrinh?.nhanNgan()
            // Chọn nhãn dài nhất còn vừa bề rộng tối đa của nhãn
            val nhanVua = tienTrinh?.let { trinh ->
                val toiDa = tvNhan.maxWidth - tvNhan.paddingLeft - tvNhan.paddingRight - Ve.dp(ctx, 15)
                // Candidates come from nhanTuDuToiGon with symbols stripped, and chonVua keeps one
                // that measures within toiDa. If no pixel max width is set, TextView.getMaxWidth
                // returns -1, so toiDa is negative and every candidate counts as fitting. Example:
                // maxWidth 200px, padding 10 + 10 and 15dp = 45px at density 3 give toiDa = 135px.
                QuyTacGiaoDien.chonVua(trinh.nhanTuDuToiGon().map { QuyTacGiaoDien.boKyHieu(it) }) { s ->
                    toiDa <= 0 || tvNhan.paint.measureText(s) <= toiDa
                }
            }

            // The first matching case wins. A temporary task always shows "mới", and a draft
            // outranks done, urgent and personal. So an urgent task with a draft shows the draft
            // label, not "Khẩn", and a personal (nhom "CN") task shows "Cá nhân" only when none of
            // the earlier cases apply.
            val nhan = when {
                x.laTam -> "mới" to R.color.nhan_chu
                // When no candidate fits, nhanVua is null and the full draft text is used with its
                // symbols stripped. The text may then be cut by the view.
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
            // The label's text, colour and pill background are all taken from the chosen pair, so
            // the colour rule lives in one place.
            if (nhan != null) {
                tvNhan.visibility = View.VISIBLE
                val mauNhan = ContextCompat.getColor(ctx, nhan.second)
                tvNhan.text = nhan.first
                tvNhan.setTextColor(mauNhan)
                // A new GradientDrawable on each bind, so rows never share or mutate one
                // background object.
                tvNhan.background = GradientDrawable().apply {
                    cornerRadius = Ve.dpf(ctx, 99f)
                    setColor(Ve.mo(mauNhan, 36))
                }
                // The icon follows the same order as the label. Temporary tasks get none, draft
                // codes 1 and 2 get their own icons and other drafts get the pen. The urgent icon
                // is chosen by comparing the label text with "Khẩn".
                val icon = when {
                    x.laTam -> null
                    duThao != null -> when (duThao.second) {
                        1 -> R.drawable.ic_cho_duyet
                        2 -> R.drawable.ic_tra_lai
                        else -> R.drawable.ic_but
                    }
                    nhan.first == "Khẩn" -> R.drawable.ic_khan
                    else -> null
                }
                tvNhan.bieuTuongDau(icon, nhan.second, 12)
                tvNhan.compoundDrawablePadding = Ve.dp(ctx, 3)
            } else {
                tvNhan.visibility = View.GONE
            }

            // The counter and the bar are shown together or hidden together. For example, 2 of 5
            // subtasks done shows "2/5" and fills the bar with dat(2, 5).
            if (x.viecCon.isNotEmpty()) {
                tvSoCon.visibility = View.VISIBLE
                thanhCon.visibility = View.VISIBLE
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
            // Built after tvPhu is filled, because it reads tvPhu.text back. Example: an urgent
            // task in progress with 2 of 5 subtasks done reads "Khẩn. name. subtitle. Đang làm,
            // việc con 2 trên 5". A draft inserts "Dự thảo: label. " before the state.
            item.contentDescription = (if (x.khan) "Khẩn. " else "") + x.ten + ". " + tvPhu.text + ". " +
                (duThao?.let { "Dự thảo: ${QuyTacGiaoDien.boKyHieu(it.first)}. " } ?: "") + trangThai +
                (if (x.viecCon.isNotEmpty()) ", việc con ${x.soViecConXong} trên ${x.viecCon.size}" else "")

            // Runs after the second line was filled, so for a temporary task it replaces that text
            // and forces the row visible. Both branches set a click listener, so a recycled holder
            // never keeps the previous row's action. A temporary task shows a Toast instead of
            // calling mo.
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


    // Replaces the whole list and rebinds everything, with no diffing and no item animations. The
    // lint suppression only covers this full refresh.
    @SuppressLint("NotifyDataSetChanged")
    fun datDuLieu(moi: List<Dong>) { ds = moi; notifyDataSetChanged() }

    /** Vị trí nhóm [ma], hoặc -1 nếu không thấy. */
    fun viTriNhom(ma: String): Int = ds.indexOfFirst { it is Dong.NhomGap && it.ma == ma }

    // The count comes from the same ds list that getItemViewType and onBindViewHolder index into.
    override fun getItemCount() = ds.size
    // The when is an expression with no else branch, so it must list every Dong subtype. A new
    // subtype will not compile until it gets a view type here.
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

    // Only four holder classes cover all view types. The type decides which class is built, and
    // the later bind call decides the content.
    override fun onCreateViewHolder(parent: ViewGroup, kieu: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (kieu) {
            TIEU_DE -> NhomVH(inf.inflate(R.layout.dong_nhom, parent, false))
            // The ten card kinds share one holder built in code, an empty vertical LinearLayout
            // sized -1 by -2 (match parent by wrap content). Each gan* method fills it from
            // scratch.
            SAN_SANG, TIEP_THEO, TONG_QUAN, TONG_QUAN_TUAN, GIAO_THUKY, RA_SOAT, THUKY_HOI, CO_BAN_MOI, HOP_SAP_TOI, TOM_TAT_GON -> KhungVH(
                LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = RecyclerView.LayoutParams(-1, -2)
                }
            )
            // Task and milestone rows share the task layout, and ViecVH has one bind method for
            // each. Any other id, which here is only GHICHU, gets the plain text holder.
            VIEC, MOC -> ViecVH(inf.inflate(R.layout.dong_viec, parent, false))
            else -> ChuVH(inf.inflate(R.layout.dong_ghi_chu, parent, false))
        }
    }

    // Each cast relies on onCreateViewHolder having built the holder for the type that
    // getItemViewType returned for this same position in ds.
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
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
        // Only task rows can be swiped. Other row kinds and an out-of-range position return null
        // through getOrNull.
        val m = ds.getOrNull(p) as? Dong.MotViec ?: return null
        // A task row without a task has nothing to swipe.
        val v = m.v ?: return null
        // A temporary task, not yet accepted by the server, cannot be acted on.
        if (v.laTam) return null
        val tt = QuyTacGiaoDien.nhom(v, TgVN.homNay())
        // Finished and dropped tasks (XONG and BO) are excluded. Any other group returns the task.
        if (tt == NhomTT.XONG || tt == NhomTT.BO) return null
        return v
    }

    // Holder for plain note rows; onBindViewHolder writes d.chu straight into tv.
    private class ChuVH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v.findViewById(R.id.tvChu) }

    /**
     * Khung tổng quan: thẻ có vòng tuần cùng tiêu đề và dòng phụ, dưới đó là hàng các trạm.
     * Thẻ dạng khung (sẵn sàng / tiếp theo).
     */
    private inner class KhungVH(val goc: LinearLayout) : RecyclerView.ViewHolder(goc) {
        /**
         * Read from goc each time and not stored, so it always matches the root view's context.
         */
        private val c get() = goc.context
        private fun dp(v: Int) = Ve.dp(c, v)

        /**
         * The overview card: an optional date bar, then a card with the week ring beside a text
         * column, then a row of stations.
         */
        fun ganTongQuan(d: Dong.TongQuan) {
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)

            // The date bar appears only when both ngayXem and homNay are set.
            if (d.ngayXem != null && d.homNay != null) veThanhNgay(d.ngayXem, d.homNay)

            val mau = Ve.mauSucKhoe(d.sk)
            val td = d.td

            val the = Ve.the(c).apply {
                setPadding(dp(14), dp(14), dp(14), dp(14))
                addView(
                    Ve.hang(c).apply {
                        addView(
                            VongTrangThai(c).apply {
                                // Without td the ring shows "—" at zero with the cho colour and
                                // says that no week data exists yet. Either way it stays tappable
                                // and opens the week view.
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
                                isClickable = true
                                isFocusable = true
                                // The ring reports the code "tuan" through the same callback the
                                // stations use.
                                setOnClickListener { bamTram("tuan") }
                            },
                            LinearLayout.LayoutParams(dp(88), dp(88)),
                        )
                        addView(
                            Ve.cot(c).apply {
                                // A blank title is skipped rather than added as an empty line.
                                if (d.tieuDe.isNotBlank()) addView(
                                    Ve.chu(c, d.tieuDe, 20f, R.color.ink, Ve.Phong.TIEU_DE, dong = 2)
                                        .apply { setAccessibilityHeading(true) },
                                )
                                addView(
                                    Ve.hang(c).apply {
                                        // Before data loads (td null) the pill reads "Chưa tải" in
                                        // cho; after that it shows the health label in the health
                                        // colour.
                                        addView(
                                            Ve.vienThuoc(
                                                c,
                                                if (td == null) "Chưa tải" else QuyTacGiaoDien.nhanSucKhoe(d.sk),
                                                Ve.mau(c, if (td == null) R.color.cho else mau),
                                            ),
                                        )
                                        // The done/total count, for example "7/12 việc", appears
                                        // only once td exists.
                                        if (td != null) addView(
                                            Ve.chu(
                                                c,
                                                "${td.xong}/${td.tong} việc",
                                                13f,
                                                R.color.muted,
                                                Ve.Phong.SO,
                                                dong = 1,
                                            ),
                                            Ve.lp(
                                                c,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                trai = 8,
                                            ),
                                        )
                                    },
                                    Ve.lp(c, tren = 6),
                                )
                                // The subtitle and the sync line below are each added only when
                                // non-blank, so an empty field leaves no gap.
                                if (d.phu.isNotBlank()) addView(
                                    Ve.chu(c, d.phu, 14f, R.color.muted, dong = 1),
                                    Ve.lp(c, tren = 4),
                                )
                                if (d.dongBo.isNotBlank()) addView(
                                    Ve.chu(c, d.dongBo, 11.5f, R.color.faint, Ve.Phong.SO, dong = 1),
                                    Ve.lp(c, tren = 2),
                                )
                            },
                            Ve.lp(c, 0, LinearLayout.LayoutParams.WRAP_CONTENT, trai = 14, nang = 1f),
                        )
                    },
                    Ve.lp(c),
                )
            }
            goc.addView(the, Ve.lp(c))

            // Các trạm chia đều bề ngang
            if (d.tram.isNotEmpty()) {
                // Each station gets width 0 and weight 1, so they share the row equally. Only
                // stations after the first get a 6dp left margin.
                goc.addView(
                    Ve.hang(c).apply {
                        gravity = Gravity.TOP
                        // A station is drawn as selected when its ma equals d.chon, and tapping it
                        // sends that ma through bamTram.
                        d.tram.forEachIndexed { i, dl ->
                            addView(
                                Ve.oTram(c, dl.icon, dl.so, dl.nhan, dl.mauId, d.chon == dl.ma) { bamTram(dl.ma) },
                                Ve.lp(
                                    c,
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    trai = if (i > 0) 6 else 0,
                                    nang = 1f,
                                ),
                            )
                        }
                    },
                    Ve.lp(c, tren = 8),
                )
            }
        }

        /** Thanh chọn ngày: nút ngày trước, ô ngày đang xem, nút ngày sau; thêm nút về hôm nay khi đang xem ngày khác. */
        private fun veThanhNgay(ngay: LocalDate, homNay: LocalDate) {
            // The date bar is one row: the previous-day side, the current day in the middle with
            // weight 1, and the next-day side.
            val khung = Ve.hang(c).apply {
                background = Ve.nen(c, R.color.surface, R.color.line, 12)
                setPadding(dp(4), dp(2), dp(4), dp(2))
            }
            val truoc = ngay.minusDays(1)
            val sau = ngay.plusDays(1)
            // Left label example: when viewing today it says "Hôm qua"; when viewing tomorrow the
            // previous day is today, so it says "Hôm nay"; otherwise it shows the short weekday of
            // the previous day.
            khung.addView(veThanhNgayBen(
                ngay = ngay,
                homNay = homNay,
                icon = R.drawable.ic_truoc,
                nhan = if (truoc == homNay) "Hôm nay" else if (ngay == homNay) "Hôm qua" else TgVN.thuNgan(truoc),
                buoc = -1L,
                mo = "Ngày trước: ${TgVN.thuDoc(truoc)} ${TgVN.ngayNgan(truoc)}",
            ))
            // Tapping the middle sends "ngay:chon" through bamTram.
            val giua = Ve.cot(c).apply {
                gravity = Gravity.CENTER
                minimumHeight = dp(52)
                setPadding(dp(4), dp(4), dp(4), dp(4))
                background = Ve.gon(c, Ve.nen(c, R.color.surface, bo = 10))
                isClickable = true
                isFocusable = true
                setOnClickListener { bamTram("ngay:chon") }
            }
            val dongNgay = Ve.hang(c).apply { gravity = Gravity.CENTER }
            // The icon and the title switch to nhan_chu only when the viewed day is today.
            dongNgay.addView(Ve.bieuTuong(c, R.drawable.ic_su_kien, if (ngay == homNay) R.color.nhan_chu else R.color.ink, 17))
            dongNgay.addView(Ve.chu(
                c,
                QuyTacHenLam.tieuDeNgay(ngay, homNay),
                15.5f,
                if (ngay == homNay) R.color.nhan_chu else R.color.ink,
                Ve.Phong.NHAN,
                dong = 1,
            ), Ve.lp(c, -2, -2, trai = 6))
            giua.addView(dongNgay)
            // phu comes from QuyTacHenLam.phuNgay. A blank phu shows a hint line in its place.
            val phu = QuyTacHenLam.phuNgay(ngay, homNay)
            giua.addView(Ve.chu(c, phu.ifBlank { "chạm để chọn ngày · vuốt đổi ngày" }, 11.5f, R.color.faint, dong = 1, giua = true))
            // The spoken text reads a blank phu as "hôm nay".
            giua.contentDescription = buildString {
                append("Đang xem ")
                append(TgVN.thuDoc(ngay)).append(' ').append(TgVN.ngayDu(ngay))
                if (phu.isNotBlank()) append(", ").append(phu) else append(", hôm nay")
                append(". Chạm để chọn ngày khác")
            }
            khung.addView(giua, Ve.lp(c, 0, -2, nang = 1f))
            // Right label mirror: when viewing today it says "Ngày mai"; when viewing yesterday
            // the next day is today, so it says "Hôm nay"; otherwise the short weekday of the next
            // day.
            khung.addView(veThanhNgayBen(
                ngay = ngay,
                homNay = homNay,
                icon = R.drawable.ic_sau,
                nhan = if (sau == homNay) "Hôm nay" else if (ngay == homNay) "Ngày mai" else TgVN.thuNgan(sau),
                buoc = 1L,
                mo = "Ngày sau: ${TgVN.thuDoc(sau)} ${TgVN.ngayNgan(sau)}",
            ))
            goc.addView(khung, Ve.lp(c, duoi = 8))
            // The "Về hôm nay" button exists only while another day is shown, and it sends
            // "ngay:homnay".
            if (ngay != homNay) {
                goc.addView(Ve.nut(c, "Về hôm nay", true, R.drawable.ic_homnay, cao = 44) {
                    bamTram("ngay:homnay")
                }, Ve.lp(c, -2, -2, duoi = 8))
            }
        }

        /**
         * Builds one side of the date bar. buoc is -1 for the previous side and +1 for the next
         * side.
         */
        private fun veThanhNgayBen(
            ngay: LocalDate,
            homNay: LocalDate,
            icon: Int,
            nhan: String,
            buoc: Long,
            mo: String,
        ): LinearLayout {
            val day = Ve.cot(c).apply {
                gravity = Gravity.CENTER
                minimumHeight = dp(52)
                minimumWidth = dp(64)
                setPadding(dp(6), dp(4), dp(6), dp(4))
            }
            day.addView(Ve.bieuTuong(c, icon, R.color.nhan_chu, 20))
            day.addView(Ve.chu(c, nhan, 11.5f, R.color.muted, Ve.Phong.NHAN, true, 1))
            // Nút mờ và không bấm được khi không đổi sang ngày đó được
            val cho = QuyTacHenLam.doiNgay(ngay, buoc, homNay) != null
            day.background = Ve.gon(c, Ve.nen(c, R.color.surface, bo = 10))
            day.isClickable = cho
            day.isFocusable = cho
            day.alpha = if (cho) 1f else 0.35f
            day.contentDescription = mo
            // The sign of buoc alone picks "ngay:-1" or "ngay:+1".
            day.setOnClickListener { bamTram(if (buoc < 0) "ngay:-1" else "ngay:+1") }
            return day
        }

        /**
         * The new-version card shows the offered version, the installed BuildConfig.VERSION_NAME,
         * a shortened note and two actions.
         */
        fun ganCoBanMoi(d: Dong.CoBanMoi) {
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)
            val ban = d.ban
            val khung = Ve.cot(c).apply {
                background = Ve.nen(c, R.color.surface, R.color.nhan, 12, 2)
                clipToOutline = true
                setPadding(dp(14), dp(12), dp(14), dp(14))
            }

            val dau = Ve.hang(c).apply {
                addView(Ve.vongBuoc(c, R.drawable.ic_tai_ve, TramTT.DANG, 28))
                addView(Ve.cot(c).apply {
                    addView(Ve.chu(c, "Có bản mới ${ban.versionName}", 16.5f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2).apply {
                        isAccessibilityHeading = true
                    })
                    addView(Ve.chu(c, "Đang dùng ${BuildConfig.VERSION_NAME}", 12.5f, R.color.muted, Ve.Phong.SO, dong = 1), Ve.lp(c, tren = 1))
                }, Ve.lp(c, 0, -2, nang = 1f, trai = 10))
            }
            khung.addView(dau, Ve.lp(c))

            // The note is shortened by QuyTacCapNhat.ghiChuGon and skipped when that leaves it
            // blank.
            val ghiChu = QuyTacCapNhat.ghiChuGon(ban.ghiChu)
            if (ghiChu.isNotBlank()) {
                khung.addView(Ve.chu(c, ghiChu, 14f, R.color.ink, dong = 2), Ve.lp(c, tren = 8))
            }

            val hanh = Ve.hang(c).apply {
                // Weights 1.4 and 1 give the update button about 58% of the row (1.4 / 2.4), less
                // the 8dp gap.
                addView(Ve.nut(c, "Cập nhật", true, R.drawable.ic_tai_ve) { capNhatApp() }, Ve.lp(c, 0, -2, nang = 1.4f))
                // deSauCapNhat receives the offered version object itself.
                addView(Ve.nut(c, "Để sau", false, R.drawable.ic_dong_ho) { deSauCapNhat(ban) }, Ve.lp(c, 0, -2, nang = 1f, trai = 8))
            }
            khung.addView(hanh, Ve.lp(c, tren = 12))
            goc.addView(khung, Ve.lp(c))
        }

        /**
         * The upcoming-meetings card lists at most three meetings, with a line counting the rest.
         */
        fun ganHopSapToi(d: Dong.HopSapToiThe) {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)

            val the = Ve.the(c)
            the.setPadding(dp(14), dp(12), dp(14), dp(6))

            val nhan = Ve.hang(c)
            nhan.addView(Ve.vongBuoc(c, R.drawable.ic_mic, TramTT.DANG, 24))
            val tieu = Ve.chu(c, "Họp sắp tới", 14f, R.color.nhan_chu, Ve.Phong.NHAN, dong = 1)
            tieu.isAccessibilityHeading = true
            nhan.addView(tieu, Ve.lp(c, 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, trai = 10, nang = 1f))
            the.addView(nhan, Ve.lp(c))

            // Màn rộng và chữ không phóng to: chữ bên trái, nút bên phải trên cùng một hàng.
            val cauHinh = c.resources.configuration
            // Wide layout example: at 411dp and font scale 1.0 text and button sit on one row. At
            // 360dp, or at font scale 1.3, they stack.
            val rong = cauHinh.screenWidthDp >= 400 && cauHinh.fontScale < 1.15f

            // Only the first three meetings are drawn, in list order.
            d.ds.take(3).forEachIndexed { i, hop ->
                if (i > 0) {
                    val vach = View(c)
                    vach.setBackgroundColor(Ve.mau(c, R.color.line))
                    the.addView(vach, Ve.lp(c, h = 1, tren = 6))
                }
                // A row when wide, otherwise a column, built the same way from cotChu and the
                // button.
                val dongHop = if (rong) Ve.hang(c) else Ve.cot(c)
                dongHop.setPadding(0, dp(8), 0, dp(8))
                dongHop.minimumHeight = dp(56)
                dongHop.background = Ve.gon(c, null)
                dongHop.isClickable = true
                dongHop.isFocusable = true
                // The whole row and the "Bắt đầu" button open the same meeting by hop.id.
                dongHop.setOnClickListener { moHopDuKien(hop.id) }

                val cotChu = Ve.cot(c)
                cotChu.addView(Ve.chu(c, QuyTacLichHop.nhanGio(hop.batDau, d.homNay), 13.5f,
                    R.color.nhan_chu, Ve.Phong.SO, dong = 2))
                cotChu.addView(Ve.chu(c, hop.ten, 15.5f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2),
                    Ve.lp(c, tren = 2))
                val phu = QuyTacLichHop.dongPhu(hop)
                if (phu.isNotBlank())
                    cotChu.addView(Ve.chu(c, phu, 13f, R.color.muted, dong = 2),
                        Ve.lp(c, tren = 2))

                // The button and the whole row call moHopDuKien with the same hop.id.
                val nut = Ve.nut(c, "Bắt đầu", true, R.drawable.ic_mic) { moHopDuKien(hop.id) }
                if (rong) {
                    dongHop.addView(cotChu, Ve.lp(c, 0, LinearLayout.LayoutParams.WRAP_CONTENT,
                        nang = 1f))
                    dongHop.addView(nut, Ve.lp(c, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, trai = 8))
                } else {
                    dongHop.addView(cotChu, Ve.lp(c))
                    dongHop.addView(nut, Ve.lp(c, tren = 8))
                }
                // The spoken text repeats the time label, the name and phu.
                dongHop.contentDescription = "Họp ${QuyTacLichHop.nhanGio(hop.batDau, d.homNay)}: " +
                    "${hop.ten}. $phu. Chạm để bắt đầu ghi"
                the.addView(dongHop, Ve.lp(c))
            }

            // Example: five meetings show three and the line "Còn 2 cuộc họp".
            if (d.ds.size > 3)
                the.addView(Ve.chu(c, "Còn ${d.ds.size - 3} cuộc họp — xem ở màn Họp",
                    13f, R.color.muted), Ve.lp(c, tren = 2, duoi = 8))

            goc.addView(the, Ve.lp(c))
        }
        /**
         * The delegation entry has two targets. Tapping the row calls giaoThuKy(false), and
         * tapping the mic calls giaoThuKy(true).
         */
        fun ganGiaoThuKy() {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(10), 0, 0)
            val hang = Ve.hang(c).apply {
                background = Ve.gon(c, Ve.nen(c, R.color.surface, R.color.line, 12))
                minimumHeight = dp(56)
                setPadding(dp(14), dp(4), dp(4), dp(4)); isClickable = true; isFocusable = true
                contentDescription = "Giao việc cho thư ký. Chạm để gõ"
                setOnClickListener { giaoThuKy(false) }
            }
            hang.addView(Ve.bieuTuong(c, R.drawable.ic_but, R.color.nhan_chu, 20))
            hang.addView(Ve.chu(c, "Giao việc cho thư ký…", 15.5f,
                R.color.faint, dong = 1).apply {
                // The hint text is hidden from accessibility because the row's own description
                // already says the same thing.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, Ve.lp(c, 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, trai = 10, nang = 1f))
            // The mic view is given a fixed 48 by 48dp size.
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

        /**
         * The compact summary card: a title, a toggle label, optional content and warning, and an
         * optional sync line.
         */
        fun ganTomTatGon(d: Dong.TomTatGon) {
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)
            val box = Ve.the(c).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12))
            }
            val hang = Ve.hang(c)
            val tieu = Ve.chu(c, d.tieuDe, 18f, R.color.ink, Ve.Phong.TIEU_DE, dong = 2).apply {
                setAccessibilityHeading(true)
            }
            hang.addView(tieu, Ve.lp(c, 0, WRAP_CONTENT, nang = 1f))
            // The label only mirrors d.mo. Tapping the card calls moChiTiet, and the adapter never
            // flips d.mo itself.
            val nhan = Ve.chu(
                c,
                if (d.mo) "Thu gọn ⌃" else "Chi tiết ⌄",
                13.5f,
                R.color.nhan_chu,
                Ve.Phong.NHAN,
                dong = 1,
            )
            hang.addView(nhan, Ve.lp(c, WRAP_CONTENT, WRAP_CONTENT, trai = 8))
            box.addView(hang, Ve.lp(c))

            // Hàng phụ: nội dung và cảnh báo, chỉ thêm khi có.
            val chiSo = Ve.hang(c).apply { gravity = Gravity.TOP }
            // Content and warning share one row, and each is added only when non-blank.
            if (d.chu.isNotBlank()) {
                chiSo.addView(Ve.chu(c, d.chu, 14.5f, R.color.ink, dong = 2), Ve.lp(c, WRAP_CONTENT, WRAP_CONTENT))
            }
            if (d.canhBao.isNotBlank()) {
                // The separator " · " is prefixed only when content exists. So content "A" with
                // warning "B" shows "A" and " · B", and a warning alone shows "B".
                val phu = (if (d.chu.isNotBlank()) " · " else "") + d.canhBao
                chiSo.addView(Ve.chu(c, phu, 14.5f, R.color.tre, Ve.Phong.THAN_DAM, dong = 2), Ve.lp(c, 0, WRAP_CONTENT, nang = 1f))
            }
            // The row is attached only when at least one of the two was added.
            if (chiSo.childCount > 0) box.addView(chiSo, Ve.lp(c, tren = 4))

            // Nhãn đồng bộ, nếu có.
            if (d.dongBo.isNotBlank()) {
                val dongBo = Ve.chu(c, d.dongBo, 12f, R.color.faint, Ve.Phong.SO, dong = 1)
                box.addView(dongBo, Ve.lp(c, tren = 4))
            }
            // The whole card is the tap target for moChiTiet.
            box.background = Ve.gon(c, Ve.nen(c, R.color.surface, R.color.line))
            box.isClickable = true
            box.isFocusable = true
            box.setOnClickListener { moChiTiet() }
            // The spoken text joins the title, content and warning, then adds the hint for the
            // current state of d.mo.
            box.contentDescription = "${d.tieuDe}. ${d.chu} ${d.canhBao}. " +
                if (d.mo) "Chạm để thu gọn" else "Chạm để xem chi tiết"
            goc.addView(box, Ve.lp(c))
        }

        // Thẻ tóm tắt rà soát của thư ký.
        fun ganRaSoat(d: Dong.RaSoatThe) {
            // r is the review summary. Its chuY list decides whether the card and its first button
            // exist as actions.
            val r = d.rs
            val rong = r.chuY.isEmpty() // rỗng: không có nút "Cần chú ý", thẻ không bấm được
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(12), 0, 0)
            val box = Ve.the(c).apply { setPadding(dp(14), dp(12), dp(14), dp(12)) }

            val dong = Ve.hang(c)
            dong.addView(Ve.vongBuoc(c, R.drawable.ic_danh_sach, TramTT.DANG, 24))
            // Chỉ tiêu đề thẻ khai báo vai trò heading.
            val tieu = Ve.chu(c, "Thư ký rà soát", 14f, R.color.nhan_chu, Ve.Phong.NHAN, dong = 1).apply { setAccessibilityHeading(true) }
            dong.addView(tieu, Ve.lp(c, 0, WRAP_CONTENT, trai = 10, nang = 1f))
            // The time appears only when TgVN.docIso parses r.luc; a null result just leaves it
            // out.
            val thoiDiem = TgVN.docIso(r.luc)
            if (thoiDiem != null) {
                dong.addView(Ve.chu(c, TgVN.gio(thoiDiem), 12f, R.color.faint, Ve.Phong.SO, dong = 1),
                    Ve.lp(c, WRAP_CONTENT, WRAP_CONTENT, trai = 8))
            }
            box.addView(dong, Ve.lp(c))

            // Dòng tóm tắt, tối đa 5 dòng.
            val tomTat = QuyTacThuKy.dongTomTat(r)
            // The summary is added only when non-blank, capped at five lines.
            if (tomTat.isNotBlank()) {
                box.addView(Ve.chu(c, tomTat, 14.5f, R.color.ink, dong = 5),
                    Ve.lp(c, tren = 8))
            }

            // Chip đếm: xám khi bằng 0, còn lại tô màu theo loại.
            val hangChip = Ve.hang(c).apply { gravity = Gravity.TOP }
            // chipRaSoat gives (key, label, count) triples. A zero count is muted whatever its
            // key, so "0 quá hạn" is grey. Otherwise qua_han is tre, den_han is dang and any other
            // key is nhan_chu.
            QuyTacThuKy.chipRaSoat(r.tong).forEachIndexed { i, (x, nhan, so) ->
                val mau = when {
                    so == 0 -> R.color.muted
                    x == "qua_han" -> R.color.tre
                    x == "den_han" -> R.color.dang
                    else -> R.color.nhan_chu
                }
                // Số trước, nhãn viết thường.
                val tag = Ve.vienThuoc(c, "$so ${nhan.lowercase()}", Ve.mau(c, mau), 12.5f).apply {
                    // Chips wrap to two lines with no ellipsis, so long labels stay whole inside
                    // their equal share of the row.
                    gravity = Gravity.CENTER
                    maxLines = 2
                    ellipsize = null
                }
                // Every chip gets width 0 and weight 1, so the chips split the row equally with
                // 6dp gaps.
                hangChip.addView(tag, Ve.lp(c, 0, WRAP_CONTENT, trai = if (i > 0) 6 else 0, nang = 1f))
            }
            box.addView(hangChip, Ve.lp(c, tren = 10))

            // Mỗi cảnh báo ngày nặng là một hàng có biểu tượng.
            QuyTacThuKy.canhBaoNgayNang(r.ngayNang, d.homNay).forEach { b ->
                val bt = Ve.hang(c).apply { gravity = Gravity.TOP }
                bt.addView(Ve.bieuTuong(c, R.drawable.ic_canh_bao, R.color.dang, 16),
                    Ve.lp(c, dp(16), dp(16), tren = 2))
                bt.addView(Ve.chu(c, b, 13.5f, R.color.dang, dong = 2), Ve.lp(c, 0, WRAP_CONTENT, trai = 6, nang = 1f))
                box.addView(bt, Ve.lp(c, tren = 8))
            }

            // Hàng nút dưới cùng.
            val nuts = Ve.hang(c)
            // The "Cần chú ý" button appears only when chuY is non-empty, and its label carries
            // the count, for example "Cần chú ý (3)".
            if (!rong) {
                nuts.addView(Ve.nut(c, "Cần chú ý (${r.chuY.size})", false,
                    R.drawable.ic_danh_sach) { moRaSoat() }, Ve.lp(c, 0, WRAP_CONTENT, nang = 1f))
            }
            // The second button gets a left gap only when the first one exists, so a lone button
            // starts flush.
            if (d.coNho) {
                nuts.addView(Ve.nut(c, "Thư ký nhớ", false, R.drawable.ic_ghi_chu) { moThuKyNho() },
                    Ve.lp(c, 0, WRAP_CONTENT, trai = if (nuts.childCount > 0) 6 else 0, nang = 1f))
            }
            // The button row is attached only when it holds at least one button.
            if (nuts.childCount > 0) box.addView(nuts, Ve.lp(c, tren = 12))

            // Mô tả trợ năng gộp tóm tắt và các con số.
            val t = r.tong
            // The spoken text lists the overdue, due and to-confirm counts from r.tong, and adds
            // the tap hint only when the card is tappable.
            box.contentDescription = "Thư ký rà soát. $tomTat. Quá hạn " +
                t.quaHan + ", đến hạn " + t.denHan + ", cần xác nhận " + t.canXacNhan + "." +
                if (!rong) " Chạm để xem việc cần chú ý" else ""
            // Only a non-empty review gets a background, clickability and a tap that opens the
            // same list as the button.
            if (!rong) {
                box.background = Ve.gon(c, Ve.nen(c, R.color.surface, R.color.line))
                box.isClickable = true
                box.isFocusable = true
                box.setOnClickListener { moRaSoat() }
            }
            goc.addView(box)
        }


        /**
         * The questions section: a header with the total count, then question cards, then a "show
         * more" button when some are hidden.
         */
        fun ganThuKyHoi(d: Dong.ThuKyHoi) {
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(14), 0, 0)
            Ve.hang(c).apply {
                minimumHeight = dp(32)
                addView(Ve.bieuTuong(c, R.drawable.ic_hoi, R.color.nhan_chu, 20))
                addView(
                    Ve.chu(c, "Thư ký hỏi", 15f, R.color.ink, Ve.Phong.NHAN, dong = 1).apply {
                        isAccessibilityHeading = true
                    },
                    Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8)
                )
                addView(
                    Ve.vienThuoc(c, d.ds.size.toString(), Ve.mau(c, R.color.nhan_chu)),
                    Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8)
                )
            }.also { nhan ->
                goc.addView(nhan, Ve.lp(c))
            }
            // Collapsed, only the first two questions show; with moHet set, all of them do.
            val hien = if (d.moHet) d.ds else d.ds.take(2)
            for (cau in hien) {
                goc.addView(theHoi(cau), Ve.lp(c, tren = 8))
            }
            // Example: five questions while collapsed draws two cards and the button "Xem thêm 3
            // câu". The button only calls moHetHoi.
            val an = d.ds.size - hien.size
            if (an > 0) {
                goc.addView(
                    Ve.nut(c, "Xem thêm $an câu", false, R.drawable.ic_mo) { moHetHoi() },
                    Ve.lp(c, tren = 8)
                )
            }
        }

        /**
         * Builds one question card: a type label with an optional code, the question text, an
         * optional folder line, and the answer buttons.
         */
        private fun theHoi(q: CauHoiThuKy): View {
            // An urgent question gets its own border, a red label and the urgent icon.
            val khan = QuyTacThuKy.laKhan(q)
            return Ve.the(c).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12))
                if (khan) background = Ve.nen(c, R.color.surface, R.color.tre, 12, 2)
                addView(Ve.hang(c).apply {
                    // The label is tre for overdue questions (loai "qua_han") and for urgent ones,
                    // and nhan_chu otherwise.
                    addView(Ve.vienThuoc(c, QuyTacThuKy.nhanLoai(q.loai), Ve.mau(c, if (q.loai == "qua_han" || khan) R.color.tre else R.color.nhan_chu), 12f).also { nhan ->
                        if (khan) {
                            bieuTuongDau(nhan, R.drawable.ic_khan, R.color.tre, 13)
                            nhan.compoundDrawablePadding = dp(3)
                        }
                    })
                    // A zero-size View with weight 1 takes the spare space between the label and
                    // the code.
                    addView(View(c), Ve.lp(c, 0, 1, nang = 1f))
                    if (q.ma.isNotBlank()) addView(
                        Ve.chu(c, q.ma, 12.5f, R.color.muted, Ve.Phong.SO, dong = 1),
                        Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8)
                    )
                }, Ve.lp(c))
                // The question text opens its task only when q.ma is set. A question without a
                // code is plain text.
                addView(Ve.chu(c, q.cau, 15.5f, R.color.ink, dong = 6).apply {
                    minimumHeight = dp(48)
                    gravity = Gravity.CENTER_VERTICAL
                    if (q.ma.isNotBlank()) {
                        background = Ve.gon(c, null)
                        isClickable = true
                        isFocusable = true
                        contentDescription = "${q.cau}. Chạm để mở việc ${q.ma}"
                        setOnClickListener { moMaViec(q.ma) }
                    }
                }, Ve.lp(c, tren = 4))
                val thuMuc = q.thuMuc
                // The folder line shows only for questions without a task code and with a
                // non-blank thuMuc.
                if (q.ma.isBlank() && !thuMuc.isNullOrBlank()) {
                    Ve.hang(c).apply {
                        addView(Ve.bieuTuong(c, R.drawable.ic_tai_lieu, R.color.muted, 14))
                        addView(
                            Ve.chu(c, thuMuc, 12.5f, R.color.muted, Ve.Phong.SO, dong = 2),
                            Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 6, nang = 1f)
                        )
                        contentDescription = "Thư mục $thuMuc"
                    }.also { nhan -> addView(nhan, Ve.lp(c, tren = 2)) }
                }
                val co = c.resources.configuration
                // One button per row only when the screen is narrow or the font is large and some label is long
                val motCot = (co.screenWidthDp < 400 || co.fontScale >= 1.15f) &&
                    q.luaChon.any { it.nhan.length > 10 }
                // Buttons are laid out in pairs, or one per row when motCot is set. Example: three
                // choices in two columns give rows [a, b] and [c], and a spacer keeps c at half
                // width. Only the very first button is drawn as primary. Unknown choice codes get
                // the clock icon.
                q.luaChon.chunked(if (motCot) 1 else 2).forEachIndexed { viTri, dong ->
                    Ve.hang(c).apply {
                        dong.forEachIndexed { i, chon ->
                            addView(Ve.nut(
                                c,
                                chon.nhan,
                                viTri == 0 && i == 0,
                                when (chon.ma) {
                                    "xong" -> R.drawable.ic_xong
                                    "them_viec" -> R.drawable.ic_them
                                    "dang_lam" -> R.drawable.ic_tien_do
                                    "gop" -> R.drawable.ic_dong
                                    "tao_hop" -> R.drawable.ic_su_kien
                                    "soan" -> R.drawable.ic_but
                                    "huy", "khong_lien_quan" -> R.drawable.ic_dong
                                    "doi_han" -> R.drawable.ic_su_kien
                                    else -> R.drawable.ic_dong_ho
                                }
                            ) { traLoiHoi(q, chon) }.also { nhan ->
                                nhan.textSize = 14f
                                // The spoken text for each choice comes from
                                // QuyTacThuKy.moTaLuaChon, not from the short button label.
                                nhan.contentDescription = QuyTacThuKy.moTaLuaChon(q, chon)
                            }, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, trai = if (i > 0) 6 else 0, nang = 1f))
                        }
                        // Keeps a lone last button at half width in the two-column layout
                        if (dong.size == 1 && !motCot && q.luaChon.size > 1) addView(View(c), Ve.lp(c, 0, 1, trai = 6, nang = 1f))
                    }.also { nhan -> addView(nhan, Ve.lp(c, tren = if (viTri == 0) 10 else 6)) }
                }
            }
        }

        /**
         * The week overview: a progress ring beside a 2×2 grid of group counts, an optional
         * clear-filter button, and a strip of days.
         */
        fun ganTongQuanTuan(d: Dong.TongQuanTuan) {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY; goc.setPadding(0, dp(8), 0, 0)
            val the = Ve.the(c).apply { setPadding(dp(14), dp(14), dp(14), dp(14)) }
            val hang = Ve.hang(c)
            // Vòng tiến độ tuần, kèm câu mô tả cho trình đọc màn hình
            val vong = VongTrangThai(c).apply {
                // The ring's centre shows the percentage with a done/total subtitle, and its
                // description spells both out with the health label.
                dat(d.td.phanTram,
                    "${d.td.phanTram}%", "${d.td.xong}/${d.td.tong}", Ve.mauSucKhoe(d.sk),
                    "Tiến độ tuần ${d.td.xong} trên ${d.td.tong} việc, ${d.td.phanTram} phần trăm. ${QuyTacGiaoDien.nhanSucKhoe(d.sk)}")
            }
            // Màn hẹp (dưới 400dp) dùng vòng nhỏ hơn
            val kichVong = if (c.resources.configuration.screenWidthDp < 400) 100 else 128
            // Example: a 360dp screen gets a 100dp ring and a 411dp screen a 128dp ring.
            hang.addView(vong, LinearLayout.LayoutParams(dp(kichVong), dp(kichVong)))

            // Four count tiles in two rows, XONG beside DANG_LAM and CHUA_LAM beside QUA_HAN. Each
            // toggles its group's filter through oNhom.
            val cot = Ve.cot(c).apply {
                // Bấm ô số là lọc theo nhóm đó; bấm lại nhóm đang lọc thì bỏ lọc
                addView(hangHai(oNhom(d, NhomTT.XONG, d.td.xong, "Xong"),
                    oNhom(d, NhomTT.DANG_LAM, d.td.dangLam, "Đang làm")))
                addView(hangHai(oNhom(d, NhomTT.CHUA_LAM, d.td.chuaLam, "Chưa làm"),
                    oNhom(d, NhomTT.QUA_HAN, d.td.quaHan, "Quá hạn")),
                    Ve.lp(c, tren = 6))
            }
            hang.addView(cot, Ve.lp(c, 0, -2, trai = 10, nang = 1f))
            the.addView(hang, Ve.lp(c))

            // Đang lọc theo nhóm hoặc theo ngày → hiện nút "Bỏ lọc"
            if (d.loc != null || d.ngayLoc != null) {
                // The button calls only locTuan(null), whether the filter is set by group (loc) or
                // by day (ngayLoc).
                the.addView(Ve.nut(c, "Bỏ lọc", false, R.drawable.ic_dong, 44) {
                    locTuan(null)
                }.apply {
                    setTextColor(Ve.mau(c, R.color.nhan_chu)); iconTint = ColorStateList.valueOf(Ve.mau(c, R.color.nhan_chu))
                }, Ve.lp(c, -2, -2, tren = 10))
            }

            // Dải các ngày trong tuần: chạm ngày có việc để lọc theo ngày đó
            if (d.dai.isNotEmpty()) {
                the.addView(View(c).apply { setBackgroundColor(Ve.mau(c, R.color.line)) },
                    Ve.lp(c, h = dp(1), tren = 14))
                val dai = Ve.hang(c).apply { gravity = Gravity.TOP }
                // One column per day in d.dai, each with weight 1, so the strip divides the width
                // equally.
                d.dai.forEach { nt ->
                    val cotNgay = Ve.cot(c).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        isFocusable = true
                        val homNay = nt.ngay == d.homNay
                        val dangLoc = nt.ngay == d.ngayLoc
                        addView(Ve.chu(c, TgVN.thuNgan(nt.ngay), 12.5f,
                            if (homNay) R.color.nhan_chu else R.color.muted, Ve.Phong.NHAN))
                        // Colour order example: a day with 4 tasks and 1 overdue is tre even if 3
                        // are done. A day with 4 of 4 done and none overdue is xong. A day with no
                        // tasks is muted.
                        val mau = when {
                            nt.tong == 0 -> R.color.muted
                            nt.quaHan > 0 -> R.color.tre
                            nt.xong == nt.tong -> R.color.xong
                            else -> R.color.nhan_chu
                        }
                        val mauSo = Ve.mau(c, mau)
                        // A day with no tasks shows "·". The filtered day's number uses tren_nut
                        // so it reads against the nut fill.
                        val oSo = Ve.chu(c, if (nt.tong == 0) "·" else nt.tong.toString(), 14f,
                            if (dangLoc) R.color.tren_nut else mau, Ve.Phong.SO)
                        oSo.gravity = Gravity.CENTER
                        // Ô số tròn: ngày đang lọc tô màu nút, hôm nay có viền
                        oSo.background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            // The filtered day is filled with nut, an empty day with surface2, and
                            // any other day with a tint of its own colour.
                            val mauNen = if (dangLoc) Ve.mau(c, R.color.nut)
                                       else if (nt.tong == 0) Ve.mau(c, R.color.surface2)
                                       else Ve.mo(mauSo, 36)
                            setColor(mauNen)
                            // The today ring is drawn only when today is not the filtered day,
                            // since the filtered fill already marks it.
                            if (homNay && !dangLoc) setStroke(dp(2), Ve.mau(c, R.color.nhan))
                        }
                        addView(oSo, Ve.lp(c, dp(34), dp(34), tren = 4))
                        // The day of month is padded to two digits, so the 5th shows "05".
                        addView(Ve.chu(c, nt.ngay.dayOfMonth.toString().padStart(2, '0'), 11.5f,
                            R.color.muted, Ve.Phong.SO), Ve.lp(c, -2, -2, tren = 3))
                        val thu = TgVN.thu(nt.ngay)
                        contentDescription = "$thu ${TgVN.ngayNgan(nt.ngay)}: ${nt.tong} việc có hạn" +
                            (if (nt.tong > 0) ", xong ${nt.xong}" else "") +
                            (if (nt.quaHan > 0) ", quá hạn ${nt.quaHan}" else "") +
                            (if (dangLoc) ". Đang lọc, chạm để bỏ lọc" else if (nt.tong > 0) ". Chạm để lọc" else "")
                        // Chạm ngày chưa lọc thì lọc vào ngày đó, chạm ngày đang lọc thì bỏ lọc
                        if (nt.tong > 0 || dangLoc) {
                            // Only days with tasks, or the day currently filtered, become
                            // tappable. Tapping a filtered day sends null and tapping another
                            // sends its date.
                            background = Ve.gon(c, null)
                            isClickable = true
                            setOnClickListener { locNgay(if (dangLoc) null else nt.ngay) }
                        }
                        // Every day column keeps at least 48dp of height whether or not it is
                        // tappable.
                        minimumHeight = dp(48)
                    }
                    dai.addView(cotNgay, Ve.lp(c, 0, -2, nang = 1f))
                }
                the.addView(dai, Ve.lp(c, tren = 12))
            }

            goc.addView(the, Ve.lp(c))
        }

        /**
         * Two tiles with equal weight and a 6dp gap.
         */
        private fun hangHai(a: LinearLayout, b: LinearLayout): LinearLayout =
            Ve.hang(c).apply {
                addView(a, Ve.lp(c, 0, -2, nang = 1f))
                addView(b, Ve.lp(c, 0, -2, trai = 6, nang = 1f))
            }

        /**
         * A tile is drawn as selected when tuan.loc equals its group. Tapping it sends null if it
         * is already selected, and its group otherwise.
         */
        private fun oNhom(
            tuan: Dong.TongQuanTuan, tt: NhomTT, v: Int, nhan: String,
        ): LinearLayout = Ve.oSo(c, v, nhan,
            Ve.mauNhom(tt), tuan.loc == tt) { locTuan(if (tuan.loc == tt) null else tt) }

        /**
         * With no items the card is a centred status chip; otherwise each item is a warning row.
         */
        fun ganSanSang(d: Dong.SanSangThe) {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY; goc.setPadding(0, dp(12), 0, 0)
            if (d.ds.isEmpty()) {
                // Không có cảnh báo: chỉ hiện một chip trạng thái nằm giữa
                val hang = Ve.hang(c).apply { gravity = Gravity.CENTER }
                // Offline uses the dang colours and the offline icon; online uses the xong
                // colours, the check icon and the text "Sẵn sàng nhắc".
                val mau = if (d.ngoaiTuyen) R.color.dang else R.color.xong
                hang.addView(Ve.hang(c).apply {
                        background = Ve.gon(c,
                            Ve.nen(c, if (d.ngoaiTuyen) R.color.dang_nen else R.color.xong_nen, bo = 99))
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
                            Ve.lp(c, -2, -2, trai = 8))
                        // Only the offline chip is tappable. It calls suaSanSang(null), like the
                        // synthetic offline row below.
                        if (d.ngoaiTuyen) {
                            setOnClickListener { suaSanSang(null) }
                            contentDescription = "Ngoại tuyến, nhắc vẫn chạy. Chạm để thử kết nối lại"
                        }
                    })
                goc.addView(hang)
                // Returns early so the item card below is never built for an empty list.
                return
            }
            goc.addView(Ve.the(c).apply {
                setPadding(0, dp(4), 0, dp(4))
                // Ngoại tuyến thì thêm một dòng cảnh báo đứng đầu
                if (d.ngoaiTuyen)
                    // When offline, a synthetic row is added first. It reports null to suaSanSang,
                    // the same as the offline chip.
                    addView(dongCanhBao(SanSang.Muc(SanSang.Loai.QUET,
                        "Ngoại tuyến — nhắc vẫn chạy", "Thử lại", false), null))
                // Each real item is both displayed and passed back to the callback.
                d.ds.forEach { addView(dongCanhBao(it, it)) }
            })
        }


        /**
         * m supplies what is displayed and muc is what the button reports. Keeping them apart lets
         * the synthetic offline row show text while sending null.
         */
        private fun dongCanhBao(m: SanSang.Muc, muc: SanSang.Muc?): View =
            Ve.hang(c).also {
                it.minimumHeight = dp(56)
                it.setPadding(dp(14), dp(8), dp(10), dp(8))
                // Items with the do flag set use tre and all others use dang, for both the icon
                // and its background.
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
                // Symbols are stripped with boKyHieu, and the text may wrap to three lines.
                it.addView(
                    Ve.chu(c, QuyTacGiaoDien.boKyHieu(m.chu), 15f, R.color.ink, dong = 3),
                    Ve.lp(c, 0, -2, trai = 12, nang = 1f)
                )
                it.addView(
                    Ve.nut(c, m.nut, true, cao = 44) { suaSanSang(muc) }.apply {
                        setPadding(dp(14), dp(6), dp(14), dp(6)); textSize = 14f
                    },
                    Ve.lp(c, -2, -2, trai = 8)
                )
            }

        /** Dựng thẻ "Việc tiếp theo": hạn, việc con và các nút Xong / Dời / Mở. */
        fun ganTiepTheo(d: Dong.TiepTheo) {
            goc.removeAllViews(); goc.gravity = Gravity.NO_GRAVITY; goc.setPadding(0, dp(12), 0, 0)
            val v = d.v
            val theNoi = Ve.cot(c).apply {
                background = Ve.nen(c, R.color.surface, R.color.nhan, 12)
                clipToOutline = true; setPadding(dp(14), dp(12), dp(14), dp(14))
            }
            val hangDau = Ve.hang(c).apply {
                // The step ring shows XONG when there is no next task and DANG when there is one.
                addView(Ve.vongBuoc(c, R.drawable.ic_mo, if (v == null) TramTT.XONG else TramTT.DANG, 24))
                addView(Ve.chu(c, "Việc tiếp theo", 14f, R.color.nhan_chu, Ve.Phong.NHAN, dong = 1).apply {
                    isAccessibilityHeading = true
                }, Ve.lp(c, 0, -2, trai = 10, nang = 1f))
            }
            val homNay = TgVN.homNay()
            // Hàng thẻ hạn / Khẩn; dòng meta có thể được thêm vào sau.
            val hangMeta = Ve.hang(c)
            if (v != null) {
                val nhom = QuyTacGiaoDien.nhom(v, homNay)
                // demNgay may return null, for example when the task has no date, and then no due
                // chip is added. The chip is tre when overdue, dang when the text equals "hôm
                // nay", and nhan_chu otherwise.
                QuyTacGiaoDien.demNgay(TgVN.ngay(v.han), homNay)?.let { soNgay ->
                    hangMeta.addView(Ve.vienThuoc(c, soNgay, Ve.mau(c, when {
                        nhom == NhomTT.QUA_HAN -> R.color.tre
                        soNgay == "hôm nay" -> R.color.dang
                        else -> R.color.nhan_chu
                    })), Ve.lp(c, -2, -2, phai = 6))
                }
                // The urgent chip carries its own icon with 3dp padding.
                if (v.khan) hangMeta.addView(Ve.vienThuoc(c, "Khẩn", Ve.mau(c, R.color.tre))
                    .also { bieuTuongDau(it, R.drawable.ic_khan, R.color.tre, 13); it.compoundDrawablePadding = dp(3) }, Ve.lp(c, -2, -2, phai = 8))
            }
            theNoi.addView(hangDau, Ve.lp(c))
            // Empty state: two fixed lines and an early return. The meta row is never attached,
            // and it would be empty anyway.
            if (v == null) {
                theNoi.addView(Ve.chu(c, "Không còn việc gấp", 17f, R.color.ink, Ve.Phong.THAN_DAM), Ve.lp(c, tren = 8))
                theNoi.addView(Ve.chu(c, "Xem Tuần để làm trước", 14f, R.color.muted), Ve.lp(c, tren = 2))
                goc.addView(theNoi)
                return
            }
            // The task name is capped at two lines.
            theNoi.addView(Ve.chu(c, v.ten, 17f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2), Ve.lp(c, tren = 8))
            val hanNgay = TgVN.ngay(v.han)
            // The meta line joins the short due date, plus " HH:mm" only when gioHan is set, with
            // the first assigned document's number when that is non-blank. Either part may be
            // missing, which leaves the line empty.
            val meta = listOfNotNull(
                hanNgay?.let { TgVN.ngayNgan(it) + (" " + v.gioHan).takeIf { gio -> v.gioHan != null }.orEmpty() },
                v.vbGiao.firstOrNull()?.so?.takeIf { it.isNotBlank() }).joinToString(" · ")
            val config = c.resources.configuration
            // Màn rộng, chữ cỡ thường: meta chung hàng với các thẻ hạn / Khẩn;
            // còn lại meta xuống một dòng riêng.
            val chuMeta = if (meta.isNotBlank()) Ve.chu(c, meta, 12.5f, R.color.muted, Ve.Phong.SO, dong = 1) else null
            // Same width and font-scale rule as the meetings card: at 400dp or more and below 1.15
            // scale the meta shares the chip row; otherwise it goes on its own line.
            val metaHeader = config.screenWidthDp >= 400 && config.fontScale < 1.15f
            if (chuMeta != null && metaHeader) hangMeta.addView(chuMeta, Ve.lp(c, 0, -2, nang = 1f))
            // The chip row is attached only when it holds a chip or the inline meta.
            if (hangMeta.childCount > 0) theNoi.addView(hangMeta, Ve.lp(c, tren = 6))
            // The narrow-layout meta goes on its own line under the chip row.
            if (chuMeta != null && !metaHeader) theNoi.addView(chuMeta, Ve.lp(c, tren = 4))
            if (v.viecCon.isNotEmpty()) {
                // tt holds one step state per subtask, in the same order as viecCon. That order is
                // what lets the index below select the subtask's name.
                val tt = QuyTacGiaoDien.buocViecCon(v.viecCon)
                theNoi.addView(Ve.hang(c).apply {
                    addView(Ve.thanhBuoc(c, tt), Ve.lp(c, 0, -2, nang = 1f))
                    addView(Ve.chu(c, "${v.soViecConXong}/${v.viecCon.size}", 13.5f, R.color.nhan_chu, Ve.Phong.SO), Ve.lp(c, -2, -2, trai = 10))
                }, Ve.lp(c, tren = 10))
                // Hiện bước đang làm dở.
                val dang = tt.indexOf(TramTT.DANG)
                // The first DANG step is shown with a 1-based number. Example: states [XONG, DANG,
                // CHUA] show "2" and the name of viecCon[1]. With no DANG step nothing is added.
                if (dang >= 0) theNoi.addView(Ve.hang(c).apply {
                    minimumHeight = dp(32)
                    addView(Ve.vongSo(c, dang + 1, TramTT.DANG, 22))
                    addView(Ve.chu(c, v.viecCon[dang].ten, 14f, R.color.ink, Ve.Phong.THAN_DAM, dong = 1), Ve.lp(c, 0, -2, trai = 8, nang = 1f))
                }, Ve.lp(c, tren = 6))
            }
            // Weights 1.3, 1 and 1 make the done button slightly wider than the postpone and open
            // buttons.
            theNoi.addView(Ve.hang(c).apply {
                addView(Ve.nut(c, "Xong", true, R.drawable.ic_xong) { xongViec(v) }, Ve.lp(c, 0, -2, nang = 1.3f))
                addView(Ve.nut(c, "Dời", false, R.drawable.ic_su_kien) { doiHan(v) }, Ve.lp(c, 0, -2, trai = 6, nang = 1f))
                addView(Ve.nut(c, "Mở", false, R.drawable.ic_mo) { moViec(v) }, Ve.lp(c, 0, -2, trai = 6, nang = 1f))
            }, Ve.lp(c, tren = 12))
            // Cleared so the card does not keep a description from an earlier bind.
            theNoi.contentDescription = null
            goc.addView(theNoi)
        }
    }

    private inner class NhomVH(v: View) : RecyclerView.ViewHolder(v) {
        private val ivIcon: ImageView = v.findViewById(R.id.ivIcon)
        private val tvChu: TextView = v.findViewById(R.id.tvChu)
        private val tvSo: TextView = v.findViewById(R.id.tvSo)
        private val thanh: ThanhTienDo = v.findViewById(R.id.thanh)
        private val ivMui: ImageView = v.findViewById(R.id.ivMui)
        /**
         * Binds a group header. Colour, count display, arrow and spoken text all come from d.
         */
        fun gan(d: Dong.NhomGap) {
            val c = itemView.context
            tvChu.text = d.chu
            val tienDo = d.tienDo
            // With tienDo, the health colour is used only when something is overdue; otherwise it
            // falls back to nhan_chu. Without tienDo, d.mauSo is used as given.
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
            // With tienDo the header shows "xong/tong" in muted text with no chip and a visible
            // bar. Without it, it shows d.so in a coloured chip and hides the bar.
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
            // Link headers keep the arrow unrotated and fully opaque. Collapsible headers rotate
            // it 90° while open and dim it to 0.8.
            if (d.lienKet) {
                ivMui.rotation = 0f
                ivMui.alpha = 1f
            } else {
                ivMui.rotation = if (d.mo) 90f else 0f
                ivMui.alpha = 0.8f
            }
            // The spoken text always uses d.so as the count, even when the header shows tienDo
            // numbers.
            itemView.contentDescription =
                "${d.chu}, ${d.so} mục, ${
                    when {
                        d.lienKet -> "chạm để mở"
                        d.mo -> "đang mở, chạm để gập"
                        else -> "đang gập, chạm để mở"
                    }
                }"
            // Tapping any header hands the whole row to bamNhom; opening and collapsing happen
            // outside the adapter.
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

        /**
         * Fills the card through the shared ganViec and then handles the optional button row,
         * which is shown only when nut is true.
         */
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
            hangNut.visibility = if (nut) View.VISIBLE else View.GONE
            if (!nut) return
            // Falls back to the task code when the name is blank, so the button descriptions never
            // end without a name.
            val tenHienThi = x.ten.ifBlank { x.ma }
            btnHoi.contentDescription = "Hỏi thư ký về việc $tenHienThi"
            btnHoi.setOnClickListener { hoiViec(x) }
            // Ẩn "Xong" với việc tạm, việc đã hoàn thành hoặc đã bỏ
            val tt = if (x.laTam) null else QuyTacGiaoDien.nhom(x, TgVN.homNay())
            val coTheXong = tt != null && tt != NhomTT.XONG && tt != NhomTT.BO
            btnXong.visibility = if (coTheXong) View.VISIBLE else View.GONE
            btnXong.contentDescription = "Đánh dấu xong việc $tenHienThi"
            btnXong.setOnClickListener { xongViec(x) }
        }

        /**
         * Reuses the task layout for a milestone, so every view that ganViec may have changed is
         * reset or hidden here.
         */
        fun ganMoc(m: MocThang) {
            val c = itemView.context
            // A non-blank ttViec picks the dot colour through GiaoDien.mau; a blank one falls back
            // to nhan.
            val nen = m.ttViec
                .takeIf(String::isNotBlank)
                ?.let { GiaoDien.mau(c, it) }
                ?: ContextCompat.getColor(c, R.color.nhan)
            cham.background.mutate().setTint(nen)
            // Clears strike-through explicitly, because the recycled holder may last have shown a
            // dropped task.
            tvTen.paintFlags = tvTen.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            tvTen.typeface = Ve.phong(c, if (m.loai == "Lớn") Ve.Phong.THAN_DAM else Ve.Phong.THAN)
            bieuTuongDau(tvTen, null, R.color.ink)
            tvTen.setTextColor(ContextCompat.getColor(c, R.color.ink))
            // The time, if present, comes before the name, and a blank ten falls back to tenDoc.
            // Example: "08:30 · name".
            tvTen.text = listOf(
                m.gio,
                m.ten.ifBlank { m.tenDoc }
            ).filterNotNull().joinToString(" · ")
            tvPhu.setTextColor(ContextCompat.getColor(c, R.color.muted))
            // Always starts with "Mốc". The loai, "lặp", vaiTro and ttViec parts follow only when
            // present.
            tvPhu.text = listOf(
                "Mốc",
                m.loai.takeIf(String::isNotBlank),
                "lặp".takeIf { m.lap },
                m.vaiTro.takeIf(String::isNotBlank),
                m.ttViec.takeIf(String::isNotBlank)
            ).filterNotNull().joinToString(" · ")
            val dauMoi = m.dauMoi.takeIf(String::isNotBlank)
            tvPhu2.text = dauMoi?.let { "Đầu mối: $it" }.orEmpty()
            // The contact line hides when the milestone has no dauMoi.
            tvPhu2.visibility = if (tvPhu2.text.isBlank()) View.GONE else View.VISIBLE
            // The label, the subtask counter and bar, and the button row belong to tasks only, so
            // they are hidden for milestones.
            tvNhan.visibility = View.GONE
            tvSoCon.visibility = View.GONE
            thanhCon.visibility = View.GONE
            hangNut.visibility = View.GONE
            itemView.contentDescription =
                "Mốc ${tvTen.text}, ${tvPhu.text}"
            // Milestone taps go to moMoc, not moViec.
            itemView.setOnClickListener { moMoc(m) }
        }
    }
}
