// Môi trường chạy thử dùng chung: máy chủ giả, máy chủ bản quyền giả, lịch giả, cài đặt như sau khi ghép.
package vn.elmemex.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.CalendarContract
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import vn.elmemex.app.BanQuyen
import vn.elmemex.app.CaiDat
import vn.elmemex.app.KhachHang

/**
 * Dựng môi trường cho một bài thử Robolectric bằng một lời gọi: `val s = MoiTruong.batDau()`.
 * Hai máy chủ giả chạy một lần cho cả lượt (mỗi sandbox Robolectric); mỗi lần gọi nạp lại dữ liệu
 * mồi, xoá [MayChuGia.nhan], đặt CaiDat (máy chủ, khoá, tên thiết bị, khách) như sau khi ghép,
 * trỏ BanQuyen vào máy chủ bản quyền giả, đăng ký [LichGia] và cấp quyền đọc/ghi lịch, và dựng
 * WorkManager (việc InitializationProvider của manifest làm trên máy thật; Robolectric không dựng nó)
 * trên một mạng đã kiểm, để các thao tác xếp hàng được gửi tới máy chủ giả.
 */
object MoiTruong {
    val mayChu: MayChuGia by lazy { MayChuGia.batDau() }
    val banQuyen: BanQuyenGia by lazy { BanQuyenGia.batDau() }

    /** Các màn đang mở của bài thử này, để [ket] đóng lại. */
    private val dangMo = mutableListOf<Activity>()

    fun batDau(c: Context = RuntimeEnvironment.getApplication()): MayChuGia {
        val s = mayChu
        dangMo.clear()
        (c.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { dangMo.add(a) }
            override fun onActivityDestroyed(a: Activity) { dangMo.remove(a) }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
        s.datLai(); s.nhan.clear(); banQuyen.nhan.clear()
        val (tb, tk) = synchronized(s.k) {
            val tb = s.d.optJSONArray("khoa").ds().first()
            tb to s.d.optJSONArray("tai_khoan").ds().first { it.s("ten_dang_nhap") == tb.s("ten_dang_nhap") }
        }
        CaiDat.datMayChu(c, s.goc)
        CaiDat.datKhoa(c, tb.s("khoa"))
        CaiDat.datTenThietBi(c, tb.s("ten_thiet_bi"))
        CaiDat.datTenDangNhap(c, tk.s("ten_dang_nhap"))
        CaiDat.datTenDangNhapCuoi(c, tk.s("ten_dang_nhap"))
        CaiDat.datKhach(c, KhachHang.tuJson(tk.optJSONObject("khach")))
        CaiDat.datLoiXacThuc(c, false)
        CaiDat.datMocThayDoi(c, 0L)
        BanQuyen.datTriThuc(c, banQuyen.goc)
        Robolectric.buildContentProvider(LichGia::class.java).create(CalendarContract.AUTHORITY)
        // FileProvider nhớ thư mục của app trong một bảng tĩnh; mỗi bài thử có thư mục mới, nên xoá bảng.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Mạng đã kiểm (như điện thoại có Internet), để việc chờ mạng của WorkManager chạy được.
        val cm = c.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val cauHinh = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(c.applicationContext, cauHinh, WorkManagerTaskExecutor(cauHinh.taskExecutor), true))
        shadowOf(c.applicationContext as Application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        return s
    }

    /**
     * Cuối mỗi bài: đóng các màn còn mở và huỷ việc nền, để việc chạy dở của bài này không đổ vào
     * looper của bài sau.
     */
    fun ket() {
        for (a in dangMo.toList().asReversed()) {
            val i = InstrumentationRegistry.getInstrumentation()
            for (buoc in listOf<() -> Unit>({ i.callActivityOnPause(a) }, { i.callActivityOnStop(a) }, { i.callActivityOnDestroy(a) }))
                try { buoc() } catch (e: Exception) {}
        }
        dangMo.clear()
        try { WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork() } catch (e: Exception) {}
    }
}
