package vn.elmemex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider

class ViecActivity : AppCompatActivity() {

    /**
     * This must be set before capNhatTienDo runs, or reading it throws.
     */
    private lateinit var ma: String
    private var viec: Viec? = null
    private val chinhTa = ChinhTa(this)

    private fun capNhatTienDo() {
        val goc = viec ?: return
        // The dialog starts from goc with the stored operations for this task applied, not from
        // goc alone.
        val v = KhoThaoTac.apDung(goc, KhoThaoTac.cuaViec(this, ma))
        // When the rule refuses, the method returns without showing anything.
        if (!QuyTacTienDo.moDuoc(v)) return
        val pad = dp(2)

        val box = Ve.cot(this).apply { setPadding(dp(20), pad, dp(20), dp(4)) }
        box.addView(
            Ve.chu(this, v.ten, 14.5f, R.color.ink, Ve.Phong.THAN_DAM, soDong = 2)
        )
        val con = QuyTacTienDo.viecConTinh(v)
        val hien = listOf(
            GiaoDien.nhanTrangThai(v),
            if (con.isNotEmpty())
                "${con.count { it.xong }}/${con.size} việc con"
            else "${v.tienDo}%"
        ).joinToString(" · ")
        // "Hiện:" — dòng chỉ đọc, cho biết trạng thái và tiến độ hiện tại
        box.addView(
            Ve.chu(this, "Hiện: $hien", 13f, R.color.muted),
            Ve.lp(this, top = 2)
        )

        var tt = QuyTacTienDo.ttBanDau(v)
        // This becomes true once a status button is tapped. After that, dragging the slider no
        // longer overrides the chosen status.
        var daNgTuChon = false
        var tienDo = QuyTacTienDo.tienDoBanDau(v)

        val inG = EditText(this)
        var defG: Button? = null

        box.addView(nhanNho("Trạng thái"))
        val propTt = QuyTacTienDo.luaChonTt(v)
        // Việc đã Xong thì xếp các nút thành cột, còn lại xếp thành hàng.
        val laXong = v.tt == "Xong"
        val xep = if (laXong) Ve.cot(this) else Ve.hang(this)
        val rowTt = ArrayList<Pair<MaterialButton, String>>()
        propTt.forEachIndexed { i, (gtrTt, nhanTt) ->
            val b = Ve.nut(this, nhanTt, false, cao = 44) {
                // The status is set and marked as picked by hand before repainting, so Save is
                // re-evaluated against the new value.
                tt = gtrTt; daNgTuChon = true; veTt(rowTt, tt); capNhatLuu(defG, v, tt, tienDo, inG)
            }.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
            }
            rowTt.add(b to gtrTt)
            xep.addView(
                b,
                if (laXong) Ve.lp(
                    this, top = if (i > 0) 6 else 0
                ) else Ve.lp(
                    this, 0, -2, ngangNho = if (i > 0) 8 else 0, trong = 1f
                )
            )
        }
        box.addView(xep)
        veTt(rowTt, tt)

        val quaHan = QuyTacTienDo.ghiChuQuaHan(v, TgVN.homNay())
        if (quaHan != null) {
            // chữ đỏ kèm biểu tượng quá hạn
            box.addView(
                Ve.chu(this, quaHan, 12.5f, R.color.tre).also {
                    it.bieuTuongDau(R.drawable.ic_qua_han, R.color.tre, 14)
                    it.compoundDrawablePadding = dp(4)
                },
                Ve.lp(this, top = 6)
            )
        }

        // With subtasks there is no slider, so tienDo keeps its initial value and progress changes
        // only through the subtasks.
        if (QuyTacTienDo.coViecCon(v)) {
            box.addView(nhanNho("Tiến độ"))
            box.addView(Ve.chu(this, QuyTacTienDo.dongViecCon(v), 14f, R.color.ink))
            box.addView(
                Ve.chu(this, "Chạm từng việc con trong khối Việc con để đánh dấu — tiến độ tự đổi.", 12.5f, R.color.muted),
                Ve.lp(this, top = 2)
            )
        } else {
            val hang = Ve.hang(this)
            hang.addView(nhanNho("Tiến độ"), Ve.lp(this, 0, -2, trong = 1f))
            val nhanSo = Ve.chu(this, "$tienDo%", 17f, R.color.nhan_chu, Ve.Phong.SO)
            hang.addView(nhanSo, Ve.lp(this, -2, -2))
            box.addView(hang)
            val nut = ContextCompat.getColor(this, R.color.nut)
            box.addView(
                Slider(this).apply {
                    // The slider starts at the initial progress value, which must lie within 0..90
                    // and be a multiple of 10, or the Slider rejects it.
                    valueFrom = 0f; valueTo = 90f; stepSize = 10f; value = tienDo.toFloat()
                    setLabelFormatter { "${it.toInt()}%" }
                    // tô thanh trượt theo màu nút
                    trackActiveTintList = ColorStateList.valueOf(nut)
                    trackInactiveTintList = ColorStateList.valueOf(mau(R.color.cho_nen))
                    thumbTintList = ColorStateList.valueOf(nut)
                    haloTintList = ColorStateList.valueOf(Ve.mo(nut, 51))
                    tickActiveTintList = ColorStateList.valueOf(mau(R.color.tren_nut))
                    tickInactiveTintList = ColorStateList.valueOf(mau(R.color.muted))
                    contentDescription = "Tiến độ phần trăm, bước 10"
                    addOnChangeListener { _, gtr, _ ->
                        tienDo = gtr.toInt()
                        nhanSo.text = "$tienDo%"
                        // Chưa tự chọn trạng thái thì trạng thái đi theo mức kéo
                        if (!daNgTuChon) { tt = QuyTacTienDo.ttTuKeo(v, tienDo); veTt(rowTt, tt) }
                        capNhatLuu(defG, v, tt, tienDo, inG)
                    }
                },
                Ve.lp(this, top = 0)
            )
        }

