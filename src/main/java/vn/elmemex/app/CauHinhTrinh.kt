package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cấu hình trình ký do server truyền về.
 *
 * Mặc định: `tuJson(null)` hoặc `bat = false` → [trinhDuoc] false.
 */
data class CauHinhTrinh(
    val bat: Boolean,
    val buoc: List<BuocTrinh>,
    val buocMacDinh: String,
    val nguoiMacDinh: String,
    val capNhatLuc: String?,
    val lyDo: String = "",
) {

    /** Được dùng trình ký khi server bật VÀ có ít nhất 1 bước để chọn. */
    val trinhDuoc: Boolean
        get() = bat && luaChon.isNotEmpty()

    /**
     * Danh sách bước cho người dùng chọn. Lấy `buoc` nếu có; nếu rỗng mà có `buocMacDinh`
     * thì dựng một lựa chọn duy nhất từ bước mặc định.
     */
    val luaChon: List<BuocTrinh>
        get() = when {
            buoc.isNotEmpty() -> buoc
            // This choice has an empty name, so `tenBuoc` returns null for it.
            buocMacDinh.isNotBlank() -> listOf(BuocTrinh(ma = buocMacDinh, ten = ""))
            else -> emptyList()
        }

    /** Vị trí chọn mặc định: `uuTien` (bước người dùng chọn lần trước) → `buocMacDinh` → 0. */
    fun viTriMacDinh(uuTien: String? = null): Int {
        val list = luaChon
        // Callers must handle -1 before using the result as an index.
        if (list.isEmpty()) return -1
        val theoUuTien = uuTien?.takeIf { it.isNotBlank() }
            ?.let { ma -> list.indexOfFirst { it.ma == ma } }
            ?.takeIf { it >= 0 }
        if (theoUuTien != null) return theoUuTien
        // Example: steps [A, B], default "B", preferred "X" gives 1. If nothing matches, the
        // result is 0.
        val theoMacDinh = list.indexOfFirst { it.ma == buocMacDinh }
        return if (theoMacDinh >= 0) theoMacDinh else 0
    }

    /** Tên người đọc được của bước theo mã; null nếu không có. */
    fun tenBuoc(ma: String?): String? {
        if (ma.isNullOrBlank()) return null
        return luaChon.firstOrNull { it.ma == ma }?.ten?.takeIf { it.isNotBlank() }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("bat", bat)
        put("buoc", JSONArray().apply {
            // This writes `buoc`, not `luaChon`. A choice built from `buocMacDinh` is not written
            // out, but `tuJson` builds it again from "buoc_mac_dinh".
            for (b in buoc) put(JSONObject().apply { put("ma", b.ma); put("ten", b.ten) })
        })
        put("buoc_mac_dinh", buocMacDinh)
        put("nguoi_mac_dinh", nguoiMacDinh)
        capNhatLuc?.let { put("cap_nhat_luc", it) }
        if (lyDo.isNotBlank()) put("ly_do", lyDo)     // chỉ in khi có lý do
    }

    companion object {
        /** Cấu hình tắt — dùng khi không có hoặc server báo lỗi. */
        val TAT = CauHinhTrinh(
            bat = false,
            buoc = emptyList(),
            buocMacDinh = "",
            nguoiMacDinh = "",
            capNhatLuc = null,
        )

        /** Chuẩn hóa `bat`: true / số khác 0 / "1" / "true" / "co" / "có" / "bat" / "bật". */
        private fun laBat(x: Any?): Boolean = when (x) {
            is Boolean -> x
            is Number -> x.toInt() != 0
            is String -> x.trim().lowercase() in setOf("1", "true", "co", "có", "bat", "bật")
            else -> false
        }

        /** Chuẩn hóa một phần tử `buoc` — chịu các biến thể tên khóa; bỏ qua nếu thiếu mã lẫn nhãn. */
        private fun buoc(x: Any?): BuocTrinh? = when (x) {
            is JSONObject -> {
                val ma = (x.chuoi("ma").ifBlank { x.chuoi("ma_buoc") }
                    .ifBlank { x.chuoi("id") }).trim()
                val nhan = (x.chuoi("ten").ifBlank { x.chuoi("ten_buoc") }
                    .ifBlank { x.chuoi("nhan") }).trim()
                // A step needs a code or a label. If it has only a label, the label is also used
                // as its code.
                if (ma.isBlank() && nhan.isBlank()) null
                else BuocTrinh(ma = ma.ifBlank { nhan }, ten = nhan)
            }
            is String -> x.trim().takeIf { it.isNotBlank() }?.let { BuocTrinh(ma = it, ten = "") }
            else -> null
        }

        /**
         * Đọc payload cấu hình trình ký. Nhận cả {cau_hinh:{...}}, {cau_hinh_trinh:{...}},
         * payload bọc {ok,cau_hinh:{...}}, hoặc object phẳng. null hoặc ok=false → [TAT].
         */
        fun tuJson(root: JSONObject?): CauHinhTrinh {
            // Parsed as `root == null || (has("ok") && !ok)`. A payload without "ok" is still
            // read, and an "ok" that is not a boolean counts as true.
            if (root == null || root.has("ok") && !root.optBoolean("ok", true)) return TAT
            val o = root.optJSONObject("cau_hinh")
                ?: root.optJSONObject("cau_hinh_trinh")
                ?: root
            val mang = o.optJSONArray("buoc")
            val danh = buildList {
                for (i in 0 until (mang?.length() ?: 0)) buoc(mang!!.opt(i))?.let(::add)
            }
                // dedupe theo mã, giữ thứ tự
                .let { list ->
                    val seen = HashSet<String>()
                    // `HashSet.add` returns false for a repeated code, so the first step with each
                    // code wins and the order is kept. For example, [A, B, A] becomes [A, B].
                    list.filter { seen.add(it.ma) }
                }
            return CauHinhTrinh(
                bat = laBat(if (o.isNull("bat")) null else o.opt("bat")),
                buoc = danh,
                buocMacDinh = o.chuoi("buoc_mac_dinh").trim(),
                nguoiMacDinh = o.chuoi("nguoi_mac_dinh").trim(),
                capNhatLuc = o.chuoiHoacNull("cap_nhat_luc")?.trim(),
                lyDo = o.chuoi("ly_do").trim(),
            )
        }
    }
}
