package vn.elmemex.app

import android.content.Context

// Tải và cài bản mới (hiện % tiến độ trên tvCapNhat).
internal suspend fun CaiDatFragment.taiVaCaiLoi(ctx: Context, ban: CapNhatApp.Ban): String {
    // The label is updated through post, not set directly inside the progress callback.
    return CapNhatApp.taiVaCai(ctx, ban) { pt ->
        tvCapNhat.post { tvCapNhat.text = "Đang tải bản ${ban.versionName}… ${pt}%" }
    }
}
