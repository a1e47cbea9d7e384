/*
 * Asks the server to suggest a new task from a document, lets the user edit the suggestion, and
 * only then queues an add-task operation. batDau checks the settings and shows a waiting dialog
 * with a seconds counter. It fetches the suggestion on the IO dispatcher inside the Fragment's
 * lifecycleScope. A usable result opens hienSua directly; a failure explains why and offers
 * hienSua seeded by deXuatTuVb. hienSua builds the form in code, checks the task name, normalises
 * the input through DeXuatViec.chuanHoa and passes it to gui, which enqueues the operation with
 * DongBoOpWorker.xep and confirms with a toast.
 */
package vn.elmemex.app

import android.app.DatePickerDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Xếp thành việc": xin máy chủ đề xuất việc mới từ một văn bản, HIỆN + CHO SỬA đề xuất,
 * rồi mới ghi thao tác thêm việc — không tự tạo việc lặng lẽ.
 */
class XepViecMoi(private val f: Fragment) {

    /**
     * Main-looper handler that drives the waiting counter; the same instance must be used to post
     * and to remove the runnable.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun dp(c: Context, v: Int) = GiaoDien.dp(c, v)

    private fun mau(c: Context, id: Int) = ContextCompat.getColor(c, id)

    /**
     * Returns without any UI if the Fragment has no context, and stops with a toast if
     * CaiDat.daCauHinh reports that setup is incomplete.
     */
    fun batDau(vb: VbMoi) {
        val ctx = f.context ?: return
        if (!CaiDat.daCauHinh(ctx)) {
            Toast.makeText(ctx, R.string.chua_ghep_may, Toast.LENGTH_LONG).show()
            return
        }

        // Người dùng luôn có đường rút: bấm "thôi" thì bỏ qua kết quả khi nó về.
        var bo = false
        // Start time for the counter, which shows whole seconds by integer division: 2,999 ms
        // after start it still shows 2.
        val t0 = java.util.Date()
        val cho = TextView(ctx).apply {
            textSize = 15f
            setTextColor(mau(ctx, R.color.ink))
            setPadding(dp(ctx, 12), 0, 0, 0)
        }
        val coBan = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 22), dp(ctx, 10), dp(ctx, 22), 0)
            addView(ProgressBar(ctx).apply { isIndeterminate = true },
                LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
            addView(cho, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        val hop = MaterialAlertDialogBuilder(ctx)
            .setTitle("Xếp thành việc")
            .setView(coBan)
            .setNegativeButton(R.string.thoi) { _, _ -> bo = true }
            .setCancelable(false)
            .show()
        val nhip = object : Runnable {
            override fun run() {
                val giay = (java.util.Date().time - t0.time) / 1000
                cho.text = "Thư ký đang đề xuất… $giay giây\n${vb.so}"
                // The runnable re-posts itself every second only while the dialog is showing, and
                // the finally block also removes it.
                if (hop.isShowing) main.postDelayed(this, 1000)
            }
        }
        main.post(nhip)
        NhatKy.i("xep-viec", "xin đề xuất việc cho VB ${vb.so}")

        // The IO call gets the application context rather than the Fragment's.
        val appCtx = ctx.applicationContext
        f.lifecycleScope.launch {
            // try/finally stops the counter and closes the dialog even if MayChu.deXuatViec
            // throws; the exception is not caught here and still leaves the coroutine.
            val qua = try {
                withContext(Dispatchers.IO) {
                    MayChu.deXuatViec(appCtx, vb.so)
                }
            } finally {
                main.removeCallbacks(nhip)
                try {
                    hop.dismiss()
                } catch (e: Exception) {
                    // Hộp thoại có thể đã đóng hoặc không còn gắn với cửa sổ.
                }
            }
            // Checked after cleanup so a cancelled or detached screen shows nothing more.
            if (bo || !f.isAdded) return@launch

            val json = qua.json()
            // A suggestion needs qua.ok, a JSON body, an "ok" flag that is not false (a missing
            // flag counts as true), and a "de_xuat" object that deXuatViecTuJson turns into a
            // non-null value.
            val dx = if (qua.ok && json != null && json.optBoolean("ok", true))
                json.optJSONObject("de_xuat")?.let { deXuatViecTuJson(it) }
            else null

            if (dx == null) {
                // Không có đề xuất → nói rõ lý do, và vẫn cho người dùng tự điền.
                val moTa = if (!qua.ok) GiaoDien.moTaLoiAI(qua)
                else {
                    // Máy chủ trả JSON nhưng không có "de_xuat": dùng trường "loi" nếu có.
                    val loiSv = json?.let { chuoi(it, "loi") }
                    // The "loi" value only chooses the message: if it is blank or missing, a fixed
                    // text is shown; otherwise GiaoDien.moTaLoiAI describes the result.
                    if (loiSv.isNullOrBlank()) "Máy chủ không trả đề xuất."
                    else GiaoDien.moTaLoiAI(qua)
                }
                NhatKy.w("xep-viec", "không có đề xuất cho ${vb.so}: $moTa")
                // f.isAdded was checked just above, so requireContext runs while the Fragment is
                // attached.
                MaterialAlertDialogBuilder(f.requireContext())
                    .setTitle("Thư ký chưa đề xuất được")
                    .setMessage("$moTa\n\nBạn có thể tự điền việc mới từ văn bản này.")
                    .setPositiveButton("Tự điền") { _, _ -> hienSua(vb, deXuatTuVb(vb), "") }
                    .setNegativeButton(R.string.dong, null)
                    .show()
                return@launch
            }

            NhatKy.i("xep-viec", "đề xuất: ${dx.nhom} · ${dx.loai} · ${dx.ten.take(80)}")
            // The model name is read from the "model" field and becomes an empty string when that
            // field or the JSON body is missing.
            hienSua(vb, dx, json?.let { chuoi(it, "model") } ?: "")
        }
    }

    /**
     * Đề xuất dự phòng khi máy chủ không trả được đề xuất: tên việc lấy từ trích yếu văn bản,
     * các trường còn lại theo mặc định.
     */
    private fun deXuatTuVb(vb: VbMoi): DeXuatViec {
        // Uses tyDoc unless it is blank, else ty, and keeps at most 200 characters.
        val ten = (vb.tyDoc.ifBlank { vb.ty }).take(200)
        val ctx = f.requireContext()
        // Fixed defaults for group, size, week system and role; the contact person is the name
        // from settings, and the deadline is the document's own.
        return DeXuatViec.chuanHoa(DeXuatViec(
            ten = ten,
            tenDoc = "",
            nhom = "N7",
            loai = "Nhỏ",
            heTuan = "Hành chính",
            vaiTro = "Chủ trì",
            dauMoi = CaiDat.tenGoi(ctx),
            phoiHop = "",
            han = vb.han,
            viecCon = emptyList(),
            lyDo = ""
        ))
    }

    /**
     * Hộp thoại sửa đề xuất trước khi xếp việc. [model] rỗng khi người dùng tự điền sau khi thư ký
     * không đề xuất được.
     */
    private fun hienSua(vb: VbMoi, dx: DeXuatViec, model: String) {
        val ctx = f.context ?: return
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 4), dp(ctx, 20), dp(ctx, 8))
        }
        // Each suffix becomes an empty string when its date is missing, so the header line then
        // shows just the document number.
        val ngayVb = QuyTacGiaoDien.ngayVbNgan(vb.ngayVb, TgVN.homNay())?.let { " · $it" } ?: ""
        val hanVb = TgVN.ngay(vb.han)?.let { " · hạn ${TgVN.ngayNgan(it)}" } ?: ""
        box.addView(TextView(ctx).apply {
            text = "Văn bản ${vb.so}$ngayVb$hanVb\n" + vb.tyDoc.ifBlank { vb.ty }.take(220)
            textSize = 13f
            setTextColor(mau(ctx, R.color.muted))
            setTextIsSelectable(true)
        })
        fun label(s: String) = TextView(ctx).apply {
            text = s
            textSize = 11f
            isAllCaps = true
            letterSpacing = 0.05f
            setTextColor(mau(ctx, R.color.muted))
            setPadding(0, dp(ctx, 12), 0, dp(ctx, 4))
        }
        fun entry(s: String, multi: Boolean = false) = EditText(ctx).apply {
            setText(s)
            background = ContextCompat.getDrawable(ctx, R.drawable.field_fill)
            setPadding(dp(ctx, 12), dp(ctx, 9), dp(ctx, 12), dp(ctx, 9))
            setTextColor(mau(ctx, R.color.ink))
            textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                (if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
            if (multi) { minLines = 2; maxLines = 5 } else isSingleLine = true
        }
        // Mã nhóm theo thứ tự khóa của NHOM; spinner hiện "mã · tên".
        val maNhom = DeXuatViec.NHOM.keys.toList()
        val tenNhom = DeXuatViec.NHOM.map { (ma, ten) -> "$ma · $ten" }

        box.addView(label("Tên việc"))
        val ed = entry(dx.ten, true).also { box.addView(it) }
        box.addView(label("Tên để đọc to (ngắn, không số hiệu)"))
        val edDoc = entry(dx.tenDoc, false).also { box.addView(it) }
        box.addView(label("Nhóm"))
        val nhomChon = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, tenNhom)
            // indexOf gives -1 for a code not in NHOM, which is coerced to 0 so that the first
            // group is selected.
            setSelection(maNhom.indexOf(dx.nhom).coerceAtLeast(0))
        }
        box.addView(nhomChon)
        box.addView(label("Loại"))
        // The group is added to the form, and the button list is kept for reading the choice on
        // confirm.
        val (rgLoai, rbLoai) = radioGroup(ctx, DeXuatViec.LOAI, dx.loai).also { box.addView(it.first) }
        box.addView(label("Vai trò"))
        val (rgVt, rbVt) = radioGroup(ctx, DeXuatViec.VAI_TRO, dx.vaiTro).also { box.addView(it.first) }
        box.addView(label("Hệ tuần"))
        val (rgHt, rbHt) = radioGroup(ctx, DeXuatViec.HE_TUAN, dx.heTuan).also { box.addView(it.first) }
        box.addView(label("Đầu mối"))
        val edDauMoi = entry(dx.dauMoi).also { box.addView(it) }
        box.addView(label("Phối hợp"))
        val edPhoiHop = entry(dx.phoiHop).also { box.addView(it) }
        box.addView(label("Hạn"))
        // Mutable deadline shared by the picker, the "Bỏ hạn" button and the confirm handler; null
        // means no deadline.
        var han = TgVN.ngay(dx.han)
        val edHan = TextView(ctx).apply {
            textSize = 15f
            setTextColor(mau(ctx, R.color.ink))
            gravity = Gravity.CENTER_VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.pill_outline)
            setPadding(dp(ctx, 14), dp(ctx, 9), dp(ctx, 14), dp(ctx, 9))
        }
        fun showHan() { edHan.text = han?.let { TgVN.thuNgay(it) } ?: "Chưa có hạn — bấm để chọn" }
        showHan()
        edHan.setOnClickListener {
            val n = han ?: TgVN.homNay()
            // The picker counts months from 0: 15 March opens with month 2, and the callback's m =
            // 2 becomes LocalDate month 3.
            DatePickerDialog(
                ctx, { _, y, m, d ->
                    han = LocalDate.of(y, m + 1, d)
                    showHan()
                }, n.year, n.monthValue - 1, n.dayOfMonth
            ).show()
        }
        val boHan = TextView(ctx).apply {
            text = "Bỏ hạn"
            textSize = 13f
            setTextColor(mau(ctx, R.color.muted))
            setPadding(dp(ctx, 14), dp(ctx, 9), dp(ctx, 6), dp(ctx, 9))
            setOnClickListener { han = null; showHan() }
        }
        box.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(edHan, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(boHan)
        })
        box.addView(label("Việc con"))
        val listCon = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Holds the sub-task fields in screen order; each removal drops the row from both listCon
        // and this list, so the submitted viecCon matches what is visible.
        val fields = mutableListOf<EditText>()
        fun themCon(s: String) {
            val row = entry(s)
            val line = LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(ctx, 3), 0, dp(ctx, 3))
            }
            line.addView(row, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            line.addView(TextView(ctx).apply {
                text = "Bỏ"
                // Vùng chạm cao tối thiểu 40dp.
                textSize = 14f
                setTextColor(mau(ctx, R.color.red))
                gravity = Gravity.CENTER
                minHeight = dp(ctx, 40)
                setPadding(dp(ctx, 10), dp(ctx, 6), dp(ctx, 4), dp(ctx, 6))
                contentDescription = "Bỏ việc con"
                // Removes by reference this row's own view and field, so rows with equal text
                // don't interfere with each other.
                setOnClickListener { listCon.removeView(line); fields.remove(row) }
            })
            listCon.addView(line)
            fields.add(row)
        }
        dx.viecCon.forEach(::themCon)
        box.addView(listCon)
        box.addView(TextView(ctx).apply {
            text = "Thêm việc con"
            textSize = 14.5f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(mau(ctx, R.color.amber))
            setPadding(0, dp(ctx, 8), 0, dp(ctx, 4))
            setOnClickListener {
                // The limit counts the current fields; below it, a blank row is appended and
                // fields.last() is that new row, which then takes focus.
                if (fields.size >= DeXuatViec.TOI_DA_VIEC_CON) Toast.makeText(ctx, "Tối đa 6 việc con", Toast.LENGTH_SHORT).show()
                else { themCon(""); fields.last().requestFocus() }
            }
        })

        // Shown when either a reason or a model name exists; for example, a blank lyDo with model
        // "m" shows "(không nêu)" followed by "— m".
        if (dx.lyDo.isNotBlank() || model.isNotBlank()) {
            box.addView(label("Lý do của thư ký"))
            box.addView(TextView(ctx).apply {
                text = dx.lyDo.ifBlank { "(không nêu)" } + if (model.isNotBlank()) "\n— $model" else ""
                textSize = 13f
                setTextColor(mau(ctx, R.color.muted))
                setTextIsSelectable(true)
            })
        }

        val hop = MaterialAlertDialogBuilder(ctx)
            .setTitle("Đề xuất việc mới")
            .setView(ScrollView(ctx).apply { addView(box) })
            .setPositiveButton("Xác nhận", null)
            .setNegativeButton(R.string.thoi, null)
            .create()
        hop.setOnShowListener {
            // getButton is only reliable after the dialog is shown, which is why the listener is
            // set here.
            hop.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val ten = ed.text.toString().trim()
                // A blank name marks the field with an error and returns, so the dialog stays
                // open.
                if (ten.isBlank()) { ed.error = "Nhập tên việc"; ed.requestFocus(); return@setOnClickListener }
                val vaoViec = DeXuatViec.chuanHoa(DeXuatViec(
                    ten = ten,
                    tenDoc = edDoc.text.toString(),
                    nhom = maNhom.getOrElse(nhomChon.selectedItemPosition) { "N7" },
                    loai = rbLoai.daChon("Nhỏ"),
                    heTuan = rbHt.daChon("Hành chính"),
                    vaiTro = rbVt.daChon("Chủ trì"),
                    dauMoi = edDauMoi.text.toString(),
                    phoiHop = edPhoiHop.text.toString(),
                    han = han?.toString(),
                    viecCon = fields.map { it.text.toString() },
                    lyDo = dx.lyDo
                ))
                // The dialog closes before gui starts the asynchronous enqueue.
                hop.dismiss()
                gui(vb, vaoViec)
            }
        }
        hop.show()
    }

    /**
     * Builds a horizontal group of buttons, one for each item. Each button gets a generated id so
     * that group.check can select it. The button whose text equals selected is preselected; if
     * none match, nothing is checked and daChon later returns its default.
     */
    private fun radioGroup(
        ctx: Context,
        list: List<String>,
        selected: String
    ): Pair<RadioGroup, List<RadioButton>> {
        val group = RadioGroup(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val buttons = list.map { item ->
            RadioButton(ctx).apply {
                text = item
                id = View.generateViewId()
                textSize = 14f
                setPadding(0, 0, dp(ctx, 12), 0)
        } }
        buttons.forEach(group::addView)
        buttons.firstOrNull { it.text == selected }?.let { group.check(it.id) }
        return group to buttons
    }

    // Chữ của nút đang chọn, hoặc [mac] nếu chưa chọn nút nào.
    private fun List<RadioButton>.daChon(mac: String) = firstOrNull { it.isChecked }?.text?.toString() ?: mac

    /**
     * Xếp thao tác thêm việc vào hàng đợi đồng bộ ([DongBoOpWorker.xep]) rồi báo cho người dùng
     * rằng việc sẽ tự gửi lên máy chủ khi có mạng.
     */
    private fun gui(vb: VbMoi, d: DeXuatViec) {
        // Returns without enqueueing if the Fragment is no longer attached.
        val ctx = f.context ?: return
        val appCtx = ctx.applicationContext ?: return
        // The operation is built on the main thread from the already normalised task and the
        // document number.
        val op = ThaoTac.themViec(d, vb.so)
        f.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The toast appears only after xep returns, and it uses the application context,
                // taking the first 60 characters of tenDoc.
                DongBoOpWorker.xep(appCtx, op)
            }
            Toast.makeText(
                appCtx,
                "Đã xếp việc mới «${d.tenDoc.take(60)}» — tự gửi lên máy chủ khi có mạng",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
