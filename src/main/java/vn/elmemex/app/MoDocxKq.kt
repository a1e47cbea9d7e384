package vn.elmemex.app

import android.content.Context

import java.io.File

/**
 * Saves version pb into file, e.g. pb=2 requests bien-ban.docx?phien_ban=2.
 */
internal suspend fun KetQuaHopActivity.moDocxKq(app: Context, pb: Int, file: File) =
    MayChu.taiTepHop(app, id, "bien-ban.docx?phien_ban=$pb", file)
