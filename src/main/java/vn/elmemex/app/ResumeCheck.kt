package vn.elmemex.app

import android.content.Context

suspend fun HopActivity.checkResume(app: Context) {
    // Send only if at least one of the three KhoHop lists has entries.
    if (KhoHop.dsDoan(app).isEmpty() && KhoHop.dsMoc(app).isEmpty() && KhoHop.dsKetThuc(app).isEmpty()) return
    TaiHop.guiHet(app)
}
