package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine xong việc.
private class HopKiemXongViec(
    private val app: Context,
    private val x: DaXuLyConMo,
    private val owner: HopKiemVbDi,
    private val l: LuotKiem
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // The queued op and the reply key both come from x.ma, and the reply is recorded as
            // "xong" only after queuing succeeds.
            DongBoOpWorker.xep(app, QuyTacKiemVbDen.thaoTacXong(x.ma))
            owner.kho.ghiTraLoi(app, l.idQuet, QuyTacKiemVbDen.khoaXong(x.ma), "xong")
        }
        TinHieu.bao()
    }
}
