/*
 * Routes one sentence, typed or spoken. PhanTichLenh.phanTich turns it into a Lenh, and xuLy
 * branches on its yDinh. The branches read today's or this week's summary, mark a task done or
 * move its deadline, hand an incoming document to the secretary, or open a draft for submission;
 * KHAC goes to activity.hoiThuKy. Every branch except KHAC first passes canGhep. Loading runs on
 * Dispatchers.IO inside activity.lifecycleScope, and dialogs are built after withContext returns
 * to the coroutine's main-side context. Reads fall back from MayChu to the KhoDem cache, and
 * writes only queue a ThaoTac through DongBoOpWorker.
 */
package vn.elmemex.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Điều phối câu lệnh: phân tích ý định của câu; việc nào điện thoại tự làm được
 * thì làm ngay, câu khác mới chuyển cho thư ký.
 */
class DieuPhoiLenh(private val activity: MainActivity) {

    /** Câu nói → quyết định trước, điện thoại tự xử lý; không được mới gọi thư ký. */
    fun xuLy(cau: String, tuGiongNoi: Boolean) {
        // Today's date from TgVN.homNay() is passed in, so the parse can depend on the current day
        // rather than on a fixed date.
        val lenh = PhanTichLenh.phanTich(cau, TgVN.homNay())
        // The log keeps only the first 80 characters of the sentence and adds name and date only
        // when present, so a bare summary request logs just "«…» → HOM_NAY".
        NhatKy.i("lenh",
            "«${cau.take(80)}» → ${lenh.yDinh}" +
                (if (lenh.tenViec.isNotBlank()) " · tên: ${lenh.tenViec}" else "") +
                (if (lenh.ngay != null) " · ngày ${lenh.ngay}" else ""))
        // XONG_VIEC and DOI_VIEC share chonViec, which branches on yDinh again for its title and
        // in buocTiep. tuGiongNoi is used only on the KHAC branch.
        when (lenh.yDinh) {
            PhanTichLenh.YDinh.HOM_NAY -> docHomNay()
            PhanTichLenh.YDinh.TUAN_NAY -> docTuan()
            PhanTichLenh.YDinh.XONG_VIEC, PhanTichLenh.YDinh.DOI_VIEC -> chonViec(lenh)
            PhanTichLenh.YDinh.XU_LY_VB -> xuLyVanBan(lenh)
            PhanTichLenh.YDinh.TRINH -> trinhDuThao(lenh)
            PhanTichLenh.YDinh.KHAC -> activity.hoiThuKy(cau, tuGiongNoi)
        }
    }

