package vn.elmemex.app

import java.time.LocalDate

/**
 * Một thao tác trên lịch.
 *
 * Mỗi nhánh chỉ mang dữ kiện, KHÔNG mang Activity hay View.
 */
sealed class ViecLich {

    /** Tạo việc mới. */
    data class Tao(val sk: SuKienLich) : ViecLich()

    /** Sửa một bản ghi dạng việc. */
    data class Sua(val id: Long, val sk: SuKienLich) : ViecLich()

    /** Xoá một bản ghi dạng việc. */
    data class Xoa(val id: Long, val khoa: String) : ViecLich()

    /**
     * Đổi hạn của một việc, từ [hanCu] sang [hanMoi].
     */
    data class DoiHan(
        val khoa: String,
        val maViec: String,
        val id: Long,
        val hanCu: LocalDate,
        val hanMoi: LocalDate,
        val gioMoi: String?,
        val batDauMoiMs: Long
    ) : ViecLich() {
        /**
         * True only when the date itself changes; a new gioMoi or batDauMoiMs on the same day
         * gives false.
         */
        val doiNgay: Boolean get() = hanMoi != hanCu
    }
}
