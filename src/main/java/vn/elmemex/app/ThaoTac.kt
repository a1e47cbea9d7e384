package vn.elmemex.app

import java.time.LocalDate
import java.util.UUID

import org.json.JSONObject

/** Một bước làm việc, chờ gửi đi trong hàng đợi. */
data class ThaoTac(
    val id: String,               // mã duy nhất (UUID)
    val maViec: String,           // mã việc sẽ tác động
    val loai: String,             // loại thao tác, VD: ra_lenh | lam_tiep | cap_nhat_tien_do
    val stt: Int?,
    val hanMoi: String?,
    val noiDung: String?,
    val luc: String,              // ISO giờ Việt lúc tạo
    val viec: String? = null,     // JSON của việc nếu là thao tác thêm việc
    /** JSON của lệnh (ra_lenh, lam_tiep, tao_hop, bo_nho). */
    val lenh: String? = null,
    val tamDung: Boolean = false,
    val soLanLoi: Int = 0,
    val loiCuoi: String? = null,  // lỗi gần nhất
    val dungLuc: String? = null,
    val ngayLam: String? = null,  // YYYY-MM-DD
    val gioLam: String? = null,
    /** Mã câu hỏi đã sinh ra thao tác này, nếu có. */
    val hoiId: String? = null,
    val tt: String? = null,
    val tienDo: Int? = null
) {
    /** Thân gửi đi, kèm id_thao_tac. */
    fun than(): JSONObject {
        val o = JSONObject().put("loai", loai)
        if (stt != null) o.put("stt", stt)
        if (hanMoi != null) o.put("han_moi", hanMoi)
        if (noiDung != null) o.put("noi_dung", noiDung)
        if (tt != null) o.put("tt", tt)
        if (tienDo != null) o.put("tien_do", tienDo)
        // The stored viec and lenh strings are parsed here. Text that isn't a JSON object makes
        // JSONObject throw JSONException out of than() and toJson().
        if (viec != null) o.put("viec", JSONObject(viec))
        if (lenh != null) o.put("lenh", JSONObject(lenh))
        // For hen_ngay_lam both keys are always present, so the receiver can tell a cleared date
        // from a missing one. Other types never write ngay_lam or gio_lam, so toJson()/tuJson()
        // keep those fields only for this type.
        if (loai == "hen_ngay_lam") {
            // Luôn gửi cả hai khoá; trống thì gửi NULL.
            o.put("ngay_lam", ngayLam ?: JSONObject.NULL)
            // A time is never sent without a date. When ngayLam is null, gio_lam goes out as NULL
            // even if gioLam holds a value.
            o.put("gio_lam", if (ngayLam == null) JSONObject.NULL else (gioLam ?: JSONObject.NULL))
        }
        if (!hoiId.isNullOrBlank()) o.put("hoi_id", hoiId.take(120))
        o.put("luc", luc).put("id_thao_tac", id)
        return o
    }

    /** Thân lệnh: JSON của lệnh kèm id_yeu_cau và luc. */
    fun thanLenh(): JSONObject {
        // id_yeu_cau and luc are put after the stored lenh is parsed, so they overwrite any
        // same-named keys inside it.
        val o = (lenh?.let(::JSONObject) ?: JSONObject())
            .put("id_yeu_cau", id)
            .put("luc", luc)
        if (!hoiId.isNullOrBlank()) o.put("hoi_id", hoiId.take(120))
        return o
    }

    /** lenh_id của thao tác lam_tiep; rỗng nếu không có. */
    val lenhIdLamTiep: String get() = if (loai == "lam_tiep")
        try {
            // A lenh that fails to parse yields "" rather than an exception.
            lenh?.let { QuyTacKenh.idChuoi(JSONObject(it), "lenh_id") }.orEmpty()
        } catch (_: Exception) {
            ""
        }
    else ""
    /** y_kien của lệnh, hoặc yeu_cau nếu y_kien trống. */
    val chuYeuCau: String get() = try {
        lenh?.let {
            val j = JSONObject(it)
            // If y_kien is blank, yeu_cau is used. If both are missing, the result is "".
            chuoi(j, "y_kien").ifBlank { chuoi(j, "yeu_cau") }
        }.orEmpty()
    } catch (_: Exception) {
        ""
    }
    /** Thân làm tiếp, dựng từ chữ yêu cầu đã lưu. */
    fun thanLamTiep(): JSONObject =
        QuyTacLamTiep.than(
            yKien = chuYeuCau,
            idYeuCau = id
        )

    /** Thân tạo họp; chỉ có cho loại tao_hop. */
    fun thanTaoHop(): JSONObject? = if (loai == "tao_hop")
        try {
            // null covers both other types and a stored lenh that fails to parse.
            lenh?.let { QuyTacLichHop.thanTaoHop(JSONObject(it), hoiId) }
        } catch (_: Exception) {
            null
        }
    else null

    /** Thân bộ nhớ; chỉ có cho loại bo_nho. */
    fun thanBoNho(): JSONObject? = if (loai == "bo_nho")
        QuyTacThuKy.docThanBoNho(this)?.let { (loaiNho, noiDung) ->
            QuyTacThuKy.thanBoNho(loaiNho, noiDung, id, hoiId)
        }
    else null


    /** than() kèm mã việc và trạng thái gửi. */
    fun toJson(): JSONObject {
        // Built on than(), so tuJson() reads the same keys back. tam_dung and so_lan_loi are
        // written only when set, matching the false/0 defaults in tuJson().
        val o = than().put("ma_viec", maViec)
        if (tamDung) o.put("tam_dung", true)
        if (soLanLoi > 0) o.put("so_lan_loi", soLanLoi)
        if (loiCuoi != null) o.put("loi_cuoi", loiCuoi)
        if (dungLuc != null) o.put("dung_luc", dungLuc)
        return o
    }

    /**
     * Every factory gives a fresh random UUID and the current Vietnam-time timestamp.
     */
    companion object {
        /** Mã việc dùng cho thao tác thêm việc mới. */
        const val MA_MOI = "_moi"

        /** Thao tác mới với loại tuỳ ý. */
        fun moi(
            maViec: String, loai: String, stt: Int? = null,
            hanMoi: String? = null, noiDung: String? = null
        ) = ThaoTac(
            id = UUID.randomUUID().toString(),
            maViec = maViec,
            loai = loai,
            stt = stt,
            hanMoi = hanMoi,
            noiDung = noiDung,
            luc = TgVN.isoBayGio()
        )

        /** Hẹn ngày/giờ làm cho một việc. */
        fun henNgayLam(maViec: String, ngay: LocalDate?, gio: String?) = ThaoTac(
            id = UUID.randomUUID().toString(),
            maViec = maViec,
            loai = "hen_ngay_lam",
            stt = null,
            hanMoi = null,
            noiDung = null,
            ngayLam = ngay?.toString(),
            gioLam = if (ngay == null) null else QuyTacHenLam.chuanGio(gio),
            luc = TgVN.isoBayGio()
        )

        /** Thêm việc cá nhân. */
        fun themViecCaNhan(d: DeXuatCaNhan, tenGoi: String) = ThaoTac(
            id = UUID.randomUUID().toString(),
            maViec = MA_MOI,
            loai = "them_viec",
            stt = null,
            hanMoi = null,
            noiDung = null,
            luc = TgVN.isoBayGio(),
            viec = ViecCaNhan.viecJson(d, tenGoi).toString()
        )

    /** Ra một lệnh mới. */
    fun raLenh(
        maViec: String?, docId: String?, yeuCau: String,
        loaiKetQua: String?, so: String? = null, mauId: String? = null,
        model: String? = null,
    ) = ThaoTac(
        id = UUID.randomUUID().toString(),
        maViec = maViec ?: "",
        loai = "ra_lenh",
        stt = null,
        hanMoi = null,
        noiDung = null,
        luc = TgVN.isoBayGio(),
        lenh = QuyTacLenh.thanRaLenh(
            maViec, docId, yeuCau, loaiKetQua, so, mauId, model,
        ).toString()
    )

    /** Làm tiếp một lệnh đã có, kèm ý kiến mới. */
    fun lamTiep(
        lenhId: String, maViec: String?, yKien: String
    ) = ThaoTac(
        id = UUID.randomUUID().toString(),
        maViec = maViec ?: "",
        loai = "lam_tiep",
        stt = null,
        hanMoi = null,
        noiDung = null,
        luc = TgVN.isoBayGio(),
        lenh = JSONObject()
            .put("lenh_id", lenhId.trim())
            .put("y_kien", yKien.trim().take(QuyTacLamTiep.Y_KIEN_TOI_DA))
            .toString()
    )

    /** Thao tác sinh ra từ câu trả lời cho một câu hỏi của thư ký. */
    fun traLoiHoi(cau: CauHoiThuKy, tl: TraLoiCauHoi): ThaoTac {
        // The question id is capped at 120 chars, the same cap than() and thanLenh() apply.
        val hoi = cau.id.take(120)
        // Branch order decides the type. ra_lenh and tao_hop win over the boNho flag, and boNho
        // wins over cap_nhat_tien_do and viec. Anything unmatched keeps tl.loai against cau.ma.
        return when {
            tl.loai == "ra_lenh" ->
                raLenh(cau.ma, null, tl.noiDung ?: "", null).copy(hoiId = hoi)
            // tl.noiDung is stored as lenh unparsed. It is only read as JSON later, by than() and
            // thanTaoHop().
            tl.loai == "tao_hop" -> ThaoTac(
                id = UUID.randomUUID().toString(),
                maViec = "",
                loai = "tao_hop",
                stt = null,
                hanMoi = null,
                noiDung = null,
                lenh = tl.noiDung,
                luc = TgVN.isoBayGio(),
                hoiId = hoi
            )
            // Here tl.loai becomes the memory entry's kind inside lenh. The operation's own loai
            // is always bo_nho.
            tl.boNho -> boNho(tl.loai, tl.noiDung ?: "").copy(hoiId = hoi)
            tl.loai == "cap_nhat_tien_do" ->
                capNhatTienDo(cau.ma, tl.tt, null, tl.noiDung, hoi)
            tl.viec != null -> ThaoTac(
                id = UUID.randomUUID().toString(),
                maViec = MA_MOI,
                loai = "them_viec",
                stt = null,
                hanMoi = null,
                noiDung = null,
                viec = tl.viec,
                luc = TgVN.isoBayGio(),
                hoiId = hoi
            )
            else -> ThaoTac(
                id = UUID.randomUUID().toString(), maViec = cau.ma, loai = tl.loai,
                stt = null, hanMoi = tl.hanMoi, noiDung = tl.noiDung,
                luc = TgVN.isoBayGio(), hoiId = hoi
            )
        }
    }

    /** Ghi một mục vào bộ nhớ. */
    fun boNho(
        loai: String, noiDung: String
    ) = ThaoTac(
        id = UUID.randomUUID().toString(),
        maViec = "", loai = "bo_nho",
        stt = null, hanMoi = null, noiDung = null,
        luc = TgVN.isoBayGio(),
        lenh = JSONObject()
            .put("loai", loai)
            .put("noi_dung", noiDung)
            .toString()
    )

    /**
     * Inputs are normalised: noiDung is trimmed, capped at 500 chars, and blank becomes null.
     * hoiId is trimmed, blank becomes null, and it is capped at 120. tienDo is clamped, e.g. 150 →
     * 99 and -5 → 0.
     */
    fun capNhatTienDo(
        maViec: String, tt: String?, tienDo: Int?, noiDung: String?,
        hoiId: String? = null
    ) = ThaoTac(
        id = UUID.randomUUID().toString(),
        maViec = maViec,
        loai = "cap_nhat_tien_do",
        stt = null,
        hanMoi = null,
        noiDung = noiDung?.trim()?.take(QuyTacTienDo.NOI_DUNG_TOI_DA)?.takeIf { it.isNotBlank() },
        luc = TgVN.isoBayGio(),
        hoiId = hoiId?.trim()?.takeIf { it.isNotBlank() }?.take(120),
        tt = QuyTacTienDo.chuanTt(tt),
        tienDo = tienDo?.coerceIn(0, QuyTacTienDo.TOI_DA)
    )

        /** Thêm việc từ một đề xuất. */
        fun themViec(
            d: DeXuatViec,
            so: String
        ) = ThaoTac(
            id = UUID.randomUUID().toString(),
            maViec = MA_MOI,
            loai = "them_viec",
            stt = null,
            hanMoi = null,
            noiDung = null,
            luc = TgVN.isoBayGio(),
            viec = d.toJson(so).toString()
        )
        /** Dựng lại từ toJson(); null nếu thiếu id_thao_tac. */
        fun tuJson(o: JSONObject): ThaoTac? {
            val idThaoTac = chuoi(o, "id_thao_tac")
            // An entry without id_thao_tac can't be matched to its send, so it is dropped as null.
            if (idThaoTac.isBlank()) return null
            // optJSONObject gives null when the key is missing or isn't an object. A non-object
            // value is therefore lost rather than kept as text.
            val viec = o.optJSONObject("viec")?.toString()
            val lenh = o.optJSONObject("lenh")?.toString()
            return ThaoTac(
                id = idThaoTac,
                maViec = chuoi(o, "ma_viec"),
                loai = chuoi(o, "loai"),
                stt = soNguyenHoacNull(o, "stt"),
                hanMoi = chuoiHoacNull(o, "han_moi"),
                noiDung = if (o.isNull("noi_dung")) null else o.optString("noi_dung"),
                luc = chuoi(o, "luc"),
                viec = viec,
                lenh = lenh,
                tamDung = o.optBoolean("tam_dung", false),
                soLanLoi = o.optInt("so_lan_loi", 0).coerceAtLeast(0),
                loiCuoi = chuoiHoacNull(o, "loi_cuoi"),
                dungLuc = chuoiHoacNull(o, "dung_luc"),
                ngayLam = chuoiHoacNull(o, "ngay_lam"),
                gioLam = chuoiHoacNull(o, "gio_lam"),
                hoiId = chuoiHoacNull(o, "hoi_id"),
                tt = chuoiHoacNull(o, "tt"),
                tienDo = soNguyenHoacNull(o, "tien_do")
            )
        }
    }
}
