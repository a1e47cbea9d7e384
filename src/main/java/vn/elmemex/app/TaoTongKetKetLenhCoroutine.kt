package vn.elmemex.app

import android.content.Context

/**
 * Phần việc của [TuanMoiActivity.taoTepTongKet]: dựng thân lệnh tổng kết
 * từ gợi ý [g] bằng [QuyTacTuanMoi.thanLenhTongKet] rồi gửi lệnh.
 */
internal fun taoTongKetKetLenh(
    activity: TuanMoiActivity,
    app: Context?,
    g: GoiYTuan
): TuanMoiActivity.KetLenh {
    // app!! runs before the command body is built, so a null context fails first.
    return activity.guiLenh(app!!, QuyTacTuanMoi.thanLenhTongKet(g))
}
