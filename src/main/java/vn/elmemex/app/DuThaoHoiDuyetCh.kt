package vn.elmemex.app

import android.content.Context

/**
 * Fetches CauHinhTrinh from KhoLenh on every call; nothing is kept here.
 */
private suspend fun DuThaoActivity.duThaoHoiDuyetCh(app: Context): CauHinhTrinh =
    KhoLenh.cauHinhTrinh(app)
