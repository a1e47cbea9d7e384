package vn.elmemex.app

/**
 * Một lượt hỏi đáp AI: câu hỏi người dùng gửi cùng câu trả lời, trích dẫn và gợi ý hành động máy tính trả về.
 *
 * Trạng thái: [CHO_MAY_TINH] (đang chờ máy tính trả lời), [DANG_GUI], [XONG] hoặc [LOI].
 *
 * @param idYeuCau id của yêu cầu hỏi.
 * @param cauHoi nội dung câu hỏi.
 * @param luc epoch-ms lúc gửi.
 * @param trangThai một trong các hằng trạng thái ở [Companion].
 * @param traLoi câu trả lời ([XONG]).
 * @param trichDan các trích dẫn kèm câu trả lời ([XONG]).
 * @param hanhDong các hành động gợi ý ([XONG]).
 * @param loi lý do lỗi ([LOI]).
 * @param model nhãn model đã trả lời ([XONG]).
 * @param docTraLoi true = đọc to câu trả lời của lượt này.
 */
data class LuotHoi(
    val idYeuCau: String,
    val cauHoi: String,
    val luc: Long,
    val trangThai: String,
    val traLoi: String = "",
    val trichDan: List<TrichDanHoi> = emptyList(),
    val hanhDong: List<HanhDongGoiY> = emptyList(),
    val loi: String = "",
    val model: String = "",
    val docTraLoi: Boolean = false,
) {
    /**
     * trangThai is matched against these string values, not the constant names. Changing a value
     * means stored or received statuses no longer match. DANG_GUI, XONG and LOI are just labels
     * here, with no order between them.
     */
    companion object {
        const val CHO_MAY_TINH = "cho"
        const val DANG_GUI = "dang_gui"
        const val LOI = "loi"
        const val XONG = "xong"
    }
}