    /**
     * Returns true when CaiDat reports a configuration. Otherwise it shows a long toast and
     * returns false, so each caller simply returns.
     */
    private fun canGhep(): Boolean {
        if (CaiDat.daCauHinh(activity)) return true
        Toast.makeText(activity, R.string.chua_ghep_may, Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * Speech starts before the dialog opens. Both the close button and a cancel (back or outside
     * tap) call DocTo.dung, so reading stops with the dialog.
     */
    private fun docVaHien(tieuDe: String, noiDung: String) {
        // Đọc to nội dung trong lúc hiện hộp thoại.
        DocTo.doc(activity, noiDung, tuBam = true)
        MaterialAlertDialogBuilder(activity)
            .setTitle(tieuDe).setMessage(noiDung)
            .setPositiveButton(R.string.dong) { _, _ -> DocTo.dung() }
            .setOnCancelListener { DocTo.dung() }
            .show()
    }

    // ============================ XEM ======================================

    private fun docHomNay() {
        if (!canGhep()) return
        // The application context is what the IO block uses, while the activity itself is touched
        // only for toasts and dialogs after withContext returns.
        val ctx = activity.applicationContext
        activity.lifecycleScope.launch {
            val nay = withContext(Dispatchers.IO) {
                // On success with a JSON body, the body is cached under "hom_nay" and then parsed;
                // on failure, the last cached copy is parsed instead. nay is null when the fetch
                // fails and nothing is cached under that key.
                val qua = MayChu.homNay(ctx, 8000, 4000)
                val j = qua.json()
                if (qua.ok && j != null) {
                    KhoDem.luu(ctx, "hom_nay", j.toString()); HomNay.tuJson(j)
                } else KhoDem.doc(ctx, "hom_nay")?.let { HomNay.tuJson(it.json) }
            }
            if (nay == null) {
                Toast.makeText(activity, "Chưa tải được dữ liệu hôm nay", Toast.LENGTH_LONG).show()
                return@launch
            }
            // Afternoon means the hour in TgVN.MUI is 12 or later: 11:59 picks the morning
            // bulletin, 12:00 the afternoon one. If the preferred bulletin is blank, the other is
            // used, and if both are blank, tomTatHomNay builds one locally.
            val chieu = LocalTime.now(TgVN.MUI).hour >= 12
            val tin = (if (chieu) nay.banTinChieu else nay.banTinSang).ifBlank {
                if (chieu) nay.banTinSang else nay.banTinChieu
            }.ifBlank { tomTatHomNay(nay) }
            docVaHien(if (chieu) "Bản tin chiều" else "Bản tin sáng", tin)
        }
    }

    /** Tên đọc của việc; trống thì dùng tên. */
    private fun tomTatHomNayTen(v: Viec): String = v.tenDoc.ifBlank { v.ten }

    /**
     * Example: blank thu, two due tasks A and B and one overdue C give "Hôm nay <weekday>. Có 2
     * việc đến hạn: A; B. 1 việc quá hạn: C." trim removes the trailing space each append leaves.
     */
    private fun tomTatHomNay(nay: HomNay): String = buildString {
        append("Hôm nay ${nay.thu.ifBlank { TgVN.thuDoc(TgVN.homNay()) }}. ")
        append(
            if (nay.hanHomNay.isEmpty()) "Không có việc đến hạn hôm nay. "
            else "Có ${nay.hanHomNay.size} việc đến hạn: ${nay.hanHomNay.joinToString("; ") { tomTatHomNayTen(it) }}. "
        )
        if (nay.quaHan.isNotEmpty())
            append("${nay.quaHan.size} việc quá hạn: ${nay.quaHan.joinToString("; ") { tomTatHomNayTen(it) }}. ")
    }.trim()

    /**
     * Follows the same fetch-then-cache-fallback pattern as docHomNay, under the key
     * "tuan_hien_tai". Whichever source is loaded is then passed through apDung with
     * KhoThaoTac.boAp(ctx), and the safe call skips this when nothing loaded.
     */
    private fun docTuan() {
        if (!canGhep()) return
        val ctx = activity.applicationContext
        activity.lifecycleScope.launch {
            val lieu = withContext(Dispatchers.IO) {
                val qua = MayChu.tuanHienTai(ctx)
                val j = qua.json()
                (if (qua.ok && j != null) {
                    KhoDem.luu(ctx, "tuan_hien_tai", j.toString()); TuanDuLieu.tuJson(j)
                } else KhoDem.doc(ctx, "tuan_hien_tai")?.let { TuanDuLieu.tuJson(it.json) })
                    ?.apDung(KhoThaoTac.boAp(ctx))
            }
            if (lieu == null) {
                Toast.makeText(activity, "Chưa tải được dữ liệu tuần", Toast.LENGTH_LONG).show()
                return@launch
            }
            // The week's nhan becomes the dialog title, with "Tuần này" when it is blank, the same
            // fallback tomTatTuan uses inside the text.
            docVaHien(lieu.nhan.ifBlank { "Tuần này" }, tomTatTuan(lieu))
        }
    }

    /** Ngày đọc thành lời, ví dụ "thứ ba 3 tháng 6". */
    private fun docNgay(d: LocalDate): String {
        val thu = TgVN.thuDoc(d)
        // Only the first character is lowercased, so the weekday reads naturally mid-sentence.
        val thuViet = thu.replaceFirstChar { it.lowercase() }
        return "$thuViet ${d.dayOfMonth} tháng ${d.monthValue}"
    }

    /** Vài ý nghe được: còn mấy việc, việc nào trước. Không đọc nguyên bảng. */
    private fun tomTatTuan(lieu: TuanDuLieu): String {
        // Tasks from all groups are flattened. A task counts as remaining only if its status is
        // not closed and it has not been moved elsewhere (daChuyenSang is null).
        val tatCa = lieu.nhom.flatMap { it.viec }
        val conLai = tatCa.filter { !TrangThai.daKhep(it.tt) && it.daChuyenSang == null }
            .sortedWith(compareBy({ TgVN.ngay(it.han) ?: LocalDate.MAX }, { !it.laLon }))
        val nhan = lieu.nhan.ifBlank { "Tuần này" }
        // With nothing remaining, the count is over every task in the week, moved ones included: 3
        // closed plus 1 moved reads "đã xong hết 4 việc".
        if (conLai.isEmpty()) return "$nhan: đã xong hết ${tatCa.size} việc."
        val quaHan = conLai.count { GiaoDien.laQuaHan(it) }
        return buildString {
            append("$nhan còn ${conLai.size} việc chưa xong")
            if (quaHan > 0) append(", trong đó $quaHan việc quá hạn")
            append(". ")
            // Only the first five remaining tasks are named, in the sorted order above.
            append(conLai.take(5).joinToString("; ") {
                // Ưu tiên tên đọc, trống thì dùng tên.
                val han = TgVN.ngay(it.han)
                it.tenDoc.ifBlank { it.ten } + if (han != null) ", hạn ${docNgay(han)}" else ""
            })
            // With 8 remaining, five names are read, followed by "; và 3 việc khác".
            if (conLai.size > 5) append("; và ${conLai.size - 5} việc khác")
            append(".")
        }
    }

    // ====================== XONG VIỆC / DỜI HẠN ============================

    private fun chonViec(l: PhanTichLenh.Lenh) {
        if (!canGhep()) return
        val ctx = activity.applicationContext
        // Kho việc trên máy trước; chỉ kéo mạng khi kho trống.
        activity.lifecycleScope.launch {
            val ds = withContext(Dispatchers.IO) {
                // The local open-task store is tried first. Only when it is empty is the week
                // fetched, cached under "tuan_hien_tai" on success, and the store read once more.
                var dsLoc = KhoViec.conMo(ctx)
                if (dsLoc.isEmpty()) {
                    val qua = MayChu.tuanHienTai(ctx)
                    val j = qua.json()
                    if (j != null && qua.ok) KhoDem.luu(ctx, "tuan_hien_tai", j.toString())
                    dsLoc = KhoViec.conMo(ctx)
                }
                dsLoc
            }
            // associateBy keeps the last task for a repeated ma. timViec results are mapped back
            // through it, so a match whose ma is not in ds is dropped, and an empty ds always
            // yields an empty khop.
            val theoMa = ds.associateBy { it.ma }
            val theoUng = ds.map { PhanTichLenh.UngVien(it.ma, it.ten, it.tenDoc) }
            // Tìm các việc khớp tên trong câu nói.
            val khop = PhanTichLenh.timViec(l.tenViec, theoUng).mapNotNull { theoMa[it.first.ma] }
            if (khop.isEmpty()) { khongThay(l); return@launch }

            // The title is used only by the picker below. For DOI_VIEC with a parsed date, it
            // reads "Dời việc nào sang <short weekday> <short date>?".
            val tieuDe = if (l.yDinh == PhanTichLenh.YDinh.XONG_VIEC) "Xong việc nào?"
                         else "Dời việc nào" + (l.ngay?.let { " sang ${TgVN.thuNgan(it)} ${TgVN.ngayNgan(it)}" } ?: "") + "?"
            // A single match skips the picker and goes straight to confirmation.
            if (khop.size == 1) { buocTiep(l, khop[0]); return@launch }
            // Starts at 0 to match the item preselected in setSingleChoiceItems, so pressing Chọn
            // without tapping picks the first entry.
            var duocChon = 0
            MaterialAlertDialogBuilder(activity)
                .setTitle(tieuDe)
                .setSingleChoiceItems(khop.map { "${it.ten}  (${it.ma})" }.toTypedArray(), 0) { _, i -> duocChon = i }
                .setPositiveButton("Chọn") { _, _ -> buocTiep(l, khop[duocChon]) }
                .setNegativeButton(R.string.thoi, null).show()
        }
    }

    private fun khongThay(l: PhanTichLenh.Lenh) {
        MaterialAlertDialogBuilder(activity)
            .setTitle("Không tìm thấy việc")
            .setMessage("Không có việc nào đang mở giống «${l.tenViec}».\n" +
                "Bạn nói: «${l.goc}»")
            .setPositiveButton("Hỏi thư ký") { _, _ -> activity.hoiThuKy(l.goc, true) }
            .setNegativeButton(R.string.thoi, null).show()
    }

    /**
     * A done request only needs confirmation before queuing "xong_viec". A move request needs a
     * target date, either from the sentence or from the date picker.
     */
    private fun buocTiep(l: PhanTichLenh.Lenh, v: Viec) {
        if (l.yDinh == PhanTichLenh.YDinh.XONG_VIEC) {
            xacNhan("Đánh dấu XONG việc này?", "${v.ten}\n(${v.ma})", "Xong") {
                gui(ThaoTac.moi(v.ma, "xong_viec"), "Xong: ${v.ten}")
            }
            return
        }
        val ngayMoi = l.ngay
        if (ngayMoi == null) {
            // Câu không có ngày → cho chọn ngày, bắt đầu từ hạn cũ (hoặc hôm nay).
            val hien = TgVN.ngay(v.han) ?: TgVN.homNay()
            // DatePickerDialog months are zero-based, hence monthValue - 1 going in and m + 1
            // coming out; June goes in as 5 and comes back as m = 5, rebuilt as month 6.
            DatePickerDialog(activity, { _, y, m, d ->
                xacNhanDoi(v, LocalDate.of(y, m + 1, d))
            }, hien.year, hien.monthValue - 1, hien.dayOfMonth).show()
        } else xacNhanDoi(v, ngayMoi)
    }

    /**
     * The old deadline is shown for comparison, or "chưa có hạn" when it cannot be parsed.
     */
    private fun xacNhanDoi(v: Viec, ngay: LocalDate) {
        val hanCu = TgVN.ngay(v.han)
        val hanCuMoTa = if (hanCu == null) "chưa có hạn"
            else "${TgVN.thu(hanCu)} ${TgVN.ngayNgan(hanCu)}"
        xacNhan("Dời hạn sang ${TgVN.thuNgay(ngay)}?",
            "${v.ten}\n(${v.ma}) · hạn cũ: $hanCuMoTa", "Dời hạn") {
            // hanMoi is the ISO year-month-day text from LocalDate.toString.
            gui(ThaoTac.moi(v.ma, "doi_han", hanMoi = ngay.toString()),
                "Dời hạn: ${v.ten} → ${TgVN.ngayNgan(ngay)}")
        }
    }

    // ===================== XỬ LÝ VĂN BẢN ĐẾN ================================

    /**
     * Tìm trong kho việc trên máy các việc chưa chuyển sang, có văn bản giao
     * khớp số văn bản trong câu.
     */
    private fun timViecVanBan(ctx: Context, l: PhanTichLenh.Lenh): List<Viec> =
        KhoViec.tatCa(ctx).filter { v ->
            v.daChuyenSang == null && v.vbGiao.any {
                // A task matches when any of its attached documents' numbers matches the spoken
                // number per khopSoVb. The filter runs over all tasks, so closed ones can match
                // too.
                PhanTichLenh.khopSoVb(l.soVb, it.so)
            }
        }

    /**
     * The support check in KhoLenh comes before any loading, so an unsupported server gets only an
     * explanation dialog.
     */
    private fun xuLyVanBan(l: PhanTichLenh.Lenh) {
        if (!canGhep()) return
        if (KhoLenh.khongHoTro(activity)) {
            MaterialAlertDialogBuilder(activity)
                .setTitle("Chưa giao được cho thư ký")
                .setMessage("Máy chủ chưa hỗ trợ lệnh xử lý văn bản (cần cập nhật máy chủ).")
                .setPositiveButton(R.string.dong, null).show()
            return
        }
        val ctx = activity.applicationContext
        activity.lifecycleScope.launch {
            val ds = withContext(Dispatchers.IO) {
                // The search is retried at most once, after fetching this week and caching it
                // under "tuan_hien_tai" on success.
                var kq = timViecVanBan(ctx, l)
                if (kq.isEmpty()) {
                    // Không thấy: kéo tuần hiện tại về một lần rồi tìm lại.
                    val qua = MayChu.tuanHienTai(ctx)
                    val j = qua.json()
                    if (j != null && qua.ok)
                        KhoDem.luu(ctx, "tuan_hien_tai", j.toString())
                    kq = timViecVanBan(ctx, l)
                }
                // Xếp việc đang mở lên trước, rồi theo mã.
                kq.sortedWith(compareBy({ TrangThai.daKhep(it.tt) }, { it.ma }))
            }

            // Built once before the branches, so every dialog button below opens the same handler.
            // Its callback feeds activity.chinhTa.nghe results back through out.
            val giaoXl = HopGiaoXuLy(activity) { out ->
                activity.chinhTa.nghe { out(it) }
            }
            // Đoán loại văn bản từ yêu cầu; trống thì để null.
            val doanLoai = QuyTacLenh.doanLoai(l.yeuCau).ifBlank { null }
            // With no local match, the user can hand off by document number alone, ask the
            // secretary with the original sentence, or cancel.
            if (ds.isEmpty()) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Chưa thấy việc có văn bản ${l.soVb}")
                    .setMessage(
                        "Điện thoại chưa có việc nào gắn văn bản «${l.soVb}» (có thể VB mới chưa xếp việc). " +
                        "Vẫn giao thư ký theo số văn bản — máy chủ tự tìm văn bản?\n" +
                        "Bạn nói: «${l.goc}»")
                    .setPositiveButton("Giao theo số") { _, _ -> giaoXl.moTheoSo(l.soVb, l.yeuCau, doanLoai) }
                    .setNeutralButton("Hỏi thư ký") { _, _ -> activity.hoiThuKy(l.goc, true) }
                    .setNegativeButton(R.string.thoi, null).show()
                return@launch
            }
            // One match opens the hand-off directly with the spoken request and guessed type.
            if (ds.size == 1) { giaoXl.mo(ds[0], l.yeuCau, doanLoai); return@launch }

            // Starts at 0 to match the preselected first item, as in chonViec.
            var duocChon = 0
            MaterialAlertDialogBuilder(activity)
                .setTitle("Văn bản ${l.soVb} — việc nào?")
                .setSingleChoiceItems(ds.map { "${it.ten}  (${it.ma})" }.toTypedArray(), 0) { _, i -> duocChon = i }
                .setPositiveButton("Chọn") { _, _ -> giaoXl.mo(ds[duocChon], l.yeuCau, doanLoai) }
                .setNegativeButton(R.string.thoi, null).show()
        }
    }

    // ========================= TRÌNH DỰ THẢO ================================

    /**
     * Trình dự thảo bằng câu nói: câu có số lệnh thì mở ngay; không thì tải danh
     * sách lệnh, tìm lệnh khớp và mở màn trình (nhiều lệnh thì hỏi chọn).
     */
    private fun trinhDuThao(l: PhanTichLenh.Lenh) {
        if (!canGhep()) return
        if (KhoLenh.khongHoTro(activity)) {
            MaterialAlertDialogBuilder(activity)
                .setTitle("Chưa trình được")
                .setMessage("Máy chủ chưa hỗ trợ lệnh xử lý văn bản (cần cập nhật máy chủ).")
                .setPositiveButton(R.string.dong, null).show(); return
        }
        // Câu có số lệnh → mở ngay.
        if (l.soLenh.isNotBlank()) { moDuThaoTrinh(l.soLenh); return }

        val ctx = activity.applicationContext
        activity.lifecycleScope.launch {
            val ds = withContext(Dispatchers.IO) {
                // The list is downloaded and then read back from the saved store, so the match
                // below always works on the stored copy.
                KhoLenh.taiDs(ctx); KhoLenh.dsDaLuu(ctx)
            }
            // l.soLenh is always blank here, since a non-blank one returned earlier, so matching
            // relies on l.soVb.
            val khop = QuyTacTrinh.timLenhNoi(ds, l.soLenh, l.soVb)
            if (khop.isEmpty()) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(if (l.soVb.isNotBlank()) "Không thấy dự thảo của văn bản ${l.soVb}"
                              else "Chưa có dự thảo nào để trình")
                    .setMessage("Trình được khi dự thảo đang chờ duyệt hoặc đã duyệt. Mở thẻ Thư ký để xem các lệnh.\nBạn nói: «${l.goc}»")
                    .setPositiveButton(R.string.dong, null).show(); return@launch
            }
            // A single matching command opens directly without a picker.
            if (khop.size == 1) { moDuThaoTrinh(khop[0].id); return@launch }
            var duocChon = 0
            MaterialAlertDialogBuilder(activity).setTitle("Trình dự thảo nào?")
                .setSingleChoiceItems(khop.map {
                    // Label: document number, else task name, else "Lệnh <id>"; then nhan; then
                    // the first 40 characters of yeuCau, left out when blank. Parts are joined
                    // with " · ".
                    listOfNotNull(it.soVb.ifBlank { it.tenViec.ifBlank { "Lệnh ${it.id}" } },
                        it.nhan, it.yeuCau.take(40).takeIf(String::isNotBlank))
                        .joinToString(" · ")
                }.toTypedArray(), 0) { _, i -> duocChon = i }
                .setPositiveButton("Chọn") { _, _ -> moDuThaoTrinh(khop[duocChon].id) }
                .setNegativeButton(R.string.thoi, null).show()
        }
    }

