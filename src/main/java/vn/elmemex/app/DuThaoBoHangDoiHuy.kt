package vn.elmemex.app

import android.content.Context
import kotlin.Pair

/**
 * Cancels by l.id only; the reply pair comes straight from KhoLenh.
 */
private suspend fun DuThaoActivity.duThaoBoHangDoiHuy(
    app: Context,
    l: LenhXuLy,
): Pair<QuyTacLamTiep.PhanHoi, String> = KhoLenh.huyHangDoi(app, l.id)
