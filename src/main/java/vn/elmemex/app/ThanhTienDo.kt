/*
 * A custom view that draws a rounded progress bar. dat stores a TienDo, sets the spoken
 * description and requests a redraw. onDraw clips to a pill shape, fills the background, then lays
 * the done, in-progress and overdue segments from left to right.
 */
package vn.elmemex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** Thanh tiến độ ba đoạn: đã xong, đang làm, quá hạn. */
class ThanhTienDo @JvmOverloads constructor(
    c: Context,
    a: AttributeSet? = null
) : View(c, a) {

    private var td = TienDo(0, 0, 0, 0)
    private val but = Paint(Paint.ANTI_ALIAS_FLAG)
    private val khung = RectF()
    private val duong = Path()

    fun dat(t: TienDo) {
        td = t
        contentDescription = "Tiến độ ${t.xong} trên ${t.tong} việc xong, ${t.phanTram} phần trăm" +
                (if (t.quaHan > 0) ", ${t.quaHan} quá hạn" else "")
        invalidate()
    }

    /**
     * The remainder is clamped at zero, so xong 5 with tong 3 passes 0.
     */
    fun dat(xong: Int, tong: Int) = dat(TienDo(xong, 0, (tong - xong).coerceAtLeast(0), 0))

    override fun onDraw(cv: Canvas) {
        super.onDraw(cv)
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0 || h <= 0) return

        // Using half the height as the corner radius makes the ends fully round: a 12 px bar gets
        // 6 px corners.
        val ban = h / 2f
        khung.set(0f, 0f, w, h)
        duong.reset()
        duong.addRoundRect(khung, ban, ban, Path.Direction.CW)
        cv.save()
        cv.clipPath(duong)

        // nền
        but.color = ContextCompat.getColor(context, R.color.cho_nen)
        cv.drawRect(khung, but)

        val tong = td.tong
        // Each segment's width is its share of tong. With w 200, tong 10, xong 3 and dangLam 2,
        // done covers 0–60 and in-progress covers 60–100. Zero counts are skipped, and any width
        // left over shows the background.
        if (tong > 0) {
            var x = 0f
            listOf(
                td.xong to R.color.xong,
                td.dangLam to R.color.dang,
                td.quaHan to R.color.tre
            ).forEach { (n, mauId) ->
                if (n > 0) {
                    but.color = ContextCompat.getColor(context, mauId)
                    val x2 = x + w * n / tong
                    cv.drawRect(x, 0f, x2, h, but)
                    x = x2
                }
            }
        }
        cv.restore()
    }
}
