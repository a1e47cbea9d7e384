package vn.elmemex.app

/** Loại bản quyền. */
enum class LoaiBanQuyen {
    /**
     * Declaration order fixes ordinal and compareTo, so inserting entries shifts both.
     */
    MIEN_PHI,         // bản miễn phí
    DUNG_THU,         // đang dùng thử
    DANG_DUNG,        // đang trong thời gian sử dụng
    CHUA_HO_TRO,      // chưa hỗ trợ
    CHUA_KIEM,        // chưa kiểm tra
    HET_HAN,          // đã hết hạn
    BI_KHOA,          // bị khóa
    CHUA_KICH_HOAT,   // chưa kích hoạt
    CHO_DOI_MAY,      // chờ đổi máy
    QUA_AN_HAN,       // quá ân hạn
}
