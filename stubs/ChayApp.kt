// Chạy app như người dùng, trên các máy chủ giả: lưu ảnh màn hình và in chữ đang hiện.
package vn.elmemex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vn.elmemex.app.MainActivity

/**
 * Không phải bài thử: `mvn -B test -Dtest=ChayApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Khởi động máy chủ Thư ký giả, máy chủ bản quyền giả và lịch giả ([MoiTruong]), mở MainActivity
 * bằng Robolectric, chờ app tải xong (`-Dchay.giay=6`), lưu ảnh cửa sổ vào target/man-hinh.png (`-Dchay.anh=…`) và
 * in chữ đang hiện, rồi các yêu cầu máy chủ giả đã nhận.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChayApp {
    @Test
    fun chay() {
        val s = MoiTruong.batDau()
        val hd = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Cuộc gọi mạng chạy ở Dispatchers.IO; kết quả về luồng chính khi looper chạy tiếp.
        repeat((System.getProperty("chay.giay")?.toIntOrNull() ?: 6) * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100)
        }
        val goc = hd.window.decorView
        if (goc.width == 0) {
            val m = hd.resources.displayMetrics
            goc.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY))
            goc.layout(0, 0, m.widthPixels, m.heightPixels)
        }
        val anh = Bitmap.createBitmap(goc.width, goc.height, Bitmap.Config.ARGB_8888)
        goc.draw(Canvas(anh))
        val tep = File(System.getProperty("chay.anh") ?: "target/man-hinh.png").absoluteFile.apply { parentFile?.mkdirs() }
        tep.outputStream().use { anh.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Ảnh màn hình: $tep (${goc.width}×${goc.height})")
        println("== Chữ đang hiện:")
        fun duyet(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace("\n", " ⏎ "))
            if (v is ViewGroup) for (i in 0 until v.childCount) duyet(v.getChildAt(i))
        }
        duyet(goc)
        println("== Máy chủ giả ${s.goc} đã nhận:")
        s.nhan.toList().forEach { println("  ${it.phuongThuc} ${it.duong}") }
        println("== Máy chủ bản quyền giả ${MoiTruong.banQuyen.goc} đã nhận: ${MoiTruong.banQuyen.nhan.toList().joinToString { "${it.phuongThuc} ${it.duong}" }}")
    }
}
