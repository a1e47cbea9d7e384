/*
 * Shows the assistant's memory in a scrolling column that ve() rebuilds from scratch on every
 * change, using fields boNho and loi as its state. onCreate draws the locally saved copy first,
 * starts one background load with tai(), and then redraws each time TinHieu.luong emits while the
 * screen is started. Adding and deleting only queue work through KhoThuKy.xep on the IO dispatcher
 * and then call ve(). ve() overlays queued "bo_nho" operations from KhoThaoTac on the server data,
 * so queued additions show as "đang gửi" and queued deletions are already hidden. All field writes
 * happen on the main thread, because each coroutine returns from withContext before touching them.
 */
package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * «Thư ký nhớ»: bản tóm tắt, các điều thư ký ghi nhớ và các quy tắc xếp văn bản thư ký đã học —
 * xoá được từng dòng, thêm được điều cần nhớ. Hiện ngay bản đã lưu rồi tải lại từ máy chủ.
 * Thêm / xoá đi qua hàng thao tác (KhoThuKy.xep), nên các dòng còn chờ gửi hiện kèm "đang gửi".
 */
class ThuKyNhoActivity : AppCompatActivity() {

    /**
     * Subtitle from the top bar, showing either the loading text or the last update time.
     */
    private lateinit var phu: TextView
    private lateinit var noiDung: LinearLayout
    /**
     * Last known server memory. It stays null until a saved copy or a load succeeds, and a failed
     * load leaves the previous value in place.
     */
    private var boNho: BoNhoThuKy? = null
    /**
     * Error text shown in red. It is only ever overwritten by a non-null error.
     */
    private var loi: String? = null
    /**
     * Stops a second load from starting while one is running; ve() also reads it to show "Đang
     * tải…" when there is no data yet.
     */
    private var dangTai = false
    /**
     * Kept across redraws, so text being typed survives removeAllViews. It is created lazily on
     * the first ve().
     */
    private var oThem: EditText? = null

    private fun dp(v: Int) = Ve.dp(this, v)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val goc = Ve.cot(this).apply { setBackgroundColor(Ve.mau(this@ThuKyNhoActivity, R.color.bg)) }

        val (thanh, _, dongPhu) = Ve.thanhTren(this, "THƯ KÝ NHỚ") { finish() }
        phu = dongPhu
        goc.addView(thanh)

        noiDung = Ve.cot(this).apply { setPadding(dp(16), dp(8), dp(16), dp(24)) }
        goc.addView(ScrollView(this).apply { addView(noiDung) }, Ve.lp(this, h = 0, nang = 1f))
        setContentView(goc)
        GiaoDien.chuaLe(this, goc)

