/*
 * Each call to ve() clears and rebuilds four sections: questions, commands still open on the
 * computer, new documents not yet sorted, and the latest lookup. The data comes from local stores,
 * not from the server. tai() draws from those stores, refreshes them on the IO dispatcher, then
 * draws again. It runs on resume, on khiHien and on every TinHieu signal while started, and is
 * skipped while the fragment is hidden. PhienHoi changes redraw only the question list. Every
 * drawer returns early when there is no view.
 */
package vn.elmemex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tab "Hỏi": hỏi thư ký (gõ hoặc nói, qua [DieuPhoiLenh]) và xem trả lời ([PhienHoi]);
 * các lệnh đã giao cho máy tính còn đang làm / chờ duyệt; văn bản mới chưa xếp thành việc
 * ([XepViecMoi]); tra cứu văn bản qua máy tính ([KenhAWord.traCuuGui]).
 */
class HoiFragment : Fragment(R.layout.fragment_hoi), MainActivity.ManHinh {

    /**
     * These are assigned in onViewCreated. The drawers check view == null first, so they never
     * touch these before assignment.
     */
    private lateinit var edHoi: EditText
    private lateinit var dsHoi: LinearLayout
    private lateinit var khLenh: LinearLayout
    private lateinit var khVbMoi: LinearLayout
    private lateinit var edTraCuu: EditText
    private lateinit var dsTraCuu: LinearLayout
    private lateinit var xep: XepViecMoi

