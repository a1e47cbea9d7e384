/*
 * Drives the header's computer chip and scan button, which appear only when the app is configured
 * and the current tab is "hom_nay" or "tuan". capNhat decides visibility and calls ve, the central
 * redraw. ve reads the saved computer state, falls back to shared tasks if the viewed machine is
 * gone, sets the chip's text, colour and icon, and spins icons while work runs. It also redraws
 * the open bottom sheet through veBang. Each action (quet, hopNangCao, kiem, doiMay, moBang)
 * either refuses early or runs its work on lifecycleScope with IO and then calls ve again.
 * dangGui, bang and veBang are the state shared between these calls.
 */
package vn.elmemex.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chip "Máy tính" và nút quét iOffice trên thanh đầu — chỉ hiện ở tab Hôm nay và Tuần.
 */
class ThanhTrenPc(private val activity: MainActivity) {

    /**
     * Looked up once at construction, so the object must be created after the activity's layout
     * containing these ids is set.
     */
    private val chip: LinearLayout = activity.findViewById(R.id.chipPc)
    private val icPc: ImageView = activity.findViewById(R.id.icPc)
    private val tvPc: TextView = activity.findViewById(R.id.tvPc)
    private val tvPhuDe: TextView = activity.findViewById(R.id.tvPhuDe)
    private val btnQuet: LinearLayout = activity.findViewById(R.id.btnQuet)
    private val icQuet: ImageView = activity.findViewById(R.id.icQuet)

    /**
     * Whether the chip is currently shown; when false, ve only stops the spinners and reads
     * nothing else.
     */
    private var hien = false
    /**
     * True while a scan request is in flight: quet ignores further taps, and ve keeps the scan
     * icon spinning.
     */
    private var dangGui = false
    /**
     * The sheet currently open, if any. The dismiss listener compares against it by identity, so
     * closing an older sheet cannot clear a newer one.
     */
    private var bang: BottomSheetDialog? = null
    /** Vẽ lại bảng máy tính đang mở. */
    private var veBang: (() -> Unit)? = null
    /**
     * Running rotation animators. They are stored so quay can keep a running one instead of
     * stacking a second, or cancel it.
     */
    private var quayPc: ObjectAnimator? = null
    private var quayQuet: ObjectAnimator? = null

    /**
     * Tap on the chip opens the sheet, tap on the scan button sends a plain "moi" scan, and long
     * press opens the advanced dialog. Returning true consumes the long press so the click does
     * not also fire.
     */
    init {
        chip.setOnClickListener { moBang() }
        btnQuet.setOnClickListener {
            quet(YeuCauQuet("moi"))
        }
        btnQuet.setOnLongClickListener { hopNangCao(); true }
    }

    /** @param tab mã tab đang hiện; chip chỉ hiện ở "hom_nay" và "tuan". */
    fun capNhat(tab: String) {
        // Example: configured and tab "tuan" gives shown; tab "hom_nay" but not configured gives
        // hidden; any other tab code gives hidden.
        hien = CaiDat.daCauHinh(activity) && (tab == "hom_nay" || tab == "tuan")
        chip.visibility = if (hien) View.VISIBLE else View.GONE
        // The subtitle takes the chip's place: it is visible exactly when the chip and scan button
        // are gone.
        tvPhuDe.visibility = if (hien) View.GONE else View.VISIBLE
        btnQuet.visibility = if (hien) View.VISIBLE else View.GONE
        // Redraw even when hiding, so any running spinners are stopped.
        ve()
    }

