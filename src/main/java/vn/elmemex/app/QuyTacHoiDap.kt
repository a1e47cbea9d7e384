package vn.elmemex.app

import org.json.JSONObject

/** Quy tắc thuần cho luồng HỎI ĐÁP với Thư ký — dựng yêu cầu/đọc trả lời/hội thoại/phạm vi/gợi ý. */
object QuyTacHoiDap {

    /** Lời hiện khi máy tính đang tắt — câu đã giữ, trả lời gửi về sau. */
    const val NGOAI_TUYEN = "Máy tính đang tắt — trả lời sẽ gửi về khi máy tính bật"
    const val CAU_TOI_DA = 1000
    const val DANG_TRA_LOI = "Thư ký đang trả lời…"

    /** Dựng thân yêu cầu hỏi: gắn phạm vi (nếu hợp lệ) + hoi_thoai_id HIỆN TẠI (nếu hợp lệ)
     *  để máy chủ nối đúng cuộc. */
    fun than(
        cau: String,
        phamVi: PhamViHoi?,
        hoiThoaiId: String?,
        idYeuCau: String
    ): JSONObject {
        // The question is trimmed before truncation. For example, 1200 characters after trimming
        // are sent as the first 1000.
        val body = JSONObject()
            .put("cau_hoi", cau.trim().take(CAU_TOI_DA))
            .put("id_yeu_cau", idYeuCau.take(100))
        phamVi?.takeIf { it.hopLe }?.let { body.put("pham_vi", it.toJson()) }
        // An invalid or null id is left out of the body rather than sent.
        if (idHoiThoaiHopLe(hoiThoaiId)) body.put("hoi_thoai_id", hoiThoaiId)
        return body
    }

    /** id hội thoại hợp lệ: 8–64 ký tự hex — lọc trước khi gửi/đọc
     *  để id lạ/rác KHÔNG bao giờ bị nối đuôi vào cuộc cũ. */
    private val ID_HOI_THOAI = Regex("^[0-9a-fA-F]{8,64}$")
    /**
     * Null is never valid. For example, "abc" is too short, and "0a1b2c3d" passes.
     */
    fun idHoiThoaiHopLe(s: String?): Boolean = s != null && ID_HOI_THOAI.matches(s)

    /** id hội thoại từ phản hồi, nếu hợp lệ. */
    fun idHoiThoai(o: JSONObject?): String? =
        o?.chuoiHoacNull("hoi_thoai_id")?.trim()?.takeIf(::idHoiThoaiHopLe)

