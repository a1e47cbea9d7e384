package vn.elmemex.app

import android.content.Context

/** Kiểm bản quyền trên máy này, trả về kết quả của BanQuyen. */
internal suspend fun loiKiemBanQuyen(app: Context): String? = BanQuyen.kiem(app)
