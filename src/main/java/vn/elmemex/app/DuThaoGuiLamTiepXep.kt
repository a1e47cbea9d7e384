package vn.elmemex.app

import android.content.Context

/**
 * Not a suspend function; duThaoGuiLamTiep runs it on Dispatchers.IO.
 */
internal fun DuThaoActivity.duThaoGuiLamTiepXep(app: Context, t: ThaoTac) {
    DongBoOpWorker.xep(app, t)
}
