package vn.elmemex.app

import android.graphics.Bitmap
import java.io.File

/**
 * Decodes f through giaiMaNho, always passing 1600 as its second argument.
 */
private suspend fun DuThaoActivity.duThaoMoAnhBm(f: File): Bitmap =
    giaiMaNho(f, 1600)
