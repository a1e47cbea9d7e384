package vn.elmemex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// =====================================================================
//  CHI TIẾT MỘT VIỆC
// =====================================================================
class ViecActivity : AppCompatActivity() {

    private lateinit var dsThongTin: LinearLayout
    private lateinit var hangNhan: LinearLayout
    private lateinit var ma: String
    private var viec: Viec? = null
    private val chinhTa = ChinhTa(this)

    // ---------- Vẽ ----------

    private fun veNhan(phong: ViecActivity, chu: String, mauVien: Int, bieuTuong: Int? = null) {
        val card = Ve.vienThuoc(phong, chu, mauVien, 13f)
        // The leading icon is tinted with the border colour, not left in R.color.ink.
        bieuTuong?.let { id -> bieuTuongDau(card, id, R.color.ink, 13); card.compoundDrawablesRelative[0]?.setTint(mauVien); card.compoundDrawablePadding = phong.dp(4) }
        phong.hangNhan.addView(
            card,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = phong.dp(6) })
    }

    private fun veDong(phong: ViecActivity, nhan: String, gt: String?) {
        // Null or blank values add no row at all.
        if (gt.isNullOrBlank()) return
        val kh = LinearLayout(phong).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, phong.dp(6), 0, 0)
        }
        kh.addView(TextView(phong).apply {
            text = nhan
            textSize = 13.5f; setTextColor(
            ContextCompat.getColor(
                phong,
                R.color.muted
            )
        )
            typeface = Ve.phong(phong, Ve.Phong.NHAN)
        },
            LinearLayout.LayoutParams(
                phong.dp(96),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        kh.addView(
            TextView(phong).apply { text = gt; textSize = 15f; setTextColor(ContextCompat.getColor(phong, R.color.ink)); setTextIsSelectable(true) },
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        phong.dsThongTin.addView(kh)
    }

    // ---------- Nhắc người phối hợp ----------

    /** Soạn sẵn tin nhắc (các việc con chưa xong) cho người phối hợp, sửa được trước khi gửi. */
    private fun nhacPhoiHop() {
        val v = viec ?: return
        // The message is built from ban, the result of applying this task's queued actions to v,
        // not from v alone.
        val ban = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        val khach = CaiDat.khach(this)
        val noiDung = SoanTin.soan(
            ban.ten,
            TgVN.ngay(ban.han),
            ban.viecCon.filter { !it.xong }.map { it.ten },
            ban.dauMoi,
            ban.phoiHop,
            TgVN.homNay(),
            khach?.tenGoi.orEmpty(),
            khach?.donVi.orEmpty(),
            khach?.hoTen.orEmpty(),
        )
        val o = EditText(this).apply {
            setText(noiDung)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
            maxLines = 12
            textSize = 15f
        }
        val khung = LinearLayout(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(o, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        // nguoiNhan may be null, and the title then falls back to a generic recipient.
        val nguoiNhan = SoanTin.tenNguoiNhan(ban.dauMoi, ban.phoiHop, khach?.tenGoi.orEmpty(), khach?.hoTen.orEmpty())
        MaterialAlertDialogBuilder(this)
            .setTitle("Tin nh\u1eafc " + (nguoiNhan ?: "ng\u01b0\u1eddi ph\u1ed1i h\u1ee3p"))
            .setView(khung)
            .setPositiveButton("G\u1eedi Zalo") { _, _ ->
                ChiaSe.guiZalo(this, o.text.toString().trim())
            }
            .setNeutralButton("Chia s\u1ebb kh\u00e1c") { _, _ ->
                ChiaSe.chiaSe(this, o.text.toString().trim(), "G\u1eedi tin nh\u1eafc qua\u2026")
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

    // ---------- Tình trạng lệnh ở chính việc ----------

    /**
     * Hiện tình trạng lệnh của việc: lệnh đang chờ gửi (chưa có mạng) được ưu tiên hơn
     * lệnh mới nhất đã có.
     */
    private fun veLenh(v: Viec, cho: List<ThaoTac>) {
        val tv = findViewById<TextView>(R.id.tvLenh)
        val nutLam = findViewById<TextView>(R.id.btnGiaoXuLy)
        // A queued "ra_lenh" action takes priority over any saved order, so the pending message
        // shows even when an older order exists.
        val dangCho = cho.any { it.loai == "ra_lenh" }
        val lenh = lenhMoiNhat(v)

        when {
            dangCho -> {
                tv.text = "\u0110ang g\u1eedi l\u1ec7nh cho th\u01b0 k\u00fd (t\u1ef1 g\u1eedi khi c\u00f3 m\u1ea1ng)"
                tv.setTextColor(mau(R.color.dang))
                // Tapping shows nothing while the order is queued, because there is no order id to
                // open yet.
                tv.setOnClickListener(null)
                tv.isClickable = false
            }
            lenh != null -> {
                tv.text = QuyTacLenh.dongViec(lenh, TgVN.homNay())
                tv.setTextColor(GiaoDien.mauLenh(this, lenh.mau))
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_mo, 0)
                tv.compoundDrawableTintList = ColorStateList.valueOf(GiaoDien.mauLenh(this, lenh.mau))
                tv.setOnClickListener { startActivity(Intent(this, DuThaoActivity::class.java).putExtra("lenh_id", lenh.id)) }
            }
        }
        // Hidden only when there is neither a queued action nor an order.
        tv.visibility = if (dangCho || lenh != null) View.VISIBLE else View.GONE

        // Luồng bốn trạm của lệnh; trạm đang chạy (hoặc lỗi) mang theo giờ ngắn.
        val khLuong = findViewById<LinearLayout>(R.id.khLuongLenh)
        khLuong.removeAllViews()
        val luong = when {
            // A queued order shows the first station running and the other three waiting.
            dangCho -> listOf(TramTT.DANG, TramTT.CHO, TramTT.CHO, TramTT.CHO)
            lenh != null -> QuyTacGiaoDien.luongLenh(lenh.trangThai)
            else -> null
        }
        if (luong != null) {
            // The short time is only shown for a real order. A queued one gets an empty string.
            val gio = if (dangCho || lenh == null) "" else QuyTacLenh.gioNgan(lenh.lucHien, TgVN.homNay()).orEmpty()
            // This is -1 when no station is running or failed, so then no station carries the
            // time.
            val viTramDang = luong.indexOfFirst { it == TramTT.DANG || it == TramTT.LOI }
            val tenTram = listOf("Ra l\u1ec7nh", "M\u00e1y t\u00ednh so\u1ea1n", "Ch\u1edd duy\u1ec7t", "\u0110\u00e3 duy\u1ec7t")
            val iconTram = listOf(R.drawable.ic_but, R.drawable.ic_may_tinh, R.drawable.ic_cho_duyet, R.drawable.ic_duyet)
            khLuong.addView(Ve.luongTram(
                this,
                tenTram.indices.map { i -> Ve.Tram(iconTram[i], if (i == 3 && lenh?.trangThai == "da_trinh") "Đã trình" else tenTram[i], luong[i], if (i == viTramDang) gio else "") },
            ))
            khLuong.visibility = View.VISIBLE
            // The flow strip opens the order only when a real one exists and nothing is queued.
            // Otherwise the old listener is cleared.
            if (lenh != null && !dangCho) {
                khLuong.setOnClickListener { startActivity(Intent(this, DuThaoActivity::class.java).putExtra("lenh_id", lenh.id)) }
            } else khLuong.setOnClickListener(null)
        } else khLuong.visibility = View.GONE

        // The button is hidden when the task was moved elsewhere, is closed or temporary, settings
        // are not configured, or KhoLenh reports no support.
        val an = v.daChuyenSang != null || TrangThai.daKhep(v.tt) || v.laTam ||
            !CaiDat.daCauHinh(this) || KhoLenh.khongHoTro(this)
        nutLam.visibility = if (an) View.GONE else View.VISIBLE
        // While an order is queued, the button stays visible but is disabled and dimmed to half
        // opacity.
        nutLam.isEnabled = !dangCho
        nutLam.alpha = if (dangCho) .5f else 1f
    }

    /** Lệnh mới nhất giữa bản đã lưu của lệnh gắn với việc, chính lệnh đó và lệnh mới nhất trong kho. */
    private fun lenhMoiNhat(v: Viec): LenhXuLy? = QuyTacLenh.moiNhat(
        v.lenh?.let { lich -> KhoLenh.motDaLuu(this, lich.id) },
        v.lenh,
        KhoLenh.moiNhatCuaViec(this, v.ma),
    )

    /** Nếu việc đã có lệnh đang mở thì cho mở lệnh đó, nếu không thì mở hộp giao xử lý. */
    private fun giaoThuKy() {
        val v = viec ?: return
        val ban = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        // Only the newest order whose status counts as open is offered. Otherwise the assignment
        // dialog opens.
        val lenhMo = lenhMoiNhat(ban)?.takeIf { QuyTacLenh.dangMo(it.trangThai) }
        if (lenhMo != null) {
            // When true, the dialog offers sending a follow-up request as the main action and
            // opening the order as a secondary one.
            val coYeuCau = QuyTacLamTiep.hienO(lenhMo.trangThai)
            MaterialAlertDialogBuilder(this)
                .setTitle("Việc này đang có lệnh «${lenhMo.nhan}»")
                .setMessage("${lenhMo.yeuCau}\n\n" + if (coYeuCau)
                    "Gửi thêm yêu cầu — thư ký làm tiếp sau khi soạn xong lần này."
                else "Duyệt, hoặc Sửa / làm tiếp ngay trên dự thảo đó.")
                .setNegativeButton(R.string.thoi, null)
                .apply {
                    if (coYeuCau) {
                        setPositiveButton("Gửi thêm yêu cầu") { _, _ ->
                            giaoThuKyMoLenh(lenhMo, true)
                        }
                        setNeutralButton("Mở lệnh") { _, _ -> giaoThuKyMoLenh(lenhMo, false) }
                    } else setPositiveButton("Mở lệnh") { _, _ -> giaoThuKyMoLenh(lenhMo, false) }
                }
                .show()
            // Returning here keeps the assignment dialog from opening as well.
            return
        }
        HopGiaoXuLy(this) { khiCo ->
            chinhTa.nghe(khiCo = khiCo)
        }.mo(ban)
    }

    /**
     * The "hanh_dong" extra is added only for a follow-up request. A plain open carries only
     * "lenh_id".
     */
    private fun giaoThuKyMoLenh(lenh: LenhXuLy, coYeuCau: Boolean) = startActivity(
        Intent(this, DuThaoActivity::class.java).putExtra("lenh_id", lenh.id).also { intent ->
            if (coYeuCau) intent.putExtra("hanh_dong", "lam_tiep")
        })

    private fun veXuLyMayTinh(v: Viec, cho: List<ThaoTac>) {
        val nhan = findViewById<TextView>(R.id.tvXuLyMayTinh)
        val nut  = findViewById<TextView>(R.id.btnXuLyMayTinh)
        val dangCho = cho.any { it.loai == "xu_ly_tren_may_tinh" }
        val dong = when {
            dangCho -> "Đang gửi yêu cầu sang máy tính (tự gửi khi có mạng)"
            else -> v.xuLyMayTinh?.dongHien(TgVN.homNay())
        }
        nhan.text = dong.orEmpty()
        nhan.visibility = if (dong.isNullOrBlank()) View.GONE else View.VISIBLE
        val an = v.daChuyenSang != null || TrangThai.daKhep(v.tt) || v.laTam
        nut.visibility = if (an) View.GONE else View.VISIBLE
        nut.isEnabled = !dangCho
        nut.alpha = if (dangCho) .5f else 1f
        // This reads the visibility set here and in veLenh, so it must run after both have updated
        // their views.
        capNhatKhLenh()
    }

    /** Khung lệnh chỉ hiện khi có ít nhất một phần con của nó đang hiện. */
    private fun capNhatKhLenh() {
        val the = findViewById<LinearLayout>(R.id.khLenh)
        val truongCon = listOf(R.id.khLuongLenh, R.id.tvLenh, R.id.btnGiaoXuLy,
            R.id.tvXuLyMayTinh, R.id.btnXuLyMayTinh)
        // The container is hidden only when all five child views are not VISIBLE.
        the.visibility = if (truongCon.any { findViewById<View>(it).visibility == View.VISIBLE }) {
            View.VISIBLE
        } else View.GONE
    }

    /** Gửi thao tác nhờ máy tính xử lý việc đang mở. */
    private fun xuLyTrenMayTinh() {
        // Nothing is sent until the task has loaded.
        if (viec == null) return
        guiThaoTac(ThaoTac.moi(ma, "xu_ly_tren_may_tinh"))
        NhatKy.i("xu-ly-may-tinh", "nhờ máy tính xử lý việc $ma")
        Toast.makeText(this, "Đã gửi sang máy tính", Toast.LENGTH_SHORT).show()
    }

}
