package vn.elmemex.app

import android.content.Context

/**
 * Suspends on KhoLenh.taiDs and returns its string without change.
 */
private suspend fun DuThaoActivity.duThaoBoHangDoiTaiDs(app: Context): String =
    KhoLenh.taiDs(app)
