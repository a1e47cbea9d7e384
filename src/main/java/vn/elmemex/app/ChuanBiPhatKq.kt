package vn.elmemex.app

import android.content.Context

import java.io.File

/**
 * Writes the "nghe-gon" download for this id into file; called on Dispatchers.IO.
 */
internal suspend fun KetQuaHopActivity.chuanBiPhatKq(app: Context, file: File) =
    MayChu.taiTepHop(app, id, "nghe-gon", file)
