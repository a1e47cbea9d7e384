package vn.elmemex.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Trang chi tiết một việc và các thao tác đơn lẻ trên việc đó.
 */
class ViecActivity : AppCompatActivity() {

    private lateinit var ma: String
    private var viec: Viec? = null

    /**
     * The number line is always added, with a placeholder when blank; the secondary and body lines
     * only when non-blank.
     */
    private fun themVb(khung: LinearLayout, so: String, phu: String, ty: String) {
        val ctx = this
        val dong = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(4))
        }
        dong.addView(TextView(ctx).apply {
            text = so.ifBlank { "(chưa có số)" }
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.ink))
            setTextIsSelectable(true)
        })
        if (phu.isNotBlank()) dong.addView(TextView(ctx).apply {
            text = phu
            textSize = 12f
            setTextColor(ContextCompat.getColor(ctx, R.color.muted))
        })
        if (ty.isNotBlank()) dong.addView(TextView(ctx).apply {
            text = ty
            textSize = 13f
            setTextColor(ContextCompat.getColor(ctx, R.color.ink))
            setPadding(0, dp(2), 0, 0)
            setTextIsSelectable(true)
        })
        khung.addView(dong)
    }

    // ───────── Thao tác đơn lẻ ─────────

    /** Cất thao tác trên luồng IO rồi vẽ lại màn. */
    private fun guiThaoTac(t: ThaoTac) {
        // Only the application context goes to the IO block. If the activity is destroyed first,
        // lifecycleScope is cancelled and ve() is skipped.
        val ngữcảnh = applicationContext
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { KhoThaoTac.them(ngữcảnh, t) }
            ve()
        }
    }

    /** Đánh dấu xong việc (sau khi hỏi xác nhận 1 lần). */
    private fun hoiXong() {
        // Does nothing until the task has loaded.
        val v = viec ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle("Đánh dấu xong việc?")
            .setMessage(v.ten)
            .setPositiveButton("Xong") { _, _ ->
                guiThaoTac(ThaoTac.moi(ma, "xong_viec"))
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }


    /** Dời hạn bằng date picker. */
    private fun chonHanMoi() {
        val v = viec ?: return
        val hienAt = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        val ngay = TgVN.ngay(hienAt.han) ?: TgVN.homNay()
        // DatePickerDialog months run 0–11, so the picker gets monthValue - 1 and the callback
        // adds 1 back; March (3) is passed as 2.
        DatePickerDialog(this, { _, y, m, d ->
            val moi = LocalDate.of(y, m + 1, d)
            // Compares against the yyyy-MM-dd text of LocalDate.toString(); picking the current
            // deadline sends nothing.
            if (moi.toString() != hienAt.han) {
                guiThaoTac(
                    ThaoTac.moi(
                        ma, "doi_han", han = moi.toString()
                    )
                )
                // guiThaoTac returns at once, so this toast shows before the save on IO finishes.
                Toast.makeText(
                    this, "Dời hạn sang ${TgVN.thu(moi)} ${TgVN.ngayNgan(moi)}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }, ngay.year, ngay.monthValue - 1, ngay.dayOfMonth).show()
    }

    /**
     * Hẹn ngày làm — chọn ngày và giờ làm trong cùng một hộp thoại.
     */
    private fun henNgayLam() {
        val v = viec ?: return
        val at = KhoThaoTac.apDung(v, KhoThaoTac.cuaViec(this, ma))
        val bay = TgVN.homNay()
        var ngàyChọn = TgVN.ngay(at.ngayLam) ?: bay
        var gioChọn: String? = at.gioLam              // null = giờ mặc định
        // The quick-date buttons capture nutGio before it is assigned further down; their clicks
        // can only run after the dialog is shown, when it is set.
        lateinit var nutGio: MaterialButton

        val ctx = this
        val khung = Ve.cot(ctx).apply { setPadding(dp(20), dp(4), dp(20), 0) }

        // Hàng nút chọn nhanh vài ngày gần.
        val vienNhah = mutableListOf<Pair<MaterialButton, LocalDate>>()
        // Starts empty; henNgayLamVeChon fills it before the dialog opens.
        val dong = Ve.chu(ctx, "", 17f, R.color.ink, Ve.Phong.THAN_DAM)

        val hangNhanh = Ve.hang(ctx)
        QuyTacHenLam.ngayNhanh(bay).forEachIndexed { i, (nhan, ngay) ->
            val nut = Ve.nut(ctx, nhan, insets = false, cao = 44) {
                ngàyChọn = ngay
                henNgayLamVeChon(dong, ngàyChọn, nutGio, gioChọn, vienNhah)
            }
            vienNhah += nut to ngay
            // Zero width with weight 1 splits the row evenly; every button but the first gets a
            // 6dp left gap.
            hangNhanh.addView(
                nut, Ve.lp(ctx, rong = 0, cao = -2, rộngTl = 1f, trai = if (i > 0) 6 else 0)
            )
        }
        khung.addView(hangNhanh)

        // Ngày chọn ngoài hàng nút nhanh phải nằm trong phạm vi cho phép quanh hôm nay.
        khung.addView(Ve.nut(
            ctx, "Chọn ngày khác…", insets = false, iconRes = R.drawable.ic_su_kien, cao = 44
        ) {
            DatePickerDialog(ctx, { _, y, m, d ->
                val moi = LocalDate.of(y, m + 1, d)
                // An out-of-range pick only shows the toast and keeps the previous selection.
                if (QuyTacHenLam.trongPhamVi(moi, bay)) {
                    ngàyChọn = moi
                    henNgayLamVeChon(dong, ngàyChọn, nutGio, gioChọn, vienNhah)
                } else {
                    Toast.makeText(
                        ctx, "Chọn ngày trong khoảng 400 ngày quanh hôm nay",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }, ngàyChọn.year, ngàyChọn.monthValue - 1, ngàyChọn.dayOfMonth).show()
        }, Ve.lp(ctx, tren = 6))

        khung.addView(dong, Ve.lp(ctx, tren = 14))

        // Nhắc hạn gốc của việc, nếu có.
        TgVN.ngay(at.han)?.let { hạn ->
            khung.addView(Ve.chu(
                ctx, "Hạn: ${TgVN.thuDoc(hạn)} ${TgVN.ngayNgan(hạn)}" +
                    (at.gioHan?.let { " $it" } ?: ""), 13f, R.color.muted, Ve.Phong.SO
            ), Ve.lp(ctx, tren = 2))
        }

        // Nút giờ mở đồng hồ chọn giờ; nhãn phía trên chỉ hiện kết quả.
        nutGio = Ve.nut(ctx, "", insets = false, iconRes = R.drawable.ic_dong_ho, cao = 44) {
            // With no time or one chuanGio rejects, the clock opens at 08:00; "08:30" splits into
            // hour 8 and minute 30.
            val (gh, pt) = (QuyTacHenLam.chuanGio(gioChọn) ?: "08:00")
                .split(":").map { it.toInt() }
            TimePickerDialog(ctx, { _, gior, phút ->
                gioChọn = "%02d:%02d".format(gior, phút)
                henNgayLamVeChon(dong, ngàyChọn, nutGio, gioChọn, vienNhah)
            }, gh, pt, true).show() // 24 giờ
        }
        khung.addView(nutGio, Ve.lp(ctx, tren = 10))

        henNgayLamVeChon(dong, ngàyChọn, nutGio, gioChọn, vienNhah)

        MaterialAlertDialogBuilder(ctx)
            .setTitle("Hẹn ngày làm")
            .setView(khung)
            .setPositiveButton("Hẹn") { _, _ -> guiHen(at, ngàyChọn, gioChọn) }
            .setNegativeButton(R.string.thoi, null)
            .also { d -> if (at.ngayLam != null) d.setNeutralButton("Bỏ hẹn") { _, _ ->
                guiThaoTac(ThaoTac.henNgayLam(ma, null, null))
                Toast.makeText(this, "Đã bỏ hẹn ngày làm", Toast.LENGTH_SHORT).show()
            } }
            .show()
    }

    /** Vẽ lại nhãn ngày + nút giờ theo lựa chọn hiện tại trong tờ hẹn. */
    private fun henNgayLamVeChon(
        dong: TextView, ngày: LocalDate, nutGio: MaterialButton,
        gio: String?, viên: MutableList<Pair<MaterialButton, LocalDate>>
    ) {
        dong.text = "${TgVN.thuDoc(ngày)}, ${TgVN.ngayDu(ngày)}"
        // A null time is labelled as the 08:00 default, the same hour the clock opens at.
        nutGio.text = "Giờ làm: ${gio ?: "08:00 (mặc định)"}"
        // Only the quick button whose date equals the selection is highlighted; a picked date
        // outside the row highlights none.
        viên.forEach { (nut, ngayNut) ->
            Ve.kieuNut(nut, ngayNut == ngày, null)
        }
    }

    private fun guiHenGui(ngay: LocalDate, gio: String?) {
        guiThaoTac(ThaoTac.henNgayLam(ma, ngay, gio))
        Toast.makeText(this, QuyTacHenLam.nhanLam(ngay, gio), Toast.LENGTH_SHORT).show()
    }

    private fun guiHen(v: Viec, ngay: LocalDate, gio: String?) {
        // A work date after the deadline needs one extra confirmation; otherwise it is sent
        // straight away.
        if (QuyTacHenLam.sauHan(ngay, v.han)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Ngày làm sau hạn")
                .setMessage(QuyTacHenLam.cauSauHan(ngay, v.han))
                .setPositiveButton("Vẫn hẹn") { _, _ -> guiHenGui(ngay, gio) }
                .setNegativeButton(R.string.thoi, null)
                .show()
        } else guiHenGui(ngay, gio)
    }

    /** Nối một dòng vào cuối ghi chú của việc. */
    private fun suaGhiChu() {
        if (viec == null) return
        val ctx = this
        val oNhap = EditText(ctx).apply {
            hint = "Ví dụ: đã gọi phòng GDTrH, chờ số liệu"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 2
            maxLines = 6
        }
        val khung = LinearLayout(ctx).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(oNhap, LinearLayout.LayoutParams(-1, -2))
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("Thêm ghi chú")
            .setMessage("Dòng mới được nối vào cuối ghi chú của việc, kèm ngày giờ.")
            .setView(khung)
            .setPositiveButton("Thêm") { _, _ ->
                val dong = oNhap.text.toString().trim()
                // Blank or whitespace-only input is dropped without sending anything.
                if (dong.isNotBlank()) {
                    guiThaoTac(
                        ThaoTac.moi(
                            ma, "ghi_chu", ghiChu = dong
                        )
                    )
                }
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

}