        // The second half of the saved pair is a timestamp that ve() falls back to when the server
        // data has no readable capNhat.
        KhoThuKy.daLuu(this)?.let { (bn, _) -> boNho = bn }
        loi = KhoThuKy.layLoiCuoi(this)
        // tai() runs before the first ve(), so dangTai is already true and a first launch with
        // nothing saved shows "Đang tải…".
        tai()
        ve()
        // Thao tác nhớ gửi xong (hoặc bị từ chối): vẽ lại theo bộ nhớ máy chủ vừa trả.
        lifecycleScope.launch {
            // The collector stops below STARTED and starts again on each return, so no redraw
            // happens while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                TinHieu.luong.collect {
                    // Rereads the store rather than using the emitted value; a signal with no new
                    // error keeps the current error.
                    KhoThuKy.daLuu(this@ThuKyNhoActivity)?.let { (bn, _) -> boNho = bn }
                    KhoThuKy.layLoiCuoi(this@ThuKyNhoActivity)?.let { loi = it }
                    ve()
                }
            }
        }
    }

    private fun tai() {
        // Does nothing when the app has no configuration or a load is already in flight.
        if (dangTai || !CaiDat.daCauHinh(this)) return
        dangTai = true
        val app = applicationContext
        lifecycleScope.launch {
            // The store returns a pair (memory, error description), and either half may be null.
            val (bn, moTaLoi) = withContext(Dispatchers.IO) { KhoThuKy.tai(app) }
            dangTai = false
            if (bn != null) boNho = bn
            if (moTaLoi != null) loi = moTaLoi
            ve()
        }
    }

    /** Các thao tác nhớ còn chờ gửi: (loại, nội dung). */
    private fun choGui(): List<Pair<String, String>> =
        KhoThaoTac.ds(this).filter { it.loai == "bo_nho" }.mapNotNull { QuyTacThuKy.docThanBoNho(it) }

    private fun ve() {
        // A coroutine can resume after the activity has started finishing, and drawing then would
        // touch dead views.
        if (isFinishing || isDestroyed) return
        // Focus is read before the views are removed, because removal clears it; it is restored
        // after the field is re-added.
        val dangGo = oThem?.hasFocus() == true
        noiDung.removeAllViews()
        val bn = boNho
        val cho = choGui()
        // For example, a server capNhat that cannot be parsed falls back to the saved timestamp,
        // and 0 or null leaves the subtitle empty.
        val capNhat = TgVN.docIso(bn?.capNhat) ?: KhoThuKy.daLuu(this)?.second
        phu.text = when {
            dangTai && bn == null -> "Đang tải…"
            capNhat != null && capNhat > 0 -> "Cập nhật ${TgVN.gioNgay(capNhat)}"
            else -> ""
        }

        if (KhoThuKy.chuaHoTro(this)) {
            noiDung.addView(Ve.chu(this, "Máy chủ chưa có Thư ký nhớ — chờ cập nhật máy chủ.", 14f, R.color.cho),
                Ve.lp(this, tren = 8))
        }
        loi?.let { noiDung.addView(Ve.chu(this, it, 14f, R.color.tre), Ve.lp(this, tren = 8)) }

        // The summary is left out when it is missing or blank.
        if (!bn?.tomTat.isNullOrBlank()) {
            noiDung.addView(Ve.chu(this, bn!!.tomTat, 15f, R.color.ink), Ve.lp(this, tren = 12))
        }

        // Điều cần nhớ: bản máy chủ bỏ các dòng đang chờ xoá, thêm các dòng đang chờ ghi.
        val boGhi = cho.filter { it.first == "bo_ghi_nho" }.map { it.second.trim() }.toSet()
        // Matching trims both sides. For example, server items ["A", "B"] with a queued bo_ghi_nho
        // "A " and a queued ghi_nho "C" give B then C (đang gửi), and the header says 2.
        val ghiNho = (bn?.ghiNho.orEmpty().filter { it.noiDung.trim() !in boGhi }) +
            cho.filter { it.first == "ghi_nho" }.map { GhiNho(it.second, "", null, false, dangGui = true) }
        noiDung.addView(tieuMuc("ĐIỀU CẦN NHỚ (${ghiNho.size})"), Ve.lp(this, tren = 20))
        if (ghiNho.isEmpty()) noiDung.addView(Ve.chu(this, "Chưa có điều nào. Gõ «Nhớ: …» khi giao thư ký, hoặc thêm bên dưới.", 13.5f, R.color.muted), Ve.lp(this, tren = 6))
        ghiNho.forEach { g ->
            val phuDong = listOfNotNull(
                g.nguon.takeIf { it.isNotBlank() },
                TgVN.docIso(g.luc)?.let { TgVN.gioNgay(it) },
                if (g.choMayTinh) "cho máy tính" else null,
                if (g.dangGui) "đang gửi" else null,
            ).joinToString(" · ")
            // Queued rows get no delete button, because they do not exist on the server yet.
            // Delete queues "bo_ghi_nho" with the item text as the key.
            noiDung.addView(dong(g.noiDung, phuDong, if (g.dangGui) null else {
                { xoa("bo_ghi_nho", g.noiDung, "Xoá điều thư ký nhớ?", g.noiDung) }
            }), Ve.lp(this, tren = 8))
        }

        // Thêm điều cần nhớ.
        val o = oThem ?: EditText(this).apply {
            hint = "Điều thư ký cần nhớ…"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 4
        }.also { oThem = it }
        (o.parent as? ViewGroup)?.removeView(o)
        // The reused field was detached from the previous row just above, because addView throws
        // if a view still has a parent. The new row gives it all the width left after the button.
        val hangThem = Ve.hang(this)
        hangThem.addView(o, Ve.lp(this, w = 0, nang = 1f))
        hangThem.addView(Ve.nut(this, "Ghi nhớ", true, R.drawable.ic_them, cao = 44) { them(o) },
            Ve.lp(this, w = -2, trai = 8))
        noiDung.addView(hangThem, Ve.lp(this, tren = 10))
        if (dangGo) o.requestFocus()

        // Quy tắc xếp văn bản thư ký đã học.
        val boQuyTac = cho.filter { it.first == "bo_quy_tac" }.map { it.second.trim() }.toSet()
        // Queued rule deletions are keyed by the same moTaQuyTac text that the delete button
        // queues, so a rule disappears as soon as its deletion is queued.
        val quyTac = bn?.quyTac.orEmpty().filter { moTaQuyTac(it) !in boQuyTac }
        noiDung.addView(tieuMuc("QUY TẮC XẾP VĂN BẢN (${quyTac.size})"), Ve.lp(this, tren = 24))
        if (quyTac.isEmpty()) noiDung.addView(Ve.chu(this, "Thư ký chưa học quy tắc xếp văn bản nào.", 13.5f, R.color.muted), Ve.lp(this, tren = 6))
        quyTac.forEach { q ->
            val dich = listOf(q.nhom, q.loai, q.vaiTro).filter { it.isNotBlank() }.joinToString(" · ")
            val phuDong = listOfNotNull(
                dich.takeIf { it.isNotBlank() }?.let { "→ $it" },
                q.kieu.takeIf { it.isNotBlank() },
                if (q.lan > 0) "${q.lan} lần" else null,
                q.vbMau.takeIf { it.isNotBlank() }?.let { "VD: $it" + if (q.tyMau.isNotBlank()) " (${q.tyMau})" else "" },
            ).joinToString(" · ")
            val ten = moTaQuyTac(q)
            noiDung.addView(dong(ten, phuDong) {
                xoa("bo_quy_tac", ten, "Xoá quy tắc xếp văn bản?", ten)
            }, Ve.lp(this, tren = 8))
        }
    }

    /**
     * Joins the markers with ", ". An empty marker list gives a blank string, so the sample text
     * vbMau is used instead.
     */
    private fun moTaQuyTac(q: QuyTacXepVb) = q.dauHieu.joinToString(", ").ifBlank { q.vbMau }

    private fun tieuMuc(s: String) = Ve.chu(this, s, 12.5f, R.color.nhan_chu, Ve.Phong.NHAN)

    /** Một dòng thẻ: chữ chính, dòng phụ, nút Xoá (khi [xoa] khác null). */
    private fun dong(chinh: String, phuDong: String, xoa: (() -> Unit)?): View {
        val the = Ve.the(this).apply { setPadding(dp(12), dp(10), dp(8), dp(10)) }
        val hang = Ve.hang(this)
        val cot = Ve.cot(this)
        cot.addView(Ve.chu(this, chinh, 15f, R.color.ink).apply { setTextIsSelectable(true) })
        if (phuDong.isNotBlank()) cot.addView(Ve.chu(this, phuDong, 12.5f, R.color.muted, Ve.Phong.SO, dong = 2), Ve.lp(this, tren = 2))
        hang.addView(cot, Ve.lp(this, w = 0, nang = 1f))
        // The button's contentDescription repeats the row text, so each delete button is announced
        // distinctly.
        if (xoa != null) hang.addView(Ve.nut(this, "Xoá", false, cao = 40) { xoa() }
            .apply { contentDescription = "Xoá: $chinh" }, Ve.lp(this, w = -2, trai = 8))
        the.addView(hang)
        return the
    }

    private fun them(o: EditText) {
        // kiemGhiNho returns an error message or null. An error is shown on the field and nothing
        // is queued.
        val ghi = o.text.toString().trim()
        val hong = QuyTacThuKy.kiemGhiNho(ghi)
        if (hong != null) { o.error = hong; return }
        val app = applicationContext
        lifecycleScope.launch {
            // The entry is only queued here; the toast confirms the queueing, not delivery to the
            // server.
            withContext(Dispatchers.IO) { KhoThuKy.xep(app, "ghi_nho", ghi) }
            Toast.makeText(app, "Thư ký đã ghi nhớ: ${ghi.take(60)}", Toast.LENGTH_LONG).show()
            // The field is cleared only if the user has not typed something else during the IO
            // call.
            if (o.text.toString().trim() == ghi) o.text.clear()
            // The redraw picks up the queued entry through choGui(), so it appears at once marked
            // "đang gửi".
            ve()
        }
    }

    private fun xoa(loai: String, noi: String, tieuDe: String, moTa: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(tieuDe)
            .setMessage(moTa)
            .setPositiveButton("Xoá") { _, _ ->
                val app = applicationContext
                lifecycleScope.launch {
                    // loai is "bo_ghi_nho" or "bo_quy_tac", and noi is the text that ve() matches
                    // to hide the row.
                    withContext(Dispatchers.IO) { KhoThuKy.xep(app, loai, noi) }
                    ve()
                }
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

    companion object {
        fun mo(c: Context) {
            c.startActivity(Intent(c, ThuKyNhoActivity::class.java))
        }
    }
}
