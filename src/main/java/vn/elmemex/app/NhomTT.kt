package vn.elmemex.app

/** Nhóm trạng thái của việc. */
enum class NhomTT {
    /**
     * Declaration order fixes the ordinals, so reordering changes ordinal and compareTo results.
     */
    XONG,
    DANG_LAM,
    CHUA_LAM,
    QUA_HAN,
    BO
}
