package vn.elmemex.app

import android.content.Context

/** Kho công việc thống nhất — gom việc từ mọi màn, mỗi `ma` một chỗ.
 *  Nguồn: hôm nay, tuần, cache tháng (thang_/viec_), rồi áp sổ thao tác offline. */
object KhoViec {

    fun tatCa(c: Context): List<Viec> {
        val map = LinkedHashMap<String, Viec>()   // giữ thứ tự chèn
        // The first copy of a ma wins, so the order of sources below sets priority.
        fun them(v: Viec) { if (!map.containsKey(v.ma)) map[v.ma] = v }

        // Today's lists go first, then the week, then cached months; viec_ entries come last and
        // replace them.
        KhoDem.doc(c, "hom_nay")
            ?.let { HomNay.tuJson(it.json) }?.let { h ->
                (h.hanHomNay + h.quaHan + h.lamHomNay + h.sapHan3Ngay).forEach { them(it) }
            }
        KhoDem.doc(c, "tuan_hien_tai")?.let { TuanDuLieu.tuJson(it.json) }
            ?.let { t -> t.nhom.forEach { n -> n.viec.forEach { them(it) } } }
        KhoDem.docTheoTienTo(c, "thang_").map { ThangDuLieu.tuJson(it.json) }
            .forEach { t -> t.viecHan.forEach { them(it) } }
        // Cache viec_* ghi đè bản cùng mã đã gom
        KhoDem.docTheoTienTo(c, "viec_").mapNotNull { Viec.tuJson(it.json) }
            .forEach { map[it.ma] = it }

        // Offline operations are applied last, so local changes win over any cached server copy.
        return map.values.map(KhoThaoTac.boAp(c))
    }

    /** Việc còn MỞ: bỏ việc đã khép hoặc đã chuyển sang nơi khác. */
    fun conMo(c: Context): List<Viec> =
        tatCa(c).filter { !TrangThai.daKhep(it.tt) && it.daChuyenSang == null }

    /** Bản đồ mã→tên của mọi việc trong kho. */
    fun tenTheoMa(c: Context): Map<String, String> =
        tatCa(c).associate { it.ma to it.ten }
}
