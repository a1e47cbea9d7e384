package vn.elmemex.app

/**
 * Một lượt kiểm tra sổ, gồm tiến trình [tt] máy tính báo về cho lượt quét [idQuet].
 *
 * @param cheDo chế độ kiểm ("vb_den" cho VB đến, còn lại là VB đi).
 * @param khoa khóa của sổ được kiểm.
 * @param idQuet id lượt quét.
 * @param maViec mã việc dùng để lọc kết quả; có thể null.
 * @param luc epoch-ms lúc bắt đầu lượt kiểm.
 * @param tramLucGui trạng thái trực tuyến của trạm lúc gửi; null nếu chưa biết.
 * @param tt tiến trình máy tính báo về; null nếu chưa có.
 * @param chuaXem true = người dùng chưa xem lượt này.
 * @param traLoi các câu trả lời của lượt kiểm.
 * @param dungLai lượt kiểm đang dừng lại.
 * @param quetLai lượt kiểm cần quét lại.
 */
data class LuotKiem(
    val cheDo: String,
    val khoa: String,
    val idQuet: String,
    val maViec: String?,
    val luc: Long,
    val tramLucGui: Boolean?,
    val tt: TienTrinhQuet?,
    val chuaXem: Boolean,
    val traLoi: Map<String, String>,
    val dungLai: Boolean = false,
    val quetLai: Boolean = false,
) {
    /**
     * Every derived member below branches on this. Only the exact string "vb_den" selects the VB
     * đến rules; any other cheDo, the empty string included, uses the VB đi rules. The deadline
     * checks further down use 1_200_000 ms = 20 × 60 × 1000. While tt is unfinished, exactly one
     * of dangChay and quaHan is true, and once tt.xong both are false.
     */
    val laVbDen: Boolean get() = cheDo == "vb_den"

    /** Đang chạy: tiến trình chưa xong và chưa quá 20 phút kể từ [luc]. */
    fun dangChay(bay: Long): Boolean = (tt == null || !tt.xong) && bay - luc < KhoKiemIOffice.TOI_DA_MS

    /** Quá hạn: tiến trình chưa xong mà đã quá 20 phút kể từ [luc]. */
    fun quaHan(bay: Long): Boolean = (tt == null || !tt.xong) && bay - luc >= KhoKiemIOffice.TOI_DA_MS

    /** Trạng thái trạm: ưu tiên giá trị trong [tt], nếu không có thì dùng [tramLucGui]. */
    val tramTrucTuyen: Boolean? get() = tt?.tramTrucTuyen ?: tramLucGui

    /** Danh sách bước kiểm dựng từ tiến trình theo quy tắc VB đến hoặc VB đi. */
    val buoc: List<BuocKiem> get() =
        if (laVbDen) QuyTacKiemVbDen.dungBuoc(
            tt?.trangThai, tt?.buocSo, tt?.buocTong, tt?.phanSo, tt?.phanTong, tt?.buoc,
        ) else QuyTacKiemVbDi.dungBuoc(
            tt?.trangThai, tt?.buocSo, tt?.buocTong, tt?.phanSo, tt?.phanTong, tt?.buoc,
        )

    /** Kết quả kiểm VB đi theo [maViec]; null với VB đến hoặc khi chưa có kết quả. */
    val ketQua: KetQuaVbDi? get() =
        if (laVbDen) null else tt?.ketQuaVbDi?.let { QuyTacKiemVbDi.cuaViec(it, maViec) }

    /** Kết quả kiểm VB đến theo [maViec]; null với VB đi hoặc khi chưa có kết quả. */
    val ketQuaDen: KetQuaVbDen? get() =
        if (laVbDen) tt?.ketQuaVbDen?.let { QuyTacKiemVbDen.cuaViec(it, maViec) } else null

    /** Dòng tiến độ tóm tắt của lượt kiểm. */
    fun dongTienDo(): String? = if (laVbDen)
        /**
         * The step list passed here is rebuilt from tt on every read of buoc. When tt is null,
         * every tt-derived argument is null and the station state falls back to tramLucGui.
         */
        QuyTacKiemVbDen.dongTienDo(buoc, tt?.trangThai, tramTrucTuyen, tt?.buoc)
    else QuyTacKiemVbDi.dongTienDo(buoc, tt?.trangThai, tramTrucTuyen, buocChu = tt?.buoc)

    /** Tóm tắt kết quả; null khi chưa có kết quả. */
    fun tomTat(): String? = if (laVbDen) ketQuaDen?.let { QuyTacKiemVbDen.tomTat(it) }
    else ketQua?.let { QuyTacKiemVbDi.tomTat(it) }

    /** true nếu kết quả báo đã bỏ qua iOffice. */
    val boQuaIoffice: Boolean get() = if (laVbDen) tt?.ketQuaVbDen?.boQuaIoffice == true
    else tt?.ketQuaVbDi?.boQuaIoffice == true

    /** Dữ liệu từ kết quả kiểm; rỗng khi chưa có kết quả. */
    val duLieuTu: Map<String, String> get() =
        (if (laVbDen) tt?.ketQuaVbDen?.duLieuTu else tt?.ketQuaVbDi?.duLieuTu) ?: emptyMap()
}
