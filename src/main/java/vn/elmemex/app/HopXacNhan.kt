/*
 * Builds and shows the dialog for one pending agent request, then sends the user's answer to the
 * store. `mo` builds a vertical layout with the description, optional detail, a command/expiry
 * line and a hidden error label, then branches. A permission request gets allow/deny/later buttons
 * and, for a command, a checkbox; a question gets radio options and/or a free-text field. Button
 * listeners are attached after `show()` and hand off to `gui`, which calls `KhoXacNhan.traLoi` on
 * IO and either closes the dialog or shows the error. `moTheoId` opens the dialog by id, and
 * `veKhoi` draws a banner of pending requests whose rows call `mo`.
 */
package vn.elmemex.app

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hộp xác nhận cho câu agent gửi: câu xin phép (Cho phép / Từ chối / Để sau) hoặc câu hỏi
 * (chọn phương án hay ghi câu trả lời). Ô tick chỉ hiện khi câu gắn với một lệnh.
 */
object HopXacNhan {

    /**
     * Builds the content and picks one of two dialog shapes from `laXinPhep`; whichever branch
     * runs, `loi` is added last so errors appear under the inputs.
     */
    fun mo(activity: AppCompatActivity, nhan: YeuCauXacNhan) {
        val ctx = activity
        fun dp(v: Int) = GiaoDien.dp(ctx, v)
        fun col(id: Int) = ContextCompat.getColor(ctx, id)

        val khung = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), 0)
        }
        khung.addView(TextView(ctx).apply {
            text = nhan.moTa; textSize = 15f; setTextColor(col(R.color.ink))
        })
        if (nhan.chiTiet.isNotBlank()) {
            khung.addView(TextView(ctx).apply {
                text = nhan.chiTiet; textSize = 12.5f
                typeface = Ve.phong(ctx, Ve.Phong.SO)
                setTextColor(col(R.color.muted))
                setPadding(0, dp(6), 0, 0); maxLines = 8
            })
        }
        // Non-null parts are joined with " · "; for example `lenhId` "7" with an unparsable
        // `hetHan` gives "Lệnh #7". When both are null the result is empty and no line is added.
        val dong = listOfNotNull(
            nhan.lenhId?.let { "Lệnh #$it" },
            TgVN.docIso(nhan.hetHan)?.let { "hết hạn ${TgVN.gioNgay(it)}" })
            .joinToString(" · ")
        if (dong.isNotBlank()) khung.addView(TextView(ctx).apply {
            text = dong; textSize = 12f; setTextColor(col(R.color.faint))
            setPadding(0, dp(6), 0, 0)
        })
        // Created once and shared by both branches; the question validation and `gui` fill it in
        // and make it visible.
        val loi = TextView(ctx).apply {
            textSize = 12.5f; setTextColor(col(R.color.tre))
            visibility = View.GONE; setPadding(0, dp(6), 0, 0)
        }

        if (nhan.laXinPhep) {
            val tick = CheckBox(ctx).apply {
                text = "Cho phép cả lệnh này (cùng việc, tới khi lệnh xong)"; textSize = 13.5f
                isChecked = false
            }
            // The checkbox is always created but only shown when the request belongs to a command.
            // Otherwise it stays unchecked, so "Cho phép" sends `thanXinPhep(true, false)`.
            if (nhan.lenhId != null) khung.addView(tick, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) })
            khung.addView(loi)
            // Buttons get null listeners here and are overridden after `show()`, because
            // `getButton` only returns them once shown. The custom listeners keep the dialog open
            // until `gui` succeeds, while "Để sau" keeps the default click, which just closes the
            // dialog.
            val hop = MaterialAlertDialogBuilder(ctx)
                .setTitle(QuyTacXacNhan.tieuDe(nhan)).setView(khung)
                .setPositiveButton("Cho phép", null)
                .setNegativeButton("Từ chối", null)
                .setNeutralButton("Để sau", null)
                .show()
            hop.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                gui(activity, hop, loi, nhan, QuyTacXacNhan.thanXinPhep(true, tick.isChecked),
                    "Đã cho phép")
            }
            hop.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                gui(activity, hop, loi, nhan, QuyTacXacNhan.thanXinPhep(false), "Đã từ chối")
            }
            // Ends the permission branch so the question controls below are never built for it.
            return
        }

        val nhomLua = RadioGroup(ctx).apply { orientation = RadioGroup.VERTICAL }
        nhan.luaChon.forEachIndexed { i, op ->
            nhomLua.addView(RadioButton(ctx).apply {
                // `RadioGroup` tracks the checked button by view id, so each button needs a
                // distinct generated id for the lookup in the send handler.
                id = View.generateViewId(); text = op; textSize = 14.5f; tag = i
            })
        }
        if (nhan.luaChon.isNotEmpty()) khung.addView(nhomLua, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8) })
        // Always created because the send handler reads it. When it is not added to the layout its
        // text stays empty, so the checked option is what gets sent.
        val oNhap = EditText(ctx).apply {
            hint = if (nhan.luaChon.isEmpty()) "Nhập câu trả lời" else "Hoặc ghi câu trả lời khác"
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2; maxLines = 6; textSize = 15f
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            background = ContextCompat.getDrawable(ctx, R.drawable.field_fill)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setTextColor(col(R.color.ink)); setHintTextColor(col(R.color.faint))
        }
        if (nhan.choNhapTuDo || nhan.luaChon.isEmpty()) {
            khung.addView(oNhap, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) })
        }
        khung.addView(loi)
        // Wrapped in a `ScrollView` so long option lists and the multi-line field stay reachable.
        // This shape has no negative button.
        val hop = MaterialAlertDialogBuilder(ctx).setTitle(QuyTacXacNhan.tieuDe(nhan))
            .setView(ScrollView(ctx).apply { addView(khung) })
            .setPositiveButton("Gửi trả lời", null)
            .setNeutralButton("Để sau", null)
            .show()
        hop.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val tuDo = oNhap.text.toString().trim()
            // With nothing checked the id is `View.NO_ID`, `findViewById` returns null and `chon`
            // becomes "".
            val chon = nhomLua.findViewById<RadioButton>(nhomLua.checkedRadioButtonId)
                ?.text?.toString().orEmpty()
            // Typed text wins over the selection: option "A" checked plus text "B" sends "B". A
            // null body from `thanTraLoi` shows the prompt instead of sending.
            val than = QuyTacXacNhan.thanTraLoi(if (tuDo.isNotBlank()) tuDo else chon)
            if (than == null) {
                loi.text = "Chọn một phương án hoặc ghi câu trả lời"; loi.visibility = View.VISIBLE
                return@setOnClickListener
            }
            gui(activity, hop, loi, nhan, than, "Đã gửi câu trả lời")
        }
    }

    /**
     * Sends `than` for request `nhan.id` and shows `ok` as a toast on success. It disables the
     * buttons first so a second tap cannot send again while the call is running.
     */
    private fun gui(
        activity: AppCompatActivity, hop: AlertDialog, loi: TextView,
        nhan: YeuCauXacNhan, than: JSONObject, ok: String
    ) {
        // The store calls and the toast use the application context rather than the activity.
        val app = activity.applicationContext
        hop.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        hop.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        // Tied to the activity's lifecycle scope, so the coroutine is cancelled if the activity is
        // destroyed before the store answers.
        activity.lifecycleScope.launch {
            // Runs off the main thread. A null result means success; any string is the error text
            // to show.
            val msg = withContext(Dispatchers.IO) { KhoXacNhan.traLoi(app, nhan.id, than) }
            if (msg == null) {
                hop.dismiss()
                Toast.makeText(app, ok, Toast.LENGTH_SHORT).show()
            } else {
                // Re-enabled so the user can retry after a failure, unless the check below finds
                // the request gone.
                hop.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                hop.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                loi.text = msg; loi.visibility = View.VISIBLE
                // Câu không còn trong kho: khoá nút gửi, chỉ để lại lời báo lỗi
                if (KhoXacNhan.mot(app, nhan.id) == null)
                    hop.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
            }
        }
    }

    /** Mở hộp xác nhận theo id câu. Kho không còn (đã trả lời/hết hạn) thì báo một tiếng
     *  rồi chuyển sang ThongBao.goXacNhan. */
    fun moTheoId(activity: AppCompatActivity, id: String) {
        val ctx = activity
        // Looks the request up fresh instead of trusting the caller, because it may already have
        // been answered or expired.
        val nhan = KhoXacNhan.mot(ctx, id)
        if (nhan == null) {
            Toast.makeText(ctx, "Câu này đã được trả lời hoặc đã hết hạn", Toast.LENGTH_LONG)
                .show()
            // Called only after the toast, for an id the store no longer holds.
            ThongBao.goXacNhan(ctx, id)
            return
        }
        mo(activity, nhan)
    }

    /** Khối banner các câu đang chờ xác nhận (tối đa 5 dòng). [lenhId] != null: chỉ hiện câu
     *  của chính lệnh đó. Không có câu → khối ẩn. */
    fun veKhoi(activity: AppCompatActivity, kh: LinearLayout, lenhId: String? = null) {
        // Clears earlier rows so the banner can be redrawn on every refresh without duplicating
        // them.
        kh.removeAllViews()
        val ctx = activity
        // A null `lenhId` keeps every pending request; otherwise only those of that command are
        // kept.
        val ds = KhoXacNhan.dsCho(ctx).filter { lenhId == null || it.lenhId == lenhId }
        if (ds.isEmpty()) { kh.visibility = View.GONE; return }
        kh.visibility = View.VISIBLE
        fun dp(v: Int) = GiaoDien.dp(ctx, v)
        kh.addView(TextView(ctx).apply {
            // Counts the whole filtered list, not just the rows drawn: 7 pending requests show "·
            // 7" above 5 rows.
            text = "Đang chờ anh xác nhận · ${ds.size}"
            textSize = 13.5f
            typeface = Ve.phong(ctx, Ve.Phong.NHAN)
            setTextColor(ContextCompat.getColor(ctx, R.color.nhan_chu))
            setPadding(0, dp(6), 0, dp(2))
            isAccessibilityHeading = true
        })
        ds.take(5).forEach { nhan ->
            kh.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, dp(4))
                // Tapping anywhere on the row opens the same dialog as the pill button.
                setOnClickListener { mo(activity, nhan) }
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(ctx).apply {
                        text = QuyTacXacNhan.tieuDe(nhan) +
                            (nhan.lenhId?.let { " · lệnh #$it" } ?: "")
                        textSize = 12f; setTextColor(ContextCompat.getColor(ctx, R.color.muted))
                        maxLines = 1
                    })
                    addView(TextView(ctx).apply {
                        text = nhan.moTa; textSize = 14f
                        setTextColor(ContextCompat.getColor(ctx, R.color.ink))
                        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(ctx).apply {
                    // Câu hỏi → trả lời; còn lại → mở hộp, tới đó mới chọn.
                    text = if (nhan.laHoi) "Trả lời" else "Xem & cho phép"
                    textSize = 13f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                    gravity = android.view.Gravity.CENTER; minHeight = dp(40)
                    setTextColor(ContextCompat.getColor(ctx, R.color.tren_nut))
                    background = ContextCompat.getDrawable(ctx, R.drawable.pill_amber)
                    setPadding(dp(12), dp(8), dp(12), dp(8)); maxLines = 2
                    setOnClickListener { mo(activity, nhan) }
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(8) })
            })
        }
    }

}
