package vn.elmemex.app

import android.content.Context
import android.widget.Toast
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomNayFragment.taiHomNay(luot: Int, ngay: LocalDate?, app: Context) {
    val (homNayQua, tuanQua) = try {
        withContext(Dispatchers.IO) { layHaiKetQua(ngay, app) }
    } finally {
        // Nhả khóa (chỉ khi đây còn là lượt tải mới nhất) dù thành công hay ném lỗi.
        if (luot == luotTai) dangTai = false
    }
    // View đã mất, hoặc yêu cầu này đã bị lượt mới hay ngày khác thay: bỏ kết quả.
    if (view == null || luot != luotTai || ngay != ngayXem) return

    // Stopped only after the stale check, so an outdated result never ends a newer load's spinner.
    keo.isRefreshing = false
    val obj = homNayQua.json()
    // A code of -1 marks offline, and the flag is set on every result, success or not.
    ngoaiTuyen = homNayQua.ma == -1
    val tuanObj = tuanQua.json()
    if (tuanObj != null && tuanQua.ok) tuan = TuanDuLieu.tuJson(tuanObj)

    if (homNayQua.ok && obj != null) {
        val moi = HomNay.tuJson(obj)
        CaiDat.datCoHenLam(app, moi.coHenLam)
        homNay = moi
        lucTai = System.currentTimeMillis()
        loiTai = null
        // Only explicit dates are cached with their load time; today, with ngay null, is never
        // stored in daTai.
        if (ngay != null) daTai[ngay] = moi to lucTai
    } else if (ngay != null && homNayQua.ma in 400..499
        && homNayQua.ma != 401 && homNayQua.ma != 402) {
        // Máy chủ từ chối ngày này (trừ 401/402): báo rồi quay về hôm nay.
        Toast.makeText(
            app,
            "Máy chủ không xem được ngày ${TgVN.ngayDu(ngay)} — về hôm nay",
            Toast.LENGTH_LONG,
        ).show()
        xemNgay(null)
        return
    } else {
        // Đang xem hôm nay mà tải lỗi: hiện bản đã lưu trước khi báo lỗi.
        if (ngay == null) hienBanLuu()
        loiTai = GiaoDien.moTaLoi(homNayQua)
        ve()
        return
    }
    ve()
}
