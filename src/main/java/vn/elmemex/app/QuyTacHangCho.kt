package vn.elmemex.app

import org.json.JSONObject

object QuyTacHangCho {

    enum class TruocKhiGui { BO_QUA, GIU_THEO, CHO, GUI }
    enum class SauKhiGui  { XONG, CHO, TU_CHOI, THU_LAI, TAM_DUNG }

    const val NGUONG_LOI = 30
    const val SO_LAN_THU_TAY = 3

    const val LOI_THEO_TRUOC = "Chờ thao tác trước của việc này (chưa đồng bộ được)"

    fun laLenh(t: ThaoTac) = t.loai == "ra_lenh" || t.loai == "lam_tiep"

    private fun coViec(t: ThaoTac) = t.maViec.isNotBlank() && t.maViec != ThaoTac.MA_MOI && !laLenh(t)

    /**
     * Có thao tác TRƯỚC ĐÓ trong hàng của CÙNG VIỆC mà đang tạm dừng không?
     *
     * Chỉ áp vào thao tác gắn với một việc (không phải "_moi", không phải lệnh) và chỉ tính phần TRƯỚC trong hàng (không phải sau).
     */
    fun coTruocDangDung(t: ThaoTac, hang: List<ThaoTac>): Boolean {
        if (!coViec(t)) return false
        // If t is not in hang, the whole list counts as earlier.
        val truoc = hang.takeWhile { it.id != t.id }
        // coViec(it) stops a command that shares the job code from holding t back.
        return truoc.any { it.tamDung && it.maViec == t.maViec && coViec(it) }
    }

    /** Quét qua trước khi gửi một lượt: đang dừng thì bỏ qua, còn có thao tác trước của cùng việc dừng thì giữ theo, chưa cấu hình hoặc đang dừng đồng bộ thì chờ, đủ điều kiện mới gửi. */
    fun truocKhiGui(t: ThaoTac, hang: List<ThaoTac>, daCauHinh: Boolean, dungDongBo: Boolean): TruocKhiGui = when {
        // A paused item is skipped before its predecessors are checked, so it never gets GIU_THEO.
        t.tamDung -> TruocKhiGui.BO_QUA
        coTruocDangDung(t, hang) -> TruocKhiGui.GIU_THEO
        !daCauHinh || dungDongBo -> TruocKhiGui.CHO
        else -> TruocKhiGui.GUI
    }

    /**
     * The branches run in order. httpOk with no ok field (okJson null) counts as done. 401, 402
     * and 403 wait instead of being rejected. Any other 4xx except 408 and 429 is rejected, and so
     * is httpOk with ok false. Network failures (ma ≤ 0), 5xx, 408 and 429 are retried. With
     * soLanLoiTruoc 29, this failure is the 30th and pauses the item.
     */
    fun sauKhiGui(ma: Int, httpOk: Boolean, okJson: Boolean?, soLanLoiTruoc: Int): SauKhiGui = when {
        httpOk && okJson != false      -> SauKhiGui.XONG
        ma == 401 || ma == 402 || ma == 403 -> SauKhiGui.CHO
        ma in 400..499 && ma !in listOf(408, 429) -> SauKhiGui.TU_CHOI
        httpOk && okJson == false      -> SauKhiGui.TU_CHOI
        soLanLoiTruoc + 1 >= NGUONG_LOI -> SauKhiGui.TAM_DUNG
        else                           -> SauKhiGui.THU_LAI
    }

    /** Mô tả lỗi gửi theo mã HTTP; mã ≤ 0 là lỗi mạng. */
    fun moTaLoi(ma: Int): String = when {
        ma <= 0   -> "Không tới được máy chủ (mạng)"
        ma == 408 -> "Máy chủ chờ quá lâu (408)"
        ma == 429 -> "Máy chủ đang quá tải (429)"
        ma >= 500 -> "Máy chủ lỗi ($ma)"
        else      -> "Máy chủ trả mã $ma"
    }

    fun sauLoi(t: ThaoTac, ma: Int): ThaoTac =
        t.copy(soLanLoi = t.soLanLoi + 1, loiCuoi = moTaLoi(ma))

    /**
     * A null loi keeps the earlier error text.
     */
    fun khiDung(t: ThaoTac, loi: String?, luc: String): ThaoTac =
        t.copy(tamDung = true, loiCuoi = loi ?: t.loiCuoi, dungLuc = luc)

    /** Thử lại bằng tay: đặt số lần lỗi để còn SO_LAN_THU_TAY lần tự thử trước khi dừng lại, và xóa mốc dừng. */
    fun khiThuLai(t: ThaoTac): ThaoTac =
        t.copy(tamDung = false, soLanLoi = maxOf(0, NGUONG_LOI - SO_LAN_THU_TAY), dungLuc = null)

    /**
     * Commands never count as stopped, so they get no warning and no manual retry.
     */
    fun daDung(hang: List<ThaoTac>) = hang.filter { it.tamDung && !laLenh(it) }

