package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tải gợi ý tuần qua [MayChu.goiYTuan]. */
suspend fun taiKetQua(app: Context?): MayChu.KetQua =
    withContext(Dispatchers.IO) { MayChu.goiYTuan(app!!) }
