package vn.elmemex.app

/** Cả bộ mẫu lệnh; [tuMayChu] cho biết bộ này lấy từ máy chủ. */
data class BoMau(
    val nhom: List<NhomMau>,
    val cuaToi: List<MauLenh>,
    val hoiNhanh: List<CauHoiNhanh>,
    val tuMayChu: Boolean
)
