package vn.elmemex.app

import org.json.JSONObject

/**
 * Trạng thái một đơn thanh toán.
 *
 * [trangThai] là `da_thanh_toan`, `huy` hoặc `het_han` khi đơn đã đóng:
 *  - da_thanh_toan: đã thu tiền xong.
 *  - huy / het_han: đơn đóng không thu.
 */
data class TrangThaiDon(
    val maDon: String,
    val trangThai: String,
    val thongDiep: String,
    val hetHanBanQuyen: String?,
) {
    /** Đã thu tiền xong. */
    val daThanhToan: Boolean get() = trangThai == "da_thanh_toan"

    /** Đơn đã đóng (thanh toán/huỷ/hết hạn). */
    val daKhep: Boolean
        get() = trangThai == "da_thanh_toan" || trangThai == "het_han" || trangThai == "huy"

    companion object {
        /**
         * Only hetHanBanQuyen may be null; the other three fields are read with chuoi.
         */
        fun tuJson(o: JSONObject): TrangThaiDon = TrangThaiDon(
            maDon = o.chuoi("ma_don"),
            trangThai = o.chuoi("trang_thai"),
            thongDiep = o.chuoi("thong_diep"),
            hetHanBanQuyen = o.chuoiHoacNull("het_han_ban_quyen"),
        )
    }
}
