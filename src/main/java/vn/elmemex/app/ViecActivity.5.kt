package vn.elmemex.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ViecActivity : AppCompatActivity() {

    private lateinit var dsVbPhatHanh: LinearLayout
    private lateinit var khVbPhatHanh: android.view.View

    internal var viec: Viec? = null
    internal lateinit var ma: String

    /** Số của các VB giao: cắt khoảng trắng, bỏ số trống và số trùng, nối bằng dấu phẩy. */
    private fun soVbGiao(v: Viec): String =
        v.vbGiao.map { it.so.trim() }.filter { it.isNotBlank() }.distinct().joinToString(", ")

    /**
     * Vẽ phần VB ĐI: danh sách VB phát hành, các gợi ý cần xác nhận,
     * dòng trạng thái và nút KIỂM TRA VB ĐI.
     */
    internal fun veVbDi(v: Viec, cho: List<ThaoTac>) {
        // The lists are cleared before refilling, so calling this again does not duplicate rows.
        dsVbPhatHanh.removeAllViews()
        v.vbPhatHanh.forEach {
            themVb(dsVbPhatHanh, it.so,
                TgVN.ngay(it.ngay)?.let { n -> "ngày " + TgVN.ngayDu(n) } ?: "", it.ty)
        }
        // Trạng thái tự động (nếu có) hiện ngay dưới danh sách VB phát hành.
        v.ttTuDong?.takeIf { it.isNotBlank() }?.let {
            val t = chu(it, 12.5f, R.color.xong, chon = true, tren = 6)
            bieuTuongDau(t, R.drawable.ic_xong, R.color.xong, 16)
            t.compoundDrawablePadding = dp(4)
            dsVbPhatHanh.addView(t)
        }
        // Chỉ gợi ý khi việc còn mở: chưa chuyển sang, chưa khép, không phải việc tạm.
        val dangMo = v.daChuyenSang == null && !TrangThai.daKhep(v.tt) && !v.laTam
        // Các gợi ý đang chờ bác (thao tác chưa gửi) được bỏ khỏi danh sách.
        val giuBao = cho.filter { it.loai == "bac_goi_y_vb_di" }.mapNotNull { it.noiDung }
        // A closed, moved or temporary task never shows suggestions, even if vbDiGoiY is
        // non-empty.
        val goiY = if (dangMo)
            QuyTacKiemVbDi.locGoiY(v.vbDiGoiY, v.vbPhatHanh.map { it.so }, giuBao) else emptyList()
        val hopGoiY = findViewById<LinearLayout>(R.id.dsGoiYVbDi)
        hopGoiY.removeAllViews()
        if (goiY.isNotEmpty()) {
            val tieu = chu("Cần anh xác nhận", 13.5f, R.color.nhan_chu,
                tren = if (v.vbPhatHanh.isEmpty()) 2 else 12)
            tieu.typeface = Ve.phong(this, Ve.Phong.NHAN)
            bieuTuongDau(tieu, R.drawable.ic_canh_bao, R.color.nhan_chu, 16)
            tieu.compoundDrawablePadding = dp(4)
            hopGoiY.addView(tieu)
            for (di in goiY) {
                hopGoiY.addView(chu(QuyTacKiemVbDi.dongGoiY(di), 14f, R.color.ink, true, true, 8))
                if (di.ty.isNotBlank())
                    hopGoiY.addView(chu(di.ty, 13.5f, R.color.ink, chon = true, tren = 2))
                hopGoiY.addView(chu(QuyTacKiemVbDi.lyDo(di), 12.5f, R.color.muted, tren = 2))
                // Gợi ý còn chờ và có số: hỏi ĐÚNG / KHÔNG PHẢI; còn lại chỉ một nút "Đã xong".
                val hang = Ve.hang(this)
                hang.setPadding(0, dp(8), 0, dp(4))
                if (!di.laDaXuLy && di.so.isNotBlank()) {
                    hang.addView(Ve.nut(this, "Đúng, đã trả lời", true,
                        R.drawable.ic_xong, 44) {
                        val tt = thaoTacTraLoi(ma, di, "dung")
                        // When no action can be built, nothing is sent and no toast appears.
                        if (tt != null) {
                            guiThaoTac(tt)
                            Toast.makeText(this, "Đã ghi ${di.so} trả lời việc này", Toast.LENGTH_SHORT).show()
                        }
                    }, Ve.lp(this, 0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, w = 1.3f))
                    hang.addView(Ve.nut(this, "Không phải", false, null,
                        44) {
                        val tt = thaoTacTraLoi(ma, di, "khong")
                        if (tt != null) {
                            guiThaoTac(tt)
                            Toast.makeText(this, "Đã bỏ gợi ý ${di.so}", Toast.LENGTH_SHORT).show()
                        }
                    }, Ve.lp(this, 0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, gocTren = 8, w = 1f))
                } else {
                    hang.addView(Ve.nut(this, "Đã xong", true,
                        R.drawable.ic_xong, 44) {
                        hoiXong()
                    }, Ve.lp(this, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                hopGoiY.addView(hang)
            }
        }
        hopGoiY.visibility = if (goiY.isEmpty()) View.GONE else View.VISIBLE
        val tvTt = findViewById<TextView>(R.id.tvKiemVbDi)
        val luotKiem = KhoKiemVbDi.luot(this, ma)
        val now = System.currentTimeMillis()
        val soVbGiao = soVbGiao(v)
        // No stored check record counts as not running.
        val dangChay = luotKiem?.dangChay(now) ?: false
        val dong = luotKiem?.let {
            // A running check is tested first, so its progress stays visible however old its start
            // time is; the age cut-off below only hides finished or failed results.
            when {
                dangChay -> QuyTacKiemVbDi.dongTienDo(it.buoc, it.tt?.trangThai, it.tramTrucTuyen) +
                        " — chạm để xem"
                // Kết quả cũ hơn 3 ngày thì không hiện.
                now - it.luc > 3 * 86_400_000L -> null
                it.tt?.trangThai == "xong" -> {
                    val gio = TgVN.gioNgay(it.luc)
                    val tomTat = it.ketQua?.let { kq ->
                        if (kq.khop.isEmpty() && kq.goiY.isEmpty())
                            // With no match and no suggestion, the "not found" line names the
                            // first unmatched assigned number. If that is blank, it names all
                            // assigned numbers joined together.
                            QuyTacKiemVbDi.dongChuaThay(
                                kq.chuaKhop.firstOrNull()?.vbGiao?.takeIf { s -> s.isNotBlank() } ?: soVbGiao, kq)
                        else QuyTacKiemVbDi.tomTat(kq)
                    } ?: "đã xong"
                    "Kiểm tra lúc $gio: $tomTat"
                }
                it.tt?.trangThai == "loi" -> "Kiểm tra VB đi chưa xong: ${QuyTacQuet.moTaLoi(it.tt?.ketQua)}"
                else -> null
            }
        }
        tvTt.text = dong ?: ""
        tvTt.visibility = if (dong == null) View.GONE else View.VISIBLE
        tvTt.setTextColor(mau(if (dangChay) R.color.nhan_chu else R.color.muted))
        // The click handler is set only when a status line shows; a null line clears any earlier
        // handler.
        tvTt.setOnClickListener(dong?.let { View.OnClickListener { xem -> HopKiemVbDi.xem(this, ma, soVbGiao) } })
        val nut = findViewById<TextView>(R.id.btnKiemVbDi)
        // The button needs an open task, at least one assigned document and configured settings.
        nut.visibility = if (!dangMo || v.vbGiao.isEmpty() ||
            !CaiDat.daCauHinh(this)) View.GONE else View.VISIBLE
        nut.text = if (dangChay) "Đang kiểm tra VB đi — xem tiến độ" else "Kiểm tra VB đi"
        // This reads the visibilities set just above, so it must stay after them. The section
        // hides only when the list, suggestions, status line and button are all absent.
        khVbPhatHanh.visibility =
            if (v.vbPhatHanh.isEmpty() && goiY.isEmpty()
                && tvTt.visibility != View.VISIBLE && nut.visibility != View.VISIBLE) View.GONE else View.VISIBLE
        // This runs on every redraw, after the status line and button are set.
        HopKiemVbDi.moNeuChuaXem(this, ma, soVbGiao)
    }

    private fun kiemVbDi() {
        val v = viec ?: return
        val luot = KhoKiemVbDi.luot(this, ma)
        // While a check is still running, this opens its progress instead of starting a second
        // run.
        if (luot != null && luot.dangChay(System.currentTimeMillis()))
            HopKiemVbDi.xem(this, ma, soVbGiao(v))
        else HopKiemVbDi.batDau(this, ma, soVbGiao(v))
    }

    /** Same as VB ĐI: the incoming-doc check status line and its button. */
    internal fun veVbDen(v: Viec) {
        val tvTt = findViewById<TextView>(R.id.tvKiemVbDen)
        val nut = findViewById<TextView>(R.id.btnKiemVbDen)
        val dangMo = v.daChuyenSang == null && !TrangThai.daKhep(v.tt) && !v.laTam
        val luot = KhoKiemVbDen.luot(this, ma)
        val now = System.currentTimeMillis()
        val soVbGiao = soVbGiao(v)
        val dangChay = luot?.dangChay(now) ?: false
        val dong = luot?.let {
            when {
                dangChay -> it.dongTienDo() + " — chạm để xem"
                // This is the same 3-day (259,200,000 ms) cut-off as for outgoing documents, also
                // applied after the running test.
                now - it.luc > 3 * 86_400_000L -> null
                it.tt?.trangThai == "xong" ->
                    "Kiểm tra VB đến lúc ${TgVN.gioNgay(it.luc)}: ${it.tomTat() ?: "đã xong"}"
                it.tt?.trangThai == "loi" -> "Kiểm tra VB đến chưa xong: ${QuyTacQuet.moTaLoi(it.tt?.ketQua)}"
                else -> null
            }
        }
        tvTt.text = dong ?: ""
        tvTt.visibility = if (dong == null) View.GONE else View.VISIBLE
        tvTt.setTextColor(mau(if (dangChay) R.color.nhan_chu else R.color.muted))
        // Incoming checks reuse the outgoing dialog, with "vb_den" selecting the mode.
        tvTt.setOnClickListener(dong?.let { View.OnClickListener { xem -> HopKiemVbDi.xem(this, ma, soVbGiao, "vb_den") } })
        nut.visibility = if (!dangMo || v.vbGiao.isEmpty() ||
            !CaiDat.daCauHinh(this)) View.GONE else View.VISIBLE
        nut.text = if (dangChay) "Đang kiểm tra VB đến — xem tiến độ" else "Kiểm tra VB đến"
    }

    private fun kiemVbDen() {
        val v = viec ?: return
        val luot = KhoKiemVbDen.luot(this, ma)
        if (luot != null && luot.dangChay(System.currentTimeMillis()))
            HopKiemVbDi.xem(this, ma, soVbGiao(v), "vb_den")
        else HopKiemVbDi.batDauVbDen(this, ma, soVbGiao(v))
    }

}
