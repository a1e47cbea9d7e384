package vn.elmemex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton

/**
 * Nguyên tố dựng UI bằng mã. Màu tài nguyên lấy qua [mau] theo theme hiện tại.
 */
object Ve {
    // Nạp mỗi phông một lần rồi giữ lại.
    private val typefaceCache = mutableMapOf<Int, Typeface>()
    fun phong(c: Context, p: Phong): Typeface {
        val id = when (p) {
            Phong.THAN -> R.font.source_sans_400
            Phong.THAN_DAM -> R.font.source_sans_600
            Phong.TIEU_DE -> R.font.barlow_sc_600
            Phong.NHAN -> R.font.bricolage_600
            Phong.SO -> R.font.plex_mono_600
        }
        // A failed font load caches Typeface.DEFAULT, so that font is not retried later. Entries
        // are keyed by resource id only, so the Context of the first call decides the result.
        return typefaceCache.getOrPut(id) { ResourcesCompat.getFont(c, id) ?: Typeface.DEFAULT }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel instead of truncating. For example, 1 dp at density
     * 1.5 gives 1.5 + 0.5 = 2 px.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density + 0.5f).toInt()
    fun dpf(c: Context, v: Float) = v * c.resources.displayMetrics.density
    fun mau(c: Context, id: Int) = ContextCompat.getColor(c, id)

    /**
     * w and h are passed through unchanged, as pixels, -1 for MATCH_PARENT or -2 for WRAP_CONTENT.
     * Only the margins are converted from dp.
     */
    fun lp(
        c: Context, w: Int = -1, h: Int = -2, tren: Int = 0, duoi: Int = 0,
        trai: Int = 0, phai: Int = 0, nang: Float = 0f,
    ) = LinearLayout.LayoutParams(w, h, nang).also {
        it.topMargin = dp(c, tren); it.bottomMargin = dp(c, duoi)
        it.marginStart = dp(c, trai); it.marginEnd = dp(c, phai)
    }

    fun cot(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }

