/*
 * Builds, parses and filters the catalogue of command templates shown in the input box. dungSan
 * assembles a built-in BoMau from three NhomMau lists. After a load, phanLoai passes the parsed
 * body to docPhanHoi, which uses docDsMau, docMau and docHoiNhanh to build a BoMau, or returns
 * null when no group list can be built. nhomHien merges the user's saved templates with that
 * catalogue, hides templates marked canViec when no task is open, and falls back to built-in
 * canViec templates when the loaded catalogue has none. dienVao, nhanTuCau, kiemLuu and thanLuu
 * insert a chosen template and check or serialise one for saving; the object holds no mutable
 * state.
 */
package vn.elmemex.app

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Danh mục mẫu lệnh và các quy tắc đọc, lọc, kiểm câu lệnh mẫu.
 */
object QuyTacMauLenh {

    /** Tiền tố id của câu lệnh của tôi được lưu trên máy. */
    const val TIEN_TO_TREN_MAY = "may_"

    /** Thời hạn 1 giờ dùng trong conHan. */
    const val DEM_MS = 60L * 60L * 1000L

    /**
     * Minimum trimmed length kiemLuu accepts for a command to save, so a trimmed command of 3
     * characters is rejected.
     */
    const val CAU_TOI_THIEU = 4
    /**
     * Upper limit checked by kiemLuu, and also the length thanLuu truncates the command to.
     */
    const val CAU_TOI_DA = 1000
    /**
     * Label cap: nhanTuCau shortens to at most this many characters, kiemLuu rejects longer labels
     * and thanLuu truncates to it.
     */
    const val NHAN_TOI_DA = 40
    /**
     * kiemLuu refuses a save once soDaCo reaches this count; nhomHien also uses it when capping
     * the merged "my commands" list.
     */
    const val TOI_DA_CUA_TOI = 20

    /**
     * Name of the group nhomHien puts first when there are any saved templates, from the bundle or
     * from the device.
     */
    const val NHOM_CUA_TOI = "Câu lệnh của tôi"

    /**
     * Outcome returned by phanLoai: DUOC comes with a BoMau, while CHUA_HO_TRO and LOI come with
     * null.
     */
    enum class KieuTai { DUOC, CHUA_HO_TRO, LOI }

