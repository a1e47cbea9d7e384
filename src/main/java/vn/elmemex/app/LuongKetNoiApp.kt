package vn.elmemex.app

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Luồng "Kết nối app" bằng mã: gõ mã 8 ký tự hoặc quét QR, kiểm tra mã với máy chủ, xin đồng ý
 * rồi kết nối và về Hôm nay.
 *
 * [mayChu] là hàm, đọc lại địa chỉ máy chủ mỗi lần dùng; [xong] được gọi khi luồng kết thúc
 * (true = đã kết nối).
 */
class LuongKetNoiApp(
    private val a: AppCompatActivity,
    private val mayChu: () -> String = { CaiDat.mayChu(a) },
    private val xong: (daLuuPhien: Boolean) -> Unit = {},
) {
    private fun dp(v: Int) = GiaoDien.dp(a, v)
    private fun mau(id: Int) = ContextCompat.getColor(a, id)

    /**
     * Hộp nhập mã: ô gõ mã 8 ký tự và nút "Quét mã QR" (bấm mới mở camera).
     *
     * [chuSan]: chữ điền sẵn vào ô. [loiTruoc]: dòng báo lỗi hiện ngay khi mở hộp (ví dụ sau một
     * lần quét không nhận); null/rỗng = không hiện.
     */
    fun hopNhapMa(chuSan: String = "", loiTruoc: String? = null) {
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), 0)
        }
        row.addView(TextView(a).apply {
            text = "Trên trang web Thư ký (đã đăng nhập) bấm «Kết nối app» — web hiện mã QR và mã 8 ký tự.\n• Bấm «Quét mã QR» dưới đây, hoặc mở camera của điện thoại quét mã (app tự mở).\n• Hoặc gõ mã 8 ký tự:"
            textSize = 13.5f; setTextColor(mau(R.color.ink))
        })
        val input = EditText(a).apply {
            // Điền sẵn chữ và đặt con trỏ ở cuối để gõ tiếp.
            setText(chuSan)
            setSelection(text.length)
            hint = "ABCD-1234"; setSingleLine(true); textSize = 20f
            // Chữ in hoa, không gợi ý; ô nhận tới 80 ký tự để dán được cả đường dẫn có mã.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(80))
            typeface = Ve.phong(a, Ve.Phong.SO); letterSpacing = 0.12f
            background = ContextCompat.getDrawable(a, R.drawable.field_fill)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setTextColor(mau(R.color.ink)); setHintTextColor(mau(R.color.faint))
        }
        row.addView(input, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(10) })
        // Dòng báo lỗi, ẩn khi không có lỗi.
        val loiView = TextView(a).apply {
            textSize = 12.5f; setTextColor(mau(R.color.tre))
            setPadding(0, dp(6), 0, 0)
            // Blank text counts as no error: the line stays GONE even when loiTruoc is non-null.
            text = loiTruoc.orEmpty(); visibility = if (loiTruoc.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        row.addView(loiView)
        // Nút "Kết nối" và "Quét mã QR" gắn listener sau show() để tự quyết có đóng hộp hay không.
        val hop = MaterialAlertDialogBuilder(a)
            .setTitle("Kết nối bằng mã").setView(row)
            .setPositiveButton("Kết nối", null)
            .setNeutralButton("Quét mã QR", null)
            .setNegativeButton(R.string.thoi) { _, _ -> xong(false) }
            .setOnCancelListener { xong(false) }
            .show()
        // The text is only checked for not being KhongPhai. The raw text, not a cleaned-up code,
        // goes to batDau, which parses it again.
        hop.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val chu = input.text.toString()
            // mayChu() is read on each click, so a server change takes effect without rebuilding
            // the dialog.
            if (QuyTacKetNoiApp.docMa(chu, mayChu()) is LoaiMaKetNoi.KhongPhai) {
                loiView.text = "Mã gồm 8 chữ hoặc số (ví dụ ABCD-1234)"
                loiView.visibility = View.VISIBLE
            } else {
                hop.dismiss()
                batDau(chu)
            }
        }
        hop.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            // Every scanner outcome either reopens hopNhapMa or continues in batDau, so closing
            // this dialog does not end the flow.
            hop.dismiss()
            quet()
        }
    }

    /** Mở trình quét QR của ML Kit. QR không phải mã Thư ký hoặc quét lỗi → mở lại hộp gõ tay có báo lỗi; huỷ → hộp gõ tay trơn. */
    fun quet() {
        val opts = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE).enableAutoZoom().build()
        // getClient/startScan can throw synchronously, and the listeners cover only asynchronous
        // outcomes. Both paths fall back to manual entry.
        try {
            GmsBarcodeScanning.getClient(a, opts).startScan()
                .addOnSuccessListener { barcode ->
                    val chu = barcode.rawValue.orEmpty()
                    if (QuyTacKetNoiApp.docMa(chu, mayChu()) is LoaiMaKetNoi.KhongPhai)
                        hopNhapMa(loiTruoc = "Mã QR này không phải mã kết nối Thư ký — quét mã trên trang web Thư ký")
                    else batDau(chu)
                }
                .addOnCanceledListener { hopNhapMa() }
                .addOnFailureListener { e ->
                    NhatKy.w("tai-khoan", "quét QR lỗi: ${e.message}")
                    hopNhapMa(loiTruoc = "Máy chưa quét được trong app (cần dịch vụ Google Play) — dùng camera của điện thoại quét mã trên web, hoặc gõ mã")
                }
        } catch (e: Exception) {
            NhatKy.w("tai-khoan", "không mở được bộ quét QR", e)
            hopNhapMa(loiTruoc = "Máy chưa quét được trong app — dùng camera của điện thoại quét mã trên web, hoặc gõ mã")
        }
    }

    /** Hộp chờ không huỷ được bằng tay; người gọi dismiss() khi cuộc gọi mạng xong. */
    private fun hopCho(chu: String): AlertDialog =
        MaterialAlertDialogBuilder(a).setMessage(chu).setCancelable(false).show()

    /**
     * Báo lỗi bằng hộp thoại. Có [mayTinh] thì thêm nút "Duyệt máy tính"; [choNhapLai] thì thêm
     * nút "Nhập mã khác". Đóng hoặc huỷ hộp kết thúc luồng.
     */
    private fun baoLoi(chu: String, choNhapLai: Boolean, mayTinh: LoaiMaKetNoi.MaMayTinh? = null) {
        if (a.isFinishing) return
        val hop = MaterialAlertDialogBuilder(a)
            .setTitle("Chưa kết nối được").setMessage(chu)
        // A computer code takes the positive button. In that case "enter another code" moves to
        // the neutral button.
        when {
            mayTinh != null -> {
                hop.setPositiveButton("Duyệt máy tính") { _, _ -> hopMaMayTinh(mayTinh) }
                if (choNhapLai) hop.setNeutralButton("Nhập mã khác") { _, _ -> hopNhapMa() }
            }
            choNhapLai -> hop.setPositiveButton("Nhập mã khác") { _, _ -> hopNhapMa() }
        }
        // Both "Close" and cancelling the dialog (back or an outside tap) end the flow with false.
        hop.setNegativeButton("Đóng") { _, _ -> xong(false) }
            .setOnCancelListener { xong(false) }
            .show()
    }

    /** Mã kết nối máy tính: mở hộp duyệt ngay trong app. */
    private fun hopMaMayTinh(m: LoaiMaKetNoi.MaMayTinh) {
        // Activity đang đóng thì không dựng hộp, kết thúc luồng luôn.
        if (a.isFinishing) { xong(false); return }
        NhatKy.i("tai-khoan", "mã kết nối máy tính — mở hộp duyệt trong app")
        // xong is handed on, so the approval dialog ends the flow itself.
        HopDuyetMayTinh(a, xong).moMa(m)
    }

    fun batDau(chu: String) {
        // The server is read once here, so parsing and building the URL use the same value.
        val s = mayChu()
        // docMa phân biệt mã app, mã máy tính và chuỗi không phải mã kết nối.
        when (val loai = QuyTacKetNoiApp.docMa(chu, s)) {
            is LoaiMaKetNoi.MaMayTinh -> hopMaMayTinh(loai)
            is LoaiMaKetNoi.MaApp -> {
                val ma = loai.ma
                // The server asked may come from the scanned text rather than from settings. It is
                // checked for https before any network call.
                val url = QuyTacKetNoiApp.mayChuDeHoi(chu, s)
                // A non-https server offers no re-entry, because another code would not change the
                // server.
                if (!DiaChiMayChu.choPhep(url)) { baoLoi("Địa chỉ máy chủ phải là https://", false); return }
                // applicationContext để ghi cờ sau cuộc gọi mạng mà không giữ activity.
                val app = a.applicationContext
                val hopCho = hopCho("Đang kiểm tra mã ${QuyTacKetNoiApp.hienMa(ma)}…")
                a.lifecycleScope.launch {
                    val qua = withContext(Dispatchers.IO) { MayChu.xemMaKetNoi(url, ma) }
                    hopCho.dismiss()
                    // Activity có thể đã đóng khi cuộc gọi mạng về — không dựng hộp nữa.
                    if (a.isFinishing) return@launch
                    when (val kq = QuyTacKetNoiApp.docThongTin(qua.ma, qua.json())) {
                        is KetQuaMaKetNoi.Duoc -> {
                            // Máy chủ nhận mã: xoá cờ chưa hỗ trợ rồi xin đồng ý.
                            ghiChuaHoTro(app, false)
                            hoiDongY(url, ma, kq.tt)
                        }
                        // Máy chủ chưa hỗ trợ kết nối bằng mã: ghi cờ rồi báo lỗi.
                        is KetQuaMaKetNoi.ChuaHoTro -> {
                            // Set only on ChuaHoTro; Duoc clears it above, and Loi leaves it
                            // unchanged.
                            ghiChuaHoTro(app, true)
                            baoLoi("Máy chủ ${DiaChiMayChu.host(url)} chưa hỗ trợ kết nối bằng mã — đăng nhập bằng tên và mật khẩu.", false)
                        }
                        is KetQuaMaKetNoi.Loi -> {
                            // Bị tạm khoá (429/tam_khoa) thì không mời nhập mã khác; mã có thể là mã
                            // máy tính thì thêm nút "Duyệt máy tính".
                            val tamKhoaHoac429 = kq.maLoi == "429" || kq.maLoi == "tam_khoa"
                            // Both conditions must hold before the computer-approval button is
                            // offered. Its page is built from the same code and server.
                            if (QuyTacKetNoiApp.coTheLaMaMayTinh(kq, loai.goTay) && QuyTacDuyetMayTinh.laMaMayTinh(ma))
                                baoLoi(
                                    kq.chu + "\n\nNếu mã lấy từ AWord hoặc bộ quét trên máy tính, đó là mã kết nối máy tính — bấm «Duyệt máy tính».",
                                    !tamKhoaHoac429,
                                    LoaiMaKetNoi.MaMayTinh(ma, QuyTacKetNoiApp.trangDuyetMayTinh(ma, url)))
                            else baoLoi(kq.chu, !tamKhoaHoac429)
                        }
                    }
                }
            }
            // A string that is not a connection code is the only case here that always offers
            // re-entry.
            LoaiMaKetNoi.KhongPhai -> baoLoi("Đường dẫn hoặc mã không phải mã kết nối Thư ký.", true)
        }
    }

    /** Bảng xin phép đồng ý kết nối, có hiện tình trạng máy trước khi xin nạp. */
    private fun hoiDongY(goc: String, ma: String, tt: ThongTinKetNoi) {
        // A blank stored key counts as not signed in.
        val dangCoKhoa = CaiDat.khoa(a).isNotBlank()
        val tinh = QuyTacKetNoiApp.tinhTrang(dangCoKhoa, CaiDat.tenDangNhap(a), tt)
        val taiKhoanMoi = QuyTacKetNoiApp.tenTaiKhoan(tt)
        val khach = CaiDat.khach(a)
        // The old account label falls back in order: full name, then nickname, then login name,
        // then the fixed phrase "tài khoản đang dùng".
        val taiKhoanCu = khach?.run { hoTen.ifBlank { tenGoi } }
            ?.ifBlank { null } ?: CaiDat.tenDangNhap(a).ifBlank { "tài khoản đang dùng" }
        // The pending-action warning is added only when this count is above 0.
        val soChoGui = KhoThaoTac.ds(a).size
        val (tua, noi, nut) = when (tinh) {
            QuyTacKetNoiApp.TinhTrang.CHUA_DANG_NHAP ->
                Triple("Kết nối vào tài khoản", "Kết nối app này vào tài khoản $taiKhoanMoi?", "Đồng ý")
            QuyTacKetNoiApp.TinhTrang.CUNG_TAI_KHOAN ->
                Triple("Kết nối lại", "Máy này đang dùng đúng tài khoản $taiKhoanMoi. Kết nối lại (cấp khóa mới cho máy)?", "Đồng ý")
            QuyTacKetNoiApp.TinhTrang.TAI_KHOAN_KHAC ->
                Triple("Chuyển tài khoản?", "Máy đang dùng $taiKhoanCu. Chuyển sang tài khoản $taiKhoanMoi?" +
                        "\n\nMáy sẽ đăng xuất tài khoản cũ sau khi kết nối xong" +
                        (if (soChoGui > 0) " — $soChoGui thao tác chưa gửi của tài khoản cũ sẽ bỏ." else "."),
                        "Chuyển tài khoản")
        }
        val app = a.applicationContext
        // Not cancellable, so the user must pick consent or "Hủy". There is no silent exit.
        MaterialAlertDialogBuilder(a)
            .setTitle(tua)
            .setMessage("$noi\n\nMã ${QuyTacKetNoiApp.hienMa(ma)} · máy chủ ${DiaChiMayChu.host(goc)}")
            .setPositiveButton(nut) { _, _ -> dongY(goc, ma, tt, tinh == QuyTacKetNoiApp.TinhTrang.TAI_KHOAN_KHAC) }
            // "Hủy": báo máy chủ từ chối mã ở nền (applicationContext), rồi kết thúc luồng.
            .setNegativeButton("Hủy") { _, _ ->
                a.lifecycleScope.launch(Dispatchers.IO) { GhepMay.tuChoiMa(app, goc, ma) }
                // The flow ends right away. The rejection call is not awaited and runs in
                // lifecycleScope.
                xong(false)
            }
            .setCancelable(false)
            .show()
    }

    private fun dongY(goc: String, ma: String, tt: ThongTinKetNoi, doiTaiKhoan: Boolean) {
        // applicationContext dùng cho cuộc gọi mạng, ghi cờ và Toast sau đó.
        val app = a.applicationContext
        val hopCho = hopCho("Đang kết nối…")
        a.lifecycleScope.launch {
            // Runs on IO. The dialog is dismissed back on the main thread before any result is
            // shown.
            val qua = withContext(Dispatchers.IO) { GhepMay.ketNoiBangMa(app, goc, ma, tt, doiTaiKhoan) }
            hopCho.dismiss()
            val loi = qua.loi
            if (loi != null) {
                // Máy chủ cũ chưa hỗ trợ kết nối bằng mã: ghi cờ và không mời nhập mã khác.
                if (qua.mayChuCu) ghiChuaHoTro(app, true)
                // Activity đã đóng thì không dựng hộp, chỉ kết thúc luồng.
                if (!a.isFinishing) baoLoi(loi, !qua.mayChuCu) else xong(false)
                return@launch
            }
            // Tên hiển thị: ưu tiên tên gọi/họ tên đã lưu, không có thì lấy từ thông tin kết nối.
            val khach = CaiDat.khach(app)
            // Here the nickname comes before the full name, the reverse of the consent dialog. If
            // both are blank, the server's full name and then login name are used.
            val tenHien = khach?.run { tenGoi.ifBlank { hoTen } }
                ?.ifBlank { null } ?: tt.hoTen.ifBlank { tt.tenDangNhap }
            // A negative soNhac omits the reminder note. A soNhac of 0 still shows it with "0".
            Toast.makeText(app, "Đã kết nối tài khoản $tenHien" +
                (if (qua.soNhac >= 0) " · hẹn ${qua.soNhac} lời nhắc 7 ngày tới" else ""), Toast.LENGTH_LONG).show()
            // Về tab Hôm nay.
            a.startActivity(Intent(a, MainActivity::class.java)
                .putExtra("tab", "hom_nay")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            // Only this success path reports true. The intent above uses CLEAR_TOP with
            // SINGLE_TOP, so an existing MainActivity is reused and activities above it are
            // closed.
            xong(true)
        }
    }

    companion object {
        /**
         * Goes through applicationContext, so any Context reads and writes the same "ket_noi_app"
         * file.
         */
        private fun sp(c: Context) = c.applicationContext.getSharedPreferences("ket_noi_app", Context.MODE_PRIVATE)

        /** true nếu máy chủ đã báo chưa hỗ trợ kết nối bằng mã trong vòng [CO_MS]. */
        fun chuaHoTro(c: Context): Boolean =
            System.currentTimeMillis() - sp(c).getLong("chua_ho_tro_luc", 0L) < CO_MS

        fun ghiChuaHoTro(c: Context, v: Boolean) {
            // A repeated true within the window returns here, so the timestamp is not refreshed
            // and the day still counts from the first report. A false when the flag has already
            // expired writes nothing.
            if (v == chuaHoTro(c)) return
            // Storing 0 clears the flag: chuaHoTro then compares the current time against 0, which
            // is far larger than CO_MS, so it returns false.
            sp(c).edit().putLong("chua_ho_tro_luc", if (v) System.currentTimeMillis() else 0L).apply()
            NhatKy.i("tai-khoan", if (v) "máy chủ chưa hỗ trợ kết nối bằng mã (404) — ẩn nút 1 ngày"
                                     else "máy chủ hỗ trợ kết nối bằng mã")
        }

        /**
         * 24 × 3600 × 1000 = 86,400,000 ms, so the "not supported" flag lasts one day from when it
         * was first written.
         */
        private const val CO_MS = 24 * 3600 * 1000L
    }
}
