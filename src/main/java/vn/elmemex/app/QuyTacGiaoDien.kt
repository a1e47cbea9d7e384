package vn.elmemex.app

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Mọi quy tắc quyết định gì hiện trên màn hình, không gắn Android.
 */
object QuyTacGiaoDien {

    fun laQuaHan(v: Viec, homNay: LocalDate): Boolean {
        // Closed or moved tasks are never overdue, even with the status "Quá hạn" or a past
        // deadline. This check must stay first.
        if (TrangThai.daKhep(v.tt) || v.daChuyenSang != null) return false
        if (v.tt == "Quá hạn") return true
        // With no parseable deadline, the task counts as not overdue.
        val hanNgay = TgVN.ngay(v.han) ?: return false
        return hanNgay.isBefore(homNay)
    }

    fun nhom(v: Viec, homNay: LocalDate): NhomTT = when {
        // Branch order matters. Moved or cancelled beats "Xong", and "Xong" beats overdue, so a
        // finished late task counts as done.
        v.daChuyenSang != null || v.tt == "Hủy" || v.tt == "Chuyển tuần sau" -> NhomTT.BO
        v.tt == "Xong" -> NhomTT.XONG
        laQuaHan(v, homNay) -> NhomTT.QUA_HAN
        // Progress of 0 or 100 does not mean in progress, but any finished subtask does.
        v.tt == "Đang làm" ||
            (v.tienDo in 1..99) ||
            v.viecCon.any { it.xong } -> NhomTT.DANG_LAM
        else -> NhomTT.CHUA_LAM
    }

    fun tienDo(ds: List<Viec>, homNay: LocalDate): TienDo {
        // Duplicate codes are counted once, keeping the first occurrence.
        val rieng = ds.distinctBy { it.ma }
        val moiNhom = rieng.map { nhom(it, homNay) }
        return TienDo(
            moiNhom.count { it == NhomTT.XONG },
            moiNhom.count { it == NhomTT.DANG_LAM },
            moiNhom.count { it == NhomTT.CHUA_LAM },
            moiNhom.count { it == NhomTT.QUA_HAN },
        )
    }

    /**
     * Positive when the deadline is ahead: a deadline on the 12th seen on the 10th gives 2.
     */
    fun soNgay(han: LocalDate, homNay: LocalDate): Long = ChronoUnit.DAYS.between(homNay, han)

    fun demNgay(han: LocalDate?, homNay: LocalDate): String? = han?.let {
        when (val d = soNgay(it, homNay)) {
            0L -> "hôm nay"
            1L -> "ngày mai"
            else -> if (d > 1) "còn $d ngày" else "quá ${-d} ngày"
        }
    }

    /** Phụ đề của một thẻ việc: hạn, còn bao nhiêu ngày, văn bản giao. */
    fun dongPhu(v: Viec, homNay: LocalDate): String {
        val p = mutableListOf<String>()
        val hanNgay = TgVN.ngay(v.han)
        if (hanNgay != null) {
            p += "hạn " + TgVN.ngayNgan(hanNgay) + (v.gioHan?.let { " $it" } ?: "")
            // Only open tasks show a countdown.
            if (nhom(v, homNay) != NhomTT.XONG && nhom(v, homNay) != NhomTT.BO)
                demNgay(hanNgay, homNay)?.let { p += it }
        } else p += "không hạn"
        v.dongVbGiao(homNay)?.let { p += it }
        return p.joinToString(" · ")
    }

    /** Ngày ban hành văn bản dạng gọn; đủ năm khi khác năm hôm nay. */
    fun ngayVbNgan(ngayVb: String?, homNay: LocalDate): String? = TgVN.ngay(ngayVb)?.let {
        if (it.year == homNay.year) TgVN.ngayNgan(it) else TgVN.ngayDu(it)
    }

    /** Nhãn ngày văn bản trong thẻ việc, ưu tiên ngày ban hành (kèm “tuổi”), rồi ngày đến. */
    fun nhanNgayVb(ngayVb: String?, ngayDen: String?, homNay: LocalDate): String? {
        TgVN.ngay(ngayVb)?.let {
            return "ban hành ${TgVN.ngayDu(it)}" + (TgVN.tuoi(it, homNay)?.let { t -> " · $t" } ?: "")
        }
        TgVN.ngay(ngayDen)?.let { return "đến ${TgVN.ngayDu(it)}" }
        return null
    }

