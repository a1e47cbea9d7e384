package vn.elmemex.app

import android.view.Gravity
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate

class DongAdapter(
    private val bamTram: (String) -> Unit,
    private val capNhatApp: () -> Unit,
    private val deSauCapNhat: (AppMoi) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed interface Dong {
        data object CumLich : Dong
        data class Mui(val tram: TramTT) : Dong
        data class ThoiTiet(val trangThai: UiState.TrangThaiThoiTiet) : Dong
        data class KhungLich(val ngay: LocalDate, val homNay: LocalDate) : Dong
        data object LoiKhungLich : Dong
        /** Thẻ báo có bản mới, kèm nút cập nhật và để sau. */
        data class CoBanMoi(val ban: AppMoi) : Dong
        data class Bao(val id: String, val giao: String, val ngay: String, val gio: String) : Dong
        data class TaiGioi(val viec: GiaiMaCaLenh.Viec) : Dong
        data class CoBanQrMoi(val ban: PhienBanQr) : Dong
    }

    private var dong: List<Dong> = emptyList()
    private var sap: DatNhau.ThuTu? = null

    /**
     * The whole list is replaced, so every row is redrawn with no per-item diff.
     */
    fun gan(moi: List<Dong>) {
        dong = moi
        notifyDataSetChanged()
    }

    /**
     * Returns null when no row matches. Otherwise, while kinh is set, its headerCount is added: a
     * match at index 2 with headerCount 1 gives 3.
     */
    fun kim(kiemTra: (Dong) -> Boolean): Int? {
        val v = dong.indexOfFirst(kiemTra).takeIf { it >= 0 } ?: return null
        val kinh = kinh ?: return v
        return v + kinh.headerCount
    }

    /**
     * sap is cleared before notifying so the rebound rows already see null. Only the first
     * ds.dong.size rows are refreshed, and nothing is notified when sap was already null.
     */
    fun quayVeNghi() {
        val ds = sap
        sap = null
        if (ds != null) notifyItemRangeChanged(0, ds.dong.size)
    }

    private inner class KhungVH(private val goc: LinearLayout) : RecyclerView.ViewHolder(goc) {
        /** Thanh chọn ngày: nút ngày trước, ô ngày đang xem, nút ngày sau; thêm nút về hôm nay khi đang xem ngày khác. */
        private fun veThanhNgay(ngay: LocalDate, homNay: LocalDate) {
            val khung = Ve.hang(c).apply {
                background = Ve.nen(c, R.color.surface, R.color.line, 12)
                setPadding(dp(4), dp(2), dp(4), dp(2))
            }
            val truoc = ngay.minusDays(1)
            val sau = ngay.plusDays(1)
            khung.addView(veThanhNgayBen(
                ngay = ngay,
                homNay = homNay,
                icon = R.drawable.ic_truoc,
                nhan = if (truoc == homNay) "Hôm nay" else if (ngay == homNay) "Hôm qua" else TgVN.thuNgan(truoc),
                buoc = -1L,
                mo = "Ngày trước: ${TgVN.thuDoc(truoc)} ${TgVN.ngayNgan(truoc)}",
            ))
            val giua = Ve.cot(c).apply {
                gravity = Gravity.CENTER
                minimumHeight = dp(52)
                setPadding(dp(4), dp(4), dp(4), dp(4))
                background = Ve.gon(c, Ve.nen(c, R.color.surface, radius = 10))
                isClickable = true
                isFocusable = true
                setOnClickListener { bamTram("ngay:chon") }
            }
            val dongNgay = Ve.hang(c).apply { gravity = Gravity.CENTER }
            dongNgay.addView(Ve.bieuTuong(c, R.drawable.ic_su_kien, if (ngay == homNay) R.color.nhan_chu else R.color.ink, 17))
            dongNgay.addView(Ve.chu(
                c,
                QuyTacHenLam.tieuDeNgay(ngay, homNay),
                15.5f,
                if (ngay == homNay) R.color.nhan_chu else R.color.ink,
                Ve.Phong.NHAN,
                lines = 1,
            ), Ve.lp(c, -2, -2, m = 6))
            giua.addView(dongNgay)
            val phu = QuyTacHenLam.phuNgay(ngay, homNay)
            giua.addView(Ve.chu(c, phu.ifBlank { "chạm để chọn ngày · vuốt đổi ngày" }, 11.5f, R.color.faint, lines = 1, canh = true))
            giua.contentDescription = buildString {
                append("Đang xem ")
                append(TgVN.thuDoc(ngay)).append(' ').append(TgVN.ngayDu(ngay))
                // A blank phu is read as today, matching the hint shown in its place.
                if (phu.isNotBlank()) append(", ").append(phu) else append(", hôm nay")
                append(". Chạm để chọn ngày khác")
            }
            // Width 0 with weight 1 lets the middle take all space left by the two side buttons,
            // each at least 64dp wide.
            khung.addView(giua, Ve.lp(c, 0, -2, g = 1f))
            khung.addView(veThanhNgayBen(
                ngay = ngay,
                homNay = homNay,
                icon = R.drawable.ic_sau,
                nhan = if (sau == homNay) "Hôm nay" else if (ngay == homNay) "Ngày mai" else TgVN.thuNgan(sau),
                buoc = 1L,
                mo = "Ngày sau: ${TgVN.thuDoc(sau)} ${TgVN.ngayNgan(sau)}",
            ))
            goc.addView(khung, Ve.lp(c, b = 8))
            // The jump-to-today button is added only when another day is being viewed.
            if (ngay != homNay) {
                goc.addView(Ve.nut(c, "Về hôm nay", true, R.drawable.ic_homnay, chieuDo = 44) {
                    bamTram("ngay:homnay")
                }, Ve.lp(c, -2, -2, b = 8))
            }
        }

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
            day.background = Ve.gon(c, Ve.nen(c, R.color.surface, radius = 10))
            day.isClickable = cho
            day.isFocusable = cho
            day.alpha = if (cho) 1f else 0.35f
            day.contentDescription = mo
            day.setOnClickListener { bamTram(if (buoc < 0) "ngay:-1" else "ngay:+1") }
            return day
        }

        fun ganCoBanMoi(d: Dong.CoBanMoi) {
            // The holder is reused, so earlier children, gravity and padding are reset before
            // building the card.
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
                    addView(Ve.chu(c, "Có bản mới ${ban.versionName}", 16.5f, R.color.ink, Ve.Phong.THAN_DAM, lines = 2).apply {
                        isAccessibilityHeading = true
                    })
                    addView(Ve.chu(c, "Đang dùng 0.8.11", 12.5f, R.color.muted, Ve.Phong.SO, lines = 1), Ve.lp(c, t = 1))
                }, Ve.lp(c, 0, -2, g = 1f, m = 10))
            }
            khung.addView(dau, Ve.lp(c))

            val ghiChu = QuyTacCapNhat.ghiChuGon(ban.ghiChu)
            // The notes line is left out entirely when the shortened notes are blank.
            if (ghiChu.isNotBlank()) {
                khung.addView(Ve.chu(c, ghiChu, 14f, R.color.ink, lines = 2), Ve.lp(c, t = 8))
            }

            val hanh = Ve.hang(c).apply {
                addView(Ve.nut(c, "Cập nhật", true, R.drawable.ic_tai_ve) { capNhatApp() }, Ve.lp(c, 0, -2, g = 1.4f))
                // The version shown on the card is passed along, so the postponement applies to
                // that version.
                addView(Ve.nut(c, "Để sau", false, R.drawable.ic_dong_ho) { deSauCapNhat(ban) }, Ve.lp(c, 0, -2, g = 1f, m = 8))
            }
            khung.addView(hanh, Ve.lp(c, t = 12))
            goc.addView(khung, Ve.lp(c))
        }

    }

}
