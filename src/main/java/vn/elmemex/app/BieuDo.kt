package vn.elmemex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.max

/**
 * Bề mặt vẽ dùng chung cho các biểu đồ.
 *
 * Lớp không biết gì về nghiệp vụ: phần vẽ do [ve] đảm nhận, các hàm ở đây chỉ
 * nhận số đã tính sẵn theo [KhungVe] và [ThangDo].
 */
class BieuDo(
    c: Context,
    caoDp: Int,
    private val ve: BieuDo.(Canvas) -> Unit,
    private val cham: ((Float, Float) -> Unit)? = null
) : View(c) {

    private val caoPx = Ve.dp(c, caoDp)

    fun dp(v: Float): Float = Ve.dpf(context, v)
    fun mau(id: Int): Int = Ve.mau(context, id)

    val but = Paint(Paint.ANTI_ALIAS_FLAG)
    val hcn = RectF()

    init {
        if (cham != null) { isClickable = true; isFocusable = true }
    }

    /** Khai chữ một lần, dùng lại ở mọi lần vẽ. */
    val chuSo: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Ve.phong(c, Ve.Phong.SO)
        textSize = dp(10.5f)
    }
    val chuNhan: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Ve.phong(c, Ve.Phong.THAN)
        textSize = dp(11.5f)
    }

    /**
     * Width follows the parent's spec; height is always the fixed caoPx.
     */
    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(MeasureSpec.getSize(w), caoPx)

    override fun onDraw(cv: Canvas) { super.onDraw(cv); ve(cv) }

    // Chỉ nhận chạm khi có [cham]; báo toạ độ lúc nhấc tay.
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (cham == null) return super.onTouchEvent(e)
        // Returning true keeps the gesture coming after ACTION_DOWN; only the lift reports
        // coordinates.
        if (e.actionMasked == MotionEvent.ACTION_UP) { cham.invoke(e.x, e.y); performClick() }
        return true
    }
    override fun performClick(): Boolean = super.performClick()

    /** Ô chữ nhật bo góc; bỏ qua ô quá thấp. */
    fun oChuNhat(cv: Canvas, h: HinhCN, mauInt: Int, bo: Float = dp(2f)) {
        if (h.cao <= .5f) return
        but.style = Paint.Style.FILL
        but.color = mauInt
        but.pathEffect = null
        hcn.set(h.trai, h.tren, h.phai, h.duoi)
        cv.drawRoundRect(hcn, bo, bo, but)
    }

    fun ke(cv: Canvas, x1: Float, y1: Float, x2: Float, y2: Float,
           mauInt: Int, day: Float = dp(1f), dut: Boolean = false) {
        but.style = Paint.Style.STROKE
        but.color = mauInt; but.strokeWidth = day
        but.pathEffect = if (dut) DashPathEffect(floatArrayOf(dp(4f), dp(3f)), 0f) else null
        cv.drawLine(x1, y1, x2, y2, but)
        // but is shared by every helper, so the dash must not leak into later strokes.
        but.pathEffect = null
    }

    /**
     * Đường gấp nối các điểm. Điểm null làm đứt đường, không nối xuyên qua.
     *
     * [mauDiem] tô màu từng chấm theo chỉ số trong danh sách; không có thì
     * chấm cùng màu [mauInt].
     */
    fun duongGap(cv: Canvas, ds: List<DiemXY?>, mauInt: Int,
                 mauDiem: ((Int) -> Int)? = null) {
        // batDauMoi marks that the next point starts a new subpath; a null sets it again, so a lone
        // point between nulls gets a dot but no line.
        val duong = Path(); var batDauMoi = true
        for (dc in ds) { if (dc == null) { batDauMoi = true; continue }
            if (batDauMoi) duong.moveTo(dc.x, dc.y) else duong.lineTo(dc.x, dc.y); batDauMoi = false }
        but.style = Paint.Style.STROKE; but.color = mauInt
        but.strokeWidth = dp(2f); but.strokeJoin = Paint.Join.ROUND
        but.pathEffect = null; cv.drawPath(duong, but)
        but.style = Paint.Style.FILL
        for ((chiSo, dc) in ds.withIndex()) {
            dc ?: continue
            but.color = mauDiem?.invoke(chiSo) ?: mauInt
            cv.drawCircle(dc.x, dc.y, dp(3.2f), but)
        }
    }

    /** Trục toạ độ bên trái + vạch lưới theo [td]. */
    fun trucTrai(cv: Canvas, td: ThangDo, k: KhungVe, hauTo: String = "") {
        chuSo.color = mau(R.color.muted); chuSo.textAlign = Paint.Align.RIGHT
        for (i in 0..td.soVach) {
            val v = td.buoc * i
            val y = QuyTacThongKe.y(v, td, k)
            ke(cv, k.trai, y, k.phai, y,
                mau(if (i == 0) R.color.muted else R.color.line),
                if (i == 0) dp(1f) else dp(.8f))
            // Lowering the baseline by a third of the text size roughly centres the label on its
            // line.
            cv.drawText(QuyTacThongKe.so(v) + hauTo, k.trai - dp(4f),
                y + chuSo.textSize / 3, chuSo)
        }
    }

    fun nhanDuoi(cv: Canvas, nhan: List<String>, k: KhungVe, khoang: Float = 40f) {
        if (nhan.isEmpty()) return
        // Keeps roughly khoang dp per shown label; at density 1, 30 labels in 300 px give step
        // ceil(30*40/300) = 4. The step is never below 1, so the modulo is safe.
        val buoc = max(1, ceil(nhan.size * dp(khoang) / k.rong).toInt())
        chuNhan.color = mau(R.color.muted); chuNhan.textAlign = Paint.Align.CENTER
        nhan.forEachIndexed { i, s ->
            if (i % buoc == 0)
                cv.drawText(s, QuyTacThongKe.xGiua(i, nhan.size, k),
                    k.duoi + chuNhan.textSize + dp(4f), chuNhan)
        }
    }
}