    /** Cách đầu tiên vừa; không có thì lấy cách cuối cùng. */
    fun chonVua(cach: List<String>, vua: (String) -> Boolean): String? {
        return cach.firstOrNull { vua(it) } ?: cach.lastOrNull()
    }

    private fun viecHopLe(boQua: Set<String>, homNay: LocalDate, v: Viec): Boolean =
        v.ma !in boQua && !v.laTam && nhom(v, homNay).let { it != NhomTT.XONG && it != NhomTT.BO }

    fun viecTiepTheo(h: HomNay, boQua: Set<String>, homNay: LocalDate, them: List<Viec> = emptyList()): Viec? {
        // Trong mỗi đợt: việc khẩn trước, rồi hạn sớm, giờ hạn sớm, mã.
        val cmp = compareBy<Viec>({ !it.khan }, { it.han ?: "9999-12-31" }, { it.gioHan ?: "17:00" }, { it.ma })
        // Các đợt theo thứ tự ưu tiên; đợt đầu tiên có việc hợp lệ quyết định kết quả.
        val dot: List<List<Viec>> = listOf(
            h.quaHan.filter { it.laLon },
            (h.quaHan + h.hanHomNay + h.lamHomNay + h.sapHan3Ngay + them).filter { it.tienTrinh?.biTraLai == true },
            h.hanHomNay.filter { it.laLon },
            h.hanHomNay.filter { !it.laLon },
            h.sapHan3Ngay.filter { it.laLon },
            h.quaHan.filter { !it.laLon },
            h.lamHomNay,
            h.sapHan3Ngay.filter { !it.laLon },
        )
        // Batches overlap, and the first batch holding any valid task wins, even if a later batch
        // has a more urgent one. Only the returned-work batch looks at `them`.
        for (nhom in dot) nhom.filter { viecHopLe(boQua, homNay, it) }.minWithOrNull(cmp)?.let { return it }
        return null
    }

    /** Phần trăm tuần cần đạt tới, mỗi ngày qua thêm 20, tối đa 100. */
    fun kyVongTuan(homNay: LocalDate): Int =
        ((homNay.dayOfWeek.value - 1).coerceAtMost(5)) * 20

    /**
     * Có việc quá hạn là lỗi; còn việc hạn hôm nay hoặc chậm hơn kỳ vọng tuần quá 10 điểm là cảnh báo.
     */
    fun sucKhoe(td: TienDo, homNay: LocalDate, hanHomNayCon: Int = 0): SucKhoe = when {
        td.quaHan > 0 -> SucKhoe.LOI
        // Overdue is checked first, so an empty list with no overdue tasks is OK, and
        // `hanHomNayCon` is ignored.
        td.tong == 0 -> SucKhoe.OK
        hanHomNayCon > 0 -> SucKhoe.CANH
        // On Wednesday the target is 40, so 29% warns and 30% does not.
        td.phanTram + 10 < kyVongTuan(homNay) -> SucKhoe.CANH
        else -> SucKhoe.OK
    }

    fun nhanSucKhoe(s: SucKhoe): String = when (s) {
        SucKhoe.OK -> "Đúng nhịp"
        SucKhoe.CANH -> "Cần chú ý"
        SucKhoe.LOI -> "Có việc quá hạn"
    }

    /** Bốn trạm của luồng lệnh, lấy từ trạng thái. */
    fun luongLenh(tt: String): List<TramTT> = when (tt) {
        "huy" -> listOf(TramTT.XONG, TramTT.TAT, TramTT.TAT, TramTT.TAT)
        "loi" -> listOf(TramTT.XONG, TramTT.LOI, TramTT.CHO, TramTT.CHO)
        "moi", "sua" -> listOf(TramTT.XONG, TramTT.DANG, TramTT.CHO, TramTT.CHO)
        "cho_duyet" -> listOf(TramTT.XONG, TramTT.XONG, TramTT.DANG, TramTT.CHO)
        "dang_trinh", "da_duyet", "da_trinh" -> listOf(TramTT.XONG, TramTT.XONG, TramTT.XONG, TramTT.XONG)
        "dang_lam" -> listOf(TramTT.XONG, TramTT.DANG, TramTT.CHO, TramTT.CHO)
        else -> listOf(TramTT.XONG, TramTT.CHO, TramTT.CHO, TramTT.CHO)
    }

