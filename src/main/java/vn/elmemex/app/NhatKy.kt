package vn.elmemex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Nhật ký tự ghi: mỗi dòng ra logcat và vào file theo ngày trong thư mục "nhatky" của filesDir.
 *
 * Ghi file tuần tự trên một luồng nền để nhiều nơi cùng ghi không lẫn dòng.
 * Best-effort: lỗi khi ghi file bị bỏ qua.
 */
object NhatKy {

    private const val GIU_NGAY = 7                   // giữ log 7 ngày gần nhất
    private const val TRAN_BYTE_NGAY: Long = 6_291_456 // 6 MB/ngày
    @Volatile
    private var thuMuc: File? = null
    /**
     * One thread keeps lines in call order. As a daemon it never holds the process open, so queued
     * lines can be lost unless xaXuongDia runs first.
     */
    private val luong = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nhat-ky").apply { isDaemon = true }
    }
    // Hai định dạng: giờ trong dòng "HH:mm:ss.SSS" và ngày trong tên file "yyyy-MM-dd", theo giờ Việt Nam.
    private val muiVN = TimeZone.getTimeZone("Asia/Ho_Chi_Minh")
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own copy; ghi formats on the
     * caller's thread and on luong.
     */
    private val dinhDangGioTL = ThreadLocal.withInitial {
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).apply { timeZone = muiVN }
    }
    private val dinhDangNgayTL = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = muiVN }
    }
    private val dinhDangGio: SimpleDateFormat get() = dinhDangGioTL.get()!!
    private val dinhDangNgay: SimpleDateFormat get() = dinhDangNgayTL.get()!!
    @Volatile
    private var ngayDangGhi = ""
    @Volatile
    private var kichThuocHomNay = -1L

    /** Tạo thư mục nhật ký rồi dọn log cũ quá hạn trên luồng nền. */
    fun khoiDong(c: Context) {
        val dir = File(c.applicationContext.filesDir, "nhatky").apply { mkdirs() }
        thuMuc = dir
        luong.execute { donCu() }
    }

    fun d(khu: String, msg: String) = ghi('D', khu, msg, null)
    fun i(khu: String, msg: String) = ghi('I', khu, msg, null)
    fun w(khu: String, msg: String, e: Throwable? = null) = ghi('W', khu, msg, e)
    fun e(khu: String, msg: String, e: Throwable? = null) = ghi('E', khu, msg, e)

    private fun ghi(muc: Char, khu: String, msg: String, ex: Throwable?) {
        // The time is taken at the call, so a line queued just before midnight still goes to that
        // day's file.
        val luc = System.currentTimeMillis()
        // Kèm tên lỗi, thông điệp và tối đa 6 khung stack đầu.
        val noiDung = buildString {
            append(msg)
            if (ex != null) {
                append(" — ").append(ex.javaClass.simpleName).append(": ").append(ex.message ?: "")
                for (khung in ex.stackTrace.take(6)) {
                    append("\n    at ").append(khung.toString())
                }
            }
        }
        val tag = "ThuKyAWord/$khu"
        when (muc) {
            'E' -> Log.e(tag, noiDung)
            'W' -> Log.w(tag, noiDung)
            'D' -> Log.d(tag, noiDung)
            else -> Log.i(tag, noiDung)
        }
        val dir = thuMuc ?: return  // chưa khởi động thì chỉ log ra hệ thống
        val dongGhi = dinhDangGio.format(Date(luc)) + " $muc [$khu] " +
            noiDung.replace("\n", "\n    ") + "\n"
        luong.execute {
            try {
                val ngay = dinhDangNgay.format(Date(luc))
                val fileNgay = File(dir, "app-$ngay.txt")
                // Sang ngày mới thì lấy lại cỡ file của ngày đó.
                if (ngay != ngayDangGhi) {
                    ngayDangGhi = ngay
                    kichThuocHomNay = if (fileNgay.exists()) fileNgay.length() else 0L
                }
                // Vượt trần trong ngày thì bỏ dòng debug, các mức khác vẫn ghi.
                if (muc == 'D' && kichThuocHomNay > TRAN_BYTE_NGAY) return@execute
                FileOutputStream(fileNgay, true).use { out ->
                    out.write(dongGhi.toByteArray(Charsets.UTF_8))
                }
                // This adds characters, not UTF-8 bytes, so with non-ASCII text the total stays
                // below the real file length.
                kichThuocHomNay += dongGhi.length
            } catch (e: Exception) {
            }
        }
    }

    /** Chờ các dòng log đang xếp hàng được ghi xuống đĩa (tối đa 2 giây). */
    fun xaXuongDia() {
        // The empty task runs only after everything queued before it on the single thread.
        try { luong.submit { }.get(2, TimeUnit.SECONDS) } catch (_: Exception) { }
    }

    private fun donCu() {
        val dir = thuMuc ?: return
        // Zero-padded yyyy-MM-dd strings sort like dates. With GIU_NGAY = 7 the file from exactly
        // seven days ago is kept and older ones are deleted.
        val han = dinhDangNgay.format(Date(System.currentTimeMillis() - GIU_NGAY * 86_400_000L))
        dir.listFiles()?.forEach { f ->
            val m = Regex("""app-(\d{4}-\d{2}-\d{2})\.txt""").find(f.name) ?: return@forEach
            if (m.groupValues[1] < han) f.delete()
        }
    }
}
