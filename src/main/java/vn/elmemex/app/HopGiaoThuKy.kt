/*
 * Builds and shows a dialog where the user types or dictates a request, then routes it one of
 * three ways. Text that giaoGhiNho recognises as a memo is queued to KhoThuKy on a background
 * thread. Otherwise the main button opens ThemViecActivity prefilled, and the computer button
 * validates with QuyTacLenh, queues a command through DongBoOpWorker and then calls moTheoDoi. The
 * draft lives in banNhap and is persisted through luuNhap: it is cleared on each successful
 * hand-off and saved with the current text when the dialog is cancelled or closed with the
 * negative button.
 */
package vn.elmemex.app

import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

/**
 * Hộp thoại giao việc cho thư ký: gõ hoặc nói. Mở đầu "Nhớ: …" thì thư ký
 * ghi nhớ; nút "Ghi thành việc + nhắc" mở màn thêm việc đã điền sẵn; nút
 * "Nhờ máy tính làm" xếp lệnh cho máy tính.
 */
class HopGiaoThuKy(
    private val activity: AppCompatActivity,
    private val nghe: (String, (String) -> Unit) -> Unit, // (gợi ý, nhận cụm)
    private val moTheoDoi: () -> Unit,
    private var banNhap: String = "",
    /** Lưu bản nháp đang gõ. */
    private val luuNhap: (String) -> Unit = {},
) {

    // Every draft change goes through here so the in-memory copy and the persisted copy stay
    // equal, and the next call to mo starts the field from banNhap.
    private fun nhap(chu: String) {
        banNhap = chu
        luuNhap(chu)
    }

    private fun dp(v: Int): Int = Ve.dp(activity, v)
    private fun mau(id: Int): Int = ContextCompat.getColor(activity, id)

    fun mo(noiNgay: Boolean = false) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(4))
        }
        val edit = EditText(activity).apply {
            // Trả lại chữ đang nháp nếu lần trước đang gõ dở.
            setText(banNhap)
            // Puts the cursor after the restored draft so further typing or speech continues from
            // its end.
            setSelection(text.length)
            hint = "VD: Thứ Sáu 9h họp giao ban, nhắc trước 30 phút"
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 8
            textSize = 15.5f
            background = ContextCompat.getDrawable(activity, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            setTextColor(mau(R.color.ink))
            setHintTextColor(mau(R.color.faint))
        }
        box.addView(edit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Thông báo lỗi ngay trong hộp.
        val baoLoi = TextView(activity).apply {
            textSize = 12.5f
            setTextColor(mau(R.color.tre))
            visibility = View.GONE
            setPadding(0, dp(4), 0, 0)
        }
        box.addView(baoLoi)

        val hangGoi = Ve.hang(activity)
        // Declared before the buttons because their click handlers must dismiss the dialog; it is
        // assigned once the dialog is created below, and the handlers read it at click time.
        var dialog: AlertDialog? = null
        val nutNoi = Ve.nut(
            activity, "Nói", chinh = false, icon = R.drawable.ic_mic, 48
        ) {
            // A dictated phrase is capitalised with Locale.ROOT when the field is blank, otherwise
            // it is appended after a space to the trimmed text; "họp  " plus "lúc 9h" gives "họp
            // lúc 9h". Any shown error is hidden because the input changed.
            nghe("Nói việc giao cho thư ký") { cau ->
                val truoc = edit.text.toString().trimEnd()
                val nho = if (truoc.isBlank()) cau.replaceFirstChar {
                    it.uppercase(Locale.ROOT)
                } else "$truoc $cau"
                edit.setText(nho)
                edit.setSelection(edit.text.length)
                baoLoi.visibility = View.GONE
            }
        }
        hangGoi.addView(nutNoi, Ve.lp(activity, w = -2, h = -2))
        hangGoi.addView(
            Ve.chu(
                activity,
                "Mở đầu «Nhớ:» để thư ký ghi nhớ, không thành việc",
                12.5f, R.color.muted, dong = 3
            ),
            Ve.lp(activity, w = 0, h = -2, trai = 10, nang = 1f)
        )
        box.addView(hangGoi, Ve.lp(activity, tren = 8))

        // Ghi thành việc: mở màn thêm việc đã điền sẵn chữ đang gõ.
        Ve.nut(
            activity, "Ghi thành việc + nhắc", chinh = true, icon = R.drawable.ic_them, 52
        ) {
            val chu = edit.text.toString().trim()
            // true means the memo was queued, so the draft is cleared and the dialog closes; false
            // means an error is already shown and the dialog stays open; null means ordinary text.
            val ketQua = giaoGhiNho(chu) { baoLoi.apply { text = it; visibility = View.VISIBLE } }
            when (ketQua) {
                true -> {
                    nhap("")
                    dialog?.dismiss()
                }
                false -> Unit
                null -> {
                    // Blank input shows an error instead of opening an empty form.
                    if (chu.isBlank()) {
                        baoLoi.apply {
                            text = "Gõ hoặc nói việc cần giao"
                            visibility = View.VISIBLE
                        }
                    } else {
                        // The draft is cleared and the dialog dismissed before the prefilled
                        // add-task screen is launched.
                        nhap("")
                        dialog?.dismiss()
                        activity.startActivity(ThemViecActivity.dienSan(activity, chu, tuDoc = true))
                    }
                }
            }
        }.also { box.addView(it, Ve.lp(activity, tren = 14)) }

        val ungDung = activity.applicationContext
        // Checked once when the dialog opens, so the button state and status line do not change
        // while it stays open.
        val khongHoTro = KhoLenh.khongHoTro(ungDung)
        val nutMayTinh = Ve.nut(
            activity, "Nhờ máy tính làm", chinh = false, icon = R.drawable.ic_may_tinh, 52
        ) {
            val chu = edit.text.toString().trim()
            val ketQua = giaoGhiNho(chu) { baoLoi.apply { text = it; visibility = View.VISIBLE } }
            when (ketQua) {
                true -> {
                    nhap("")
                    dialog?.dismiss()
                }
                false -> Unit
                null -> {
                    // kiemYeuCau returns an error message, or null when the request may be sent.
                    val loi = QuyTacLenh.kiemYeuCau(chu)
                    if (loi != null) {
                        baoLoi.apply { text = loi; visibility = View.VISIBLE }
                    } else {
                        nhap("")
                        dialog?.dismiss()
                        val doan = QuyTacLenh.doanLoai(chu)
                        // A blank guess from doanLoai is passed as null.
                        val op = ThaoTac.raLenh(
                            null, null, chu, doan.ifBlank { null }
                        )
                        // Queued on a new thread with the application context, which outlives the
                        // dialog; the log keeps at most 80 characters of the request.
                        Thread { DongBoOpWorker.xep(ungDung, op) }.start()
                        NhatKy.i("lenh", "giao máy tính từ Hôm nay: ${chu.take(80)}")
                        Toast.makeText(
                            ungDung,
                            "Đã giao máy tính — theo dõi ở thẻ Thư ký",
                            Toast.LENGTH_LONG
                        ).show()
                        moTheoDoi()
                    }
                }
            }
        }
        // Chỉ bấm được khi máy chủ nhận lệnh cho máy tính.
        Ve.bat(nutMayTinh, !khongHoTro)
        box.addView(nutMayTinh, Ve.lp(activity, tren = 8))
        val hienDien = KenhAWord.hienDienDaLuu(activity)
        // The unsupported-server message wins first; an offline saved presence comes next; a null
        // presence falls through to the default line.
        val tinhChu = when {
            khongHoTro -> "Máy chủ chưa nhận lệnh cho máy tính."
            hienDien != null && !QuyTacKenh.tramTrucTuyen(hienDien) ->
                "Máy tính đang tắt — thư ký làm khi máy tính mở."
            else -> "Máy tính soạn, anh duyệt trên điện thoại."
        }
        box.addView(
            Ve.chu(activity, tinhChu, 12.5f, R.color.muted, dong = 2),
            Ve.lp(activity, tren = 4)
        )

        // The ScrollView keeps the field, which can grow to 8 lines, and the buttons reachable on
        // short screens.
        val cuon = ScrollView(activity).apply { addView(box) }
        val hopThoai = MaterialAlertDialogBuilder(activity)
            .setTitle("Giao việc cho thư ký")
            .setView(cuon)
            .setNegativeButton(R.string.thoi, { _, _ -> nhap(edit.text.toString()) })
            .setOnCancelListener { nhap(edit.text.toString()) }
            .create()
        dialog = hopThoai
        // The keyboard is requested only in typing mode; in dictation mode the microphone button
        // is clicked instead.
        if (!noiNgay) {
            hopThoai.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            )
        }
        hopThoai.show()
        // Runs after show so that dictation or focus starts with the dialog already on screen.
        if (noiNgay) nutNoi.performClick() else edit.requestFocus()
    }

    /**
     * Giao nội bộ. true = đã ghi thư ký, false = câu có "Nhớ:" nhưng sai
     * khuôn (đã báo lỗi vào hộp thoại), null = không phải "Nhớ:" → giao
     * việc theo cách thường.
     */
    private fun giaoGhiNho(chu: String, baoLoi: (String) -> Unit): Boolean? {
        // tachGhiNho yields null for text without the memo prefix, which becomes this method's
        // null result.
        val ghi = QuyTacThuKy.tachGhiNho(chu) ?: return null
        val loi = QuyTacThuKy.kiemGhiNho(ghi)
        if (loi != null) {
            baoLoi(
                if (ghi.isBlank()) "Ghi điều cần nhớ sau «Nhớ:»" else loi
            )
            return false
        }
        val ungDung = activity.applicationContext
        // Stored off the main thread; the toast echoes at most 60 characters of the memo.
        Thread { KhoThuKy.xep(ungDung, "ghi_nho", ghi) }.start()
        Toast.makeText(
            ungDung,
            "Thư ký đã ghi nhớ: ${ghi.take(60)}",
            Toast.LENGTH_LONG
        ).show()
        return true
    }

}
