package vn.elmemex.app

import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * DocChuan — chuẩn hoá văn bản trước khi đọc: số ký hiệu, ngày tháng,
 * cụm viết hoa, mục viết tắt trong bảng và đánh vần.
 */
object DocChuan {

    private const val GACH = ""
    private const val KY_HIEU_BO = ""
    @Volatile var hienTai: BoDoc? = null        // bộ chuẩn hoá đang dùng; null = chỉ gộp khoảng trắng

    private val DONG_NGOAC_TRUOC_DAU = Regex("")
    private val MO_NGOAC = Regex("")
    private val DONG_NGOAC = Regex("")
    private val PHAY_THUA = Regex("")
    private val PHAY_DAU = Regex("")
    private val KHOANG = Regex("")
    private val AM_TIET = Regex("")

    private val SO_KY_HIEU = Regex("")
    private val NGAY_DU = Regex("")
    private val NGAY_THANG = Regex("")
    private val NAM_HOC = Regex("")
    private val ASCII_CHU = Regex("")
    private val MOT_HOA = Regex("")

    fun chuan(s: String, ghiMoi: ((String) -> Unit)? = null): String =
        hienTai?.chuan(s, ghiMoi) ?: KHOANG.replace(s, " ").trim()   // không alias → chỉ gộp khoảng trắng

    /** Đổi dấu ngoặc thành dấu phẩy */
    fun ngoacThanhPhay(s: String): String =
        if (s.none { it == '(' || it == ')' || it == '[' || it == ']' }) s  // nhanh — phần lớn câu không có ngoặc
        else {
            var t = DONG_NGOAC_TRUOC_DAU.replace(s, "")
            t = MO_NGOAC.replace(t, ", ")
            t = DONG_NGOAC.replace(t, ", ")
            t = PHAY_THUA.replace(t, "$1 ")
            t = PHAY_DAU.replace(t, "")
            t.trim()
        }

    private class Muc(val vt: String, val doc: String, val loai: String, val i: Int)

    // ----------------------------------------------------------------
    // BoDoc — ánh xạ nguyên văn → dạng đọc
    // ----------------------------------------------------------------
    class BoDoc(bang: JSONObject) {
        val phienBan: String = bang.optString("phien_ban", "")
        private val theoDau = HashMap<Char, MutableList<Muc>>()       // bucket theo ký tự đầu
        private val coSoTheoDau = HashMap<Char, MutableList<Muc>>()   // mục toàn chữ (2 ký tự+), có thể ghép số phía sau
        private val trongBang = HashMap<String, Muc>()
        private val loaiVb = LinkedHashMap<String, String>()           // mã → loại (có thứ tự)
        private val chuCai = HashMap<String, String>()
        private val diaDanh = HashSet<String>()
        private val maLoai: List<String>
        private val tenLoai: List<String>

        init {
            val muc = ArrayList<Muc>()
            val mang = bang.optJSONArray("")
            if (mang != null) {
                for (i in 0 until mang.length()) {
                    val o = mang.optJSONObject(i) ?: continue
                    val vt = o.opt("") as? String ?: continue
                    val doc = o.opt("doc") as? String ?: continue
                    if (vt.isEmpty()) continue
                    muc.add(Muc(nfc(vt), nfc(doc), o.optString("loai", ""), i))
                }
            }
            muc.sortWith(compareBy({ -it.vt.length }, { it.i }))       // dài trước, cùng độ dài giữ thứ tự gốc
            for (m in muc) {
                trongBang.putIfAbsent(m.vt, m)
                theoDau.getOrPut(m.vt[0]) { ArrayList() }.add(m)
                if (m.loai == "" && m.vt.length >= 2 && m.vt.all { it.isLetter() }) {
                    coSoTheoDau.getOrPut(m.vt[0]) { ArrayList() }.add(m)
                }
            }

            loaiVb.putAll(bang.optJSONObject("loai_vb")?.let { o ->
                o.keys().asSequence().associateWith { o.optString(it) }
            } ?: emptyMap())
            maLoai = loaiVb.keys.toList() + ""
            tenLoai = (loaiVb.values.toList() + "").toSet().map { thuong(it) }

            chuCai.putAll(bang.optJSONObject("")?.let { o ->
                o.keys().asSequence().associateWith { o.optString(it) }
            } ?: emptyMap())
            bang.optJSONArray("")?.let { arr ->
                for (i in 0 until arr.length()) diaDanh.add(thuong(arr.optString(i)))
            }
        }

        // ---- mục của w trong bảng có loại rỗng ----
        private fun khongVietTat(w: String) = trongBang[w]?.loai == ""

        // ---- token có đọc được như một từ không ----
        fun laTu(w: String): Boolean {
            for (c in w) if (!ASCII_CHU.matches(c.toString())) return laChu(c)
            return AM_TIET.matches(w.uppercase().replace('Đ', 'D'))
        }