    /** Danh mục mẫu lệnh dựng sẵn; các mẫu báo cáo tháng lấy tháng của [homNay]. */
    fun dungSan(homNay: LocalDate = LocalDate.now(TgVN.MUI)): BoMau {
        // Computed once so that both NQ 57 templates, here and in rieng, carry the same month
        // text.
        val thang = thang(homNay)
        // Every template in this group is created with canViec true, so nhomHien drops the whole
        // group when no task is open.
        val chuan = listOf(
            taoMau(
                "bc_theo_yc",
                "Báo cáo theo yêu cầu",
                "bao_cao",
                "Soạn báo cáo của Sở GDĐT theo yêu cầu tại văn bản giao. Bám đúng đề cương, biểu mẫu kèm theo văn bản; nếu không có đề cương thì theo bố cục: kết quả đạt được, tồn tại hạn chế và nguyên nhân, nhiệm vụ thời gian tới, đề xuất kiến nghị. Số liệu chưa có thì để trống và ghi nguồn cần lấy (CSDL ngành, báo cáo các đơn vị, phòng chuyên môn).",
                true,
            ),
            taoMau(
                "cv_tra_loi",
                "Công văn trả lời",
                "cong_van",
                "Soạn công văn của Sở GDĐT trả lời văn bản giao: trả lời đủ từng nội dung được hỏi hoặc đề nghị, theo thứ tự trong văn bản; nội dung nào Sở GDĐT chưa đủ thông tin thì nêu rõ sẽ cung cấp sau hoặc đề nghị đơn vị nào cung cấp.",
                true,
            ),
            taoMau(
                "gop_y",
                "Góp ý dự thảo",
                "gop_y",
                "Soạn công văn của Sở GDĐT góp ý dự thảo kèm theo văn bản giao theo mẫu công văn góp ý đã phát hành của Sở: đọc toàn văn dự thảo trong tệp gốc; góp ý theo từng điều, khoản, mục có liên quan lĩnh vực giáo dục và đào tạo, khoa học công nghệ, chuyển đổi số, dữ liệu; mỗi ý nêu vị trí, nội dung đề nghị sửa và lý do (viện dẫn văn bản pháp luật nếu có). Phần không có ý kiến ghi \"cơ bản thống nhất với dự thảo\".",
                true,
            ),
            taoMau(
                "trien_khai",
                "Triển khai tới đơn vị",
                "cong_van",
                "Soạn công văn của Sở GDĐT triển khai văn bản giao tới các đơn vị trực thuộc và các phòng chuyên môn liên quan (thêm UBND các xã, phường nếu văn bản yêu cầu cấp xã). Nêu rõ từng nhiệm vụ, đơn vị thực hiện, sản phẩm; hạn báo cáo về Sở GDĐT (qua Phòng HSSV-KHCN&TT) trước hạn việc 5 ngày làm việc để kịp tổng hợp; đầu mối liên hệ Trần Minh Khoa. Nếu có biểu mẫu thì đưa vào phụ lục.",
                true,
            ),
            taoMau(
                "don_doc",
                "Đôn đốc đơn vị",
                "cong_van",
                "Soạn công văn của Sở GDĐT đôn đốc các đơn vị chưa hoàn thành nhiệm vụ theo văn bản giao: nhắc lại yêu cầu, nêu tiến độ chung (để trống số liệu), danh sách đơn vị chưa hoàn thành để ở phụ lục (để trống), hạn hoàn thành mới trước hạn việc 5 ngày làm việc; đề nghị thủ trưởng đơn vị chịu trách nhiệm nếu chậm.",
                true,
            ),
            taoMau(
                "dang_ky_cu",
                "Đăng ký, cử nhân sự",
                "cong_van",
                "Soạn công văn của Sở GDĐT đăng ký hoặc cử nhân sự tham gia theo văn bản giao: danh sách dạng bảng (họ và tên, chức vụ, đơn vị, điện thoại, email) để trống cho lãnh đạo quyết định người cử; ghi rõ thời gian, địa điểm theo văn bản.",
                true,
            ),
            taoMau(
                "de_nghi",
                "Đề nghị, xin hướng dẫn",
                "cong_van",
                "Soạn công văn của Sở GDĐT đề nghị cơ quan liên quan hướng dẫn hoặc hỗ trợ về nội dung của việc này: nêu căn cứ, tình hình hiện tại của ngành, nội dung cụ thể cần hướng dẫn hoặc hỗ trợ (kỹ thuật, dữ liệu, kinh phí…), đầu mối liên hệ của Sở GDĐT. Cơ quan ngang cấp mở đầu \"Căn cứ\" hoặc \"Ngày …, Sở GDĐT nhận được…\".",
                true,
            ),
            taoMau(
                "xac_nhan",
                "Xác nhận, cam kết",
                "cong_van",
                "Soạn công văn của Sở GDĐT xác nhận, cam kết theo yêu cầu tại văn bản giao: nêu đúng đối tượng, nội dung được xác nhận theo hồ sơ hiện có; phần nào chưa đủ căn cứ để xác nhận thì ghi rõ và đề xuất cách xử lý; không tự khẳng định thông tin chưa có trong tệp gốc.",
                true,
            ),
            taoMau(
                "tong_hop_bc",
                "Tổng hợp báo cáo đơn vị",
                "bao_cao",
                "Tổng hợp báo cáo các đơn vị gửi về theo văn bản giao, rồi soạn báo cáo của Sở GDĐT gửi cơ quan ban hành văn bản: lập bảng tổng hợp theo đơn vị (đã/chưa báo cáo, số liệu chính theo biểu mẫu), rút kết quả nổi bật, tồn tại, nguyên nhân, kiến nghị; đơn vị chưa báo cáo liệt kê riêng. Tệp báo cáo của đơn vị lấy trong thư mục việc; thiếu thì ghi \"chưa nhận được\".",
                true,
            ),
            taoMau(
                "tiep_thu_gt",
                "Tổng hợp tiếp thu, giải trình",
                "bao_cao",
                "Soạn báo cáo tổng hợp, tiếp thu, giải trình ý kiến góp ý đối với dự thảo của việc này: bảng gồm STT, cơ quan góp ý, nội dung góp ý, ý kiến tiếp thu hoặc giải trình (lý do không tiếp thu); cuối bảng tổng số ý kiến, số tiếp thu, số giải trình. Ý kiến lấy từ các văn bản góp ý trong thư mục việc; không tự thêm ý kiến.",
                true,
            ),
            taoMau(
                "ke_hoach",
                "Kế hoạch triển khai",
                "ke_hoach",
                "Soạn Kế hoạch của Sở GDĐT triển khai việc này theo mẫu kế hoạch đã phát hành của Sở: căn cứ theo thứ bậc (có văn bản giao và Kế hoạch số 123/KH-SGDĐT về KHCN, ĐMST và CĐS giai đoạn 2026-2030 nếu liên quan); I. Mục đích, yêu cầu; II. Nhiệm vụ, giải pháp dạng bảng phân công (nội dung, đơn vị chủ trì, đơn vị phối hợp, thời gian hoàn thành, sản phẩm); III. Tổ chức thực hiện (trách nhiệm từng phòng, đơn vị; chế độ báo cáo). Kế hoạch ký GIÁM ĐỐC (Sở chưa có Giám đốc thì KT. GIÁM ĐỐC – PHÓ GIÁM ĐỐC).",
                true,
            ),
            taoMau(
                "to_trinh",
                "Tờ trình lãnh đạo Sở",
                "to_trinh",
                "Soạn tờ trình của Phòng HSSV-KHCN&TT trình lãnh đạo Sở GDĐT về việc này: căn cứ, sự cần thiết, nội dung đề xuất cụ thể (phương án, kinh phí nếu có, tiến độ), kiến nghị lãnh đạo Sở xem xét, quyết định; kèm dự thảo văn bản ban hành nếu có.",
                true,
            ),
            taoMau(
                "quyet_dinh",
                "Quyết định",
                "quyet_dinh",
                "Soạn dự thảo Quyết định của Giám đốc Sở GDĐT về việc này (thành lập tổ, ban hành quy chế, kế hoạch hoặc danh sách): căn cứ pháp lý đầy đủ theo thứ bậc; các điều: phạm vi, thành phần hoặc nội dung, nhiệm vụ, hiệu lực, trách nhiệm thi hành; phần danh sách, quy chế đưa vào phụ lục kèm theo; để trống họ tên, chức vụ chưa được lãnh đạo chốt.",
                true,
            ),
            taoMau("bc_dinh_ky_nq57", "Báo cáo tháng NQ 57", "bao_cao", cauNq57(thang), true),
        )
        // Every template here is also canViec true, so these only show when a task is open.
        val nen = listOf(
            taoMau("tom_tat", "Tóm tắt, đề xuất xử lý", "khac",
                "Đọc toàn văn văn bản giao và tóm tắt trong 1 trang: văn bản yêu cầu gì, ai làm, hạn nào; vai trò của tôi (theo phân công PC 09/PC-HSSV-KHCNTT); đề xuất hướng xử lý và loại văn bản cần soạn (hoặc chỉ cần nắm, không phải soạn); liệt kê văn bản liên quan cần đọc thêm.",
                true),
            taoMau("viec_con", "Lập việc con", "khac",
                "Lập danh sách việc con cần làm để hoàn thành việc này trước hạn: mỗi việc con có nội dung, người/đơn vị thực hiện, hạn, sản phẩm; sắp theo thứ tự thực hiện; đánh dấu việc cần xin ý kiến lãnh đạo.",
                true),
            taoMau("ra_soat", "Rà soát dự thảo", "khac",
                "Rà soát dự thảo mới nhất trong thư mục việc này: thể thức theo Nghị định 30/2020/NĐ-CP, luật soạn văn bản của Sở GDĐT, chính tả, số hiệu và ngày tháng của văn bản viện dẫn (đối chiếu với tệp gốc), tính nhất quán số liệu; sửa trực tiếp thành bản mới và liệt kê từng lỗi đã sửa.",
                true),
            taoMau("y_kien_de_xuat", "Ý kiến đề xuất trình TP", "khac",
                "Soạn phiếu đề xuất xử lý trình Trưởng phòng về văn bản giao: tóm tắt yêu cầu, đề xuất phương án (phòng chủ trì hay phối hợp, đơn vị liên quan, loại văn bản cần ban hành, thời hạn), kèm dự thảo nếu đã có.",
                true),
            taoMau("doi_chieu", "Đối chiếu văn bản đã có", "khac",
                "Kiểm tra trong thư mục minh chứng và các văn bản đi đã phát hành xem Sở GDĐT đã có văn bản cùng nội dung với việc này chưa; nếu có, nêu số, ngày, nội dung chính và đề xuất: dùng lại, cập nhật hay soạn mới.",
                true),
        )
        // All five are canViec false, so they stay visible without a task, and the built-in
        // fallback in nhomHien filters this group down to empty and drops it.
        val rieng = listOf(
            taoMau("bc_tuan", "Tổng kết tuần", "bao_cao",
                "Tổng kết tuần vừa qua của tôi để báo cáo lãnh đạo phòng: việc đã xong (kèm số văn bản đi đã phát hành), đang làm (kèm tiến độ việc con), chưa xong và chuyển tiếp, việc phát sinh trong tuần, tỷ lệ hoàn thành kế hoạch tuần (PPC); gạch đầu dòng, ngắn gọn; lấy từ việc tuần trên Thư ký và lần quét iOffice mới nhất.",
                false),
            taoMau("kh_tuan_toi", "Nhiệm vụ tuần tới", "ke_hoach",
                "Lập \"Nhiệm vụ tuần\" tuần tới gửi Trưởng phòng và Văn phòng: 5–7 việc lớn, gạch đầu dòng, không thứ ngày, không bảng, không người thực hiện, tên ngắn có số hiệu văn bản chính; gồm văn bản XLC chờ xử lý tôi chủ trì, việc chưa có văn bản đi phát hành (chuyển tiếp), bước tiếp theo của văn bản đi vừa phát hành, mốc định kỳ rơi vào tuần; bỏ việc đã phát hành, phối hợp, đã giao lại, văn bản chỉ để biết, việc nhỏ; tệp Word sao từ tệp tuần trước.",
                false),
            taoMau("viec_uu_tien", "Việc cần ưu tiên", "khac",
                "Rà toàn bộ việc đang mở: liệt kê việc quá hạn, việc đến hạn trong 3 ngày tới, việc có chỉ đạo của lãnh đạo chưa xử lý; đề xuất thứ tự ưu tiên xử lý hôm nay và tuần này, kèm lý do ngắn.",
                false),
            taoMau("cv_tu_do", "Công văn theo ý tôi", "cong_van",
                "Soạn công văn của Sở GDĐT V/v …; kính gửi: …; nội dung chính: …; hạn thực hiện: …; căn cứ: ….",
                false),
            taoMau("bc_thang_nq57", "Báo cáo tháng NQ 57", "bao_cao", cauNq57(thang), false),
        )
        // The built-in catalogue has an empty saved-template list and the default quick questions;
        // the last argument is false here, whereas docPhanHoi passes true.
        return BoMau(
            listOf(
                NhomMau("Soạn văn bản", chuan),
                NhomMau("Đọc, phân tích, rà soát", nen),
                NhomMau("Ra lệnh mới", rieng),
            ),
            emptyList(),
            HOI_NHANH_DUNG_SAN,
            false,
        )
    }

