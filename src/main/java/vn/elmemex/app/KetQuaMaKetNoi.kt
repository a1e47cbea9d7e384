package vn.elmemex.app

/** Ket qua doc ma ket noi: dung, sai, hay khong ho tro. */
sealed class KetQuaMaKetNoi {
    data class Duoc(val tt: ThongTinKetNoi) : KetQuaMaKetNoi()
    /**
     * maLoi defaults to empty, so an error may carry only its message.
     */
    data class Loi(val chu: String, val maLoi: String = "") : KetQuaMaKetNoi()
    object ChuaHoTro : KetQuaMaKetNoi()
}