    /** Đọc phản hồi hỏi — thành công, ngoại tuyến HOẶC lỗi (mã nghiệp vụ) kèm id hội thoại.
     *  than = nội dung lỗi kèm theo (nếu có). */
    fun docPhanHoi(ma: Int, o: JSONObject?, than: String = ""): KetQuaHoi {
        val loi = o?.chuoi("loi").orEmpty()
        val hoiThoaiId = idHoiThoai(o)
        // 1) THÀNH CÔNG
        if (ma in 200..299 && o != null && o.optBoolean("ok", true) && loi.isBlank()) {
            val traLoi = TraLoiHoi.tuJson(o)
            return if (traLoi.traLoi.isBlank())
                KetQuaHoi.Loi("Thư ký không có câu trả lời — thử hỏi cách khác.", false, hoiThoaiId)
            else KetQuaHoi.Xong(traLoi)
        }
        // 2) máy tính đang tắt
        if (QuyTacKenh.laNgoaiTuyen(o)) return KetQuaHoi.NgoaiTuyen(hoiThoaiId)
        // 3) mã nghiệp vụ cụ thể
        return when {
            // -1 means no HTTP status at all. The error text tells a timeout apart from a
            // connection failure.
            ma == -1 && than.contains("timed out", ignoreCase = true) ->
                KetQuaHoi.Loi("Thư ký trả lời quá lâu — bấm Gửi lại (không tính thêm lượt hỏi).", chuaGui = true, hoiThoaiId = hoiThoaiId)
            ma == -1 -> KetQuaHoi.Loi("Không kết nối được máy chủ — kiểm tra mạng rồi bấm Gửi lại.", chuaGui = true, hoiThoaiId = hoiThoaiId)
            // Clears the id and sets quenCuocHoi so that Gửi lại does not reuse the rejected
            // conversation.
            ma == 400 && loi == "hoi_thoai_id_khong_hop_le" -> KetQuaHoi.Loi(
                "Cuộc hỏi đáp cũ không dùng được nữa — bấm Gửi lại để hỏi trong cuộc mới.",
                chuaGui = false, hoiThoaiId = null, quenCuocHoi = true
            )
            ma == 400 && loi == "cau_hoi_qua_dai" -> KetQuaHoi.Loi("Câu hỏi quá dài (tối đa ${CAU_TOI_DA} ký tự).", false, hoiThoaiId)
            ma == 400 && loi == "thieu_cau_hoi" -> KetQuaHoi.Loi("Chưa có câu hỏi.", false, hoiThoaiId)
            // This catch-all must stay below the specific 400 cases: "hoi_thoai_id_khong_hop_le"
            // ends with "_khong_hop_le" and "thieu_cau_hoi" starts with "thieu_".
            ma == 400 && (loi == "pham_vi_khong_hop_le" || loi.startsWith("thieu_") || loi.endsWith("_khong_hop_le")) ->
                KetQuaHoi.Loi("Máy chủ chưa nhận kiểu hỏi này ($loi) — cần cập nhật máy chủ.", false, hoiThoaiId)
            ma == 404 && loi == "khong_co_viec" -> KetQuaHoi.Loi("Máy chủ không còn việc này (đã xoá hoặc đổi mã) — kéo xuống tải lại danh sách.", false, hoiThoaiId)
            ma == 404 && loi == "khong_co_vb" -> KetQuaHoi.Loi("Máy chủ không có văn bản này.", false, hoiThoaiId)
            // Comes after the exact "khong_co_viec" and "khong_co_vb" cases. Any other "khong_co_"
            // suffix lands here.
            ma == 404 && loi.startsWith("khong_co_") -> KetQuaHoi.Loi("Máy chủ không có dữ liệu cần hỏi ($loi).", false, hoiThoaiId)
            ma == 404 -> KetQuaHoi.Loi("Máy chủ chưa có chức năng Hỏi thư ký (cần cập nhật máy chủ).", false, hoiThoaiId)
            // thư ký đang bận trả lời câu khác — đợi rồi gửi lại
            ma == 429 && loi == "dang_ban" -> KetQuaHoi.Loi("Thư ký đang trả lời 2 câu khác — đợi chút rồi bấm Gửi lại.", chuaGui = true, hoiThoaiId = hoiThoaiId)
            ma == 429 -> KetQuaHoi.Loi("Đã hỏi quá 20 câu trong một giờ — nghỉ ít phút rồi hỏi tiếp.", chuaGui = true, hoiThoaiId = hoiThoaiId)
            // lỗi AI, kèm chi_tiet nếu có
            ma == 502 -> {
                val detail = o?.chuoi("chi_tiet")?.trim().orEmpty()
                val tail = if (detail.isBlank()) "" else " ($detail)"
                KetQuaHoi.Loi("Thư ký (AI) đang lỗi hoặc trả lời quá lâu — bấm Gửi lại.$tail", chuaGui = false, hoiThoaiId = hoiThoaiId)
            }
            ma == 401 -> KetQuaHoi.Loi("Phiên đăng nhập hết hiệu lực — đăng nhập lại (Cài đặt › Tài khoản).", false, hoiThoaiId)
            ma == 402 -> KetQuaHoi.Loi("Hết bản quyền — vào Cài đặt › Bản quyền để gia hạn.", false, hoiThoaiId)
            // Sits after the 502 case, so 502 keeps its own message and chi_tiet.
            ma in 500..599 -> KetQuaHoi.Loi("Máy chủ đang lỗi ($ma) — bấm Gửi lại sau ít phút.", chuaGui = true, hoiThoaiId = hoiThoaiId)
            // A 2xx carrying an error code reaches this line before the unreadable-data case under
            // it.
            loi.isNotBlank() -> KetQuaHoi.Loi("Thư ký báo lỗi: $loi", false, hoiThoaiId)
            ma in 200..299 -> KetQuaHoi.Loi("Máy chủ trả dữ liệu không đọc được.", chuaGui = true, hoiThoaiId = hoiThoaiId)
            else -> KetQuaHoi.Loi("Máy chủ báo lỗi $ma.", chuaGui = true, hoiThoaiId = hoiThoaiId)
        }
    }

    /** Đọc mảng `goi_y` từ phản hồi máy chủ — lọc chuỗi rỗng, trim — tối đa 6 gợi ý.
     * Máy chủ chưa trả mảng này thì về rỗng (UI dùng [goiYMacDinh]). */
    fun docGoiY(o: JSONObject?): List<String> {
        val arr = o?.optJSONArray("goi_y") ?: return emptyList()
        // Over-long entries are removed first. Duplicates are counted after trimming, then the
        // list is capped at 6.
        val ds = (0 until arr.length())
            .mapNotNull { (arr.opt(it) as? String)?.trim()?.takeIf(String::isNotBlank) }
            .filter { it.length <= CAU_TOI_DA }
        return ds.distinct().take(6)
    }

    /** Gợi ý MẶC ĐỊNH tiếng Việt theo loại phạm vi — dùng khi máy chủ CHƯA trả `goi_y`.
     *  việc/tuần/quá hạn/chung. */
    fun goiYMacDinh(p: PhamViHoi): List<String> = when (p.loai) {
        "viec" -> listOf(
            "Tóm tắt việc này giúp tôi",
            "Bước tiếp theo nên làm gì?",
            "Còn mấy ngày đến hạn, cần làm gì trước?"
        )
        "qua_han" -> listOf(
            "Việc nào quá hạn lâu nhất?",
            "Nên xử lý việc nào trước?"
        )
        "tuan" -> listOf("Tuần này còn bao nhiêu việc?", "Việc nào cần làm trước trong tuần?")
        else -> listOf("Hôm nay cần làm gì trước?", "Việc nào sắp quá hạn?", "Tuần này còn bao nhiêu việc?")
    }

