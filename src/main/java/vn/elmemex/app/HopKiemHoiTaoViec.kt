package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine tao viec.
private class HopKiemHoiTaoViec(
    private val app: Context,
    private val v: VbChuaGanViec,
    private val ten: String,
    private val owner: HopKiemVbDi,
    private val l: LuotKiem
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // The task is queued before the reply is recorded, so if queuing throws, nothing is
            // recorded, logged or signalled.
            DongBoOpWorker.xep(app, QuyTacKiemVbDen.thaoTacTaoViec(v, ten))
            owner.kho.ghiTraLoi(app, l.idQuet, QuyTacKiemVbDen.khoaTao(v.so), "tao")
        }
        NhatKy.i("vb-den", "tạo việc từ VB ${v.so}")
        TinHieu.bao()
    }
}