    /** Mở màn dự thảo của lệnh với hành động trình. */
    private fun moDuThaoTrinh(id: String) {
        // DuThaoActivity receives the command id as "lenh_id" and the action "trinh" as
        // "hanh_dong".
        activity.startActivity(
            Intent(activity, DuThaoActivity::class.java)
                .putExtra("lenh_id", id)
                .putExtra("hanh_dong", "trinh")
        )
    }

    // =========================== CHUNG ========================================

    private fun xacNhan(tieuDe: String, noiDung: String, nut: String, lam: () -> Unit) {
        // lam runs only from the positive button; the negative button and dismissal do nothing.
        MaterialAlertDialogBuilder(activity)
            .setTitle(tieuDe).setMessage(noiDung)
            .setPositiveButton(nut) { _, _ -> lam() }
            .setNegativeButton(R.string.thoi, null).show()
    }

    /**
     * The action is only queued, never sent directly, so it is recorded even offline.
     */
    private fun gui(tac: ThaoTac, moTa: String) {
        val ctx = activity.applicationContext
        activity.lifecycleScope.launch {
            // Xếp thao tác vào hàng đợi đồng bộ; có mạng sẽ tự gửi.
            withContext(Dispatchers.IO) {
                DongBoOpWorker.xep(ctx, tac)
            }
            // The toast appears only after xep has returned on the IO dispatcher.
            Toast.makeText(activity, "Đã ghi — $moTa (tự gửi khi có mạng)", Toast.LENGTH_LONG).show()
        }
    }
}