        // ---- đánh vần: chữ theo bảng chữ cái, cụm số giữ nguyên ----
        fun danhVan(tok: String): String {
            val phan = ArrayList<String>()
            val cum = StringBuilder()
            for (ch in tok) {
                if (laSo(ch)) cum.append(ch)
                else {
                    if (cum.isNotEmpty()) { phan.add(cum.toString()); cum.clear() }
                    val x = chuCai[ch.uppercaseChar().toString()]
                    phan.add(x?.takeIf { it.isNotEmpty() } ?: ch.lowercaseChar().toString())
                }
            }
            if (cum.isNotEmpty()) phan.add(cum.toString())
            return phan.joinToString(" ")
        }

        // ---- ngữ cảnh trước số ký hiệu: có tên/mã loại văn bản không ----
        private fun ngCanhTruoc(truoc: String): String {
            if (!Regex("").containsMatchIn(truoc)) return ""
            val t = Regex("").replace(truoc, "")
            if (Regex("").containsMatchIn(t) && ngCanhTruocBien(t, 2)) return ""
            val hUpper = thuong(t)
            for (k in tenLoai) if (hUpper.endsWith(k) && ngCanhTruocBien(t, k.length)) return "loai"
            for (k in maLoai) if (t.endsWith(k) && ngCanhTruocBien(t, k.length)) return "loai"
            return ""
        }
        private fun ngCanhTruocBien(t: String, len: Int): Boolean {
            val c = at(t, t.length - len - 1) ?: return true
            return !laChuSo(c)
        }
        private fun buoc1(s: String): String = SO_KY_HIEU.replace(s) { m ->
            val so = boSo0(m.groupValues[1])
            val truoc = s.substring(0, m.range.first)
            when (ngCanhTruoc(truoc)) {
                "" -> so
                "loai" -> "" + so
                else -> {
                    val ma = m.groupValues[2].split(*charArrayOf())[0]
                    (loaiVb[ma] ?: "") + "" + so
                }
            }
        }

        // ---- ngày tháng, năm học ----
        private fun buoc2(s: String): String {
            var t = NGAY_DU.replace(s) { m ->
                val d = m.groupValues[1].toInt(); val th = m.groupValues[2].toInt()
                if (ngayHopLe(d, th)) "" + d + " tháng " + th + "" + m.groupValues[3] else m.value
            }
            t = NGAY_THANG.replace(t) { m ->
                val d = m.groupValues[1].toInt(); val th = m.groupValues[2].toInt()
                if (ngayHopLe(d, th)) "" + d + " tháng " + th else m.value
            }
            t = NAM_HOC.replace(t) { m ->
                val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
                if (b > a && b - a <= 50) m.groupValues[1] + "" + m.groupValues[2] else m.value
            }
            return t
        }

        // ---- cụm từ viết hoa liền nhau (≥ 2 từ) → viết thường, hoa chữ đầu và sau địa danh ----
        private fun cumInHoa(s: String, i: Int): Pair<String, Int>? {
            val toks = ArrayList<IntArray>()                           // [a, b]
            var j = i
            while (true) {
                var k = j; while (k < s.length && s[k].isLetter()) k++
                if (k == j) break
                val tr = s.substring(j, k)
                val sep = at(s, k)
                val ok = tr.all { laHoa(it) }
                    && !(tr.length < 2 && MOT_HOA.matches(tr))
                    && laTu(tr) && !(trongBang.containsKey(tr) && !khongVietTat(tr))
                    && !laSo(sep)
                    && !(sep != null && sep in "&-/" && laChuSo(at(s, k + 1)))
                if (!ok) break
                toks.add(intArrayOf(j, k))
                if (sep == ' ' && laChu(at(s, k + 1))) { j = k + 1 } else break
            }
            if (toks.size < 2) return null
            val end = toks.last()[1]
            var bat = false
            val vb = thuong(s.substring(i, end)).split(" ").joinToString(" ") { w ->
                val x = if (bat) vietHoaDau(w) else w
                if (diaDanh.contains(w)) bat = true
                x
            }
            return vietHoaDau(vb) to end
        }