    /** Bật/tắt animation xoay. */
    private fun quay(v: View, an: ObjectAnimator?, bat: Boolean): ObjectAnimator? {
        // Turning on keeps an animator that is already running. Otherwise it builds a new one: one
        // full turn per 1100 ms, repeating forever, linear so the speed is constant.
        if (bat) {
            if (an == null || !an.isRunning) {
                return ObjectAnimator.ofFloat(v, View.ROTATION, 0f, 360f).apply {
                    duration = 1100
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
            // Already spinning: return the same animator, so repeated ve calls do not restart the
            // rotation.
            return an
        }
        // Turning off cancels and resets rotation to 0 so the icon is not left tilted. Null is
        // returned, so callers must assign the result back to their field.
        an?.cancel()
        v.rotation = 0f
        return null
    }

    /**
     * Called after every state change and from background completions. It is cheap to repeat,
     * because every view property is overwritten and animators are reused.
     */
    fun ve() {
        if (!hien) {
            quayPc = quay(icPc, quayPc, false)
            quayQuet = quay(icQuet, quayQuet, false)
            return
        }
        // Null when nothing has been saved yet; every later use checks for null.
        var kho = KhoMayTinh.daLuu(activity)
        // Máy đang xem không còn trong danh sách máy riêng → về xem việc chung.
        val datMay = CaiDat.xemMay(activity)
        // Only data from the server (tuMayChu) is trusted for this check. Example: the viewed id
        // is "m2" but the private list holds only "m1", so the view is reset to shared (null id
        // and name).
        if (datMay.isNotBlank() && kho != null && kho.tuMayChu &&
            QuyTacMayTinh.mayRieng(kho).none { it.mayId == datMay }) {
            XemMay.doi(activity, null, null)
        }
        // The second argument is the number of pending confirmations, so the chip level can
        // reflect waiting confirmations as well as the computer state.
        val sc = QuyTacMayTinh.chip(kho, KhoXacNhan.dsCho(activity).size)
        // Tên máy đang xem, rút gọn còn 14 ký tự.
        val tenXem = XemMay.tenDangXem(activity)
        val tenMay = if (tenXem.isBlank()) "" else QuyTacMayTinh.ngan(tenXem, 14)
        // Example: with a viewed name of "Laptop", a chip text of "PC: x" becomes "Laptop: x"
        // (only "PC" is stripped, the colon stays), and any other text t becomes "Laptop · t".
        tvPc.text = if (tenMay.isBlank()) sc.chu
                    else if (sc.chu.startsWith("PC:")) "$tenMay${sc.chu.removePrefix("PC")}"
                    else "$tenMay \u00b7 ${sc.chu}"
        // Each level picks text colour, icon tint and icon. Only CHAY uses the done colour, BAN
        // swaps in the refresh icon, CHO_XAC_NHAN the warning icon, and TAT uses the muted and
        // waiting colours.
        val (mauChu, mauIcon, icon) = when (sc.muc) {
            QuyTacMayTinh.Muc.CHAY -> Triple(R.color.xong, R.color.xong, R.drawable.cham_tron)
            QuyTacMayTinh.Muc.CHUA -> Triple(R.color.nhan_chu, R.color.nhan, R.drawable.cham_tron)
            QuyTacMayTinh.Muc.BAN -> Triple(R.color.nhan_chu, R.color.nhan, R.drawable.ic_lam_moi)
            QuyTacMayTinh.Muc.CHO_XAC_NHAN -> Triple(R.color.nhan_chu, R.color.nhan, R.drawable.ic_canh_bao)
            QuyTacMayTinh.Muc.TAT -> Triple(R.color.muted, R.color.cho, R.drawable.cham_tron)
        }
        tvPc.setTextColor(mau(mauChu))
        icPc.setImageResource(icon)
        icPc.imageTintList = ColorStateList.valueOf(mau(mauIcon))
        // The spoken description always has the status, adds the private-view sentence only when a
        // machine name is shown, and ends with the tap hint.
        chip.contentDescription = "Máy tính: ${sc.chu}.${
            if (tenMay.isBlank()) "" else " Đang xem việc riêng của $tenMay."
        } Chạm để xem chi tiết"
        // The chip icon spins exactly when the chip state says so.
        quayPc = quay(icPc, quayPc, sc.quay)
        val quetChay = KhoQuet.dangChay(activity)
        // The scan icon spins if any of four things is true: a stored scan is running, a local
        // send is still in flight, an outgoing-document check is running, or an incoming-document
        // check is running.
        val quetVbChay = quetChay || dangGui ||
            KhoKiemVbDi.dangChay(activity) || KhoKiemVbDen.dangChay(activity)
        quayQuet = quay(icQuet, quayQuet, quetVbChay)
        // Mờ (60%) khi trạm không trực tuyến và không có gì đang chạy; vẫn bấm được.
        btnQuet.alpha = if (kho != null && !kho.tramTrucTuyen && !quetVbChay) 0.6f else 1f
        // Bảng đang mở thì vẽ lại.
        veBang?.invoke()
        // Kết quả quét chưa xem + app đang mở → hiện ngay.
        if (KhoQuet.chuaXem(activity) && UngDung.appDangMo()) theKetQua()
        // Runs on every visible redraw, like the scan-result check above it.
        HopKiemVbDi.moNeuChuaXem(activity)
    }

    /** Chạy một lượt quét. [yeuCau] do người gọi dựng; QuyTacQuet.kiem chặn trước khi gửi. */
    private fun quet(yeuCau: YeuCauQuet) {
        // A second tap while a send is in flight is ignored without any message.
        if (dangGui) return
        // The application context is used for the configuration check and the background send; the
        // activity is only used for toasts.
        val ctx = activity.applicationContext
        if (!CaiDat.daCauHinh(ctx)) {
            Toast.makeText(activity, R.string.chua_ghep_may, Toast.LENGTH_LONG).show()
            return
        }
        // kiem returns a message when the request is refused for today's date; that message is
        // shown and nothing is sent. Null means the request may go.
        QuyTacQuet.kiem(yeuCau, TgVN.homNay())?.let {
            Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
            return
        }
        // The flag is set and ve called before launching, so the spinner starts at once and double
        // taps are blocked.
        dangGui = true
        ve()
        activity.lifecycleScope.launch {
            // The result is a pair: first is the message, second is true on failure, which adds
            // the "not scanned yet" prefix below.
            val kq = withContext(Dispatchers.IO) { KhoQuet.gui(ctx, yeuCau) }
            // This resumes on the lifecycle scope's main dispatcher, so the flag and views are
            // touched on the UI thread. The coroutine is cancelled with the activity.
            dangGui = false
            ve()
            Toast.makeText(activity, if (kq.second) "Chưa quét được: ${kq.first}" else kq.first,
                Toast.LENGTH_LONG).show()
        }
    }

    /** Dialog quét nâng cao — khoảng ngày, loại văn bản, quét lại, hoặc kiểm tra VB đi / VB đến. */
    private fun hopNangCao() {
        // Default range is the last 7 days inclusive. Example: today the 10th gives the 4th to the
        // 10th. This matches radio id 2. tu and den are captured by the listeners and read when
        // "Quét" is pressed.
        val homNay = TgVN.homNay()
        var tu = homNay.minusDays(6)
        var den = homNay
        val pad = dp(20)
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(4), pad, 0)
        }
        // An optional warning from the saved computer state is shown first, only when ghiChuQuet
        // returns text.
        QuyTacMayTinh.ghiChuQuet(KhoMayTinh.daLuu(activity))?.let { ghiChu ->
            col.addView(TextView(activity).apply { text = ghiChu; textSize = 12.5f; setTextColor(mau(R.color.dang)) })
        }
        // 4 mốc chọn một chạm + "Tùy chọn từ – đến" (bấm mới hiện lịch).
        col.addView(oNhan("Khoảng thời gian (ngày đến / ngày văn bản)"))
        // Radio ids are set explicitly to 1–4 below, and the listener and the summary compare
        // against these numbers.
        val khoangNhom = RadioGroup(activity).apply { orientation = RadioGroup.VERTICAL }
        val khoangChon = TextView(activity).apply {
            textSize = 13f; setTextColor(mau(R.color.ink)); setPadding(dp(32), 0, 0, dp(4))
        }
        listOf(1 to "Hôm nay", 2 to "7 ngày", 3 to "30 ngày", 4 to "Tùy chọn từ – đến").forEach { (id, chu) ->
            khoangNhom.addView(RadioButton(activity).apply { this.id = id; text = chu; textSize = 14.5f })
        }
        // check runs before the listener is attached, so no callback fires. tu and den already
        // hold the 7-day range from the lines above.
        khoangNhom.check(2) // mặc định 7 ngày
        // Ids 1–3 replace tu and den with the preset range. Id 4 yields null, so the custom mode
        // starts from whatever range was last chosen. The summary is redrawn in every case.
        khoangNhom.setOnCheckedChangeListener { _, id ->
            when (id) {
                1 -> QuyTacQuet.khoang(QuyTacQuet.Khoang.HOM_NAY, homNay)
                2 -> QuyTacQuet.khoang(QuyTacQuet.Khoang.BAY_NGAY, homNay)
                3 -> QuyTacQuet.khoang(QuyTacQuet.Khoang.BA_MUOI_NGAY, homNay)
                else -> null
            }?.let { tu = it.first; den = it.second }
            oAnKhoang(khoangChon, tu, den, khoangNhom)
        }
        khoangChon.setOnClickListener {
            // Taps on the summary do nothing unless custom mode (id 4) is selected.
            if (khoangNhom.checkedRadioButtonId != 4) return@setOnClickListener // lịch chỉ bật ở chế độ Tùy chọn
            // Two pickers are chained: choosing the start date opens the end-date picker. Both
            // forbid dates after now. DatePickerDialog months are 0-based, hence the +1 when
            // reading and the −1 when seeding.
            DatePickerDialog(activity, { _, y, m, d ->
                tu = LocalDate.of(y, m + 1, d)
                DatePickerDialog(activity, { _, y2, m2, d2 ->
                    den = LocalDate.of(y2, m2 + 1, d2)
                    oAnKhoang(khoangChon, tu, den, khoangNhom)
                }, den.year, den.monthValue - 1, den.dayOfMonth).apply {
                    setTitle("Đến ngày"); datePicker.maxDate = System.currentTimeMillis()
                }.show()
            }, tu.year, tu.monthValue - 1, tu.dayOfMonth).apply {
                setTitle("Từ ngày"); datePicker.maxDate = System.currentTimeMillis()
            }.show()
        }
        col.addView(khoangNhom); col.addView(khoangChon)
        // Initial summary, without the "tap to change" suffix because id 2 is checked.
        oAnKhoang(khoangChon, tu, den, khoangNhom)
        col.addView(oNhan("Loại văn bản"))
        // One checkbox per CAC_LOAI entry, with only "cho_xu_ly" ticked at first. Each code is
        // kept in the tag and read back as a String when the scan is submitted.
        val checkLoai = QuyTacQuet.CAC_LOAI.map { (code, ten) ->
            CheckBox(activity).apply {
                text = ten; textSize = 14f; isChecked = (code == "cho_xu_ly"); tag = code
                col.addView(this)
            }
        }
        val checkQuetLai = CheckBox(activity).apply {
            text = "Quét lại cả văn bản đã quét (không tạo trùng việc)"; textSize = 14f
        }
        col.addView(oNhan("Tùy chọn"))
        col.addView(checkQuetLai)
        // Hoặc chạy kiểm tra VB đi / VB đến ngay từ hộp này.
        col.addView(oNhan("Hoặc"))
        // The two check tiles are kept in variables so click listeners can be attached after the
        // dialog exists.
        val oKiemDi = oKiem("vb_di")
        col.addView(oKiemDi, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        val oKiemDen = oKiem("vb_den")
        col.addView(oKiemDen, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        // show() returns the dialog, which is needed so the tiles can dismiss it. Positive sends
        // "nang_cao" with the range, the ticked codes and the re-scan flag. Neutral sends a plain
        // "moi" scan. Both go through quet's guards.
        val hop = MaterialAlertDialogBuilder(activity)
            .setTitle("Quét iOffice nâng cao")
            .setView(ScrollView(activity).apply { addView(col) })
            .setPositiveButton("Quét") { _, _ ->
                quet(YeuCauQuet("nang_cao", tu, den,
                    checkLoai.filter { it.isChecked }.map { it.tag as String },
                    checkQuetLai.isChecked))
            }
            .setNeutralButton("Quét việc mới") { _, _ ->
                quet(YeuCauQuet("moi"))
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
        // Bấm một ô kiểm tra → đóng hộp này rồi chạy / xem lượt kiểm.
        oKiemDi.setOnClickListener { hop.dismiss(); kiem("vb_di") }
        // Dismissing first avoids leaving this dialog under the check dialog that kiem opens.
        oKiemDen.setOnClickListener { hop.dismiss(); kiem("vb_den") }
    }

    /**
     * Small muted section label, spaced 10 dp above and 2 dp below.
     */
    private fun oNhan(chu: String) = TextView(activity).apply {
        text = chu; textSize = 12.5f; typeface = Ve.phong(activity, Ve.Phong.NHAN)
        setTextColor(mau(R.color.muted)); setPadding(0, dp(10), 0, dp(2))
    }

    /** Vẽ lại ô tóm tắt khoảng đang chọn. */
    private fun oAnKhoang(view: TextView, a: LocalDate, b: LocalDate, nhom: RadioGroup) {
        // Shows both dates in full. The suffix appears only in custom mode, where the summary is
        // tappable.
        view.text = "Từ ${TgVN.ngayDu(a)} đến ${TgVN.ngayDu(b)}" +
            if (nhom.checkedRadioButtonId == 4) " — chạm để đổi" else ""
    }

    /** Ô "Kiểm tra" một kho: biểu tượng + hai dòng chữ, thêm dòng "Đang chạy" khi lượt kiểm đang chạy. */
    private fun oKiem(cheDo: String): LinearLayout {
        // Any mode other than "vb_den" is drawn as the outgoing-document tile.
        val laVbDen = cheDo == "vb_den"
        val o = Ve.hang(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = Ve.gon(activity,
                Ve.nen(activity, R.color.surface, R.color.line, 12))
            // Made clickable and focusable so the tile acts as a button for touch and
            // accessibility. The click listener is attached by the caller.
            isClickable = true; isFocusable = true
        }
        o.addView(Ve.bieuTuong(activity,
            if (laVbDen) R.drawable.ic_kiem_vb_den else R.drawable.ic_kiem_vb_di, R.color.nhan_chu, 24))
        val cot = Ve.cot(activity)
        cot.addView(Ve.chu(activity, if (laVbDen) "Kiểm tra VB đến" else "Kiểm tra VB đi",
            15f, R.color.ink, Ve.Phong.NHAN))
        cot.addView(Ve.chu(activity, if (laVbDen)
                "Đối soát VB đến XLC với việc — đã xử lý, giao lại, đổi hạn, VB chưa gắn việc"
            else "Khớp văn bản đi đã phát hành với việc — việc đã trả lời sẽ tự chuyển Xong",
            12.5f, R.color.muted))
        // Zero width with weight 1 lets the text column take the space left beside the icon.
        o.addView(cot, Ve.lp(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 12, 0, 1f))
        // The running line is added only if the latest run for this mode is running at build time;
        // it is not refreshed while the dialog stays open.
        KhoKiemIOffice.cua(cheDo).luot(activity, null)?.takeIf { it.dangChay(System.currentTimeMillis()) }?.let {
            cot.addView(Ve.chu(activity, "Đang chạy — chạm để xem tiến độ", 12.5f, R.color.nhan_chu))
        }
        o.contentDescription = if (laVbDen) "Kiểm tra văn bản đến: đối soát văn bản đến xử lý chính với việc"
            else "Kiểm tra văn bản đi: khớp văn bản đi đã phát hành với việc"
        return o
    }

    /**
     * One entry point for both modes: a run in progress is shown rather than started twice.
     */
    private fun kiem(cheDo: String) {
        // A null run compares unequal to true, so having no previous run starts a new one.
        if (KhoKiemIOffice.cua(cheDo).luot(activity, null)?.dangChay(System.currentTimeMillis()) == true)
            HopKiemVbDi.xem(activity, null, cheDo = cheDo) // đang chạy — xem tiến độ, không chạy lại
        else HopKiemVbDi.batDau(activity, null, cheDo = cheDo)
    }

    private fun theKetQua() {
        // Marked seen before anything else, so ve's unseen check cannot open this dialog again,
        // even when the early returns below fire.
        KhoQuet.daXem(activity)
        // With no stored run, or a run without status, nothing is shown.
        val luot = KhoQuet.luot(activity) ?: return
        val tt = luot.tt ?: return
        val ketQua = tt.ketQua
        val hop = MaterialAlertDialogBuilder(activity)
        // Success needs both status "xong" and a result. Any other status, or a missing result,
        // falls to the "not finished" dialog with a retry button.
        if (tt.trangThai == "xong" && ketQua != null) {
            val dieuPhoi = QuyTacQuet.dongDieuPhoi(ketQua, TgVN.homNay())
            hop.setTitle("Quét iOffice xong")
            // With no new tasks, a plain message shows the summary plus the dispatch line if there
            // is one.
            if (ketQua.viecMoi.isEmpty()) {
                val noi = QuyTacQuet.dongKetQua(ketQua) + (dieuPhoi?.let { "\n\n${it.chu}" } ?: "")
                hop.setMessage(noi)
            } else {
                // Bấm vào một việc mới để mở việc đó.
                hop.setTitle("Quét xong: ${QuyTacQuet.dongKetQua(ketQua).substringBefore(" · ")}")
                // Rows are the new tasks followed by the optional dispatch line. Example: 2 tasks
                // plus dispatch gives 3 rows; tapping row 2 finds nothing through getOrNull and
                // does nothing.
                val dsDong = ketQua.viecMoi.map { "${it.ma}  ${it.ten}".trim() } + listOfNotNull(dieuPhoi?.chu)
                hop.setItems(dsDong.toTypedArray()) { _, i ->
                    ketQua.viecMoi.getOrNull(i)?.let { moViec(it.ma) }
                }
            }
            // A "scan again now" option is offered only when coQuetLaiNgay allows it for this
            // status.
            if (QuyTacQuet.coQuetLaiNgay(tt)) {
                hop.setNeutralButton("Quét lại ngay") { _, _ ->
                    quet(YeuCauQuet("moi", quetLai = true))
                }
            }
            hop.setPositiveButton(R.string.dong, null)
        } else {
            hop.setTitle("Quét iOffice chưa xong")
                .setMessage(QuyTacQuet.moTaLoi(ketQua))
                .setPositiveButton("Quét lại") { _, _ -> quet(YeuCauQuet("moi")) }
                .setNegativeButton(R.string.dong, null)
        }
        hop.show()
    }

    /**
     * Opens the task screen, passing the task code as "ma_viec".
     */
    private fun moViec(ma: String) {
        activity.startActivity(Intent(activity, ViecActivity::class.java).putExtra("ma_viec", ma))
    }

    /**
     * Opens the draft screen, passing the command id as "lenh_id".
     */
    private fun moLenh(lenhId: String) {
        activity.startActivity(Intent(activity, DuThaoActivity::class.java).putExtra("lenh_id", lenhId))
    }

    /** Đổi máy đang xem, rồi tải lại dữ liệu và lịch nhắc theo máy đó. */
    private fun doiMay(mayId: String?, ten: String) {
        val ctx = activity.applicationContext
        // When doi reports false, nothing else happens: no toast and no reload.
        if (!XemMay.doi(ctx, mayId, ten)) return
        Toast.makeText(activity, if (mayId == null) "Đang xem việc chung"
            else "Đang xem việc riêng của ${QuyTacMayTinh.tenMayNgan(ten)}", Toast.LENGTH_SHORT).show()
        // Machines, confirmations and reminders are reloaded for the new view off the main thread.
        // Then the header and sheet are redrawn, and TinHieu.bao is called.
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                KhoMayTinh.tai(ctx); KhoXacNhan.tai(ctx); HenNhac.taiVaHen(ctx)
            }
            ve()
            TinHieu.bao()
        }
    }

