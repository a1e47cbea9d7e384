package vn.elmemex.app

/**
 * Theo dõi [TinHieu.goiYTuan]: mỗi tín hiệu phát ra thì tải lại gợi ý tuần
 * trên [activity]. Không bao giờ trả về bình thường.
 */
suspend fun langNgheGoiYTuan(activity: TuanMoiActivity) {
    // Emissions are handled one at a time, so a slow tai delays the next signal.
    TinHieu.goiYTuan.collect(GoiYTuanCollector(activity))
}