    /** Năm nút hỏi nhanh có sẵn. */
    val HOI_NHANH_DUNG_SAN = listOf(
        CauHoiNhanh("Hôm nay làm gì trước?", "Hôm nay tôi cần làm gì trước?"),
        CauHoiNhanh("Quá hạn, sắp đến hạn", "Việc nào quá hạn hoặc đến hạn trong 3 ngày tới?"),
        CauHoiNhanh("Chỉ đạo chưa xử lý", "Lãnh đạo mới chỉ đạo gì mà tôi chưa xử lý?"),
        CauHoiNhanh("Tuần này đã xong gì?", "Tuần này tôi đã hoàn thành những việc gì?"),
        CauHoiNhanh("VB XLC chờ xử lý", "Còn bao nhiêu văn bản XLC chờ xử lý, cái nào cũ nhất?"),
    )

    /**
     * Đọc một mẫu từ JSON; null nếu không phải JSONObject hoặc câu trống.
     * Với [cuaToi], mẫu có id tiền tố [TIEN_TO_TREN_MAY] được đánh dấu là lưu trên máy.
     */
    fun docMau(x: Any?, viTri: Int, cuaToi: Boolean = false): MauLenh? {
        // Anything that is not a JSONObject, including JSON null or a string, yields null, so
        // callers skip the element.
        val obj = x as? JSONObject ?: return null
        // The command text is trimmed before the blank check, so whitespace-only text also gives
        // null.
        val cau = obj.chuoi("cau").trim()
        if (cau.isBlank()) return null
        // The result type is trimmed and kept only if QuyTacLenh.laLoaiHopLe accepts it; otherwise
        // loai is null rather than an invalid value.
        val loai = obj.chuoiHoacNull("loai_ket_qua")?.trim()
            ?.takeIf(QuyTacLenh::laLoaiHopLe)
        // A missing, null or blank id falls back to a position-based one: element index 2 gives
        // "mau_3", or "toi_3" for saved templates.
        val id = obj.chuoiId("id").ifBlank { (if (cuaToi) "toi_" else "mau_") + (viTri + 1) }
        // Saved templates always get canViec false whatever the JSON says, and are marked as
        // stored on the device only when their id starts with TIEN_TO_TREN_MAY.
        return MauLenh(
            id,
            obj.chuoi("nhan").trim().ifBlank { nhanTuCau(cau) },
            cau,
            loai,
            if (cuaToi) false else obj.optBoolean("can_viec", false),
            cuaToi,
            cuaToi && id.startsWith(TIEN_TO_TREN_MAY),
        )
    }

