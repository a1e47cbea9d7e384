package vn.elmemex.app

import android.content.Context
import java.io.File
import kotlin.Pair

/**
 * Returns the file and an optional string, both from KhoLenh.taiAnh.
 */
private suspend fun DuThaoActivity.duThaoMoAnh(
    app: Context,
    l: LenhXuLy,
    a: AnhTrinh,
): Pair<File, String?> = KhoLenh.taiAnh(app, l, a)