    override fun onViewCreated(v: View, b: Bundle?) {
        edHoi = v.findViewById(R.id.edHoi)
        dsHoi = v.findViewById(R.id.dsHoi)
        khLenh = v.findViewById(R.id.khLenh)
        khVbMoi = v.findViewById(R.id.khVbMoi)
        edTraCuu = v.findViewById(R.id.edTraCuu)
        dsTraCuu = v.findViewById(R.id.dsTraCuu)
        xep = XepViecMoi(this)

        v.findViewById<View>(R.id.btnGui).setOnClickListener { gui(edHoi.text.toString(), false) }
        // If the host is not a MainActivity or has no chinhTa, the tap does nothing. Recognized
        // speech goes through gui with tuGiongNoi = true.
        v.findViewById<View>(R.id.btnMic).setOnClickListener {
            (activity as? MainActivity)?.chinhTa?.nghe("Hỏi thư ký") { gui(it, true) }
        }
        v.findViewById<View>(R.id.btnTraCuu).setOnClickListener { traCuu() }

        ve()
        // repeatOnLifecycle cancels both collectors on stop and restarts them on start. The inner
        // launch is needed because TinHieu.luong.collect suspends and would block a second
        // collector placed after it.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { PhienHoi.thayDoi.collect { veHoi() } }
                // Lệnh, văn bản mới, kết quả tra cứu đổi thì vẽ lại (đang hiện thì tải lại).
                TinHieu.luong.collect { if (!isHidden) tai() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A hidden tab skips the reload. It loads later through khiHien.
        if (!isHidden) tai()
    }

    /**
     * May be called before the view exists, hence the null check.
     */
    override fun khiHien() { if (view != null) tai() }

    /**
     * Vẽ ngay từ bản lưu, rồi làm mới danh sách lệnh (nếu lần tải trước đã quá 60 giây) và bản
     * Hôm nay (nguồn của VB mới: văn bản vừa xếp xong thì thôi hiện).
     */
    private fun tai() {
        // Draws the stored data first, so something shows even when the app is not configured or
        // the refresh is slow.
        ve()
        val app = requireContext().applicationContext
        if (!CaiDat.daCauHinh(app)) return
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                kiemTraLenhDs(app)
                // The Hôm nay bundle is fetched here only when dungDongBo is false.
                if (!BanQuyen.dungDongBo(app)) taiHomNay(null, app)
            }
            // Back on the lifecycle scope's main dispatcher, so redrawing views here is allowed.
            ve()
        }
    }

    private fun ve() {
        if (view == null) return
        veHoi(); veLenh(); veVbMoi(); veTraCuu()
    }

    /** Câu gõ hoặc nói: điện thoại tự làm được thì làm, không thì hỏi thư ký. */
    private fun gui(cau: String, tuGiongNoi: Boolean) {
        val host = activity as? MainActivity ?: return
        // Blank input is ignored and the field keeps its text. Otherwise the field is cleared and
        // the trimmed sentence is dispatched.
        if (cau.isBlank()) return
        edHoi.setText("")
        host.dieuPhoi.xuLy(cau.trim(), tuGiongNoi)
    }

    // ───────────── Hỏi thư ký

    private fun veHoi() {
        val c = context ?: return
        if (view == null) return
        dsHoi.removeAllViews()
        val ds = PhienHoi.danhSach()
        for (muc in ds) {
            val the = Ve.the(c).apply { setPadding(Ve.dp(c, 14), Ve.dp(c, 12), Ve.dp(c, 14), Ve.dp(c, 12)) }
            the.addView(Ve.chu(c, muc.cauHoi, 15f, R.color.ink, Ve.Phong.THAN_DAM))
            // Order matters: a pending item shows the waiting line even if loi is set, and an
            // error hides the answer.
            when {
                muc.dangCho -> the.addView(Ve.chu(c, "Thư ký đang trả lời…", 14f, R.color.muted), Ve.lp(c, tren = 6))
                muc.loi.isNotBlank() -> the.addView(Ve.chu(c, muc.loi, 14f, R.color.tre), Ve.lp(c, tren = 6))
                else -> {
                    the.addView(Ve.chu(c, muc.traLoi, 14.5f, R.color.ink).apply { setTextIsSelectable(true) },
                        Ve.lp(c, tren = 6))
                    if (muc.model.isNotBlank()) the.addView(Ve.chu(c, "— ${muc.model}", 12f, R.color.faint), Ve.lp(c, tren = 2))
                }
            }
            // Đề xuất thao tác: chỉ ghi khi người dùng bấm.
            muc.deXuat.forEachIndexed { i, d ->
                the.addView(Ve.chu(c, PhienHoi.moTa(d, muc.tenViec), 14f, R.color.nhan_chu, Ve.Phong.THAN_DAM),
                    Ve.lp(c, tren = 10))
                if (d.lyDo.isNotBlank()) the.addView(Ve.chu(c, d.lyDo, 13f, R.color.muted), Ve.lp(c, tren = 2))
                if (d.hopLe) {
                    // daXacNhan holds the indices of proposals already written. Their button reads
                    // "Đã ghi" and is disabled.
                    val daGhi = i in muc.daXacNhan
                    the.addView(Ve.nut(c, if (daGhi) "Đã ghi" else "Làm", !daGhi, R.drawable.ic_xong, 40) {
                        ghiDeXuat(muc, i, d)
                    }.apply { isEnabled = !daGhi }, Ve.lp(c, -2, -2, tren = 4))
                }
            }
            dsHoi.addView(the, Ve.lp(c, tren = 8))
        }
        // The clear button appears once at least one item is answered. A list holding only pending
        // questions gets no button.
        if (ds.any { !it.dangCho }) {
            dsHoi.addView(Ve.nut(c, "Xoá các câu đã trả lời", false, R.drawable.ic_dong, 40) { PhienHoi.xoaHet() },
                Ve.lp(c, -2, -2, tren = 8))
        }
    }

    private fun ghiDeXuat(muc: PhienHoi.MucHoi, i: Int, d: DeXuat) {
        val app = context?.applicationContext ?: return
        // The index is marked and the list redrawn before the write is queued. The button is
        // already disabled when the coroutine starts, so a second tap cannot queue the operation
        // again.
        muc.daXacNhan.add(i)
        veHoi()
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { DongBoOpWorker.xep(app, d.thaoTac()) }
            Toast.makeText(app, "Đã ghi: ${PhienHoi.moTa(d, muc.tenViec)}", Toast.LENGTH_LONG).show()
        }
    }

    // ───────────── Lệnh đã giao cho máy tính

    private fun veLenh() {
        val c = context ?: return
        if (view == null) return
        khLenh.removeAllViews()
        // On unsupported devices the section stays empty, with no heading.
        if (KhoLenh.khongHoTro(c)) return
        val homNay = TgVN.homNay()
        // Chờ duyệt lên đầu, sau đó các lệnh còn đang làm.
        val ds = KhoLenh.dsDaLuu(c).filter { QuyTacLenh.dangMo(it.trangThai) }
            .sortedByDescending { it.trangThai == QuyTacLenh.CHO_DUYET }
        // Boolean keys sort false before true, so descending puts CHO_DUYET first. The sort is
        // stable, so each group keeps its saved order. An empty list leaves the section without a
        // heading.
        if (ds.isEmpty()) return
        khLenh.addView(Ve.chu(c, "Lệnh đang làm (${ds.size})", 15f, R.color.ink, Ve.Phong.TIEU_DE), Ve.lp(c, tren = 14))
        for (l in ds) {
            val dong = Ve.cot(c).apply {
                setPadding(Ve.dp(c, 14), Ve.dp(c, 10), Ve.dp(c, 14), Ve.dp(c, 10))
                minimumHeight = Ve.dp(c, 56)
                background = Ve.gon(c, Ve.nen(c, R.color.surface, R.color.line))
                isClickable = true; isFocusable = true
                // The tapped row opens DuThaoActivity, passing the command id as "lenh_id".
                setOnClickListener { startActivity(Intent(c, DuThaoActivity::class.java).putExtra("lenh_id", l.id)) }
            }
            // Falls back to maViec when the task name is blank, or to an empty line when maViec is
            // null.
            dong.addView(Ve.chu(c, l.tenViec.ifBlank { l.maViec.orEmpty() }, 14.5f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2))
            dong.addView(Ve.chu(c, QuyTacLenh.dongViec(l, homNay), 13f,
                if (l.trangThai == QuyTacLenh.CHO_DUYET) R.color.nhan_chu else R.color.muted, dong = 2), Ve.lp(c, tren = 2))
            khLenh.addView(dong, Ve.lp(c, tren = 6))
        }
    }

    // ───────────── Văn bản mới chưa xếp

    private fun veVbMoi() {
        val c = context ?: return
        if (view == null) return
        khVbMoi.removeAllViews()
        // Danh sách theo bản Hôm nay đã lưu; văn bản đang chờ gửi thao tác xếp thì không hiện nữa.
        val dangXep = KhoThaoTac.vbDangXep(c)
        // With no stored "hom_nay" bundle the list is empty and nothing is drawn.
        val ds = KhoDem.doc(c, "hom_nay")?.let { HomNay.tuJson(it.json).vbMoi }.orEmpty()
            .filter { it.so !in dangXep }
        if (ds.isEmpty()) return
        khVbMoi.addView(Ve.chu(c, "VB mới chưa xếp (${ds.size})", 15f, R.color.ink, Ve.Phong.TIEU_DE), Ve.lp(c, tren = 14))
        for (vb in ds) {
            val the = Ve.the(c).apply { setPadding(Ve.dp(c, 14), Ve.dp(c, 10), Ve.dp(c, 14), Ve.dp(c, 10)) }
            // Blank senders and unparsable due dates are left out. For example, number "15/TB"
            // with no sender and no due date gives just "15/TB".
            val dau = listOfNotNull(vb.so, vb.noiGui.takeIf { it.isNotBlank() },
                TgVN.ngay(vb.han)?.let { "hạn " + TgVN.ngayNgan(it) }).joinToString(" · ")
            // Urgent documents get the late color in the header line.
            the.addView(Ve.chu(c, dau, 12.5f, if (vb.laKhan) R.color.tre else R.color.muted, Ve.Phong.SO, dong = 1))
            // Uses tyDoc, falling back to ty when tyDoc is blank.
            the.addView(Ve.chu(c, vb.tyDoc.ifBlank { vb.ty }, 14.5f, R.color.ink, dong = 3), Ve.lp(c, tren = 2))
            the.addView(Ve.nut(c, "Xếp thành việc", false, R.drawable.ic_them, 40) { xep.batDau(vb) },
                Ve.lp(c, -2, -2, tren = 6))
            khVbMoi.addView(the, Ve.lp(c, tren = 6))
        }
    }

    // ───────────── Tra cứu văn bản qua máy tính

    private fun traCuu() {
        val chu = edTraCuu.text.toString().trim()
        // An empty query sends nothing.
        if (chu.isBlank()) return
        val app = requireContext().applicationContext
        // When not configured, the toast is shown and the function returns.
        if (!CaiDat.daCauHinh(app)) return Toast.makeText(app, R.string.chua_ghep_may, Toast.LENGTH_LONG).show()
        viewLifecycleOwner.lifecycleScope.launch {
            // traCuuGui returns an error text, or null when the query was sent. The toast shows
            // that error or the sent message.
            val loi = withContext(Dispatchers.IO) { KenhAWord.traCuuGui(app, chu) }
            Toast.makeText(app, loi ?: "Đã gửi tra cứu tới máy tính", Toast.LENGTH_LONG).show()
            // Redraws so the new query appears as waiting for a reply.
            veTraCuu()
        }
    }

    private fun veTraCuu() {
        val c = context ?: return
        if (view == null) return
        dsTraCuu.removeAllViews()
        // With no stored lookup the section stays empty.
        val t = KenhAWord.traCuu(c) ?: return
        dsTraCuu.addView(Ve.chu(c, "Tra cứu «${t.optString("cau")}»", 13f, R.color.muted), Ve.lp(c, tren = 8))
        val kq = t.optJSONObject("ket_qua")
        // A query with no "ket_qua" object yet is still waiting for the computer.
        if (kq == null) {
            dsTraCuu.addView(Ve.chu(c, "Đang chờ máy tính trả lời…", 14f, R.color.muted), Ve.lp(c, tren = 4))
            return
        }
        val loi = kq.optString("loi")
        if (loi.isNotBlank()) dsTraCuu.addView(Ve.chu(c, loi, 14f, R.color.tre), Ve.lp(c, tren = 4))
        val mang = kq.optJSONArray("vb")
        // When "vb" is missing the range is empty, so mang!! is never reached. Items that are not
        // objects, or that tuJson rejects, are dropped.
        val ds = (0 until (mang?.length() ?: 0)).mapNotNull { i -> mang!!.optJSONObject(i)?.let(VbTraCuu::tuJson) }
        // "Không thấy" is shown only when there are no documents and no error message.
        if (ds.isEmpty() && loi.isBlank()) dsTraCuu.addView(Ve.chu(c, "Không thấy văn bản nào", 14f, R.color.muted), Ve.lp(c, tren = 4))
        for (vb in ds) {
            val the = Ve.the(c).apply { setPadding(Ve.dp(c, 14), Ve.dp(c, 10), Ve.dp(c, 14), Ve.dp(c, 10)) }
            // Number, date and agency are joined with " · ", skipping blank parts.
            the.addView(Ve.chu(c, listOf(vb.so, vb.ngay, vb.coQuan).filter { it.isNotBlank() }.joinToString(" · "),
                12.5f, R.color.muted, Ve.Phong.SO, dong = 1))
            the.addView(Ve.chu(c, vb.trichYeu, 14.5f, R.color.ink, dong = 3).apply { setTextIsSelectable(true) },
                Ve.lp(c, tren = 2))
            // The status line is added only when the document has a non-blank trangThai.
            if (vb.trangThai.isNotBlank()) the.addView(Ve.chu(c, vb.trangThai, 12.5f, R.color.nhan_chu), Ve.lp(c, tren = 2))
            dsTraCuu.addView(the, Ve.lp(c, tren = 6))
        }
    }
}