    /**
     * Builds a new bottom sheet each time it opens. Static buttons are added once, and the
     * changing blocks are filled by veBang.
     */
    private fun moBang() {
        // Section heading, marked as an accessibility heading for screen readers.
        fun tieuDe(chu: String) = TextView(activity).apply {
            text = chu; textSize = 13.5f; typeface = Ve.phong(activity, Ve.Phong.NHAN)
            setTextColor(mau(R.color.muted)); setPadding(0, dp(14), 0, dp(4))
            isAccessibilityHeading = true
        }

        // Text row. When bam is given, the row becomes a tappable target at least 40 dp high with
        // a trailing open icon. Without bam it is plain text.
        fun dong(chu: String, mauChu: Int = R.color.ink, co: Float = 14f, bam: (() -> Unit)? = null) =
            TextView(activity).apply {
                text = chu; textSize = co; setTextColor(mau(mauChu))
                setPadding(0, dp(4), 0, dp(4))
                if (bam != null) {
                    minHeight = dp(40)
                    gravity = Gravity.CENTER_VERTICAL
                    setOnClickListener { bam() }
                    setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_mo, 0)
                    compoundDrawableTintList = ColorStateList.valueOf(mau(R.color.faint))
                }
            }

        // Mở lệnh nếu có, không thì mở việc, không có cả hai thì dòng không bấm được.
        fun moMuc(hd: HoatDong): (() -> Unit)? {
            // A command id wins over a task code when both are present.
            val lenhId = hd.lenhId
            if (lenhId != null) return { moLenh(lenhId) }
            val maViec = hd.maViec ?: return null
            return { moViec(maViec) }
        }

