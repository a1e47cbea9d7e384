package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine trả lời.
private class HopKiemTraLoi(
    private val app: Context,
    private val t: ThaoTac,
    private val owner: HopKiemVbDi,
    private val l: LuotKiem,
    private val x: GoiYKiem,
    private val kieu: String
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Queues t, then records kieu under a key built from x.ma and x.goiY.so.
            DongBoOpWorker.xep(app, t)
            owner.kho.ghiTraLoi(app, l.idQuet, QuyTacKiemVbDi.khoaGoiY(x.ma, x.goiY.so), kieu)
        }
        // Signals only after both IO steps finish, back on the caller's dispatcher.
        TinHieu.bao()
    }
}
