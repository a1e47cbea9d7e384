package vn.elmemex.app

// Một dòng trong danh sách hoạt động.
data class HoatDong(
    val loai: String,
    val moTa: String,
    val buoc: String,
    val batDau: String?,
    val xong: String?,
    val ketQua: String,
    val tomTat: String,
    val lenhId: String?,
    val maViec: String?,
)
