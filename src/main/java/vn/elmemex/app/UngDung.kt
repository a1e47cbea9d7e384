package vn.elmemex.app

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Điểm vào mức ứng dụng:
 *  - Khởi động nhật ký trước tiên.
 *  - Theo dõi vòng đời Activity để biết ứng dụng đang hiện trên màn hình hay đã xuống nền.
 *  - Cắm crash handler toàn cục: ghi lỗi xuống nhật ký rồi chuyển tiếp cho handler mặc định cũ.
 *
 * Trạng thái Activity đặt ở companion object + @Volatile để mọi luồng đều đọc được giá trị mới nhất.
 */
class UngDung : Application() {

    companion object {
        /** Số Activity đang "chạy" (từ onStart đến onStop). */
        @Volatile private var soManHinhChay = 0

        /** Số Activity đang "mở" (từ onResume đến onPause). */
        @Volatile private var soManHinhMo = 0

        /** Activity vừa onResume và chưa onPause, nếu có. */
        @Volatile var manDangHien: WeakReference<Activity>? = null
            private set

        /** Ứng dụng đang có ít nhất một màn hình ở trạng thái resumed. */
        fun appDangMo(): Boolean = soManHinhMo > 0
    }

    override fun onCreate() {
        super.onCreate()

        // B0. Khởi động nhật ký trước hết, để lỗi ở các bước sau vẫn được ghi lại.
        NhatKy.khoiDong(this)
        // Ngữ cảnh toàn cục của ứng dụng.
        App.ctx = applicationContext
        val phienBan = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Exception) { "?" }
        NhatKy.i("app", "khởi động tiến trình · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} · bản $phienBan")

        // B1. Tạo sẵn kênh thông báo.
        ThongBao.taoKenh(this)

        // B2. Theo dõi trạng thái hiển thị của ứng dụng.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                soManHinhMo += 1
                // Held weakly so this reference alone does not keep a finished Activity in memory.
                manDangHien = WeakReference(a)
            }

            override fun onActivityPaused(a: Activity) {
                // Clamped at zero so an unmatched pause cannot drive the count negative and make
                // appDangMo() wrong.
                soManHinhMo = maxOf(0, soManHinhMo - 1)
                // Clear only when the paused screen is the one stored, so a reference already
                // replaced by a later resume is not wiped.
                if (manDangHien?.get() === a) manDangHien = null
            }

            override fun onActivityStarted(a: Activity) {
                soManHinhChay += 1
                // Màn đầu tiên hiện → tải định kỳ thẻ máy tính + câu xác nhận chờ.
                if (soManHinhChay == 1) KhoMayTinh.batDauTheoDoi(a)
            }

            override fun onActivityStopped(a: Activity) {
                soManHinhChay = maxOf(0, soManHinhChay - 1)
                // Mọi màn đã xuống nền → đặt lại deSauBan.
                if (soManHinhChay == 0) CapNhatApp.deSauBan = 0
                if (soManHinhChay == 0) KhoMayTinh.dung()
            }

            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityDestroyed(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })

        // B3. Crash handler toàn cục: ghi nhật ký rồi chuyển cho handler mặc định cũ.
        val macDinhCu = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                NhatKy.e("crash", "APP SẬP ở luồng ${thread.name}", ex)
                NhatKy.e("crash", Log.getStackTraceString(ex))
                NhatKy.xaXuongDia()   // xả ngay, vì ứng dụng sắp bị giết — dòng nhật ký cuối cùng phải nằm trên đĩa
            } catch (_: Throwable) { /* không để chính trình ghi nhật ký làm crash tiếp */ }
            // Forwarding to the previous handler keeps the default crash behaviour, so the process
            // still ends after logging; if no handler was set, nothing is forwarded.
            macDinhCu?.uncaughtException(thread, ex)
        }
    }
}