    fun hang(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /** Thanh trên của một màn con: nút quay lại, tiêu đề [ten] và dòng phụ. Trả về thanh, tiêu đề, dòng phụ. */
    fun thanhTren(c: Context, ten: String, quayLai: () -> Unit): Triple<LinearLayout, TextView, TextView> {
        val thanh = hang(c).apply {
            setPadding(dp(c, 8), dp(c, 6), dp(c, 16), dp(c, 6))
            background = nen(c, R.color.surface, null, 0)
        }
        thanh.addView(bieuTuong(c, R.drawable.ic_quay_lai, R.color.ink, 24).apply {
            setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8))
            layoutParams = LinearLayout.LayoutParams(dp(c, 44), dp(c, 44))
            contentDescription = "Quay lại"
            setOnClickListener { quayLai() }
        })
        val cotTieu = cot(c)
        val tieuDe = chu(c, ten, 17f, R.color.nhan_chu, Phong.TIEU_DE, false, 1)
        val phu = chu(c, "", 12f, R.color.muted, Phong.SO, false, 1)
        cotTieu.addView(tieuDe)
        cotTieu.addView(phu)
        thanh.addView(cotTieu, lp(c, w = 0, trai = 4, nang = 1f))
        return Triple(thanh, tieuDe, phu)
    }

    fun chu(
        c: Context, s: CharSequence, co: Float, mauId: Int,
        p: Phong = Phong.THAN, giua: Boolean = false, dong: Int = 0,
    ) = TextView(c).apply {
        text = s; textSize = co; setTextColor(mau(c, mauId))
        typeface = phong(c, p)
        // Tabular figures keep every digit the same width, so changing counts do not shift the
        // layout.
        if (p == Phong.SO) fontFeatureSettings = "tnum" // chữ số cùng chiều rộng
        if (giua) gravity = Gravity.CENTER_HORIZONTAL
        if (dong > 0) { maxLines = dong; ellipsize = TextUtils.TruncateAt.END }
        setLineSpacing(0f, 1.12f)
    }

    /** Vòng tròn đặc màu [m]. */
    fun tron(m: Int) =
        GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(m) }

    fun nen(
        c: Context, mauId: Int, vienId: Int? = null,
        bo: Int = 12, dayVien: Int = 1,
    ) = GradientDrawable().apply {
        setColor(mau(c, mauId))
        cornerRadius = dpf(c, bo.toFloat())
        if (vienId != null) setStroke(dp(c, dayVien), mau(c, vienId))
    }

    /** Hiệu ứng nhấn (gợn sóng) cho một lớp nền — chạm có phản hồi. */
    fun gon(c: Context, noiDung: Drawable?) = RippleDrawable(
        ColorStateList.valueOf(mo(mau(c, R.color.ink), 31)),
        noiDung,
        if (noiDung == null) ColorDrawable(mau(c, R.color.surface)) else null,
    )

    fun bieuTuong(c: Context, icon: Int, mauId: Int, kich: Int = 24) =
        ImageView(c).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(mau(c, mauId))
            layoutParams = LinearLayout.LayoutParams(dp(c, kich), dp(c, kich))
            // Decorative icons are hidden from TalkBack; the enclosing view supplies the spoken
            // description.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /** Thẻ: nền mặt, viền mỏng, bo góc. */
    fun the(c: Context) = cot(c).apply {
        background = nen(c, R.color.surface, R.color.line)
        // This clips child views to the rounded background, so content cannot cover the corners.
        clipToOutline = true
    }

    fun vienThuoc(c: Context, s: String, mauInt: Int, co: Float = 12.5f) = TextView(c).apply {
        text = s; textSize = co; typeface = phong(c, Phong.NHAN)
        setTextColor(mauInt)
        background = GradientDrawable().apply {
            // The pill fill is the same colour at alpha 36, about 14%, so the full-strength text
            // stays readable on it.
            cornerRadius = dpf(c, 99f); setColor(mo(mauInt, 36))
        }
        setPadding(dp(c, 10), dp(c, 3), dp(c, 10), dp(c, 4))
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Nút bấm kiểu ấn phẩm. [chinh]=true là nút hành động chính (nền màu nút,
     * chữ màu trên nút); false là nút phụ (nền mặt, viền mỏng).
     */
    fun nut(
        c: Context, s: String, chinh: Boolean, icon: Int? = null, cao: Int = 48,
        iconTren: Boolean = false, bam: () -> Unit,
    ) = MaterialButton(c).apply {
        text = s; isAllCaps = false; letterSpacing = 0f
        textSize = 15f; typeface = phong(c, Phong.NHAN)
        // minHeight belongs to TextView and minimumHeight to View, and the two are separate
        // limits. Setting both keeps either one from allowing a shorter button.
        minHeight = dp(c, cao); minimumHeight = dp(c, cao)
        // MaterialButton adds vertical insets by default. Zeroing them keeps the visible button as
        // tall as cao.
        insetTop = 0; insetBottom = 0
        setPadding(dp(c, 12), dp(c, 4), dp(c, 12), dp(c, 4))
        // Cho phép ngắt 2 dòng thay vì cắt mất chữ.
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        // Removing the state list animator stops the default elevation change on press, so the
        // flat look holds in every state.
        cornerRadius = dp(c, 7); elevation = 0f; stateListAnimator = null
        kieuNut(this, chinh, icon, iconTren)
        setOnClickListener { bam() }
    }

    fun kieuNut(b: MaterialButton, chinh: Boolean, icon: Int?, iconTren: Boolean = false) {
        val c = b.context
        // Chữ + biểu tượng cùng tông chữ để đọc rõ.
        val chu = mau(c, if (chinh) R.color.tren_nut else R.color.ink)
        b.setTextColor(chu)
        b.backgroundTintList = ColorStateList.valueOf(
            mau(c, if (chinh) R.color.nut else R.color.surface))
        b.strokeWidth = if (chinh) 0 else dp(c, 1)
        b.strokeColor = ColorStateList.valueOf(mau(c, R.color.line))
        // The ripple reuses the text colour at alpha 51 of 255, about 20%, so it stays visible on
        // both the primary and the secondary fill.
        b.rippleColor = ColorStateList.valueOf(mo(chu, 51))
        if (icon != null) {
            b.setIconResource(icon)
            b.iconTint = ColorStateList.valueOf(chu)
            b.iconSize = dp(c, 18)
            b.iconPadding = dp(c, 6)
            // Biểu tượng đặt trên chữ khi [iconTren], không thì đứng đầu chữ.
            b.iconGravity = if (iconTren) MaterialButton.ICON_GRAVITY_TOP
                            else MaterialButton.ICON_GRAVITY_TEXT_START
        } else {
            // kieuNut can restyle an existing button, so a null icon must clear any icon set by an
            // earlier call.
            b.setIcon(null)
        }
    }

    /** Ô số trong hàng tổng quan + lọc; đổi nền khi đang được chọn. */
    fun oTram(
        c: Context, icon: Int, so: Int, nhan: String, mauId: Int,
        chon: Boolean, bam: () -> Unit,
    ) = cot(c).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(c, 64); setPadding(dp(c, 4), dp(c, 8), dp(c, 4), dp(c, 8))
        background = gon(c, nen(
            c,
            if (chon) R.color.nut else R.color.surface,
            if (chon) null else R.color.line, 12, 1,
        ))
        // Số lấy màu trạng thái; nhãn màu chữ cơ sở khi chưa chọn.
        val mauSo = if (chon) R.color.tren_nut else if (so > 0) mauId else R.color.muted
        // Hàng ngang: biểu tượng + số.
        addView(hang(c).apply {
            gravity = Gravity.CENTER
            addView(bieuTuong(c, icon, if (chon) R.color.tren_nut else mauId, 18))
            addView(chu(c, so.toString(), 19f, mauSo, Phong.SO, dong = 1)
                .apply {
                    // Dropping the font padding lets the digits sit centred next to the 18 dp
                    // icon.
                    includeFontPadding = false
                }, lp(c, -2, -2, trai = 5))
        }, lp(c, -2, -2))
        addView(chu(c, nhan, 12.5f,
            if (chon) R.color.tren_nut else R.color.ink, Phong.NHAN, true, dong = 2)
            .apply { setLineSpacing(0f, 1f) }, lp(c, -2, -2, tren = 4))
        contentDescription = "$nhan: $so. " +
            if (chon) "Đang lọc, chạm để bỏ lọc" else "Chạm để lọc"
        isClickable = true; isFocusable = true
        setOnClickListener { bam() }
    }

    /** Bật/tắt + làm mờ đúng ý ở mọi trạng thái. */
    fun bat(x: View, bat: Boolean) {
        x.isEnabled = bat
        // Disabled views fade to 45% so the state shows even where the view has no disabled style.
        x.alpha = if (bat) 1f else 0.45f
    }

    /** (màu nền, biểu tượng, màu nét) theo trạng thái; CHO và TAT cùng kiểu. */
    private fun kieuTram(tt: TramTT, icon: Int) = Triple(
        when (tt) {
            TramTT.XONG -> R.color.xong
            TramTT.DANG -> R.color.nut
            TramTT.LOI -> R.color.tre
            else -> R.color.surface2
        },
        when (tt) {
            TramTT.XONG -> R.drawable.ic_xong
            TramTT.LOI -> R.drawable.ic_canh_bao
            else -> icon
        },
        when (tt) {
            TramTT.XONG, TramTT.LOI -> R.color.tren_trang_thai
            TramTT.DANG -> R.color.tren_nut
            else -> R.color.muted
        },
    )

    /** Vòng biểu tượng của một trạm/bước. */
    fun vongBuoc(c: Context, icon: Int, tt: TramTT, kich: Int = 32) = ImageView(c).apply {
        val (bgId, iconId, tintId) = kieuTram(tt, icon)
        setImageResource(iconId)
        imageTintList = ColorStateList.valueOf(mau(c, tintId))
        background = tron(mau(c, bgId))
        // Padding is 7/32 of the ring size on each side, with integer division. At kich 32 and
        // density 2 that gives 64 * 7 / 32 = 14 px, leaving 36 px for the icon.
        val dem = dp(c, kich) * 7 / 32
        setPadding(dem, dem, dem, dem)
        // kieuTram styles TAT the same as CHO. This extra fade is the only visual difference
        // between a stopped station and one not reached yet.
        if (tt == TramTT.TAT) alpha = 0.5f
        contentDescription = moTa(tt)
        layoutParams = LinearLayout.LayoutParams(dp(c, kich), dp(c, kich))
    }

    /** Số bước có thứ tự; bước đã xong thì hiện dấu ✓. */
    fun vongSo(c: Context, so: Int, tt: TramTT, kich: Int = 28): View = if (tt == TramTT.XONG)
        /**
         * A finished step shows the check ring instead of its number.
         */
        vongBuoc(c, R.drawable.ic_xong, tt, kich) else
        chu(c, so.toString(), 13f,
            if (tt == TramTT.DANG) R.color.tren_nut else R.color.muted, Phong.SO)
            .apply {
                gravity = Gravity.CENTER
                background = tron(mau(c, if (tt == TramTT.DANG) R.color.nut else R.color.surface2))
                layoutParams = LinearLayout.LayoutParams(dp(c, kich), dp(c, kich))
                contentDescription = "Bước $so, ${moTa(tt)}"
            }

    fun moTa(tt: TramTT) = when (tt) {
        TramTT.XONG -> "Xong"; TramTT.DANG -> "Đang làm"
        // Any state not listed, such as CHO, falls through to "Chưa tới".
        TramTT.LOI -> "Lỗi"; TramTT.TAT -> "Đã dừng"; else -> "Chưa tới"
    }

    /**
     * Thanh tiến độ theo bước. Mỗi đoạn một màu; đoạn chưa tới dùng màu surface2.
     */
    fun thanhBuoc(c: Context, ds: List<TramTT>, cao: Int = 6) = hang(c)
        .apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Every segment has weight 1, so all steps get equal width. Segments after the first get a
        // 4 dp gap on the left.
        ds.forEachIndexed { i, tt ->
            val m = when (tt) { TramTT.XONG -> R.color.xong
                                TramTT.DANG -> R.color.nhan
                                TramTT.LOI -> R.color.tre; else -> R.color.surface2 }
            // A corner radius of 99 dp exceeds half the bar height, so each segment becomes a full
            // pill.
            addView(View(c).apply { background = nen(c, m, bo = 99) },
                lp(c, 0, dp(c, cao), trai = if (i > 0) 4 else 0, nang = 1f))
        }
    }

    /**
     * Ô thống kê kiểu ấn phẩm: vòng tích trên vòng-tròn, số KHỔ LỚN ở giữa,
     * tên trạm nằm dưới. Bấm được khi có [bam].
     */
    fun tramSo(
        c: Context, icon: Int, so: Int, nhan: String, mauId: Int,
        bam: (() -> Unit)?,
    ) = cot(c).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(c, 10), 0, dp(c, 10))
        minimumHeight = dp(c, 48)
        val mauTram = mau(c, mauId)
        // Vòng tích: biểu tượng màu trạm trên nền mờ cùng tông.
        addView(ImageView(c).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(mauTram)
            background = tron(mo(mauTram, 36))
            val d = dp(c, 11); setPadding(d, d, d, d)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)))
        // Số khổ lớn.
        addView(chu(c, so.toString(), 24f,
            if (so > 0) mauId else R.color.muted, Phong.SO, true, 1),
            lp(c, -2, -2, tren = 6))
        addView(chu(c, nhan, 13.5f, R.color.ink, Phong.THAN, true, 1),
            lp(c, -2, -2))
        contentDescription = "$nhan: $so" + if (bam != null) ". Chạm để xem" else ""
        if (bam != null) {
            // With no content layer, the ripple gets a surface-coloured mask, which keeps it
            // inside the tile's bounds.
            background = gon(c, null)
            isClickable = true; isFocusable = true
            setOnClickListener { bam() }
        }
    }

    /**
     * Các trạm nối bằng đường kẻ dịu + vòng tích có màu trạng thái + nhãn phụ.
     * Tận dụng [vongBuoc] để giữ một bộ ngôn ngữ biểu tượng cho cả app.
     */
    fun luongTram(c: Context, ds: List<Tram>) = hang(c).apply {
        // Top alignment keeps rings on one line when labels wrap to different heights.
        gravity = Gravity.TOP
        ds.forEachIndexed { i, t ->
            val cot = cot(c).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                val hang = hang(c)
                // Đường nối cao 2dp ở hai bên vòng tích.
                hang.addView(luongTramNoi(c, i == 0,
                    t.tt == TramTT.XONG || t.tt == TramTT.DANG),
                    lp(c, 0, dp(c, 2), nang = 1f))
                hang.addView(vongBuoc(c, t.icon, t.tt, 36))
                // The connector to the right of station i is coloured by the next station's state.
                // Station i+1 colours its left connector by its own state, so both halves of one
                // gap always match.
                val sau = ds.getOrNull(i + 1)?.tt
                // The last station's right connector is kept INVISIBLE rather than GONE. Its
                // weight still takes space, so the ring stays centred like the others.
                hang.addView(luongTramNoi(c, i == ds.lastIndex,
                    sau == TramTT.XONG || sau == TramTT.DANG),
                    lp(c, 0, dp(c, 2), nang = 1f))
                addView(hang, lp(c))
                addView(chu(c, t.nhan, 12.5f,
                    if (t.tt == TramTT.DANG) R.color.nhan_chu
                    else if (t.tt == TramTT.LOI) R.color.tre else R.color.ink,
                    Phong.NHAN, true, 2), lp(c, -2, -2, tren = 6))
                if (t.phu.isNotBlank()) {
                    addView(chu(c, t.phu, 11.5f, R.color.muted,
                        if (t.phu.any(Char::isDigit)) Phong.SO else Phong.THAN,
                        true, 1), lp(c, -2, -2, tren = 1))
                }
                contentDescription = "${t.nhan}: ${moTa(t.tt)}" +
                    if (t.phu.isNotBlank()) ", ${t.phu}" else ""
                // Chỉ cho phép focus để đọc accessibility.
                isFocusable = true
            }
            // Zero width with weight 1 gives every station an equal share of the row.
            addView(cot, lp(c, 0, nang = 1f))
        }
    }

    /** Đoạn nối giữa hai trạm; ẩn ở hai đầu dải. */
    private fun luongTramNoi(c: Context, an: Boolean, xong: Boolean) =
        View(c).apply {
            setBackgroundColor(mau(c, if (xong) R.color.xong else R.color.line))
            visibility = if (an) View.INVISIBLE else View.VISIBLE
        }

    /** Tông chữ theo sức khỏe. */
    fun mauSucKhoe(s: SucKhoe): Int = when (s) {
        SucKhoe.OK -> R.color.xong
        SucKhoe.CANH -> R.color.dang
        SucKhoe.LOI -> R.color.tre
    }

    /** Tông chữ theo tiến độ nhóm. */
    fun mauNhom(n: NhomTT): Int = when (n) {
        NhomTT.XONG -> R.color.xong
        NhomTT.DANG_LAM -> R.color.dang
        NhomTT.QUA_HAN -> R.color.tre
        else -> R.color.cho
    }

    /**
     * Ô số hai tầng: số lớn trên, nhãn nhỏ dưới.
     */
    fun oSo(c: Context, so: Int, nhan: String, mauId: Int, chon: Boolean,
            bam: () -> Unit) = cot(c).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(c, 56)
        setPadding(dp(c, 4), dp(c, 6), dp(c, 4), dp(c, 6))
        background = gon(c, nen(
            c,
            if (chon) R.color.nut else R.color.nen_nhat,
            if (chon) null else R.color.line, 7, 1,
        ))
        addView(chu(c, so.toString(), 21f,
            if (chon) R.color.tren_nut else if (so > 0) mauId else R.color.muted,
            Phong.SO, true, 1))
        addView(chu(c, nhan, 12.5f,
            if (chon) R.color.tren_nut else R.color.muted,
            Phong.NHAN, true, 1))
        contentDescription = "$nhan: $so việc. " +
            if (chon) "Đang lọc, chạm để bỏ lọc" else "Chạm để lọc"
        isClickable = true; isFocusable = true
        setOnClickListener { bam() }
    }

    /** Mã màu [m] với độ đục [doDuc] 0..255 (đọc mờ/giảm tương phản). */
    fun mo(m: Int, doDuc: Int) = (doDuc shl 24) or (m and 0x00FFFFFF)

    enum class Phong { THAN, THAN_DAM, TIEU_DE, NHAN, SO }

    /** Một trạm: biểu tượng + nhãn + trạng thái + chú thích. */
    data class Tram(
        val icon: Int, val nhan: String, val tt: TramTT, val phu: String = "",
    )
}