    fun tuDongGui(hang: List<ThaoTac>) = hang.filter { !it.tamDung }

    /**
     * With a null id, every stopped non-command is returned. With an id, the list is that item
     * plus the later paused items of the same job, which were held behind it. An unknown id gives
     * indexOfFirst −1, so the result is empty. A "_moi" item comes back alone.
     */
    fun canThuLai(hang: List<ThaoTac>, id: String?): List<ThaoTac> {
        val ds = daDung(hang)
        if (id == null) return ds
        val i = hang.indexOfFirst { it.id == id }
        val t = hang.getOrNull(i)?.takeIf { it.tamDung && !laLenh(it) } ?: return emptyList()
        return listOf(t) + hang.drop(i + 1).filter { it.tamDung && coViec(t) && it.maViec == t.maViec && coViec(it) }
    }

    fun canhBao(n: Int) = if (n == 1) "1 thao tác chưa đồng bộ được" else "$n thao tác chưa đồng bộ được"

    /** Mô tả một dòng cho thao tác: hành động, kèm tên việc (cắt ở 40 ký tự) nếu có. `tenViec` trống thì dùng mã việc. */
    fun moTa(t: ThaoTac, tenViec: String? = null): String {
        // Cutting at 39 characters plus the ellipsis keeps the name at 40 characters.
        val viec = tenViec?.takeIf { it.isNotBlank() }?.let { if (it.length > 40) it.take(39) + "…" else it } ?: t.maViec
        val hanh = when (t.loai) {
            "xu_ly_tren_may_tinh" -> "Nhờ máy tính xử lý"
            "gan_vb_di"    -> "Đã trả lời bằng VB đi ${t.noiDung?.trim().orEmpty()}"
            "huy_viec"     -> "Bỏ việc" + (t.noiDung?.trim()?.takeIf { it.isNotBlank() }?.let { " (" + (if (it.length > 30) it.take(29) + "…" else it) + ")" }.orEmpty())
            "cap_nhat_tien_do" -> QuyTacTienDo.moTa(t)
            "ghi_chu"      -> { val g = t.noiDung?.trim().orEmpty(); "Ghi chú: " + if (g.length > 30) g.take(29) + "…" else g }
            "doi_han"      -> "Dời hạn sang " + (TgVN.ngay(t.hanMoi)?.let(TgVN::ngayNgan) ?: t.hanMoi ?: "")
            "xong_viec"    -> "Đánh dấu Xong"
            // Tạo lịch họp và thêm việc không kèm tên việc ở cuối.
            "tao_hop"      -> {
                // A missing or unparsable lenh gives "(không tên)". The early return skips the job
                // suffix.
                val ten = (try { t.lenh?.let { JSONObject(it).chuoi("ten") } } catch (e: Exception) { null }).orEmpty().ifBlank { "(không tên)" }
                return "Tạo lịch họp: " + if (ten.length > 48) ten.take(47) + "…" else ten
            }
            "them_viec"    -> {
                val ten = (try { t.viec?.let { JSONObject(it).chuoi("ten") } } catch (e: Exception) { null }).orEmpty().ifBlank { "(không tên)" }
                return "Thêm việc: " + if (ten.length > 48) ten.take(47) + "…" else ten
            }
            "xong_viec_con" -> "Xong việc con ${t.stt ?: "?"}"
            "bo_xong_viec_con" -> "Bỏ xong việc con ${t.stt ?: "?"}"
            "bo_nho"       -> {
                // Giải mã thân thao tác nhớ để biết nhớ hay bỏ điều gì; không kèm tên việc ở cuối.
                val than = QuyTacThuKy.docThanBoNho(t)
                val noi = (than?.second ?: "").trim().let { if (it.length > 40) it.take(39) + "…" else it }
                return when (than?.first) {
                    "bo_qua_hoi" -> "Để sau câu thư ký hỏi"
                    "bo_qua_thu_muc" -> "Không hỏi thư mục $noi"
                    "bo_quy_tac" -> "Xóa quy tắc xếp VB $noi"
                    "ghi_nho" -> "Thư ký nhớ: $noi"
                    "bo_ghi_nho" -> "Xóa ghi nhớ: $noi"
                    else -> "Thư ký nhớ"
                }
            }
            "bac_goi_y_vb_di" -> "Không phải VB đi " + (t.noiDung ?: "").trim()
            "bo_qua_hoi"   -> "Để sau câu thư ký hỏi"
            "hen_ngay_lam" -> QuyTacHenLam.moTaThaoTac(t.ngayLam, t.gioLam)
            "ra_lenh"      -> "Giao thư ký xử lý"
            "lam_tiep"     -> "Gửi thêm yêu cầu cho thư ký"
            else           -> t.loai
        }
        // A "_moi" or blank job adds no suffix.
        return if (viec.isBlank() || viec == ThaoTac.MA_MOI) hanh else "$hanh · $viec"
    }
}