    /** Đọc 1 lượt từ JSON máy chủ (mặc định "xong"). */
    fun docLuot(o: JSONObject): LuotHoi? {
        // A turn with a blank question is dropped.
        val cau = o.chuoi("cau_hoi").trim().ifBlank { return null }
        // trạng thái 3 giá trị; JSON không có thì là "xong".
        val trangThaiGoc = o.chuoi("trang_thai").trim().ifBlank { "xong" }
        // Any value other than "cho" or "loi" is treated as "xong".
        val trangThai = when (trangThaiGoc) {
            "cho", "loi" -> trangThaiGoc
            else -> "xong"
        }
        val traLoi = o.chuoi("tra_loi").trim()
        val goiY = HanhDongGoiY.dsTuJson(o.optJSONArray("hanh_dong_goi_y"))
        // A missing or unreadable time becomes 0. gop treats 0 as "use the local time".
        val lucMs = TgVN.docIso(o.chuoiHoacNull("luc"))
        val trichDanDoc = TrichDanHoi.dsTuJson(o.optJSONArray("trich_dan"))
        return LuotHoi(
            idYeuCau = "",
            cauHoi = cau,
            luc = lucMs ?: 0L,
            trangThai = if (trangThai == "xong" && traLoi.isBlank()) "loi" else trangThai,
            traLoi = traLoi,
            trichDan = trichDanDoc,
            hanhDong = goiY,
            loi = when (trangThai) {
                "loi" -> "Thư ký chưa trả lời được câu này — bấm Hỏi lại."
                "xong" -> if (traLoi.isBlank()) "Thư ký không có câu trả lời." else ""
                else -> ""
            }
        )
    }

    /** Đọc khối hội thoại máy chủ trả — N lượt + phạm vi chung + id để nối đuôi. */
    fun docHoiThoai(o: JSONObject?): HoiThoaiMayChu? {
        val ht = o?.optJSONObject("hoi_thoai") ?: return null
        // id là cốt để NỐI ĐUÔI — chỉ nhận id hợp lệ.
        val id = ht.chuoi("id").trim().takeIf(::idHoiThoaiHopLe) ?: return null
        // An explicit JSON null scope is passed on as Kotlin null.
        val pv = PhamViHoi.tuJson(if (ht.isNull("pham_vi")) null else ht.opt("pham_vi"))
        val dsMay = ht.optJSONArray("luot")
        // A missing "luot" array gives no turns. Entries that are not objects, or that have no
        // question, are skipped.
        val luot = (0 until (dsMay?.length() ?: 0)).mapNotNull { i ->
            dsMay?.optJSONObject(i)?.let(::docLuot)
        }
        return HoiThoaiMayChu(id, pv, luot)
    }

    /**
     * Gộp bản ĐANG GIỮ ([cucBo]) và bản VỪA TẢI ([mayChu]) — khớp theo `cauHoi`.
     *  - mỗi lượt máy chủ "chờ" mà bản cục bộ cùng câu đã "xong" thì bản cục bộ THẮNG;
     *  - còn lại lấy bản máy chủ, giữ idYeuCau/docTraLoi cục bộ, lúc và model cục bộ khi máy chủ thiếu;
     *  - lượt cục bộ máy chủ chưa có, đang "dang_gui"/"loi"/"cho", GIỮ ở đuôi.
     */
    fun gop(cucBo: List<LuotHoi>, mayChu: List<LuotHoi>): List<LuotHoi> {
        val cucBoDu = cucBo.toMutableList()
        val ketQua = mayChu.map { may ->
            val i = cucBoDu.indexOfFirst { it.cauHoi == may.cauHoi }
            if (i < 0) return@map may
            val cu = cucBoDu.removeAt(i)
            // A local turn already "xong" beats the server's "cho" copy of the same question, so a
            // finished answer is never replaced by a pending one.
            if (may.trangThai == "cho" && cu.trangThai == "xong") return@map cu
            may.copy(idYeuCau = cu.idYeuCau, luc = if (may.luc > 0) may.luc else cu.luc,
                model = may.model.ifBlank { cu.model }, docTraLoi = cu.docTraLoi)
        }
        // Local turns the server did not return are kept only while unfinished ("dang_gui", "loi",
        // "cho"). A local "xong" turn missing from the server is dropped.
        return ketQua + cucBoDu.filter {
            it.trangThai == "dang_gui" || it.trangThai == "loi" || it.trangThai == "cho"
        }
    }

    /** `true` khi lệnh đang ở chế độ xếp hàng ([QuyTacLamTiep.CheDo.XEP_HANG]) — soạn bảng làm tiếp. */
    fun soanBangLamTiep(trangThaiLenh: String?): Boolean =
        trangThaiLenh != null && QuyTacLamTiep.cheDo(trangThaiLenh) == QuyTacLamTiep.CheDo.XEP_HANG

    /** id hội thoại HIỆN TẠI trong nội dung tin — `null` khi không có hoặc không hợp lệ. */
    fun tinTraLoiMuon(nd: JSONObject): String? = idHoiThoai(nd)
}
