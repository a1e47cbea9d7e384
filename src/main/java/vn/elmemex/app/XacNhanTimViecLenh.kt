package vn.elmemex.app

import android.content.Context

/** Tìm việc và lệnh mới nhất (khi hành động đi đường LENH) ứng với hành động gợi ý.
 *  Trả về cặp (việc, lệnh) — cả hai đều có thể null. */
private fun xacNhanTimViecLenh(hd: HanhDongGoiY, app: Context): Pair<Viec?, LenhXuLy?> {
    val nhan = hd.maViec?.let { ma -> KhoViec.tatCa(app).firstOrNull { it.ma == ma } }
    // Only the LENH path looks up a command, so it stays null even when maViec is set.
    val dinhDanh = if (hd.duong == HanhDongGoiY.Duong.LENH) hd.maViec?.let { KhoLenh.moiNhatCuaViec(app, it) } else null
    return nhan to dinhDanh
}
