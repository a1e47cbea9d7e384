package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một hành động do AI gợi ý, hiện thành nút bấm.
 *
 * `loai` lạ hoặc thiếu dữ liệu bắt buộc → [hopLe] = false → không dựng được nút.
 */
data class HanhDongGoiY(
    val loai: String,
    val maViec: String?,
    val hanMoi: String?,
    val noiDung: String?,
    val yeuCau: String?,
    /** Tên nút người dùng thấy; rỗng thì dựng từ [loai]. */
    val nhan: String,
) {
    /** Luồng xử lý hành động này đi qua. */
    enum class Duong {
        /** Thao tác thẳng lên việc: xong, ghi chú, dời hạn. */
        THAO_TAC,
        /** Soạn lệnh cho một việc. */
        LENH,
        /** Kiểm tra văn bản đi trên iOffice. */
        KIEM_VB_DI,
        /** Kiểm tra văn bản đến trên iOffice. */
        KIEM_VB_DEN,
    }

    val duong: Duong? get() = when (loai) {
        XONG_VIEC, GHI_CHU, DOI_HAN -> Duong.THAO_TAC
        SOAN_LENH -> Duong.LENH
        KIEM_VB_DI -> Duong.KIEM_VB_DI
        KIEM_VB_DEN -> Duong.KIEM_VB_DEN
        else -> null
    }

    /** Đủ dữ liệu để thực thi. */
    val hopLe get() = when (loai) {
        XONG_VIEC -> !maViec.isNullOrBlank()
        // Ghi chú rỗng là rác, bắt buộc phải có chữ.
        GHI_CHU -> !maViec.isNullOrBlank() && !noiDung.isNullOrBlank()
        DOI_HAN -> !maViec.isNullOrBlank() && TgVN.ngay(hanMoi) != null
        SOAN_LENH -> !maViec.isNullOrBlank() && !yeuCau.isNullOrBlank()
        // Hai đường iOffice không cần mã việc.
        KIEM_VB_DEN, KIEM_VB_DI -> true
        else -> false
    }

    /** Nhãn nút: ưu tiên chữ AI viết, không có thì dựng từ loại (và hạn đổi sang dạng đọc được). */
    val nhanNut: String get() {
        val n = nhan.trim()
        if (n.isNotBlank()) return n
        return when (loai) {
            XONG_VIEC -> "Đánh dấu xong"
            GHI_CHU -> "Thêm ghi chú"
            // If hanMoi does not parse, the label omits the date rather than showing raw text.
            DOI_HAN -> TgVN.ngay(hanMoi)?.let { "Dời hạn sang " + TgVN.ngayDeNhin(it) } ?: "Dời hạn"
            SOAN_LENH -> "Giao thư ký soạn"
            KIEM_VB_DI -> "Kiểm tra VB đi"
            KIEM_VB_DEN -> "Kiểm tra VB đến"
            else -> loai
        }
    }

    /** Câu hỏi xác nhận — nêu rõ tên việc + hạn đích. */
    fun cauXacNhan(ten: String?, lamTiep: Boolean = false): String {
        // Without a maViec this stays null, which the iOffice cases turn into "cho mọi việc".
        val viec = maViec?.takeIf { it.isNotBlank() }?.let { ma ->
            ten?.trim()?.takeIf { it.isNotBlank() }?.let { "«$it» ($ma)" } ?: "việc $ma"
        }
        return when (loai) {
            XONG_VIEC -> "Đánh dấu XONG $viec?"
            GHI_CHU -> "Thêm ghi chú vào $viec:\n«${noiDung.orEmpty().trim()}»"
            DOI_HAN -> {
                val d = TgVN.ngay(hanMoi)
                "Dời hạn $viec sang ${d?.let { TgVN.thuNgay(it) } ?: hanMoi.orEmpty()}?"
            }
            SOAN_LENH -> {
                val y = if (lamTiep) "Gửi thêm yêu cầu cho lệnh đang soạn của $viec" else "Giao thư ký soạn cho $viec"
                "$y:\n«${yeuCau.orEmpty().trim()}»"
            }
            KIEM_VB_DI -> "Kiểm tra văn bản đi trên iOffice ${viec?.let { "cho $it" } ?: "cho mọi việc"}?"
            KIEM_VB_DEN -> "Kiểm tra văn bản đến trên iOffice ${viec?.let { "cho $it" } ?: "cho mọi việc"}?"
            else -> "Làm «$nhanNut»?"
        }
    }

    /** Gợi ý đánh dấu xong là thừa khi trạng thái [tt] của việc đã khép. */
    fun thua(tt: String?): Boolean = loai == XONG_VIEC && tt != null && TrangThai.daKhep(tt)

    /** Chuyển về [ThaoTac] — null nếu không thuộc luồng thao tác hoặc chưa đủ dữ liệu. */
    fun thaoTac(): ThaoTac? {
        // For these types hopLe has already required a non-blank maViec, a parsable hanMoi for
        // doi_han and non-blank noiDung for ghi_chu, so the `!!` and the date's toString below
        // cannot hit null.
        if (duong != Duong.THAO_TAC || !hopLe) return null
        return ThaoTac.moi(
            maViec = maViec!!,
            loai = loai,
            hanMoi = if (loai == DOI_HAN) TgVN.ngay(hanMoi).toString() else null,
            noiDung = if (loai == GHI_CHU) noiDung!!.trim() else null,
        )
    }

    companion object {
        const val XONG_VIEC = "xong_viec"
        const val DOI_HAN = "doi_han"
        const val GHI_CHU = "ghi_chu"
        const val SOAN_LENH = "soan_lenh"
        const val KIEM_VB_DEN = "kiem_tra_vb_den"
        /** Đối xứng với KIEM_VB_DEN, chiều văn bản đi. */
        const val KIEM_VB_DI = "kiem_tra_vb_di"

        /**
         * Đọc một mục trong khối JSON. `loai` lạ hoặc thiếu dữ liệu bắt buộc → trả về null.
         * Dữ liệu có thể nằm phẳng ở mục gốc hoặc lồng trong "du_lieu" — chấp nhận cả hai, ưu tiên "du_lieu".
         */
        fun tuJson(o: JSONObject): HanhDongGoiY? {
            // With no "du_lieu" object, an empty one makes every lookup fall through to the root.
            val d = o.optJSONObject("du_lieu") ?: JSONObject()
            // A value from "du_lieu" wins; the root is read only when "du_lieu" gives null for
            // that key.
            fun lay(key: String): String? = chuoiHoacNull(d, key)?.trim() ?: chuoiHoacNull(o, key)?.trim()
            val kq = HanhDongGoiY(
                loai = chuoi(o, "loai").trim(),
                maViec = chuoiHoacNull(o, "ma_viec")?.trim(),
                hanMoi = lay("han_moi"),
                noiDung = lay("noi_dung"),
                yeuCau = lay("yeu_cau"),
                nhan = chuoi(o, "nhan"),
            )
            return kq.takeIf { it.hopLe }
        }

        /**
         * Rút mảng gợi ý, bỏ mục hỏng/lạ, khử trùng và cắt còn tối đa 4.
         * Trùng = mọi trường giống nhau.
         */
        fun dsTuJson(a: JSONArray?): List<HanhDongGoiY> {
            // A null array gives n = 0, so the `!!` below never runs and the result is empty.
            val n = a?.length() ?: 0
            val ds = (0 until n).mapNotNull { a!!.optJSONObject(it)?.let { o -> tuJson(o) } }
                .distinct()
            return ds.take(4)
        }

        /**
         * Dựng nút từ một [DeXuat]: chỉ nhận xong_viec, doi_han, ghi_chu và phải hợp lệ; ngoài ra → null.
         */
        fun tuDeXuat(d: DeXuat): HanhDongGoiY? {
            val kq = HanhDongGoiY(
                loai = d.loai, maViec = d.maViec, hanMoi = d.hanMoi, noiDung = d.noiDung,
                yeuCau = null, nhan = "",
            )
            // Only the three direct-action types are accepted, so a valid soan_lenh or iOffice
            // check from a DeXuat still yields null.
            return kq.takeIf { it.loai in setOf(XONG_VIEC, DOI_HAN, GHI_CHU) && it.hopLe }
        }
    }
}
