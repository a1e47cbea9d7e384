package vn.elmemex.app

import java.time.LocalDate

/**
 * Kết luận về quyền sử dụng.
 */
data class DanhGiaBanQuyen(
    val duocDung: Boolean,
    val loai: LoaiBanQuyen,
    val conNgay: Int?,
    val hetHan: LocalDate?,
    val sapHet: Boolean,
    val dungThu: Boolean,
    val mienPhi: Boolean
)
