package vn.elmemex.app

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class HopTrinh(
    private val activity: AppCompatActivity,
    /** Nghe giọng nói: nhận lời nhắc, trả câu đã nghe được qua khiCo. */
    private val nghe: (nhac: String, khiCo: (String) -> Unit) -> Unit,
) {

    /** Ba cách mở hộp trình:
     *  DUYET_VA_TRINH — duyệt dự thảo và trình cùng lúc; có thêm nút "Chỉ duyệt".
     *  TRINH          — chỉ trình lên iOffice.
     *  THU_LAI        — trình lại sau lần trước lỗi; hiện lỗi lần trước. */
    enum class CheDo { DUYET_VA_TRINH, TRINH, THU_LAI }

    fun mo(
        l: LenhXuLy,
        ch: CauHinhTrinh,
        cheDo: CheDo,
        san: YeuCauTrinh? = null,
        khiChiDuyet: (() -> Unit)? = null,
        /** true = lần trước chưa rõ đã tạo dự thảo chưa: hộp xác nhận nhắc kiểm trên iOffice trước. */
        canKiem: Boolean = false,
        khiTrinh: (YeuCauTrinh, tenBuoc: String) -> Unit,
    ) {
        val luaChon = ch.luaChon

        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), 0)
        }

        // Dòng đầu: số VB · tên việc, trống cả hai thì hiện yêu cầu gốc.
        box.addView(TextView(activity).apply {
            // Blank parts become null so the separator never dangles. For example, soVb "12/UBND"
            // with a blank tenViec shows just "12/UBND".
            val s = listOf(l.soVb.ifBlank { null }, l.tenViec.ifBlank { null })
                .filterNotNull().joinToString(" · ")
            text = s.ifBlank { l.yeuCau }
            textSize = 13f
            typeface = Ve.phong(context, Ve.Phong.SO)
            setTextColor(mau(R.color.muted))
            maxLines = 2
        })

        // "Thử lại": hiện lỗi của lần trình trước.
        if (cheDo == CheDo.THU_LAI && l.loi.isNotBlank()) {
            box.addView(TextView(activity).apply {
                text = "Lần trước: ${l.loi}"
                textSize = 12f
                setTextColor(mau(R.color.tre))
                setPadding(0, dp(4), 0, 0)
                maxLines = 3
            })
        }

        // Chỉ nhắc khi máy tính đang tắt, không chặn việc trình.
        KenhAWord.hienDienDaLuu(activity)?.let { cu ->
            if (!QuyTacKenh.tramTrucTuyen(cu)) {
                box.addView(TextView(activity).apply {
                    text = "Máy tính đang tắt — thư ký trình khi máy tính mở"
                    textSize = 12f
                    setTextColor(mau(R.color.dang))
                    setPadding(0, dp(4), 0, 0)
                })
            }
        }

        val radio: RadioGroup
        val txtNguoi: EditText
        val txtYKien: EditText
        // When reopening, the previously chosen step is passed in so the same option can be
        // preselected.
        val macDinh = ch.viTriMacDinh(san?.buoc)

        box.addView(nhanNho("Bước trình"))
        radio = RadioGroup(activity).apply { orientation = LinearLayout.VERTICAL }
        for ((i, b) in luaChon.withIndex()) {
            radio.addView(RadioButton(activity).apply {
                // Each button needs a real id for the RadioGroup to keep a single selection and
                // report checkedRadioButtonId.
                id = View.generateViewId()
                tag = i
                // The "(mặc định)" suffix is only shown when there is more than one choice to
                // distinguish.
                text = b.chu + if (b.ma == ch.buocMacDinh && luaChon.size > 1) "  (mặc định)" else ""
                textSize = 15f
                setTextColor(mau(R.color.ink))
                minHeight = dp(44)
                // If macDinh matches no index, no button starts checked, and layChon returns an
                // empty step unless the user picks one.
                isChecked = i == macDinh
            })
        }
        box.addView(radio)

        // Tên người nhận: lấy từ lần trước nếu có, không thì người nhận mặc định của cấu hình.
        box.addView(nhanNho("Người nhận"))
        txtNguoi = EditText(activity).apply {
            // A blank previous name falls back to the configured default. The opinion field below
            // only falls back when it is null, so a blank opinion is kept.
            setText(san?.nguoi?.takeIf { it.isNotBlank() } ?: ch.nguoiMacDinh)
            setSelection(text.length)
            hint = "Họ tên người nhận, ví dụ Nguyễn Văn An"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            maxLines = 1
            textSize = 15f
            background = ContextCompat.getDrawable(context, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setTextColor(mau(R.color.ink))
            setHintTextColor(mau(R.color.faint))
        }
        box.addView(txtNguoi, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        box.addView(TextView(activity).apply {
            text = "Thư ký chọn đúng người có tên này trên iOffice; không thấy đúng một người thì dừng, không đoán."
            textSize = 11f
            setTextColor(mau(R.color.faint))
            setPadding(0, dp(4), 0, 0)
        })

        // ── Ý kiến trình (tùy chọn) ──────────────────────────────────────────────────────────
        box.addView(nhanNho("Ý kiến trình (tuỳ chọn)"))
        txtYKien = EditText(activity).apply {
            setText(san?.yKienTrinh ?: "")
            setSelection(text.length)
            hint = "VD: kính trình anh cho ý kiến"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            maxLines = 5
            textSize = 15f
            gravity = Gravity.TOP or Gravity.START
            background = ContextCompat.getDrawable(context, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setTextColor(mau(R.color.ink))
            setHintTextColor(mau(R.color.faint))
        }
        box.addView(txtYKien, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Nói ý kiến trình: câu nghe được nối vào sau chữ đang có; ô trống thì viết hoa chữ đầu.
        val btnNoi = TextView(activity).apply {
            text = "Nói"
            textSize = 14f
            typeface = Ve.phong(context, Ve.Phong.NHAN)
            gravity = Gravity.CENTER
            minHeight = dp(44)
            bieuTuongDau(this, R.drawable.ic_mic, R.color.nhan_chu, 18)
            setTextColor(mau(R.color.tren_nut))
            background = ContextCompat.getDrawable(context, R.drawable.pill_amber)
            setPadding(dp(14), dp(8), dp(14), dp(8))
            contentDescription = "Nói ý kiến trình"
            setOnClickListener {
                nghe("Nói ý kiến trình") { cau ->
                    val co = txtYKien.text.toString().trimEnd()
                    // The spoken text is appended after the trimmed existing text with one space.
                    // For example, "Kính trình " plus "cho ý kiến" gives "Kính trình cho ý kiến".
                    // A blank field gets "Cho ý kiến".
                    val moi = if (co.isBlank()) cau.replaceFirstChar { it.uppercase() } else "$co $cau"
                    txtYKien.setText(moi)
                    txtYKien.setSelection(txtYKien.text.length)
                }
            }
        }
        box.addView(btnNoi, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(8) })

        // Lỗi kiểm tra đầu vào, chỉ hiện khi bấm trình mà thiếu.
        val lblLoi = TextView(activity).apply {
            textSize = 12f
            setTextColor(mau(R.color.tre))
            visibility = View.GONE
            setPadding(0, dp(6), 0, 0)
        }
        box.addView(lblLoi)

        box.addView(TextView(activity).apply {
            text = "Thư ký tạo dự thảo VB đi, đính kèm tệp Word, trình theo bước đã chọn. Không ký số, không phát hành, không cấp số."
            textSize = 11f
            setTextColor(mau(R.color.faint))
            setPadding(0, dp(10), 0, 0)
        })

        val (tieuDe, textNut) = when (cheDo) {
            CheDo.DUYET_VA_TRINH -> "Duyệt và trình" to "Duyệt và trình"
            CheDo.TRINH -> "Trình lên iOffice" to "Trình"
            CheDo.THU_LAI -> "Thử trình lại" to "Thử trình lại"
        }
        // The positive button gets a null listener here and is re-wired after show(). A listener
        // set through the builder would close the dialog before validation could keep it open.
        // getButton only returns the button once the dialog is shown.
        val dlg = MaterialAlertDialogBuilder(activity)
            .setTitle(tieuDe)
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton(textNut, null)
            .setNegativeButton(R.string.thoi, null)
            .apply {
                // "Chỉ duyệt" appears only in DUYET_VA_TRINH mode and only when a callback was
                // given. It closes the dialog before running the callback.
                if (cheDo == CheDo.DUYET_VA_TRINH && khiChiDuyet != null) {
                    setNeutralButton("Chỉ duyệt") { _, _ -> khiChiDuyet() }
                }
            }
            .show()

        // Nút trình không tự đóng hộp: kiểm đầu vào trước, lỗi thì hiện ngay trong hộp.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // This san shadows the parameter. It is rebuilt from the widgets on every tap, so "Xem
            // lại" reopens the dialog with what was just typed, not with the values it was opened
            // with.
            val san = layChon(radio, luaChon, txtNguoi, txtYKien)
            // Returning early leaves the dialog open with the error visible. A later valid tap
            // still reaches dismiss().
            QuyTacTrinh.kiem(san)?.let { loi ->
                lblLoi.text = loi
                lblLoi.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // The dialog closes only after the input has passed the check. The confirmation dialog
            // below then replaces it.
            dlg.dismiss()
            // If no choice has this code, the confirmation shows the raw step code instead of a
            // label.
            val tenBuoc = luaChon.firstOrNull { it.ma == san.buoc }?.chu ?: san.buoc
            // Xác nhận lần cuối trước thao tác thật trên iOffice.
            val cauXacNhan = QuyTacTrinh.cauXacNhan(san, tenBuoc)
            MaterialAlertDialogBuilder(activity)
                .setTitle(cauXacNhan)
                .setMessage(
                    (if (cheDo == CheDo.DUYET_VA_TRINH) "Dự thảo được duyệt cùng lúc.\n" else "") +
                    "Thư ký sẽ TẠO dự thảo VB đi trên iOffice và chuyển cho ${san.nguoi}. " +
                    "Đây là thao tác thật, không tự hoàn tác được." +
                    (if (canKiem) "\n\nLần trước CHƯA RÕ đã tạo dự thảo trên iOffice chưa. Chỉ trình lại khi bạn đã mở iOffice › VB đi cần xử lý và KHÔNG thấy dự thảo nào của lệnh này (tránh tạo trùng)." else "") +
                    (san.yKienTrinh.takeIf { it.isNotBlank() }?.let { "\n\nÝ kiến trình: $it" } ?: "")
                )
                .setPositiveButton(if (canKiem) "Đã kiểm — trình thật" else "Trình thật") { _, _ ->
                    khiTrinh(san, tenBuoc)
                }
                // Xem lại: mở lại hộp với lựa chọn vừa nhập.
                .setNegativeButton("Xem lại") { _, _ ->
                    mo(l, ch, cheDo, san, khiChiDuyet, canKiem, khiTrinh)
                }
                .show()
        }
    }

    /** UI -> dữ liệu: bước đã chọn (không chọn thì rỗng), tên người nhận và ý kiến đã cắt khoảng trắng. */
    private fun layChon(
        radio: RadioGroup,
        luaChon: List<BuocTrinh>,
        txtNguoi: EditText,
        txtYKien: EditText,
    ): YeuCauTrinh {
        // The tag holds the index into luaChon, not the view id. With nothing checked,
        // checkedRadioButtonId is -1, findViewById gives null and i becomes -1. getOrNull then
        // yields null, so buoc comes back empty instead of throwing.
        val i = radio.findViewById<RadioButton>(radio.checkedRadioButtonId)?.tag as? Int ?: -1
        return YeuCauTrinh(
            buoc = luaChon.getOrNull(i)?.ma.orEmpty(),
            nguoi = txtNguoi.text.toString().trim(),
            yKienTrinh = txtYKien.text.toString().trim(),
        )
    }

    private fun nhanNho(chu: String) = TextView(activity).apply {
        text = chu
        textSize = 12.5f
        typeface = Ve.phong(context, Ve.Phong.NHAN)
        setTextColor(mau(R.color.muted))
        setPadding(0, dp(12), 0, dp(4))
    }

    private fun mau(id: Int) = ContextCompat.getColor(activity, id)
    private fun dp(v: Int) = GiaoDien.dp(activity, v)
}
