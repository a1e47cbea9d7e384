package vn.elmemex.app

import android.content.Context

suspend fun DuThaoActivity.taiDuLieu(app: Context): Triple<LenhXuLy?, String, CauHinhTrinh> {
        var id = this.id
        var danh: String? = null
        if (id.isBlank()) {           // chưa có id → chọn mặc định
            danh = KhoLenh.taiDs(app)
            // If no default is chosen, id stays blank and the list-loading result becomes the
            // error.
            id = QuyTacTrinh.chonMacDinh(KhoLenh.dsDaLuu(app), uuTienTrinh)?.id.orEmpty()
        }
        val (l, loi) = if (id.isBlank()) null to (danh ?: "Chưa có dự thảo nào")
        else KhoLenh.taiMot(app, id)
        // The config is loaded even when no draft was found.
        return Triple(l, loi, KhoLenh.cauHinhTrinh(app))
    }
