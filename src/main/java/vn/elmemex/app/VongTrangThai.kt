package vn.elmemex.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.min

/**
 * Vòng tròn trạng thái tự vẽ, không qua drawable.
 *
 * Paint và RectF giữ sẵn ở đây, không tạo mới trong onDraw.
 */
class VongTrangThai @JvmOverloads constructor(
    c: Context, a: AttributeSet? = null
) : View(c, a) {

    private val but = Paint(Paint.ANTI_ALIAS_FLAG)
    private val chuTo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Ve.phong(c, Ve.Phong.SO)
    }
    private val chuNho = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Ve.phong(c, Ve.Phong.SO)
    }
    private val khung = RectF()

    private var mauChinh = Ve.mau(c, R.color.xong)
    private var soTo = ""
    private var dongPhu = ""
    private var phanTram = 0f
    private var dich = 0f
    private var hoat: ValueAnimator? = null

    fun dat(pt: Int, so: String, phu: String, mauId: Int, moTa: String) {
        mauChinh = Ve.mau(context, mauId)
        soTo = so
        dongPhu = phu
        contentDescription = moTa

        val moi = pt.coerceIn(0, 100).toFloat()
        // Compared against the target, not the drawn value, so the same percent mid-animation
        // keeps the running animation and only redraws the new colour and text.
        if (moi == dich) {
            invalidate()
            return
        }
        dich = moi
        // Cancel first so only one animator writes phanTram; the new one starts from wherever the
        // old one stopped.
        hoat?.cancel()

        // Điện thoại tắt animation, hoặc chưa gắn vào màn: đổ thẳng.
        if (!ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow) {
            phanTram = moi
            invalidate()
            return
        }
        hoat = ValueAnimator.ofFloat(phanTram, moi).apply {
            duration = 600
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                phanTram = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        hoat?.cancel()
        // Snap to the target so a later reattach draws the final arc, not a frozen midpoint.
        phanTram = dich
        super.onDetachedFromWindow()
    }

    override fun onDraw(cv: Canvas) {
        super.onDraw(cv)
        // Chưa có kích thước thì chưa vẽ.
        val d = min(width, height).toFloat()
        if (d <= 0f) return

        val cx = width / 2f
        val cy = height / 2f
        val ban = d / 2f

        // Nền mờ cùng màu trạng thái.
        but.style = Paint.Style.FILL
        but.color = Ve.mo(mauChinh, 26)
        cv.drawCircle(cx, cy, ban, but)

        val net = d * 0.085f
        // For d = 200: stroke 17, arc radius 80, so the stroke's outer edge sits at 88.5, inside
        // the 100 backdrop.
        val banKinh = ban - d * 0.10f
        khung.set(cx - banKinh, cy - banKinh, cx + banKinh, cy + banKinh)

        // Nền: vòng đầy đủ.
        but.style = Paint.Style.STROKE
        but.strokeWidth = net
        but.strokeCap = Paint.Cap.ROUND
        but.color = Ve.mau(context, R.color.cho_nen)
        cv.drawArc(khung, 0f, 360f, false, but)

        // Tô lòng vòng bằng màu surface.
        but.style = Paint.Style.FILL
        but.color = Ve.mau(context, R.color.surface)
        cv.drawCircle(cx, cy, banKinh - net / 2f, but)

        // Phần đã xong: cung từ đỉnh theo chiều kim đồng hồ.
        but.style = Paint.Style.STROKE
        if (phanTram > 0f) {
            but.color = mauChinh
            // -90° is the top; phanTram 25 sweeps 90°.
            cv.drawArc(khung, -90f, 360f * phanTram / 100f, false, but)
        }

        // Có dòng phụ thì số nhỏ lại.
        chuTo.color = Ve.mau(context, R.color.ink)
        chuTo.textSize = d * (if (dongPhu.isBlank()) 0.24f else 0.20f)
        chuNho.color = Ve.mau(context, R.color.muted)
        chuNho.textSize = net

        // Căn cụm chữ quanh tâm vòng; có dòng phụ thì đẩy số lên.
        val chan = if (dongPhu.isBlank()) chuTo.textSize * 0.35f
        else chuTo.textSize * 0.35f - chuNho.textSize * 0.55f

        // A baseline about 0.35 of the text size below centre centres the digits; with a sub-line
        // the number rises by 0.55 of the small size.
        cv.drawText(soTo, cx, cy + chan, chuTo)
        if (!dongPhu.isBlank()) {
            cv.drawText(dongPhu, cx, cy + chan + chuNho.textSize * 1.5f, chuNho)
        }
    }
}
