package vn.elmemex.app

import android.content.Context

private suspend fun DuThaoActivity.duThaoGuiTrinhKq(
    kemDuyet: Boolean,
    app: Context,
    l: LenhXuLy,
    y: YeuCauTrinh,
    daKiem: Boolean,
): KhoLenh.KetQuaGui =
    if (kemDuyet) {
        // With kemDuyet, sends a "duyet" decision carrying y; daKiem is not passed.
        KhoLenh.quyetDinh(app, l.id, "duyet", null, y)
    } else {
        KhoLenh.trinh(app, l.id, y, daKiem)
    }
