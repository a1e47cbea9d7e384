package vn.elmemex.app

import android.content.Context
import android.graphics.Bitmap

/** Tải ảnh về rồi giải mã thu nhỏ theo bề rộng. */
suspend fun DuThaoActivity.veAnhBitmap(app: Context, l: LenhXuLy, a: AnhTrinh, vt: DuThaoActivity, rong: Int): Bitmap? =
    KhoLenh.taiAnh(app, l, a).first?.let { vt.giaiMaNho(it, rong) }
