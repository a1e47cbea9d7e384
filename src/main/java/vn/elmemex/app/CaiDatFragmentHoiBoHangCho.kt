package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bỏ một thao tác đang chờ rồi vẽ lại phần ghép. */
private suspend fun CaiDatFragment.hoiBoHangCho(app: Context, t: ThaoTac) {
    // Drop the item first so the redraw no longer lists it.
    withContext(Dispatchers.IO) { DongBoOpWorker.bo(app, t.id) }
    veGhep()
}
