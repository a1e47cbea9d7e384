package vn.elmemex.app

import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class ViecActivity : AppCompatActivity() {

    private lateinit var dsVbGiao: LinearLayout
    /**
     * Keyed by docId. A missing entry means no summary and no file detail yet.
     */
    private val chiTietVb = HashMap<String, ChiTietVb>()

    private fun mau(i: Int) = ContextCompat.getColor(this, i)

    private fun chu(s: CharSequence, co: Float, mauId: Int, dam: Boolean = false, chon: Boolean = false, tren: Int = 0) =
        TextView(this).apply {
            text = s; textSize = co; setTextColor(mau(mauId)); setPadding(0, dp(tren), 0, 0)
            if (dam) setTypeface(typeface, android.graphics.Typeface.BOLD)
            if (chon) setTextIsSelectable(true)
        }

    private fun dongXuLyDen(s: String): TextView =
        chu("$s", 13f, R.color.xong, chon = true).apply {
            bieuTuongDau(this, R.drawable.ic_xong, R.color.xong, 16)
            compoundDrawablePadding = dp(6)
            gravity = Gravity.CENTER_VERTICAL
            contentDescription = "Đã xử lý trên iOffice: $s"
        }

private fun veChiDaoTienTrinh(v: Viec) {
        val vaiTro = findViewById<TextView>(R.id.tvVaiTroTuDong)
        // Hidden when there is no auto-assigned role. The "iOffice:" prefix is stripped before
        // display.
        vaiTro.text = v.vaiTroTuDong?.removePrefix("iOffice:")?.trim()?.let { "Vai trò theo iOffice: $it" }.orEmpty()
        vaiTro.visibility = if (v.vaiTroTuDong.isNullOrBlank()) View.GONE else View.VISIBLE
        val khChiDao = findViewById<LinearLayout>(R.id.khChiDao)
        // Cleared first so redrawing the same screen does not duplicate rows.
        khChiDao.removeAllViews()
        khChiDao.visibility = if (v.chiDao.isEmpty()) View.GONE else View.VISIBLE
        if (v.chiDao.isNotEmpty()) {
            khChiDao.addView(chu("Chỉ đạo", 13.5f, R.color.nhan_chu).apply {
                typeface = Ve.phong(this@ViecActivity, Ve.Phong.NHAN)
                bieuTuongDau(this, R.drawable.ic_nguoi, R.color.nhan_chu, 16)
            })
            // The first entry sits 4dp under the heading and later ones 8dp apart.
            v.chiDao.forEachIndexed { idx, dao ->
                khChiDao.addView(chu(
                    SpannableStringBuilder("${listOf(dao.nguoi, dao.ngayNgan).filter { it.isNotBlank() }.joinToString(" · ")}").apply {
                        // The bold span is set before the append below, so it covers only the name
                        // and date part, not the opinion or action.
                        setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, length, 0)
                        // An opinion takes precedence; the action is shown only when the opinion
                        // is blank.
                        if (dao.yKien.isNotBlank()) append(": ${dao.yKien}") else if (dao.thaoTac.isNotBlank()) append(" · ${dao.thaoTac}")
                    }, 14f, R.color.ink, chon = true, tren = if (idx == 0) 4 else 8
                ))
                // Chuyển tiếp lưu ở `chuyenToi`, đồng xử lý lưu ở `dongXuLy`.
                val chiDoPhu = listOf(
                    dao.chuyenToi.takeIf { it.isNotBlank() }?.let { "Giao: ${TienTrinh.rutGonTen(it)}" },
                    dao.dongXuLy.takeIf { it.isNotBlank() }?.let {
                        "Đồng xử lý: ${it.split('.', ';').map { s -> s.trim() }.filter { s -> s.isNotBlank() }.joinToString(", ")}"
                    },
                    dao.so.takeIf { it.isNotBlank() },
                ).filterNotNull().joinToString(" · ")
                if (chiDoPhu.isNotBlank()) khChiDao.addView(chu(chiDoPhu, 12f, R.color.muted, chon = true, tren = 2))
            }
        }
        val khTt = findViewById<View>(R.id.khTienTrinh)
        val dsTt = findViewById<LinearLayout>(R.id.dsTienTrinh)
        dsTt.removeAllViews()
        val tt = v.tienTrinh
        khTt.visibility = if (tt == null) View.GONE else View.VISIBLE
        if (tt != null) {
            // State 1 and 2 get their own colour and icon. Any other value uses the default label
            // style.
            tt.nhanNgan()?.let { (nhan, trang) ->
                val nhanMau = when (trang) {
                    1 -> R.color.dang
                    2 -> R.color.tre
                    else -> R.color.nhan_chu
                }
                dsTt.addView(TextView(this).apply {
                    textSize = 12f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding(dp(9), dp(3), dp(9), dp(3))
                    GiaoDien.datNhan(this, QuyTacGiaoDien.boKyHieu(nhan), mau(nhanMau))
                    bieuTuongDau(this, when (trang) {
                        1 -> R.drawable.ic_cho_duyet
                        2 -> R.drawable.ic_tra_lai
                        else -> R.drawable.ic_but
                    }, nhanMau, 14)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(6) })
            }
            if (tt.nhan.isNotBlank()) dsTt.addView(chu(tt.nhan, 14f, R.color.ink, chon = true, tren = 6))
            dongTt(dsTt, "Dự thảo", tt.duThao)
            dongTt(dsTt, if (tt.choDuyet) "Chờ duyệt" else "Đang ở", tt.dangO)
            dongTt(dsTt, "Thao tác cuối", listOf(tt.thaoTacCuoi, tt.nguoiCuoi).filter { it.isNotBlank() }.joinToString(" · "))
            dongTt(dsTt, "Lúc", tt.luc)
            dongTt(dsTt, "Ý kiến", tt.yKien)
        }
    }

    private fun dongTt(cha: LinearLayout, ten: String, giaTri: String) {
        // Blank values produce no row at all, label included.
        if (giaTri.isBlank()) return
        // The muted colour is applied before the value is appended, so only the label is greyed.
        cha.addView(chu(SpannableStringBuilder("$ten: ").apply {
            setSpan(ForegroundColorSpan(mau(R.color.muted)), 0, length, 0); append(giaTri)
        }, 13f, R.color.ink, chon = true, tren = 4))
    }

    private fun themVbGiao(vb: VbGiao, xuLyDen: List<XuLyDen> = emptyList()) {
        val phan = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(12), 0, dp(4))
            // A divider is added only before the second and later sections. dsVbGiao must be
            // initialised before this runs.
            if (dsVbGiao.childCount > 0) addView(View(context).apply { setBackgroundColor(mau(R.color.line)) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).also { it.bottomMargin = dp(12) })
        }
        val nhan = Ve.hang(this)
        nhan.gravity = Gravity.TOP
        nhan.addView(Ve.vongBuoc(this, R.drawable.ic_tai_lieu, TramTT.DANG, 36).apply {
            background = Ve.tron(Ve.mo(mau(R.color.nhan_chu), 36))
            // The icon is decorative, so it is hidden from accessibility services.
            imageTintList = ColorStateList.valueOf(mau(R.color.nhan_chu)); contentDescription = null; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        val cot = Ve.cot(this).apply {
            addView(Ve.chu(this@ViecActivity, vb.so.ifBlank { "(chưa có số)" }, 15f,
                R.color.ink, Ve.Phong.SO).apply { setTextIsSelectable(true) })
            val dong = listOf(vb.coQuan.ifBlank { null },
                QuyTacGiaoDien.nhanNgayVb(vb.ngayVb, vb.ngayDen, TgVN.homNay()),
                TgVN.ngay(vb.han)?.let { "hạn ${TgVN.ngayNgan(it)}" },
                vb.khan.ifBlank { null }?.takeUnless { it == "Thường" })
                .filterNotNull()
            if (dong.isNotEmpty()) addView(Ve.chu(this@ViecActivity, dong.joinToString(" · "), 13f, R.color.muted),
                Ve.lp(this@ViecActivity, top = 1))
        }
        nhan.addView(cot, Ve.lp(this, 0, LinearLayout.LayoutParams.WRAP_CONTENT, left = 12, weight = 1f))
        phan.addView(nhan)
        if (vb.ty.isNotBlank()) phan.addView(chu(vb.ty, 14.5f, R.color.ink, chon = true, tren = 8))
        xuLyDen.forEach { phan.addView(dongXuLyDen(it.dongHien), Ve.lp(this@ViecActivity, top = 6)) }
        // Chưa có tóm tắt thì hiện dòng chờ.
        vb.docId?.let { chiTietVb[it]?.tomTat }?.let { veTomTat(phan, it) } ?: vb.docId?.let {
            phan.addView(chu("Thư ký đang đọc văn bản…", 13.5f, R.color.faint, tren = 8).apply {
                bieuTuongDau(this, R.drawable.ic_dong_ho, R.color.faint, 16)
            })
        }
        phan.addView(taoNutNghe(vb, vb.docId?.let { chiTietVb[it] }), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(10) })
        vb.docId?.let { docId ->
            val tep = chiTietVb[docId]?.tep.orEmpty()
            // Only when more than one file is known in detail is each one listed as its own row
            // that opens that file.
            if (tep.size > 1) {
                phan.addView(chu("Tệp văn bản · ${tep.size}", 13f, R.color.muted, tren = 12).apply {
                    typeface = Ve.phong(this@ViecActivity, Ve.Phong.NHAN)
                })
                tep.forEach { t ->
                    phan.addView(dongTep(t.ten, QuyTacNgheVb.dongPhuTep(t), chamDuoc = true) { moTep(vb, t) })
                }
            } else {
                // If exactly one file is known in detail, the count is 1. With no detail loaded,
                // it falls back to vb.soTep, so tep empty and vb.soTep = 3 gives the button "Văn
                // bản gốc · 3 tệp".
                val soTep = tep.size.takeIf { it == 1 } ?: vb.soTep
                if (soTep > 0) {
                    val nhan = "Văn bản gốc" + if (soTep > 1) " · $soTep tệp" else ""
                    phan.addView(Ve.nut(this, nhan, filled = false, mo = 48) { xemVanBanGoc(vb) }.apply {
                        bieuTuongDau(this, R.drawable.ic_tai_lieu, R.color.ink, 18)
                        setPadding(dp(16), dp(6), dp(16), dp(6))
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(10) })
                }
            }
            // External files are listed but cannot be tapped. The subtitle joins size and reason
            // and drops whichever is blank.
            chiTietVb[docId]?.tepNgoai.orEmpty().forEach { t ->
                phan.addView(dongTep(t.ten, listOf(QuyTacNgheVb.dungLuong(t.kichThuoc), t.lyDo)
                    .filter { it.isNotBlank() }.joinToString(" · "), chamDuoc = false, bam = null))
            }
        }
        dsVbGiao.addView(phan)
    }

}