    /**
     * A null array reads as length 0 and gives an empty list; each element keeps its original
     * index, so fallback ids do not shift when earlier items are skipped.
     */
    private fun docDsMau(a: JSONArray?, cuaToi: Boolean): List<MauLenh> =
        (0 until (a?.length() ?: 0)).mapNotNull { docMau(a?.opt(it), it, cuaToi) }

    /** Đọc nút hỏi nhanh: phần tử là chuỗi hoặc {nhan, cau}; bỏ câu trống, câu còn biến và câu cần việc. */
    fun docHoiNhanh(a: JSONArray?): List<CauHoiNhanh> {
        // Strings are taken as bare questions with no label, objects as {nhan, cau}; any other
        // element type is dropped.
        return (0 until (a?.length() ?: 0)).mapNotNull { i ->
            val (nhan, cau) = when (val o = a?.opt(i)) {
                is String -> "" to o.trim()
                is JSONObject -> {
                    // Quick questions cannot depend on an open task, so objects flagged can_viec
                    // are skipped.
                    if (o.optBoolean("can_viec", false)) return@mapNotNull null
                    // When "cau" is blank the text is read from "cau_hoi" instead.
                    o.chuoi("nhan").trim() to (o.chuoi("cau").trim().ifBlank { o.chuoi("cau_hoi").trim() })
                }
                else -> return@mapNotNull null
            }
            // A question that still contains an unfilled {placeholder}, as detected by conBien, is
            // discarded.
            if (cau.isBlank() || conBien(cau)) return@mapNotNull null
            // A missing label is taken from the built-in quick question with the same text, and
            // otherwise from the question itself.
            CauHoiNhanh(nhan.ifBlank {
                HOI_NHANH_DUNG_SAN.find { it.cau == cau }?.nhan ?: cau
            }, cau)
        }
    }

