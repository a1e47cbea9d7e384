package vn.elmemex.app

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Màn chi tiết công việc: đủ trường và lệnh. */
class ViecActivity : AppCompatActivity() {

    var viec: Viec? = null
    lateinit var ma: String
    private var canHoiXong = false

    private lateinit var chamViec: View; private lateinit var tvTen: TextView
    private lateinit var tvDongHan: TextView; private lateinit var hangNhan: LinearLayout
    private lateinit var thanhTienDo: ThanhTienDo; private lateinit var tvTienDo: TextView
    private lateinit var tvChoGui: TextView
    private lateinit var dsThongTin: LinearLayout; private lateinit var dsViecCon: LinearLayout
    private lateinit var khViecCon: View; private lateinit var tvViecCon: TextView
    private lateinit var khVbGiao: View; private lateinit var dsVbGiao: LinearLayout
    private lateinit var tvGhiChu: TextView
    private lateinit var btnXong: TextView; private lateinit var btnDoiHan: TextView
    private lateinit var btnTienDo: TextView
    private lateinit var btnGhiChu: TextView
    private lateinit var btnNhacPhoiHop: TextView

    fun ve() {
        val goc = viec ?: return
        val choGui = KhoThaoTac.cuaViec(this, ma)
        // Queued offline actions are laid over the stored task, so everything below draws from
        // `item` and shows pending changes as if already sent. `goc` is only the base.
        val item = KhoThaoTac.apDung(goc, choGui)
        val homNay = TgVN.homNay()
        val nhomTT = QuyTacGiaoDien.nhom(item, homNay)
        val nhan = GiaoDien.nhanTrangThai(item)
        val mau = GiaoDien.mau(this, nhan)

        // `mutate()` gives this view its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        chamViec.background.mutate().setTint(mau)
        tvTen.text = item.ten
        val denHan = TgVN.ngay(item.han)
        // Done and closed tasks get no countdown. For other groups a null countdown falls through
        // to the "Không hạn" label.
        val dem = if (nhomTT == NhomTT.XONG || nhomTT == NhomTT.BO)
            null else QuyTacGiaoDien.demNguoc(denHan, homNay)
        // Quá hạn tô màu trễ; còn "0" tô màu đang; còn lại màu chữ nhãn.
        val mauDem = when {
            nhomTT == NhomTT.QUA_HAN -> R.color.tre
            // A countdown of "0" is coloured as in progress, not as late. Only the overdue group
            // gets the late colour.
            dem?.first == "0" -> R.color.dang
            else -> R.color.nhan_chu
        }
        val demV = findViewById<TextView>(R.id.tvDem)
        val demNhanV = findViewById<TextView>(R.id.tvDemNhan)
        if (dem != null) {
            demV.visibility = View.VISIBLE
            demV.text = dem.first; demV.setTextColor(mau(mauDem))
            demNhanV.text = dem.second; demNhanV.setTextColor(mau(mauDem))
        } else {
            demV.visibility = View.GONE
            demNhanV.text = when {
                nhomTT == NhomTT.XONG -> "Đã xong"
                nhomTT == NhomTT.BO -> "Đã khép"
                else -> "Không hạn"
            }
            demNhanV.setTextColor(mau(
                if (nhomTT == NhomTT.XONG) R.color.xong else R.color.muted
            ))
        }

        // Dòng hạn: "Thứ, Ngày Giờ" (không có hạn thì "làm Thứ, Ngày") · Loại · Vai trò.
        tvDongHan.text = listOf(
            denHan?.let { "${TgVN.thuNgay(it)}${item.gioHan?.let { g -> " $g" } ?: ""}" }
                ?: TgVN.ngay(item.ngayLam)?.let { "làm ${TgVN.thu(it)}, ${TgVN.ngayNgan(it)}" },
            item.loai.takeIf { it.isNotBlank() },
            item.vaiTro.takeIf { it.isNotBlank() }
        ).filterNotNull().joinToString(" · ")
        tvDongHan.setTextColor(ContextCompat.getColor(
            this,
            if (nhomTT == NhomTT.QUA_HAN) R.color.tre else R.color.muted
        ))

        // Nhãn
        hangNhan.removeAllViews()
        veNhan(this, nhan, mau)
        if (item.khan) veNhan(this, "Khẩn", ContextCompat.getColor(this, R.color.tre),
            R.drawable.ic_khan)
        if (item.nhom == "CN") veNhan(this, "Cá nhân", ContextCompat.getColor(this, R.color.cho),
            R.drawable.ic_nguoi)

        // Tiến độ
        if (item.viecCon.isNotEmpty()) {
            // With subtasks, progress is done over total. For example, 2 of 5 shows "2/5". Without
            // subtasks, `tienDo` is taken out of 100, so 40 shows "40%".
            thanhTienDo.dat(item.soViecConXong, item.viecCon.size)
            tvTienDo.text = "${item.soViecConXong}/${item.viecCon.size}"
        } else {
            thanhTienDo.dat(item.tienDo, 100)
            tvTienDo.text = "${item.tienDo}%"
        }

        // The banner counts queued actions for this task only and hides when there are none.
        tvChoGui.visibility = if (choGui.isEmpty()) View.GONE else View.VISIBLE
        tvChoGui.text = "${choGui.size} thao tác chờ gửi · tự gửi khi có mạng"

        veChiDaoTienTrinh(item)
        veLenh(item, choGui)
        veXuLyMayTinh(item, choGui)

        // Các trường
        dsThongTin.removeAllViews()
        // The deadline row falls back to 17:00 when there is no hour, while the header line above
        // shows no time in that case.
        veDong(this, "Hạn", TgVN.ngay(item.han)?.let {
            "${TgVN.thuNgay(it)} ${item.gioHan ?: "17:00"}" })
        veDong(this, "Ngày làm", TgVN.ngay(item.ngayLam)?.let {
            "${TgVN.thu(it)}, ${TgVN.ngayNgan(it)}" + (item.gioLam?.let { g -> " $g" } ?: "") })
        veDong(this, "Đầu mối", item.dauMoi)
        veDong(this, "Phối hợp", item.phoiHop)
        veDong(this, "Nhóm", listOf(item.nhom, item.tenNhom).filter { it.isNotBlank() }.joinToString(" · "))
        veDong(this, "Tuần", listOf(item.nhanTuan, item.heTuan).filter { it.isNotBlank() }.joinToString(" · "))
        veDong(this, "Căn cứ", item.canCu)
        veDong(this, "Chuyển từ", item.chuyenTu)
        veDong(this, "Đã chuyển", item.daChuyenSang?.let { "sang $it (chỉ xem lịch sử)" })

        khViecCon.visibility = if (item.viecCon.isEmpty()) View.GONE else View.VISIBLE
        tvViecCon.text = "Việc con"
        findViewById<TextView>(R.id.tvSoBuoc).text = "${item.soViecConXong}/${item.viecCon.size}"
        val buocViec = QuyTacGiaoDien.buocViecCon(item.viecCon)
        val khoThanhBuoc = findViewById<LinearLayout>(R.id.khThanhBuoc)
        khoThanhBuoc.removeAllViews()
        item.viecCon.takeIf { it.isNotEmpty() }?.let {
            khoThanhBuoc.addView(Ve.thanhBuoc(this, buocViec))
        }
        dsViecCon.removeAllViews()
        // Việc đã chuyển đi hoặc đã hủy thì chỉ xem, không sửa được.
        val coTheTegViecCon = item.daChuyenSang == null && item.tt != "Hủy"
        item.viecCon.forEachIndexed { i, vc ->
            val soBuoc = i + 1
            // `buocViec` is read by the same index as `viecCon`, so it must hold one state per
            // subtask.
            val trangThai = buocViec[i]
            val hang = Ve.hang(this).apply {
                minimumHeight = dp(52)
                setPadding(0, dp(6), 0, dp(6))
                background = Ve.gon(this@ViecActivity, null)
                isEnabled = coTheTegViecCon
                alpha = if (coTheTegViecCon) 1f else 0.6f
                contentDescription = "Bước $soBuoc: ${vc.ten}. " + if (vc.xong) {
                    "Đã xong. Chạm để bỏ đánh dấu"
                } else "Chưa xong. Chạm để đánh dấu xong"
                setOnClickListener {
                    // The action is chosen from `vc.xong` at draw time: a done subtask sends
                    // "bo_xong_viec_con", otherwise "xong_viec_con". `stt` identifies the subtask.
                    guiThaoTac(ThaoTac.moi(
                        ma, if (vc.xong) "bo_xong_viec_con" else "xong_viec_con", vc.stt
                    ))
                }
            }
            hang.addView(Ve.vongSo(this, soBuoc, trangThai, 30))
            val cot = Ve.cot(this)
            cot.addView(Ve.chu(
                this, vc.ten, 15.5f,
                if (vc.xong) R.color.muted else R.color.ink,
                if (trangThai == TramTT.DANG) Ve.Phong.THAN_DAM else Ve.Phong.THAN
            ).apply { if (vc.xong) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG })
            TgVN.ngay(vc.han)?.let {
                cot.addView(Ve.chu(this, "hạn ${TgVN.ngayDeNhin(it)}", 12.5f, R.color.muted, Ve.Phong.SO))
            }
            hang.addView(cot, Ve.lp(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, left = 12, weight = 1f))
            dsViecCon.addView(hang, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        // Văn bản giao, mỗi văn bản kèm các xử lý đến ghép với nó; xử lý lẻ nằm cuối.
        khVbGiao.visibility = if (item.vbGiao.isEmpty() && item.xuLyDen.isEmpty()) View.GONE else View.VISIBLE
        dsVbGiao.removeAllViews()
        val ghep = QuyTacTienDo.ghepXuLyDen(item.vbGiao, item.xuLyDen)
        // Matched incoming items are read by the same index as `vbGiao`. A null entry draws the
        // document with no matched items.
        item.vbGiao.forEachIndexed { i, vg -> themVbGiao(vg, ghep.theoVb[i].orEmpty()) }
        if (ghep.le.isNotEmpty()) {
            // The divider is only added when document rows are above it, so the unmatched list
            // never starts with a line.
            if (dsVbGiao.childCount > 0) dsVbGiao.addView(View(this).apply {
                setBackgroundColor(mau(R.color.line))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(8)
            })
            ghep.le.forEach { dsVbGiao.addView(dongXuLyDen(QuyTacTienDo.dongLe(it)), Ve.lp(this, bottom = 8)) }
        }
        taiChiTietVb(item)
        veVbDen(item)
        veVbDi(item, choGui)

        tvGhiChu.text = item.ghiChu
        findViewById<View>(R.id.khGhiChu).visibility =
            if (item.ghiChu.isNullOrBlank()) View.GONE else View.VISIBLE

        // The button stays disabled once the task is done, and its label switches to "Đã xong".
        btnXong.isEnabled = coTheTegViecCon && item.tt != "Xong"
        btnXong.alpha = if (btnXong.isEnabled) 1f else .45f
        btnXong.text = if (item.tt == "Xong") "Đã xong" else "Xong"
        btnDoiHan.isEnabled = coTheTegViecCon
        btnDoiHan.alpha = if (coTheTegViecCon) 1f else .45f
        Ve.bat(btnTienDo, coTheTegViecCon && QuyTacTienDo.moDuoc(item))
        // This reads `tvTienDo.text`, so it must run after the progress text is set above.
        btnTienDo.contentDescription = "Cập nhật tiến độ, hiện ${GiaoDien.nhanTrangThai(item)} ${tvTienDo.text}"
        // Nút hẹn ngày làm chỉ hiện khi đã bật trong cài đặt và việc hẹn được.
        val btnHenNgayLam = findViewById<TextView>(R.id.btnHenNgayLam)
        // `coHenLam` is compared to true, so an unset (null) setting counts as off. Temporary
        // tasks never show the button.
        btnHenNgayLam.visibility = if (CaiDat.coHenLam(this) == true
            && QuyTacHenLam.henDuoc(item) && !item.laTam) View.VISIBLE else View.GONE
        // Nhãn nút nói thẳng ngày đang hẹn.
        val ngayHen = TgVN.ngay(item.ngayLam)
        btnHenNgayLam.text = if (ngayHen != null)
            "Hẹn làm: ${TgVN.thuDoc(ngayHen)} ${TgVN.ngayNgan(ngayHen)}" +
                (item.gioLam?.let { " $it" } ?: "") + " · Đổi"
        else "Hẹn ngày làm"
        // Notes follow the same editable rule as the other action buttons.
        btnGhiChu.isEnabled = coTheTegViecCon; btnGhiChu.alpha = if (btnGhiChu.isEnabled) 1f else .45f
        val khach = CaiDat.khach(this)
        val tinPhoiHop = SoanTin.coTheNhac(
            item.dauMoi, item.phoiHop,
            khach?.tenGoi.orEmpty(), khach?.hoTen.orEmpty()
        )
        btnNhacPhoiHop.visibility = if (tinPhoiHop) View.VISIBLE else View.GONE
        val nguoiNhan = SoanTin.tenNguoiNhan(
            item.dauMoi, item.phoiHop,
            khach?.tenGoi.orEmpty(), khach?.hoTen.orEmpty()
        )
        btnNhacPhoiHop.contentDescription =
            nguoiNhan?.let { "Nhắc phối hợp: soạn tin gửi $it" } ?: "Nhắc phối hợp"

        // This flag is one-shot. It is cleared before asking, so a later redraw never reopens the
        // question. The question is only asked when the Xong button ended up enabled, meaning the
        // task is editable and not already done.
        if (canHoiXong) {
            canHoiXong = false
            if (btnXong.isEnabled) hoiXong()
        }
    }

}
