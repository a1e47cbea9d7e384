package vn.elmemex.app

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Tải song song ba thứ: ngày đang xem, tuần và cái thứ ba. Chỉ trả về kết
// quả của hai cái đầu, nhưng vẫn chờ cái thứ ba xong rồi mới trả.
internal suspend fun layHaiKetQua(
    ngay: LocalDate?,
    app: Context,
): Pair<MayChu.KetQua, MayChu.KetQua> = coroutineScope {
    val homNay = async { taiHomNay(ngay, app) }
    val tuan = async { taiTuanHienTai(app) }
    val lenhDs = async { kiemTraLenhDs(app) }
    val pair = homNay.await() to tuan.await()
    // Awaiting lenhDs means the pair returns only after the third load ends, and a failure there
    // fails the whole call.
    lenhDs.await()
    pair
}