        box.addView(nhanNho("Ghi tiến độ (tùy chọn)"))
        inG.apply {
            hint = "VD: đã xin ý kiến phòng GDTrH, chờ số liệu"
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            maxLines = 5
            textSize = 15f
            filters = arrayOf(InputFilter.LengthFilter(500))
            background = ContextCompat.getDrawable(this@ViecActivity, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            gravity = Gravity.TOP or Gravity.START
            setTextColor(mau(R.color.ink))
            setHintTextColor(mau(R.color.faint))
        }
        box.addView(
            inG,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        val hangGio = Ve.hang(this)
        val nutNoi = Ve.nut(
            this,
            "Nói",
            false, R.drawable.ic_mic, 44
        ) {
            // Nối câu nói vào cuối ghi chú; ghi chú trống thì viết hoa chữ đầu.
            chinhTa.nghe("Nói tiến độ") { cau ->
                val cu = inG.text.toString().trimEnd()
                val goc = if (cu.isBlank()) {
                    cau.replaceFirstChar { it.uppercase() }
                } else "$cu $cau"
                // take(500) keeps the joined text within the same 500-character cap as the field's
                // filter.
                inG.setText(goc.take(500))
                // The cursor moves to the end so that further typing continues after the spoken
                // text.
                inG.setSelection(inG.text.length)
            }
        }
        nutNoi.contentDescription = "Nói để ghi tiến độ"
        hangGio.addView(nutNoi, Ve.lp(this, -2, -2))
        // This zero-width spacer with weight 1 pushes the counter to the right edge.
        hangGio.addView(View(this), Ve.lp(this, 0, 1, trong = 1f))
        // The field is still empty here, so the counter starts at zero, and the watcher keeps it
        // in step.
        val demG = Ve.chu(this, "0/500", 12f, R.color.faint, Ve.Phong.SO)
        hangGio.addView(demG, Ve.lp(this, -2, -2))
        box.addView(hangGio, Ve.lp(this, top = 8))
        // Gõ ghi chú thì cập nhật bộ đếm ký tự và trạng thái nút "Lưu"
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as zero characters.
                demG.text = "${s?.length ?: 0}/500"
                // A text edit alone can enable Save, even when status and progress are unchanged.
                capNhatLuu(defG, v, tt, tienDo, inG)
            }
        }
        inG.addTextChangedListener(watcher)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Cập nhật tiến độ")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Lưu", null)
            .setNegativeButton(R.string.thoi, null)
            .show()
        // getButton returns the button only once show() has run. Until then defG stays null and
        // capNhatLuu does nothing.
        defG = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // This sets the starting enabled state; with nothing changed yet, Save should start
        // disabled.
        capNhatLuu(defG, v, tt, tienDo, inG)
        defG?.setOnClickListener {
            val td = thayDoi(v, tt, tienDo, inG)
            if (td.trong) return@setOnClickListener  // không có gì đổi thì không lưu
            dialog.dismiss()
            // The operation is built from the computed change, not from the raw dialog values.
            val t = ThaoTac.capNhatTienDo(ma, td.tt, td.tienDo, td.noiDung)
            guiThaoTac(t); NhatKy.i("tien-do", "việc $ma — ${QuyTacTienDo.moTa(t)}"); Toast.makeText(this, "Đã cập nhật tiến độ", Toast.LENGTH_SHORT).show()
        }
    }

    private fun nhanNho(s: String) = Ve.chu(
        this, s, 12.5f, R.color.muted, Ve.Phong.NHAN
    ).also { it.setPadding(0, dp(14), 0, dp(6)) }

    private fun thayDoi(v: Viec, tt: String, tienDo: Int, inG: EditText) =
        QuyTacTienDo.thayDoi(v, tt, tienDo, inG.text.toString())

    private fun capNhatLuu(
        ok: Button?, v: Viec, tt: String, tienDo: Int, inG: EditText
    ) {
        // Save is enabled only while the current choices differ from the task, as judged by
        // QuyTacTienDo.thayDoi.
        if (ok != null) Ve.bat(ok, !thayDoi(v, tt, tienDo, inG).trong)
    }

    private fun veTt(
        rowTt: ArrayList<Pair<MaterialButton, String>>, tt: String
    ) {
        for ((b, gtr) in rowTt) {
            val dangChon = gtr == tt
            Ve.kieuNut(b, dangChon, if (dangChon) R.drawable.ic_xong else null)
            // Báo cả trạng thái đang chọn cho trình đọc màn hình
            b.contentDescription = "${b.text}${if (dangChon) ", đang chọn" else ""}"
        }
    }

    // Mở lại từ thông báo nhắc: xóa thông báo nhắc đó.
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        i.getStringExtra("id_nhac")?.let { ThongBao.xoaNhac(this, it) }
    }

    companion object {
        private const val EXTRA_MA = "ma_viec"

        /** Lấy mã việc từ extra "ma_viec", hoặc từ đường dẫn thukyaword://viec/<mã>; không có thì trả về chuỗi rỗng. */
        fun maTuYDinh(i: Intent): String =
            i.getStringExtra(EXTRA_MA)?.takeIf { it.isNotBlank() }
                ?: i.data?.takeIf { it.scheme == "thukyaword" && it.host == "viec" }
                    ?.pathSegments?.firstOrNull()?.trim()
                ?: ""
    }
}
