package vn.elmemex.app

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hộp thoại giao thư ký xử lý, dùng chung cho ba chỗ vào: từ một việc,
 * theo số văn bản, và ra lệnh mới không gắn việc.
 */
class HopGiaoXuLy(private val a: AppCompatActivity,
                  private val nghe: ((String) -> Unit) -> Unit) {
    private fun dp(v: Int) = GiaoDien.dp(a, v)
    private fun mau(id: Int) = ContextCompat.getColor(a, id)

    /** Từ một việc cụ thể: ưu tiên văn bản có docId để hiện dòng văn bản. */
    fun mo(v: Viec, yeuCauSan: String = "", loaiSan: String? = null) {
        // Prefer the first document that has a docId so a document line can be shown; otherwise
        // take the first document. With no documents, van is null and the document line is left
        // out.
        val van = v.vbGiao.firstOrNull { !it.docId.isNullOrBlank() } ?: v.vbGiao.firstOrNull()
        // The document line falls back in steps: dongPhu for today, then the document number, then
        // "(chưa có số)".
        moHop(CauHinh("Giao thư ký xử lý", v.ten,
                dongVb = van?.let { it.dongPhu(TgVN.homNay()).ifBlank { it.so.ifBlank { "(chưa có số)" } } },
                maViecMau = v.ma, coViec = true), yeuCauSan, loaiSan) { yc, loai, mauId, maModel ->
            gui(ThaoTac.raLenh(v.ma, QuyTacLenh.docIdCuaViec(v), yc, loai,
                    model = maModel, mauId = mauId), "việc ${v.ma}", yc, loai)
        }
    }

    /** Theo SỐ văn bản: việc chưa có trên điện thoại, lệnh mang theo số văn bản. */
    fun moTheoSo(so: String, yeuCauSan: String = "", loaiSan: String? = null) {
        // This task is not on the phone yet, so the task code and docId are null and the document
        // number is sent as so instead.
        moHop(CauHinh("Giao thư ký xử lý", "Văn bản $so (chưa có việc trên điện thoại)",
                dongVb = null, maViecMau = null, coViec = true), yeuCauSan, loaiSan) { yc, loai, mauId, maModel ->
            gui(ThaoTac.raLenh(null, null, yc, loai, so = so, model = maModel,
                    mauId = mauId), "số $so", yc, loai)
        }
    }

    /** Lệnh tự do: không gắn việc, không gắn văn bản. */
    fun moMoi(yeuCauSan: String = "") {
        // coViec = false picks the hint meant for a free command and is also passed to nhomHien
        // when building the template groups.
        moHop(CauHinh("Ra lệnh mới", "Lệnh không gắn việc — thư ký làm theo yêu cầu dưới đây",
                dongVb = null, maViecMau = null, coViec = false), yeuCauSan, loaiSan = null) { yc, loai, mauId, maModel ->
            gui(ThaoTac.raLenh(null, null, yc, loai, model = maModel, mauId = mauId), "lệnh mới", yc, loai)
        }
    }

    /**
     * coViec selects the input hint and is passed to nhomHien to filter the template groups.
     * maViecMau keys the template-set cache.
     */
    private data class CauHinh(val tieuDeHop: String, val tieuDe: String, val dongVb: String?,
                               val maViecMau: String?, val coViec: Boolean)

    private fun moHop(ch: CauHinh, yeuCauSan: String, loaiSan: String?, giao: (String, String?, String?, String?) -> Unit) {
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(4))
        }
        col.addView(TextView(a).apply {
            text = ch.tieuDe; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(mau(R.color.ink)); maxLines = 3
        })
        // Dòng số văn bản — phông số.
        if (ch.dongVb != null) col.addView(TextView(a).apply {
            text = "Văn bản: " + ch.dongVb; textSize = 12f; typeface = Ve.phong(context, Ve.Phong.SO)
            setTextColor(mau(R.color.muted)); setPadding(0, dp(2), 0, 0)
        })
        // Báo máy tính đang tắt theo hiện diện đã lưu.
        val hd = KenhAWord.hienDienDaLuu(a)
        /**
         * The warning shows only when a saved presence exists and says the station is offline.
         * With no saved presence, nothing is shown.
         */
        if (hd != null && !QuyTacKenh.tramTrucTuyen(hd)) col.addView(TextView(a).apply {
            text = "Máy tính đang tắt — thư ký làm khi máy tính mở"
            textSize = 12f; setTextColor(mau(R.color.dang)); setPadding(0, dp(6), 0, 0)
        })

        // Loại kết quả: mặc định bỏ trống; bấm lại chip đang chọn thì bỏ chọn.
        var loaiChon: String? = loaiSan?.takeIf { QuyTacLenh.laLoaiHopLe(it) }
        val chipLoai = LinkedHashMap<String, TextView>()
        val loaiRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        /**
         * Repaint every chip, because choosing one type must clear the check mark on the previous
         * one.
         */
        fun veLoai() { chipLoai.forEach { (m, tv) -> datChip(tv, m == loaiChon) } }
        QuyTacLenh.LOAI_KET_QUA.forEach { (ma, nhan) ->
            val c = chip(nhan) { loaiChon = if (loaiChon == ma) null else ma; veLoai() }
            chipLoai[ma] = c; loaiRow.addView(c, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
        }

        val yc = EditText(a).apply {
            setText(yeuCauSan)
            setSelection(text.length)
            hint = if (ch.coViec) "VD: soạn công văn trả lời"
                   else "VD: soạn công văn gửi các đơn vị về…"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3; maxLines = 8; textSize = 15f
            background = ContextCompat.getDrawable(a, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            gravity = Gravity.START or Gravity.TOP
            setTextColor(mau(R.color.ink)); setHintTextColor(mau(R.color.faint))
        }
        val loi = TextView(a).apply { textSize = 12f; setTextColor(mau(R.color.tre)); visibility = View.GONE; setPadding(0, dp(4), 0, 0) }
        // ── Câu lệnh mẫu: hàng chip nhóm, rồi hàng câu của nhóm đang chọn. ──
        col.addView(nhanNho("Câu lệnh mẫu — chạm để điền, sửa lại cho đúng việc"))
        var nhomChon: String? = null
        var idMauChon: String? = null
        // Hộp đã đóng thì các lần tải xong muộn không vẽ lại nữa.
        var dongHop = false
        val nhomRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        val lenhRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        val cuonLenh = cuonNgang(lenhRow)
        val nhanHint = TextView(a).apply {
            text = "Nhấn giữ một câu của bạn để xóa"; textSize = 11.5f
            setTextColor(mau(R.color.faint)); visibility = View.GONE; setPadding(0, dp(2), 0, 0)
        }
        col.addView(cuonNgang(nhomRow))
        cuonLenh.setPadding(0, dp(6), 0, 0)
        col.addView(cuonLenh); col.addView(nhanHint)
        /**
         * Show the cached set at once. A refresh runs at the end of moHop if the cache has expired.
         */
        var boMau: BoMau = KhoMauLenh.ngay(a, ch.maViecMau)
        val ctx = a.applicationContext
        // Tải bộ mẫu mới ở nền; chỉ áp dụng khi hộp còn mở.
        fun taiLai(ep: Boolean, sau: () -> Unit) {
            a.lifecycleScope.launch {
                val moi = withContext(Dispatchers.IO) { KhoMauLenh.tai(ctx, ch.maViecMau, ep) }
                // The dialog may have been dismissed while IO ran. Skip both the assignment and
                // the redraw in that case.
                if (dongHop) return@launch
                boMau = moi
                sau()
            }
        }
        fun veMau() {
            val nhoms = dsNhom(boMau, ch, ctx)
            // If the selected group has disappeared, for example after its last template was
            // deleted, fall back to the first group. With no groups at all, the selection becomes
            // null.
            if (nhoms.none { it.ten == nhomChon }) nhomChon = nhoms.firstOrNull()?.ten
            nhomRow.removeAllViews(); lenhRow.removeAllViews()
            nhoms.forEach { nhom ->
                val daChon = nhom.ten == nhomChon
                // Only the user's own group shows its size, e.g. "Câu lệnh của tôi · 3".
                val nhan = nhom.ten + if (nhom.cuaToi) " · ${nhom.mau.size}" else ""
                // Group chips use danhDau = false so no "✓ " is added to their labels.
                nhomRow.addView(chipNhom(nhan) { nhomChon = nhom.ten; veMau() }.also { datChip(it, daChon, danhDau = false) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
            }
            val nhomDangChon = nhoms.firstOrNull { it.ten == nhomChon }
            // Mọi câu của mọi nhóm, để dienVao nhận ra câu mẫu đã có trong ô.
            val cacCauMau = nhoms.flatMap { it.mau }.map { it.cau }
            nhomDangChon?.mau.orEmpty().forEach { mau ->
                val nhan = mau.nhan + if (mau.chiTrenMay) " · máy này" else ""
                val cot = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) }
                val tv = chip(nhan) {
                    val soan = QuyTacMauLenh.dienVao(yc.text.toString(), mau, cacCauMau)
                    yc.setText(soan.chu); yc.requestFocus()
                    // Clamp the selection offsets from dienVao to the new text length.
                    // setSelection throws on an offset past the end.
                    yc.setSelection(soan.chonTu.coerceIn(0, yc.text.length), soan.chonDen.coerceIn(0, yc.text.length))
                    loaiChon = QuyTacMauLenh.loaiKhiChon(mau); veLoai()
                    // Mẫu chỉ có trên máy này thì không gửi mã mẫu đi.
                    idMauChon = if (mau.chiTrenMay) null else mau.id
                    loi.visibility = View.GONE
                }
                // Returning true consumes the long press, so the chip's click handler does not
                // also fill the template in.
                if (mau.cuaToi) tv.setOnLongClickListener {
                    MaterialAlertDialogBuilder(a).setTitle("Xóa câu lệnh của bạn?")
                        .setMessage("«${mau.nhan}»\n\n${mau.cau.take(300)}")
                        .setPositiveButton("Xóa") { _, _ ->
                            a.lifecycleScope.launch {
                                // null = OK, khác null = lỗi.
                                val loiXoa = withContext(Dispatchers.IO) { KhoMauLenh.xoa(ctx, mau) }
                                // A non-null result is the error text. Stop here so the templates
                                // already drawn stay unchanged.
                                if (loiXoa != null) { Toast.makeText(ctx, "Chưa xóa được: $loiXoa", Toast.LENGTH_LONG).show(); return@launch }
                                if (dongHop) return@launch
                                // Device-only templates need no reload, since dsNhom rereads
                                // them. Others force a fresh load of the set before redrawing.
                                if (mau.chiTrenMay) veMau() else taiLai(ep = true) { veMau() }
                            }
                        }
                        .setNegativeButton(R.string.thoi, null).show(); true
                }
                lenhRow.addView(tv, cot)
            }
            // The delete hint applies only to the user's own templates, so show it only when that
            // group is selected.
            nhanHint.visibility = if (nhomDangChon?.cuaToi == true) View.VISIBLE else View.GONE
            cuonLenh.visibility = if (nhomDangChon != null) View.VISIBLE else View.GONE
        }
        veMau()
        col.addView(nhanNho("Yêu cầu")); col.addView(yc, LinearLayout.LayoutParams(-1, -2)); col.addView(loi)
        // Hàng chip dưới ô yêu cầu: nói để điền, và lưu câu vừa viết.
        val hangChip = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        hangChip.addView(chip("Nói", chinh = true) { nghe { cauNoi ->
            val hien = yc.text.toString().trimEnd()
            // Text spoken into an empty field gets a capital first letter. Otherwise it is
            // appended after a single space, with trailing whitespace trimmed first.
            yc.setText(if (hien.isBlank()) cauNoi.replaceFirstChar { it.uppercase(Locale.ROOT) } else "$hien $cauNoi")
            yc.setSelection(yc.text.length)
            if (loaiChon == null) // chưa chọn loại thì đoán theo câu vừa nói
                QuyTacLenh.doanLoai(yc.text.toString()).takeIf { it.isNotBlank() }
                    ?.let { loaiChon = it; veLoai() }
        } }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) })
        hangChip.addView(chip("☆ Lưu câu này") {
            val noi = yc.text.toString().trim()
            // soDaCo is the current number of the user's own templates, or 0 when that group is
            // absent. kiemLuu checks the new template against it.
            val soDaCo = dsNhom(boMau, ch, ctx).firstOrNull { it.cuaToi }?.mau?.size ?: 0
            // Check the sentence itself before asking for a name. "?" stands in when nhanTuCau
            // yields a blank label, and the real name is checked again in hoiTenVaLuu.
            val loiNhan = QuyTacMauLenh.kiemLuu(QuyTacMauLenh.nhanTuCau(noi).ifBlank { "?" }, noi, soDaCo)
            if (loiNhan != null) { loi.text = loiNhan; loi.visibility = View.VISIBLE }
            else { loi.visibility = View.GONE
                hoiTenVaLuu(noi, loaiChon, soDaCo) { ok ->
                    nhomChon = QuyTacMauLenh.NHOM_CUA_TOI
                    // Switch to the user's group so the saved template is visible. Saved on this
                    // device: redraw only if the dialog is still open. Saved on the server: force a
                    // reload, which performs its own open check.
                    if (ok) { if (!dongHop) veMau() } else taiLai(ep = true) { veMau() } } }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        col.addView(cuonNgang(hangChip).apply { setPadding(0, dp(8), 0, 0) })

        // Loại kết quả — chip cuộn ngang.
        col.addView(nhanNho("Loại kết quả (tuỳ chọn)"))
        col.addView(cuonNgang(loaiRow))
        veLoai()

        // Tùy chọn mô hình, gập sẵn.
        var dsMoHinh = KhoMoHinh.daLuu(ctx)
        var maMoHinhChon: String? = null
        val nutTuyChon = TextView(a).apply {
            textSize = 13f; typeface = Ve.phong(context, Ve.Phong.NHAN)
            setTextColor(mau(R.color.nhan_chu)); minHeight = dp(40); gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, 0)
        }
        val moHinhBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        fun veTuyChonChu() {
            // The arrow shows whether the box is expanded. The model suffix appears only when the
            // chosen model differs from dangDung.
            nutTuyChon.text = (if (moHinhBox.visibility == View.VISIBLE) "Tùy chọn ⌄" else "Tùy chọn ›") +
                (maMoHinhChon?.takeIf { it != dsMoHinh?.dangDung }?.let {
                    "  · mô hình: ${QuyTacMoHinh.nhan(it, dsMoHinh)}" } ?: "")
        }
        /**
         * When nothing has been chosen yet, the radio list preselects dangDung.
         */
        fun veTuyChon() { val ds = dsMoHinh; val sel = maMoHinhChon ?: ds?.dangDung
            // Chưa có danh sách mô hình hoặc không hỗ trợ thì giấu nút.
            nutTuyChon.visibility = if (ds != null && !KhoMoHinh.chuaHoTro(ctx)) View.VISIBLE else View.GONE
            veTuyChonChu()
            moHinhBox.removeAllViews()
            // Stop after clearing the box, so it stays empty until the list arrives.
            if (ds == null) return
            moHinhBox.addView(TextView(a).apply {
                text = "Mô hình cho lệnh này"; textSize = 12.5f
                setTextColor(mau(R.color.muted)); setPadding(0, dp(4), 0, dp(2))
            })
            moHinhBox.addView(RadioGroup(a).apply {
                ds.ds.forEach { m -> addView(RadioButton(a).apply {
                    // RadioGroup tracks the checked button by view id, so each button needs a
                    // unique id. The tag carries the model id, which is read back in the change
                    // listener.
                    id = View.generateViewId(); tag = m.id; textSize = 14f
                    text = m.nhan + (if (m.id == ds.dangDung) " (của tôi)" else "") +
                        (if (m.moTa.isBlank()) "" else "\n" + m.moTa)
                    isChecked = m.id == sel
                }) }
                setOnCheckedChangeListener { g, idChon ->
                    maMoHinhChon = g.findViewById<View>(idChon)?.tag as? String
                    veTuyChonChu() }
            })
        }
        nutTuyChon.setOnClickListener {
            moHinhBox.visibility = if (moHinhBox.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            veTuyChon() }
        col.addView(nutTuyChon); col.addView(moHinhBox)
        veTuyChon()
        // Chưa có danh sách mô hình đã lưu thì tự tải lần đầu.
        if (dsMoHinh == null && !KhoMoHinh.chuaHoTro(ctx)) a.lifecycleScope.launch {
            // A null result leaves dsMoHinh unchanged. The redraw happens only while the dialog is
            // open.
            withContext(Dispatchers.IO) { KhoMoHinh.tai(ctx) }?.let {
                dsMoHinh = it; if (!dongHop) veTuyChon() } }

        val cuon = ScrollView(a).apply { addView(col) }
        val hop = MaterialAlertDialogBuilder(a).setTitle(ch.tieuDeHop).setView(cuon)
            .setPositiveButton("Giao việc", null) // null: gắn bấm sau khi mở để giữ hộp khi yêu cầu lỗi
            .setNegativeButton(R.string.thoi, null)
            .setOnDismissListener { dongHop = true }.show()
        /**
         * getButton is non-null only after show(). A listener attached here replaces the default
         * one, so the dialog does not dismiss on its own and stays open when validation fails.
         */
        hop.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val noi = yc.text.toString().trim()
            val loiYc = QuyTacLenh.kiemYeuCau(noi)
            if (loiYc != null) { loi.text = loiYc; loi.visibility = View.VISIBLE; return@setOnClickListener }
            hop.dismiss()
            // Type falls back from the chosen type to the guess from the text. A blank guess
            // becomes null.
            giao(noi, loaiChon ?: QuyTacLenh.doanLoai(noi).takeIf { it.isNotBlank() }, idMauChon,
                QuyTacMoHinh.modelChoLenh(maMoHinhChon, dsMoHinh))
        }

        // Bộ mẫu đã hết hạn thì tải lại ở nền.
        if (!KhoMauLenh.conHan(ctx, ch.maViecMau)) taiLai(ep = false) { veMau() }
    }

    private fun dsNhom(boMau: BoMau, ch: CauHinh, ctx: Context) =
        QuyTacMauLenh.nhomHien(boMau, ch.coViec, KhoMauLenh.cuaToiTrenMay(ctx))

    /** Hỏi tên ngắn cho câu rồi lưu vào "Câu lệnh của tôi"; xong(true) khi lưu được. */
    private fun hoiTenVaLuu(cau: String, loai: String?, soDaCo: Int, xong: (Boolean) -> Unit) {
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), 0)
        }
        col.addView(TextView(a).apply {
            // The preview is capped at 240 characters, with "…" marking the cut.
            text = cau.take(240) + (if (cau.length > 240) "…" else "")
            textSize = 12.5f; setTextColor(mau(R.color.muted)); maxLines = 5
        })
        col.addView(nhanNho("Tên ngắn trên chip (≤ 40 ký tự)"))
        val ten = EditText(a).apply {
            setText(QuyTacMauLenh.nhanTuCau(cau))
            setSelection(text.length)
            setSingleLine(true)
            textSize = 15f
            // LengthFilter enforces the 40-character limit stated in the label above.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(QuyTacMauLenh.NHAN_TOI_DA))
            background = ContextCompat.getDrawable(a, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setTextColor(mau(R.color.ink))
        }
        col.addView(ten, LinearLayout.LayoutParams(-1, -2))
        val loi = TextView(a).apply { textSize = 12f; setTextColor(mau(R.color.tre)); visibility = View.GONE; setPadding(0, dp(4), 0, 0) }
        col.addView(loi)
        val hop = MaterialAlertDialogBuilder(a).setTitle("Lưu vào Câu lệnh của tôi")
            .setView(col).setPositiveButton("Lưu", null)
            .setNegativeButton(R.string.thoi, null).show()
        hop.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val nhan = ten.text.toString().trim()
            // Recheck using the name actually entered, which may differ from the suggested one.
            val loiLuu = QuyTacMauLenh.kiemLuu(nhan, cau, soDaCo)
            if (loiLuu != null) { loi.text = loiLuu; loi.visibility = View.VISIBLE; return@setOnClickListener }
            hop.dismiss()
            val ctx = a.applicationContext
            // luuCauLenh báo kết quả; xong(true) = chỉ lưu trên máy, false = đã lưu lên máy chủ.
            a.lifecycleScope.launch { luuCauLenh(ctx, xong, nhan, cau, loai) }
        }
    }

    private fun gui(t: ThaoTac, moTa: String, yeuCau: String, loai: String?) {
        val ctx = a.applicationContext
        // lifecycleScope ties the send to the activity, so it is cancelled if the activity is
        // destroyed.
        a.lifecycleScope.launch {
            guiGiaoThuKy(moTa, yeuCau, loai, ctx, t)
        }
    }

    private fun nhanNho(chu: String) = TextView(a).apply {
        text = chu; textSize = 12.5f
        typeface = Ve.phong(context, Ve.Phong.NHAN)
        setTextColor(mau(R.color.muted)); setPadding(0, dp(12), 0, dp(4))
    }

    private fun cuonNgang(v: View) = HorizontalScrollView(a).apply {
        isHorizontalScrollBarEnabled = false
        addView(v)
    }

    private fun chip(chu: String, chinh: Boolean = false, bam: () -> Unit) = TextView(a).apply {
        text = chu; textSize = 13f; setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER; minHeight = dp(38)
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setTextColor(mau(if (chinh) R.color.tren_nut else R.color.nhan_chu))
        background = ContextCompat.getDrawable(a, if (chinh) R.drawable.pill_amber else R.drawable.pill_outline)
        setOnClickListener { bam() }
    }

    private fun chipNhom(chu: String, bam: () -> Unit) = chip(chu, bam = bam).apply {
        textSize = 12f; minHeight = dp(34)
    }

    /** Tô chip theo trạng thái chọn; danhDau thì thêm/bỏ dấu "✓ " ở đầu chữ. */
    private fun datChip(tv: TextView, chon: Boolean, danhDau: Boolean = true) {
        tv.setTextColor(mau(if (chon) R.color.tren_nut else R.color.nhan_chu))
        tv.background = ContextCompat.getDrawable(a, if (chon) R.drawable.pill_amber else R.drawable.pill_outline)
        if (danhDau) {
            // Strip any existing mark first so repeated calls never stack "✓ ✓ ".
            val s = tv.text.toString().removePrefix("✓ ")
            tv.text = if (chon) "✓ $s" else s
        }
    }
}