    /**
     * Đánh dấu các bước việc con: bước xong là XONG, bước chưa xong đầu tiên là DANG, còn lại là CHO.
     */
    fun buocViecCon(ds: List<ViecCon>): List<TramTT> {
        // This is -1 when every step is done, so no step is DANG.
        val dang = ds.indexOfFirst { !it.xong }
        return ds.mapIndexed { i, b ->
            when {
                b.xong -> TramTT.XONG
                i == dang -> TramTT.DANG
                else -> TramTT.CHO
            }
        }
    }

    /** Số ngày đến hạn kèm đuôi để đọc: (số, đuôi). */
    fun demNguoc(han: LocalDate?, homNay: LocalDate): Pair<String, String>? =
        han?.let {
            when (val d = soNgay(it, homNay)) {
                // Unlike `demNgay`, one day left has no special wording.
                0L -> "0" to "hạn hôm nay"
                else ->
                    if (d > 0) "$d" to "ngày còn"
                    else "${-d}" to "ngày quá hạn"
            }
        }

    /** Bảy ngày kể từ `tu`: mỗi ngày bao nhiêu việc đến hạn, xong bao nhiêu, quá hạn bao nhiêu. */
    fun daiTuan(ds: List<Viec>, tu: LocalDate, homNay: LocalDate): List<NgayTuan> {
        val rieng = ds.distinctBy { it.ma }
        // Việc đã bỏ không tính vào tải ngày.
        val cac = rieng.filter { nhom(it, homNay) != NhomTT.BO }
        // Tasks without a parseable deadline fall under the null key and are never counted.
        val theoNgay = cac.groupBy { TgVN.ngay(it.han) }
        return (0L until 7L).map { i ->
            val ngay = tu.plusDays(i)
            val moiNgay = theoNgay[ngay].orEmpty()
            val moiNhom = moiNgay.map { nhom(it, homNay) }

            NgayTuan(
                ngay,
                moiNhom.size,
                moiNhom.count { it == NhomTT.XONG },
                moiNhom.count { it == NhomTT.QUA_HAN },
            )
        }
    }

    /** Bỏ tối đa ba ký hiệu đứng đầu (không phải chữ hay số) cùng khoảng trắng sau chúng. */
    fun boKyHieu(s: String): String {
        val t = s.trimStart()
        // No letter or digit gives -1, and the text is returned untouched, as it is with four or
        // more leading symbols. For example "•• Họp" becomes "Họp".
        val batDau = t.indexOfFirst { it.isLetterOrDigit() }
        if (batDau > 0 && t.substring(0, batDau).trimEnd().length <= 3) return t.substring(batDau).trimStart()
        return t
    }

    /** Nhãn hẹn làm, chỉ cho việc còn mở. */
    fun nhanLam(v: Viec, homNay: LocalDate): String? {
        val ngay = TgVN.ngay(v.ngayLam) ?: return null
        val nhom = nhom(v, homNay)
        if (nhom == NhomTT.XONG || nhom == NhomTT.BO) return null

        return QuyTacHenLam.nhanLam(ngay, v.gioLam)
    }

    /**
     * (đã xong, tổng) cho hôm nay: việc hạn hôm nay và việc làm hôm nay,
     * cộng thêm việc xong hôm nay nằm ngoài danh sách đó.
     */
    fun homNayXong(h: HomNay, homNay: LocalDate): Pair<Int, Int> {
        val cung = (h.hanHomNay + h.lamHomNay).distinctBy { it.ma }
            // Bỏ việc đã hủy hoặc đã chuyển đi.
            .filter { nhom(it, homNay) != NhomTT.BO }
        val mucTieu = cung.map { it.ma }.toSet()
        // Codes listed here count as done. Repeats count once. For example, three shared tasks
        // with one done plus two extra codes gives (3, 5).
        val xongNgoai = h.xongHomNay.filter { it !in mucTieu }.distinct()
        val xong = cung.count { nhom(it, homNay) == NhomTT.XONG } + xongNgoai.size
        return xong to (cung.size + xongNgoai.size)
    }
}