        // The scroll view wraps the content so long lists of machines and activity stay reachable.
        val bangMoi = BottomSheetDialog(activity)
        val cuon = ScrollView(activity)
        val noi = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(24))
        }
        cuon.addView(noi)
        bangMoi.setContentView(cuon)

        // Hai khối được vẽ lại mỗi lần [ve] chạy khi bảng đang mở.
        val khoiXacNhan = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val nhomKetNoi = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The fixed title sits above the two blocks that are redrawn.
        noi.addView(TextView(activity).apply {
            text = "Máy tính của tôi"; textSize = 20f
            typeface = Ve.phong(activity, Ve.Phong.TIEU_DE)
            setTextColor(mau(R.color.ink))
            isAccessibilityHeading = true
        })
        noi.addView(khoiXacNhan)
        noi.addView(nhomKetNoi)

        // Two equal-width buttons: zero width with weight 1 each, 8 dp apart.
        val hangQuet = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(14), 0, 0)
        }
        hangQuet.addView(Ve.nut(activity, "Quét việc mới", true, R.drawable.ic_lam_moi, 44) {
            quet(YeuCauQuet("moi"))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        hangQuet.addView(Ve.nut(activity, "Quét nâng cao", false, null, 44) {
            hopNangCao()
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        noi.addView(hangQuet)

        val hangKiem = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        hangKiem.addView(Ve.nut(activity, "Kiểm tra VB đi", false, R.drawable.ic_kiem_vb_di, 44) {
            kiem("vb_di")
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        hangKiem.addView(Ve.nut(activity, "Kiểm tra VB đến", false, R.drawable.ic_kiem_vb_den, 44) {
            kiem("vb_den")
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        noi.addView(hangKiem, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        // Reloads machines and confirmations, then calls ve, which also redraws this sheet through
        // veBang while it is open.
        noi.addView(Ve.nut(activity, "Tải lại", false, R.drawable.ic_dong_bo, 44) {
            val ctx = activity.applicationContext
            activity.lifecycleScope.launch {
                withContext(Dispatchers.IO) { KhoMayTinh.tai(ctx); KhoXacNhan.tai(ctx) }
                ve()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        // Rebuilds both changing blocks from stored data. nhomKetNoi is cleared first so repeated
        // calls do not stack rows. The chip state here is computed with a pending count of 0, so
        // its level ignores confirmations, unlike the header.
        veBang = {
            HopXacNhan.veKhoi(activity, khoiXacNhan)
            nhomKetNoi.removeAllViews()
            val pc = KhoMayTinh.daLuu(activity)
            val sc = QuyTacMayTinh.chip(pc, 0)
            val mauChip = when (sc.muc) {
                QuyTacMayTinh.Muc.CHAY -> R.color.xong
                QuyTacMayTinh.Muc.TAT -> R.color.muted
                else -> R.color.nhan_chu
            }
            nhomKetNoi.addView(dong(sc.chu, mauChip, 15f).apply { setTypeface(typeface, Typeface.BOLD) })
            nhomKetNoi.addView(tieuDe("Máy đã kết nối"))
            if (pc != null && pc.coMay) {
                // One row per machine: name, status line, and a private-work marker. Offline
                // machines are muted.
                for (may in pc.may) {
                    nhomKetNoi.addView(dong(may.ten + "\n" + QuyTacMayTinh.dongMay(may) +
                        (if (may.cheDoViec == "rieng") " · việc riêng" else ""),
                        if (may.trucTuyen) R.color.ink else R.color.muted))
                }
            } else {
                nhomKetNoi.addView(dong("Chưa có máy tính nào kết nối.", R.color.muted))
            }
            val rieng = QuyTacMayTinh.mayRieng(pc)
            val dangXem = CaiDat.xemMay(activity)
            if (rieng.isNotEmpty() || dangXem.isNotBlank()) {
                // This section appears when private machines exist or one is already selected, so
                // the user can always switch back to shared tasks.
                nhomKetNoi.addView(tieuDe("Xem việc của"))
                // A button is highlighted when its id equals the current selection. Null is mapped
                // to "" so "Việc chung" is highlighted when nothing is selected.
                val nutXem = { mayId: String?, ten: String, nhan: String ->
                    Ve.nut(activity, nhan, (mayId ?: "") == dangXem, null, 40) { doiMay(mayId, ten) }
                }
                nhomKetNoi.addView(nutXem(null, "", "Việc chung"),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                for (may in rieng) {
                    nhomKetNoi.addView(nutXem(may.mayId, may.ten, "Việc riêng · " + QuyTacMayTinh.tenMayNgan(may.ten)),
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
                }
                nhomKetNoi.addView(dong("Máy để việc riêng chọn ở AWord mini › Thư ký › Máy này. " +
                    "Câu chờ xác nhận của mọi máy vẫn hiện ở đây.", R.color.muted, 12.5f))
            }
            if (pc != null) {
                nhomKetNoi.addView(dong(QuyTacMayTinh.dongAWord(pc),
                    if (pc.awordTrucTuyen) R.color.xong else R.color.muted))
            }
            if (pc != null && pc.tuMayChu) {
                nhomKetNoi.addView(tieuDe("Đang làm"))
                // The current-work section is shown only for data from the server.
                val hienTai = pc.hienTai
                if (hienTai == null) {
                    nhomKetNoi.addView(dong("Rảnh — không có việc đang làm", R.color.muted))
                } else {
                    val buoc = if (hienTai.buoc.isNotBlank()) "\n" + hienTai.buoc else ""
                    // The start time is appended only if the ISO string parses; the step line is
                    // added only if it is not blank.
                    val batDau = TgVN.docIso(hienTai.batDau)?.let { "\nbắt đầu " + TgVN.gioNgay(it) } ?: ""
                    nhomKetNoi.addView(dong(hienTai.moTa + buoc + batDau, R.color.ink, bam = moMuc(hienTai)))
                }
                if (pc.hangCho.isNotEmpty() || pc.soCho > 0) {
                    // The count is the larger of the reported total and the list size, but at most
                    // 8 rows are listed. Example: soCho 12 with 8 items gives "Hàng chờ · 12" and
                    // 8 rows.
                    nhomKetNoi.addView(tieuDe("Hàng chờ · " + maxOf(pc.soCho, pc.hangCho.size)))
                    for (hd in pc.hangCho.take(8)) {
                        nhomKetNoi.addView(dong("• " + hd.moTa, R.color.ink, 13.5f, moMuc(hd)))
                    }
                }
                if (pc.ganDay.isNotEmpty()) {
                    nhomKetNoi.addView(tieuDe("Gần đây"))
                    // At most 10 recent items are listed, and those with result "loi" use the late
                    // colour.
                    for (hd in pc.ganDay.take(10)) {
                        nhomKetNoi.addView(dong(QuyTacMayTinh.dongGanDay(hd) +
                            (if (hd.tomTat.isNotBlank()) "\n" + hd.tomTat else ""),
                            if (hd.ketQua == "loi") R.color.tre else R.color.ink, 13.5f, moMuc(hd)))
                    }
                }
            }
            val luot = KhoQuet.luot(activity)
            if (luot != null) {
                // The state text is chosen in order: running progress, then a finished summary,
                // then an error description, else "command sent".
                nhomKetNoi.addView(tieuDe("Quét iOffice gần nhất"))
                val bayGio = System.currentTimeMillis()
                val ketQua = luot.tt?.ketQua
                val trangThai = when {
                    luot.dangChay(bayGio) -> QuyTacQuet.dongTienDo(luot.tt, luot.tramTrucTuyen)
                    luot.tt?.trangThai == "xong" && ketQua != null -> QuyTacQuet.dongKetQua(ketQua)
                    luot.tt?.trangThai == "loi" -> QuyTacQuet.moTaLoi(ketQua)
                    else -> "Đã gửi lệnh quét"
                }
                nhomKetNoi.addView(dong(TgVN.gioNgay(luot.luc) + " · " + luot.moTa + "\n" + trangThai,
                    R.color.ink, 13.5f))
                // Each new task from the last scan becomes a tappable row that opens that task.
                ketQua?.viecMoi?.forEach { vm ->
                    nhomKetNoi.addView(dong("Việc mới ${vm.ma} ${vm.ten}".trim(), R.color.nhan_chu, 13.5f) {
                        moViec(vm.ma)
                    })
                }
                // The dispatch line and the re-scan button appear only once the run has stopped
                // with status "xong".
                if (!luot.dangChay(bayGio) && luot.tt?.trangThai == "xong") {
                    QuyTacQuet.dongDieuPhoi(ketQua, TgVN.homNay())?.let { phoi ->
                        nhomKetNoi.addView(dong(phoi.chu, R.color.muted, if (phoi.phu) 12.5f else 13.5f))
                        if (QuyTacQuet.coQuetLaiNgay(luot.tt)) {
                            nhomKetNoi.addView(Ve.nut(activity, "Quét lại ngay", false, R.drawable.ic_lam_moi, 40) {
                                quet(YeuCauQuet("moi", quetLai = true))
                            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                        }
                    }
                }
            }
            for (kho in KhoKiemIOffice.TAT_CA_KHO) {
                // Each check store with a latest run gets its own section; stores with no run are
                // skipped.
                val kiemGanNhat = kho.moiNhat(activity) ?: continue
                nhomKetNoi.addView(tieuDe(if (kiemGanNhat.laVbDen) "Kiểm tra VB đến gần nhất"
                    else "Kiểm tra VB đi gần nhất"))
                val bayGio = System.currentTimeMillis()
                val trangThai = when {
                    kiemGanNhat.dangChay(bayGio) -> kiemGanNhat.dongTienDo()
                    kiemGanNhat.tt?.trangThai == "xong" -> kiemGanNhat.tomTat() ?: "Đã kiểm tra xong"
                    kiemGanNhat.tt?.trangThai == "loi" -> QuyTacQuet.moTaLoi(kiemGanNhat.tt?.ketQua)
                    else -> "Chưa có kết quả"
                }
                // The dispatch line is computed only when the check is not running.
                val dieuPhoi = if (!kiemGanNhat.dangChay(bayGio)) {
                    DieuPhoiQuet.dongDieuPhoi(kiemGanNhat.dungLai, kiemGanNhat.tt?.capNhatLuc, kiemGanNhat.luc,
                        kiemGanNhat.boQuaIoffice, kiemGanNhat.duLieuTu, TgVN.homNay())?.chu
                } else null
                // The scope is a single task when the run has a task code, otherwise all tasks.
                val pham = kiemGanNhat.maViec?.let { "việc $it" } ?: "tất cả việc"
                nhomKetNoi.addView(dong(TgVN.gioNgay(kiemGanNhat.luc) + " · " + pham + "\n" + trangThai +
                    (dieuPhoi?.let { "\n$it" } ?: ""), R.color.ink, 13.5f) {
                    // Tapping the row opens that run's progress or result for the same task and
                    // mode.
                    HopKiemVbDi.xem(activity, kiemGanNhat.maViec, cheDo = kho.cheDo)
                })
            }
            QuyTacMayTinh.ghiChuQuet(pc)?.let { nhomKetNoi.addView(dong(it, R.color.dang, 13f)) }
            val tenAWord = QuyTacMayTinh.tenAWordCua(pc?.may ?: emptyList())
            nhomKetNoi.addView(tieuDe("Kết nối $tenAWord"))
            nhomKetNoi.addView(dong(QuyTacMayTinh.huongDanAWord(tenAWord), R.color.muted, 13f))
        }
        // The first draw happens before show, so the sheet opens already filled.
        veBang?.invoke()
        bangMoi.setOnDismissListener {
            // Clears the state only if this sheet is still the current one.
            if (bang === bangMoi) {
                bang = null
                veBang = null
            }
        }
        // Registered as current before showing, so every ve from now on redraws this sheet.
        bang = bangMoi
        bangMoi.show()
        val ctx = activity.applicationContext
        // Fresh data is fetched after opening, and ve then redraws the sheet in place.
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { KhoMayTinh.tai(ctx); KhoXacNhan.tai(ctx) }
            ve()
        }
    }

    /**
     * Resolves a colour resource through ContextCompat using the activity as context.
     */
    private fun mau(res: Int) = ContextCompat.getColor(activity, res)

    /**
     * Converts dp to pixels through GiaoDien.dp.
     */
    private fun dp(v: Int) = GiaoDien.dp(activity, v)
}
