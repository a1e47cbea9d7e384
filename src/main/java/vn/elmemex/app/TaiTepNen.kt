package vn.elmemex.app

import android.content.Context

import java.io.File

/**
 * Returns the file (null when loading failed), its mime type and error text, as moTep destructures
 * them.
 */
suspend fun taiTepNen(app: Context, l: LenhXuLy, t: TepLenh): Triple<File?, String, String> = KhoLenh.taiTep(app, l, t)
