package vn.elmemex.app

import android.content.Context

/**
 * yKien may be null; quyetDinh goes to KhoLenh unchanged.
 */
private suspend fun DuThaoActivity.duThaoGuiQuyetDinhKq(
    app: Context,
    l: LenhXuLy,
    quyetDinh: String,
    yKien: String?,
): KhoLenh.KetQuaGui = KhoLenh.quyetDinh(app, l.id, quyetDinh, yKien)
