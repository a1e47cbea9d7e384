package vn.elmemex.app

/**
 * Định dạng phút:giây của một thời lượng (mili giây) — có giờ khi ≥ 1 giờ.
 */
object TgGhi {

    fun dinhDang(ms: Long): String {
        // Integer division truncates: 3 725 999 ms gives "1:02:05", and 59 999 ms gives "00:59".
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
        else "%02d:%02d".format(s / 60, s % 60)
    }
}
