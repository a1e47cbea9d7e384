package vn.elmemex.app

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max

/** Tiện ích màn hình dùng chung: CHIP TRẠNG THÁI (chữ + viền + nền mờ),
 *  lời nhắc lỗi, khoảng đệm hệ thống. */
object GiaoDien {

    /** Việc thật sự quá hạn — dựa ngày hạn + TRẠNG THÁI CÔNG VIỆC.
     *  Cờ “Quá hạn” đã gắn thì luôn tính là quá hạn. Việc ĐÃ KHÉP thì dù hạn
     *  đã qua CŨNG KHÔNG quá hạn. Còn lại so ngày hạn thật với hôm nay. */
    fun laQuaHan(v: Viec): Boolean {
        if (v.tt == "Quá hạn") return true
        if (TrangThai.daKhep(v.tt)) return false
        val han = TgVN.ngay(v.han)
        // A missing or unreadable due date is never overdue. A task due today is not overdue
        // either, since isBefore is strict.
        return han != null && han.isBefore(TgVN.homNay())
    }

    /** TRẠNG THÁI KHI HIỂN THỊ — việc đã qua hạn (mà CHƯA khép) HIỆN
     *  “Quá hạn”; các trạng thái khác giữ nguyên. Đây CHỈ là trạng thái
     *  hiển thị, KHÔNG đổi dữ liệu lưu. */
    fun nhanTrangThai(v: Viec): String =
        if (v.tt == "Quá hạn" || !laQuaHan(v)) v.tt else "Quá hạn"

    /** Màu nhãn TRẠNG THÁI. */
    fun mau(c: Context, tt: String): Int = ContextCompat.getColor(c, when (tt) {
        "Quá hạn"       -> R.color.tre
        "Hủy"           -> R.color.faint
        "Xong"          -> R.color.xong
        "Đang làm"      -> R.color.dang
        "Chuyển tuần sau" -> R.color.faint
        else            -> R.color.cho
    })

    /** Màu chữ/viền cho nhãn thao tác lệnh — ánh xạ TỪ QuyTacLenh.Mau. */
    fun mauLenh(c: Context, m: QuyTacLenh.Mau): Int =
        ContextCompat.getColor(c, when (m) {
            QuyTacLenh.Mau.NHAN -> R.color.nhan_chu
            QuyTacLenh.Mau.VANG -> R.color.dang
            QuyTacLenh.Mau.XANH -> R.color.xong
            QuyTacLenh.Mau.DO   -> R.color.tre
            QuyTacLenh.Mau.MO   -> R.color.faint
            QuyTacLenh.Mau.XAM  -> R.color.cho
        })

    /** Quy đổi dp → px theo mật độ màn hình. */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    /** Viền bo tròn (stroke) CÓ NỀN: stroke = màu đậm, fill = cùng màu + alpha thấp. */
    fun vienThuoc(c: Context, mau: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(c, 12).toFloat()
        setStroke(dp(c, 1), mau)
        // 0x26 is 38/255, about 15% opacity. Masking keeps the RGB and swaps only the alpha, so
        // 0xFF2196F3 becomes 0x262196F3.
        setColor((mau and 0x00FFFFFF) or 0x26000000)   // alpha 15%
    }

    /** Bo tròn CÓ NỀN ĐẶC. */
    fun nenChip(c: Context, mauNen: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(c, 12).toFloat()
        setColor(mauNen)
    }

    /** Đặt CHIP ĐÃ BỌC: chữ màu = màu nhãn, viền + nền mờ cùng màu. */
    fun datNhan(tv: TextView, chu: String, mau: Int) {
        tv.text = chu
        tv.setTextColor(mau)
        tv.background = vienThuoc(tv.context, mau)
    }

    /** Nguyên nhân thân thiện khi hỏi Thư ký lỗi — máy chủ trả lý do qua trường `loi`
     *  (bận / quá tải / chưa có chức năng), không phải mọi lỗi đều là "lệnh lỗi". */
    fun moTaLoiAI(kq: MayChu.KetQua): String {
        val j = kq.json()
        val ma = j?.chuoi("loi")
        return when {
            // NGOẠI TUYẾN thì trả thông điệp riêng của kênh.
            QuyTacKenh.laNgoaiTuyen(j) -> QuyTacKenh.thongDiepNgoaiTuyen(j)
            // Must stay above the plain 429 branch, or a busy assistant would be reported as the
            // hourly limit.
            kq.ma == 429 && ma == "dang_ban" -> "Thư ký đang bận trả lời việc khác — đợi chút rồi thử lại."
            kq.ma == 429             -> "Đã dùng quá 20 lần hỏi/đề xuất trong một giờ — nghỉ ít phút rồi thử lại."
            kq.ma == 502             -> "Thư ký (AI) đang lỗi hoặc trả lời quá lâu — thử lại sau." +
                                        (if (j != null && !j.chuoi("chi_tiet").isNullOrBlank()) " (${j.chuoi("chi_tiet")})" else "")
            kq.ma == 404 && (ma.isNullOrBlank() || ma == "khong_tim_thay") ->
                                        "Máy chủ chưa có chức năng này (cần cập nhật máy chủ)."
            kq.ma == -1 && kq.than.contains("timed out", ignoreCase = true) ->
                                        "Thư ký trả lời quá lâu (hơn 100 giây) — thử lại."
            // Any server reason code not matched above is shown raw before falling back to the
            // generic wording.
            !ma.isNullOrBlank()      -> "Máy chủ báo: $ma"
            else                     -> moTaLoi(kq)
        }
    }

    /** Nguyên nhân thân thiện cho một lỗi gọi máy chủ (KetQua có đủ `ma` + `than`). */
    fun moTaLoi(kq: MayChu.KetQua): String = when {
        kq.ma == -1  -> "Không kết nối được máy chủ (mất mạng hoặc máy tính chủ đang tắt)"
        kq.ma == 401 -> "Phiên đăng nhập hết hiệu lực — đăng nhập lại (Cài đặt › Tài khoản)"
        kq.ma == 402 -> {
            // A blank message is dropped so no empty "()" is appended.
            val tb = kq.json()?.chuoi("thong_diep")?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
            "Hết bản quyền — vào Cài đặt › Bản quyền để gia hạn$tb"
        }
        kq.ma == 404 -> "Máy chủ không có dữ liệu này (404)"
        kq.ma in 200..299 -> "Máy chủ trả dữ liệu không đọc được"
        else -> "Máy chủ báo lỗi ${kq.ma}" +
            (kq.loi().let { if (it.isNotBlank()) " ($it)" else "" })
    }

    /** Vẽ tràn viền và lui phần đệm của gốc để GIAO DIỆN KHÔNG LỌT MÉP MÁY:
     *  trên/trái/phải theo thanh hệ thống, đáy theo bên cao hơn giữa thanh hệ
     *  thống và bàn phím. */
    fun chuaLe(a: Activity, goc: View) {
        // Content now draws under the system bars, so the padding below is what keeps it clear of
        // them.
        WindowCompat.setDecorFitsSystemWindows(a.window, false)
        ViewCompat.setOnApplyWindowInsetsListener(goc) { v, insets ->
            val thanh = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val phim = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom uses the larger value, not the sum, because the keyboard inset already
            // reaches past the navigation bar and adding them would double the gap.
            v.setPadding(thanh.left, thanh.top, thanh.right, max(thanh.bottom, phim.bottom))
            // Consumed here so child views do not pad for the same insets again.
            WindowInsetsCompat.CONSUMED
        }
    }
}