        // ---- pipeline chính ----
        fun chuan(s: String, ghiMoi: ((String) -> Unit)? = null): String {
            var t = KHOANG.replace(nfc(s), " ")
            if (t.isBlank()) return ""
            t = buoc2(buoc1(t))                                        // số ký hiệu → ngày tháng
            val ou = StringBuilder()
            val chars = t.toCharArray()
            var idx = 0
            while (idx < chars.size) {
                val ch = chars[idx]
                // giữa từ hoặc không phải chữ/số: xử lý từng ký tự
                if ((idx != 0 && laChuSo(chars[idx - 1])) || !laChuSo(ch)) {
                    if (ch == '&') ou.append("")
                    else if (ch == '/') ou.append(' ')
                    else if (ch in "") {
                        val truocDo = ou.toString().trimEnd(*charArrayOf()).lastOrNull()
                        val k = idx + 1; var h = k
                        while (at(t, h) == ' ') h++
                        if ((kiemTraThuong(ou.lastOrNull()) && kiemTraThuong(at(t, k))) || !laChu(truocDo) || !laChu(at(t, h))) ou.append(ch) else ou.append(' ')
                    } else if (ch in "") {
                        ou.append(' ')
                    } else {
                        ou.append(ch)
                    } // ký tự khác giữ nguyên
                    idx++
                    continue
                }
                // 1) cụm viết hoa liền nhau
                val cum = if (laHoa(ch)) cumInHoa(t, idx) else null
                if (cum != null) { ou.append(cum.first); idx = cum.second; continue }
                // 2) khớp mục trong bảng tại đầu từ
                var mm: Muc? = null
                val ds = theoDau[ch]
                if (ds != null) for (mc in ds) if (t.startsWith(mc.vt, idx)) {
                    val v = at(t, idx + mc.vt.length)
                    if (laChuSo(v)) continue                            // dính chữ/số phía sau → không khớp
                    if (mc.loai != "" || ((idx <= 0 || t[idx - 1] !in "-/&") && (v == null || v !in "-/&"))) { mm = mc; break }
                }
                if (mm != null) { ou.append(mm.doc); idx += mm.vt.length; continue }
                // 3) ghép số + mục (vd "PCCC02")
                var dung = false
                for (mc in coSoTheoDau[ch] ?: emptyList<Muc>()) {
                    if (t.startsWith(mc.vt, idx) && laSo(at(t, idx + mc.vt.length))) {
                        val so = StringBuilder(); var p = idx + mc.vt.length
                        while (laSo(at(t, p))) { so.append(t[p]); p++ }
                        if (!laChu(at(t, p))) {
                            ou.append(mc.doc + " " + boSo0(so.toString()))
                            idx = p; dung = true; break
                        }
                    }
                }
                if (dung) continue
                // 4) cụm chữ-số còn lại: ≥ 2 chữ hoa → từ viết hoa hoặc đánh vần
                val tu = StringBuilder()
                while (idx < chars.size && laChuSo(chars[idx])) { tu.append(t[idx]); idx++ }
                val tr = tu.toString()
                if (tr.count { laHoa(it) } >= 2) {
                    if (tr.all { laChu(it) } && laTu(tr)) {
                        val hoa = tr.all { laHoa(it) }
                        ou.append(if (hoa) vietHoaDau(thuong(tr)) else tr)
                    } else {
                        ou.append(danhVan(tr))
                        if (ghiMoi != null) try { ghiMoi(tr) } catch (_: Exception) {}
                    }
                } else ou.append(tr)
            }
            // dấu: nhiều cách → 1, gộp chuỗi dấu câu liền nhau
            var tk = Regex(" {2,}").replace(ou.toString(), " ")
            tk = Regex("").replace(tk, "$1")
            tk = Regex("""([,.;:!?])(?: *[,.;:!?])+""").replace(tk, "$1")
            tk = Regex("").replace(tk, "$1 ")
            return Regex(" {2,}").replace(tk, " ").trim()
        }

        private fun kiemTraThuong(c: Char?) = laChu(c) && !laHoa(c)     // chữ thường
    }

    private fun at(s: String, i: Int) = if (i in s.indices) s[i] else null
    private fun laChu(c: Char?) = c != null && c.isLetter()
    private fun laSo(c: Char?) = c != null && c in '0'..'9'
    private fun laChuSo(c: Char?) = laChu(c) || laSo(c)
    private fun laHoa(c: Char?) = c != null && c.lowercaseChar() != c && c.uppercaseChar() == c
    /** Bỏ các số 0 ở đầu, giữ lại chữ số cuối */
    private fun boSo0(s: String) = Regex("""^0+(?=[0-9])""").replace(s, "")
    /** Viết hoa chữ cái đầu */
    private fun vietHoaDau(s: String): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase(Locale.ROOT) + s.substring(1)
    private fun thuong(s: String) = s.lowercase(Locale.ROOT)
    private fun nfc(s: String) = Normalizer.normalize(s, Normalizer.Form.NFC)  // gộp về dạng dựng sẵn

    /** Tạo bộ chuẩn hoá từ JSON — null khi không có mục nào hoặc JSON lỗi */
    fun tuJson(s: String?): BoDoc? = try {
        s?.let { val o = JSONObject(it); if ((o.optJSONArray("")?.length() ?: 0) != 0) BoDoc(o) else null }
    } catch (_: Exception) { null }
    private fun ngayHopLe(d: Int, th: Int) = d in 1..31 && th in 1..12
}