    /** Đọc bộ mẫu từ phản hồi; null = không dựng được. */
    fun docPhanHoi(o: JSONObject?): BoMau? {
        // A missing body or an explicit "ok": false gives null; a body without the "ok" key counts
        // as ok.
        if (o == null || !o.optBoolean("ok", true)) return null
        // Groups with no readable template are dropped, and an unnamed group is called "Mẫu" plus
        // its 1-based position in the array; a missing "nhom" array makes the whole result null.
        val nhom = o.optJSONArray("nhom")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                val g = a.optJSONObject(i) ?: return@mapNotNull null
                val mau = docDsMau(g.optJSONArray("mau"), cuaToi = false)
                if (mau.isEmpty()) null else NhomMau(g.chuoi("ten").trim().ifBlank { "Mẫu ${i + 1}" }, mau)
            }
        } ?: return null
        // The defaults apply when "hoi_nhanh" is absent, and the ifEmpty below also restores them
        // when the key is present but nothing usable remains.
        val hoiNhanh = if (o.has("hoi_nhanh")) docHoiNhanh(o.optJSONArray("hoi_nhanh")) else HOI_NHANH_DUNG_SAN
        // Saved templates come from "cua_toi" and are read with cuaToi true; the final true marks
        // this catalogue as built from a response.
        return BoMau(nhom, docDsMau(o.optJSONArray("cua_toi"), cuaToi = true), hoiNhanh.ifEmpty { HOI_NHANH_DUNG_SAN }, true)
    }

    /**
     * Accepts either a wrapper object holding "mau" or the template object itself; position 0
     * means a missing id becomes "toi_1".
     */
    fun docMauDaLuu(o: JSONObject?): MauLenh? = docMau(o?.optJSONObject("mau") ?: o, 0, cuaToi = true)

    /**
     * Phân loại kết quả tải bộ mẫu: 404 mà lỗi không phải "khong_co_viec" là chưa hỗ trợ,
     * còn lại không đọc được là lỗi.
     */
    fun phanLoai(ma: Int, ok: Boolean, than: String): Pair<KieuTai, BoMau?> {
        // A body that is not valid JSON becomes null instead of throwing, and is then handled by
        // the branches below.
        val obj = try { JSONObject(than) } catch (_: Exception) { null }
        // A successful status with a body that docPhanHoi cannot turn into a catalogue is still
        // reported as LOI.
        if (ok) {
            val mau = docPhanHoi(obj)
            return if (mau != null) KieuTai.DUOC to mau else KieuTai.LOI to null
        }
        // loi is null when the body did not parse or has no "loi" key.
        val loi = obj?.chuoi("loi")
        return when {
            // A 404 with no readable error, or with any error other than "khong_co_viec", is
            // CHUA_HO_TRO; a 404 with "khong_co_viec" and every other failure status are LOI.
            ma == 404 && loi != "khong_co_viec" -> KieuTai.CHUA_HO_TRO to null
            else -> KieuTai.LOI to null
        }
    }

    /**
     * Dựng danh mục đang hiện ở ổ gõ. Bỏ mẫu cần việc khi không có việc
     * (rỗng nhóm → bỏ nhóm).
     */
    fun nhomHien(bo: BoMau, coViec: Boolean, cuaToiMay: List<MauLenh> = emptyList()): List<NhomMau> {
        // Output order is the saved-template group first, then the catalogue groups, then any
        // built-in fallback groups.
        val ketQua = mutableListOf<NhomMau>()
        // Câu của tôi gộp bộ mẫu + máy: câu trên máy trùng câu đã có trong bộ mẫu thì bỏ.
        val toi = (bo.cuaToi + cuaToiMay.filter { may -> bo.cuaToi.none { it.cau.trim() == may.cau.trim() } })
            .take(TOI_DA_CUA_TOI + cuaToiMay.size)
        // The third argument is true only for this group.
        if (toi.isNotEmpty()) ketQua += NhomMau(NHOM_CUA_TOI, toi, true)
        // With coViec false, themNhom strips canViec templates from each group.
        themNhom(ketQua, coViec, bo.nhom)
        // Bộ mẫu không có câu nào cần việc → thêm các câu cần việc của danh mục dựng sẵn.
        if (coViec && bo.nhom.none { g -> g.mau.any { it.canViec } }) {
            // The fallback calls dungSan with today's date and keeps only canViec templates, so in
            // practice "Soạn văn bản" and "Đọc, phân tích, rà soát" are appended.
            themNhom(ketQua, coViec, dungSan().nhom.map { g -> g.copy(mau = g.mau.filter { it.canViec }) })
        }
        return ketQua
    }

    private fun themNhom(ketQua: MutableList<NhomMau>, coViec: Boolean, nhom: List<NhomMau>) {
        // Order is preserved, and a group left empty after filtering is omitted rather than shown
        // empty.
        for (g in nhom) {
            // When coViec is true every template passes; otherwise only those with canViec false
            // remain.
            val mau = g.mau.filter { coViec || !it.canViec }
            // copy keeps the group's other fields and replaces only its template list.
            if (mau.isNotEmpty()) ketQua += g.copy(mau = mau)
        }
    }

    /** Loại kết quả đi kèm mẫu khi chọn; null nếu mẫu không có loại hợp lệ. */
    fun loaiKhiChon(m: MauLenh): String? = m.loai?.takeIf { QuyTacLenh.laLoaiHopLe(it) }

    /**
     * Chèn mẫu vào ô gõ: câu mẫu đứng trước lệnh đang gõ (trừ khi ô đang là một câu mẫu),
     * chọn chỗ "…" đầu tiên hoặc cuối câu mẫu.
     */
    fun dienVao(cu: String, m: MauLenh, cacCauMau: Collection<String>): DienVao {
        // The typed text is trimmed both for the emptiness check and for the copy kept under the
        // template.
        val daGo = cu.trim()
        // If the box is empty or holds exactly one of the known template texts, that text is
        // replaced; otherwise the template goes first and the typed text follows on a new line.
        val chu = when {
            daGo.isBlank() -> m.cau
            // Comparison uses trimmed template texts, so one inserted earlier with extra spaces
            // still counts as a template.
            daGo in cacCauMau.map { it.trim() } -> m.cau
            else -> m.cau + "\n" + daGo
        }
        // Offsets are taken from m.cau, which always starts chu, so they stay valid in the
        // combined text.
        val viTriBaCham = m.cau.indexOf('…')
        // For "V/v …; kính gửi: …" the first '…' is at index 4, giving selection 4 to 5; with no
        // '…' the caret sits at the end of the template, before any appended text.
        return if (viTriBaCham >= 0) DienVao(chu, viTriBaCham, viTriBaCham + 1) else DienVao(chu, m.cau.length, m.cau.length)
    }

    /** Tên tắt suy từ câu: gộp khoảng trắng; dài quá 40 ký tự thì cắt ở ranh giới từ và thêm "…". */
    fun nhanTuCau(cau: String): String {
        // Runs of spaces, tabs or newlines collapse to one space before the length check.
        val dong = cau.trim().replace(Regex("\\s+"), " ")
        // Text of 40 characters or fewer is returned unchanged, with no ellipsis.
        if (dong.length <= NHAN_TOI_DA) return dong
        // One character is kept in reserve for the appended '…', so the result never exceeds
        // NHAN_TOI_DA.
        val dai = dong.take(NHAN_TOI_DA - 1)
        // If the last space in the 39-character prefix is at index 35, the label is the first 35
        // characters plus '…'.
        val cachCuoi = dai.lastIndexOf(' ')
        // A break before index 12 would leave too short a label, so the prefix is cut mid-word
        // instead.
        val goc = if (cachCuoi >= 12) dai.take(cachCuoi) else dai
        // Trailing spaces and the listed punctuation are removed so the ellipsis does not follow a
        // dangling comma or bracket.
        return goc.trimEnd(' ', ',', ';', ':', '.', '(', '-') + '…'
    }

    /** Kiểm câu trước khi lưu vào "Câu lệnh của tôi"; null = lưu được. */
    fun kiemLuu(nhan: String, cau: String, soDaCo: Int): String? {
        // Limits apply to the trimmed text; the checks run in order and only the first failing
        // message is returned.
        val dong = cau.trim()
        return when {
            // A command of 3 characters fails here even when its label is fine.
            dong.length < CAU_TOI_THIEU -> "Gõ câu lệnh vào ô trước rồi mới lưu"
            dong.length > CAU_TOI_DA -> "Câu lệnh dài quá $CAU_TOI_DA ký tự — rút gọn rồi lưu"
            nhan.trim().isBlank() -> "Đặt tên ngắn cho câu lệnh"
            nhan.trim().length > NHAN_TOI_DA -> "Tên dài quá $NHAN_TOI_DA ký tự"
            // The count check comes last, so a full list is reported only for an otherwise valid
            // command.
            soDaCo >= TOI_DA_CUA_TOI -> "Đã đủ $TOI_DA_CUA_TOI câu — nhấn giữ một câu cũ để xóa rồi lưu"
            else -> null
        }
    }

    /** Thân JSON để lưu một câu lệnh. */
    fun thanLuu(nhan: String, cau: String, loai: String?): JSONObject = JSONObject().apply {
        // Label and command are cut to their caps instead of rejected, so this body stays within
        // the limits even when kiemLuu was skipped.
        put("nhan", nhan.trim().take(NHAN_TOI_DA))
        put("cau", cau.trim().take(CAU_TOI_DA))
        // The result type is only written when laLoaiHopLe accepts it; otherwise the key is left
        // out.
        if (QuyTacLenh.laLoaiHopLe(loai)) put("loai_ket_qua", loai)
    }

    /** Câu còn chỗ {biến} chưa thay. */
    fun conBien(s: String): Boolean = Regex("\\{[a-z_]+\\}").containsMatchIn(s)

    /**
     * The month has no leading zero and the year is written in full, separated by a slash.
     */
    fun thang(homNay: LocalDate): String = "${homNay.monthValue}/${homNay.year}"

    /**
     * Missing keys and JSON null give an empty string; numeric ids are truncated to whole numbers,
     * so 7.9 becomes "7", and booleans or nested values also give an empty string.
     */
    private fun JSONObject.chuoiId(k: String): String =
        when (val v = if (isNull(k)) null else opt(k)) {
            is Number -> v.toLong().toString()
            is String -> v.trim()
            else -> ""
        }

    /** [luc] còn trong hạn 1 giờ tính tới [bayGio] không? */
    fun conHan(luc: Long, bayGio: Long): Boolean = luc > 0L && bayGio - luc in 0 until DEM_MS

    /**
     * Built-in templates pass only five arguments, so the saved-template and on-device fields keep
     * the defaults of MauLenh.
     */
    private fun taoMau(id: String, nhan: String, loai: String?, cau: String, canViec: Boolean) =
        MauLenh(id, nhan, cau, loai, canViec)

    /**
     * The text is fixed apart from the inserted month string from thang.
     */
    private fun cauNq57(thang: String): String =
        "Soạn báo cáo kết quả thực hiện Nghị quyết số 57-NQ/TW tháng $thang thuộc lĩnh vực giáo dục và đào tạo theo đề cương của Ban Chỉ đạo tỉnh (số liệu tính từ mùng 9 tháng trước đến mùng 8 tháng này): kết quả nổi bật, số liệu chỉ tiêu (để trống nếu chưa có), khó khăn vướng mắc, nhiệm vụ tháng tới; bám mẫu báo cáo tháng đã gửi trước đó."

    /** Chỗ chèn mẫu vào ô gõ. */
    data class DienVao(val chu: String, val chonTu: Int, val chonDen: Int)

}
