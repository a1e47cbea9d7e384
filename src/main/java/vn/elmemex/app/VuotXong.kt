package vn.elmemex.app

import android.app.DatePickerDialog
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import java.time.LocalDate

/** Quẹt sang phải để báo "xong", có 5 giây hoàn tác. */
class VuotXong(
    private val f: Fragment,
    /** Vẽ lại khi vào/ra khỏi chế độ chờ hoàn tác */
    private val veLai: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    /** mã -> runnable chốt. Dùng LinkedHashMap để lấy chốt theo đúng thứ tự lệnh. */
    private val cho = LinkedHashMap<String, Runnable>()
    private var snack: Snackbar? = null

    fun dangCho(): Set<String> = cho.keys.toSet()

    /** Áp việc "xong" cục bộ lên danh sách trước khi vẽ để bỏ hiện trạng thái cũ */
    fun apDung(v: Viec): Viec =
        if (v.ma in cho) v.copy(tt = "Xong", tienDo = 100) else v

    fun xong(v: Viec) {
        val c = f.context ?: return
        // A second swipe on a row that is already pending is ignored, so each code has at most one
        // timer and one undo bar.
        if (v.ma in cho) return
        val r = Runnable { chot(v.ma) }
        cho[v.ma] = r
        // The delay matches the snackbar's 5000 ms, so the commit fires when the undo bar would
        // close.
        main.postDelayed(r, 5000L)
        veLai()

        // Without a view there is no undo bar, but the row stays pending and still commits after 5
        // seconds.
        val view = f.view ?: return
        // Closing the previous bar does not undo its row; that row's timer is still posted and
        // commits on its own.
        snack?.dismiss()
        val sn = Snackbar.make(view, "Đã xong: ${v.ten.take(48)}", 5000)
            .setAction("Hoàn tác") { hoanTac(v.ma) }
            .setActionTextColor(ContextCompat.getColor(c, R.color.nhan))
        // Hiện phía trên nút Thêm.
        // Chỉ neo vào nút đang hiện.
        f.activity?.findViewById<View>(R.id.btnThemViec)?.takeIf { it.isShown }?.let {
            sn.setAnchorView(it)
        }
        sn.show()
        snack = sn
    }

    private fun hoanTac(ma: String) {
        // Removing the entry first makes apDung stop forcing "Xong" before the list is redrawn.
        cho.remove(ma)?.let(main::removeCallbacks)
        NhatKy.i("vuot-xong", "hoàn tác xong việc $ma")
        veLai()
    }

    private fun chot(ma: String) {
        // Returns when the row was already undone or committed, so the timer and chotHet never
        // queue it twice.
        val r = cho.remove(ma) ?: return
        // Needed when chotHet commits early, before the posted timer has fired.
        main.removeCallbacks(r)
        val ctx = f.context?.applicationContext ?: App.ctx ?: return
        // Queueing runs off the main thread.
        Thread { DongBoOpWorker.xep(ctx, ThaoTac.moi(ma, "xong_viec")) }.start()
        NhatKy.i("vuot-xong", "xong việc $ma (hết 5 giây hoàn tác)")
    }

    /** Chốt ngay mọi lệnh đang chờ */
    fun chotHet() {
        // Iterates over a copy because chot removes keys. LinkedHashMap keeps the swipe order.
        for (ma in cho.keys.toList()) chot(ma)
        snack?.dismiss()
        snack = null
    }

    /** Đổi hạn một việc qua DatePicker rồi xếp thao tác chờ gửi. */
    fun doiHan(v: Viec) {
        val c = f.context ?: return
        // Mở lịch ở ngày của hạn, không có hạn thì ở hôm nay
        val d = TgVN.ngay(v.han) ?: TgVN.homNay()
        // The picker's month is 0-based. Picking March gives m = 2, so LocalDate gets 3.
        val dlg = DatePickerDialog(c, { _, y, m, d ->
            val ngay = LocalDate.of(y, m + 1, d)
            // LocalDate.toString is ISO yyyy-MM-dd. Nothing is queued when the same day is picked
            // again.
            if (ngay.toString() != v.han) {
                Thread { DongBoOpWorker.xep(c.applicationContext, ThaoTac.moi(v.ma, "doi_han", hanMoi = ngay.toString())) }.start()
                Toast.makeText(c, "Dời hạn sang ${TgVN.thu(ngay)} ${TgVN.ngayNgan(ngay)}", Toast.LENGTH_SHORT).show()
            }
        }, d.year, d.monthValue - 1, d.dayOfMonth)
        dlg.show()
    }

    /** Gắn thao tác quẹt lên danh sách */
    fun gan(rv: RecyclerView, ad: DongAdapter) {
        val ctx = rv.context
        val nen = Paint().apply { color = ContextCompat.getColor(ctx, R.color.xong_nen) }
        val chu = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(ctx, R.color.xong)
            textSize = GiaoDien.dp(ctx, 15).toFloat()
            isFakeBoldText = true
        }
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            // Rows for which vuotDuoc returns null cannot be swiped at all.
            override fun getSwipeDirs(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
                if (ad.vuotDuoc(vh.bindingAdapterPosition) != null) ItemTouchHelper.RIGHT else 0

            override fun onMove(rv: RecyclerView, a: RecyclerView.ViewHolder, b: RecyclerView.ViewHolder) = false

            // The row must be dragged 40% of its width to count as a swipe.
            override fun getSwipeThreshold(vh: RecyclerView.ViewHolder) = 0.4f

            // Dòng không vuốt được thì vẽ lại cho thẻ về chỗ cũ
            override fun onSwiped(vh: RecyclerView.ViewHolder, huong: Int) {
                val pos = vh.bindingAdapterPosition
                val v = ad.vuotDuoc(pos)
                // The row may have changed since the swipe began; notifyItemChanged slides a row
                // that can no longer be swiped back into place.
                if (v != null) xong(v) else ad.notifyItemChanged(pos)
            }

            override fun onChildDraw(
                cv: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
                dX: Float, dY: Float, tt: Int, dangKeo: Boolean,
            ) {
                val v = vh.itemView
                if (dX > 0) {
                    // The strip starts 6dp below the row top and grows with the drag distance.
                    val vung = Rect(v.left, v.top + GiaoDien.dp(ctx, 6), v.left + dX.toInt(), v.bottom)
                    cv.drawRect(vung, nen)
                    // Adding a third of the text size to the middle puts the baseline roughly on
                    // the vertical centre.
                    cv.drawText("Xong", v.left + GiaoDien.dp(ctx, 18).toFloat(),
                        (vung.top + vung.bottom) / 2f + chu.textSize / 3f, chu)
                }
                // Called after the background is drawn, so the moved row is painted over it.
                super.onChildDraw(cv, rv, vh, dX, dY, tt, dangKeo)
            }
        }).attachToRecyclerView(rv)
    }
}
