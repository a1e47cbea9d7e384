/*
 * Shows a bottom-sheet dialog that starts, follows and displays a background iOffice check run in
 * mode "vb_di" or "vb_den", with or without a task code. Every entry point goes through moi, which
 * closes any open dialog first. hien then lays out the header and collects kho.luong, so each
 * store change calls ve, which rebuilds the body from kho.luot. Sending, answering, marking done
 * and creating a task each launch a lifecycleScope coroutine that does store and queue work on
 * Dispatchers.IO and then calls TinHieu.bao. The static dangMo keeps at most one dialog current.
 */
package vn.elmemex.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** thao tác tương ứng với kiểu trả lời — thuần */
fun thaoTacTraLoi(ma: String, g: GoiYVbDi, kieu: String): ThaoTac? = when (kieu) {
    "dung" -> g.so.ifBlank { null }?.let { so -> ThaoTac.moi(maViec = ma, loai = "gan_vb_di", noiDung = so) }
    "xong" -> ThaoTac.moi(maViec = ma, loai = "xong_viec")
    "khong" -> g.so.ifBlank { null }?.let { so -> ThaoTac.moi(maViec = ma, loai = "bac_goi_y_vb_di", noiDung = so) }
    else -> null
}

/**
 * Hộp kiểm văn bản iOffice, hai chế độ ([KhoKiemIOffice]):
 *
 * - [batDau] — văn bản ĐI: khớp văn bản đi đã phát hành với việc; việc đã trả lời tự chuyển Xong.
 * - [batDauVbDen] — văn bản ĐẾN: đối soát VB đến XLC với việc — đã xử lý, giao lại, đổi hạn,
 *   VB chưa gắn việc (mời tạo việc).
 *
 * Lượt kiểm chạy nền; đóng hộp không dừng lượt. Xem lại kết quả và trạng thái bằng [xem].
 */
class HopKiemVbDi private constructor(
    private val activity: AppCompatActivity,
    private val maViec: String?,
    /** Số văn bản giao. Có thể rỗng. */
    private val soVbGiao: String,
    /** iOffice cần rà: "vb_di" hoặc "vb_den". */
    private val cheDo: String,
) {
    /**
     * True only for the exact string "vb_den". Any other cheDo value draws the vb_di texts, step
     * list and result layout, while kho is still looked up with the raw cheDo.
     */
    private val laVbDen = cheDo == "vb_den"

    /**
     * Store for this mode. Every read (luot, luong, chuaXem) and write (gui, daXem, ghiTraLoi)
     * made by the dialog goes through this one instance.
     */
    private val kho = KhoKiemIOffice.cua(cheDo)

    private val icon = if (laVbDen) R.drawable.ic_kiem_vb_den
    else R.drawable.ic_kiem_vb_di

    /**
     * Its dismiss listener, set in hien, calls dong(). Closing by swipe, by back or by the close
     * button therefore takes the same cleanup path.
     */
    private val hop = BottomSheetDialog(activity)
    /**
     * Outer column that holds the header rows built once in hien and then than. It is wrapped in a
     * ScrollView so long result lists can scroll.
     */
    private val khung = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(24))
    }
    /**
     * Body column that ve() empties and refills on each redraw. The header rows above it in khung
     * are never redrawn.
     */
    private val than = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Job collecting kho.luong. dong() cancels it and sets it to null, which stops redraws once
     * the dialog is closed.
     */
    private var theo: Job? = null
    /**
     * True from the start of gui() until its IO call returns. It makes further sends return at
     * once and makes ve() show the sending state instead of the stored run's progress.
     */
    private var dangGui = false
    /**
     * Message of the last failed send, shown at the top of the body once sending stops. It is
     * cleared at the start of the next send. While it is set, the main button reads "Kiểm tra lại"
     * even when no run is stored.
     */
    private var loiGui: String? = null
    /**
     * Rotation animators started by veBuoc. ve() and dong() cancel and clear them, so no infinite
     * animator keeps running after its view is removed.
     */
    private val quay = ArrayList<ObjectAnimator>()
    /**
     * Closes the dialog when the host activity reaches ON_DESTROY. It is registered in hien and
     * removed in dong().
     */
    private val khiHuy = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) dong() }

    private fun dp(v: Int) = Ve.dp(activity, v)

    private fun mau(id: Int) = ContextCompat.getColor(activity, id)

    /**
     * Must run once per instance, right after construction, as moi does. It registers the observer
     * and starts the collector, both of which dong() later undoes.
     */
    private fun hien() {
        khung.addView(Ve.hang(activity).apply {
            addView(Ve.bieuTuong(activity, icon, R.color.nhan_chu, 22))
            addView(
                Ve.chu(
                    activity,
                    if (laVbDen) "Kiểm tra văn bản đến"
                    else "Kiểm tra văn bản đi",
                    20f, R.color.ink, Ve.Phong.TIEU_DE
                ).apply { setAccessibilityHeading(true) },
                Ve.lp(activity, 0, WRAP_CONTENT, 0, 0, 8, 0, 1f)
            )
        })
        // With a task code the subtitle is "Việc" plus the code, adding the document number only
        // when soVbGiao is not blank. For example, maViec "V7" with soVbGiao "" gives just "Việc
        // V7". Without a task it is a fixed text per mode.
        khung.addView(
            Ve.chu(
                activity,
                when {
                    maViec != null && laVbDen ->
                        "Việc $maViec" + if (soVbGiao.isNotBlank()) " · VB giao $soVbGiao" else ""
                    maViec != null ->
                        "Việc $maViec" + if (soVbGiao.isNotBlank()) " · trả lời $soVbGiao" else ""
                    laVbDen ->
                        "Đối soát VB đến XLC trên iOffice với việc — đã xử lý, giao lại, đổi hạn, VB chưa gắn việc"
                    else ->
                        "Khớp văn bản đi đã phát hành với việc — việc đã trả lời sẽ tự chuyển Xong"
                },
                13f, R.color.muted
            ),
            Ve.lp(activity, tren = 2)
        )
        khung.addView(than)

        hop.setContentView(ScrollView(activity).apply { addView(khung) })
        // Opens fully expanded rather than at the peek height.
        hop.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // dong() cancels only theo and the animators. The send coroutine runs in
        // activity.lifecycleScope and is not touched.
        hop.setOnDismissListener { dong() }           // gạt đóng hộp ≠ hủy lượt quét nền
        // Lets the dialog close itself when the activity is destroyed, which also cancels theo and
        // the animators.
        activity.lifecycle.addObserver(khiHuy)

        // Draws the current state once before collecting, so the body is filled without waiting
        // for a first value from kho.luong.
        ve()
        // Kho báo thay đổi → vẽ lại.
        theo = activity.lifecycleScope.launch {
            // Each emitted value only triggers a full redraw. The value itself is ignored, because
            // ve() rereads the run through kho.luot.
            kho.luong.collect { ve() }
        }
        hop.show()
    }

    /**
     * Can run twice in a row. hop.dismiss() fires the dismiss listener, which calls dong() again.
     * By then theo is null, the observer is already removed and hop.isShowing is false, so the
     * second pass changes nothing.
     */
    private fun dong() {
        theo?.cancel()
        theo = null
        activity.lifecycle.removeObserver(khiHuy)
        quay.forEach { it.cancel() }
        quay.clear()
        // Clears the static slot only if it still points at this dialog. Closing an older dialog
        // that moi replaced therefore does not forget the newer one.
        if (dangMo === this) dangMo = null
        try {
            if (hop.isShowing) hop.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * The dangGui guard turns taps during a send into no-ops. ve() runs before the launch, so the
     * sending line and the default step list appear at once.
     */
    private fun gui(quetLai: Boolean = false) {
        if (dangGui) return
        dangGui = true
        loiGui = null
        ve()
        // The IO call receives the application context. The activity is used again only on the
        // main thread after withContext returns.
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            // kho.gui returns a message and an error flag. On success the message is toasted only
            // when it equals the offline banner text that ve() also draws; otherwise it is not
            // shown.
            val (thongBao, coLoi) = withContext(Dispatchers.IO) {
                quetVaKiem(kho, app, quetLai)
            }
            // Reset before redrawing so ve() leaves the sending state. The launch lives in
            // activity.lifecycleScope, so closing the dialog does not cancel it.
            dangGui = false
            if (coLoi) loiGui = thongBao
            ve()
            if (coLoi) Toast.makeText(activity, "Chưa kiểm tra được: $thongBao", Toast.LENGTH_LONG).show()
            else if (thongBao == "Máy tính đang tắt — sẽ chạy khi máy mở")
                Toast.makeText(activity, thongBao, Toast.LENGTH_LONG).show()
        }
    }

    // Coroutine gửi.
    /**
     * maViec is read each time this is called, not when the box is built.
     */
    private fun quetVaKiem(kho: KhoKiemIOffice, app: Context, quetLai: Boolean): Pair<String?, Boolean> =
        kho.gui(app, maViec, quetLai)

    // ===== Dựng UI =====

    private fun tieuDe(chu: String, icon: Int, mau: Int, so: Int) =
        Ve.hang(activity).apply {
            // Section heading row with the count appended. For example, chu "Giao lại" with so 3
            // reads "Giao lại · 3". The label is marked as an accessibility heading.
            setPadding(0, dp(16), 0, dp(4))
            addView(Ve.bieuTuong(activity, icon, mau, 18))
            addView(
                Ve.chu(activity, "$chu · $so", 14f, mau, Ve.Phong.NHAN).apply {
                    setAccessibilityHeading(true)
                },
                Ve.lp(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 6)
            )
        }

    /**
     * Overload of dong told apart by its parameters. This one builds a text line with a top gap of
     * tren dp, while the no-argument dong() closes the dialog.
     */
    private fun dong(chu: CharSequence, mau: Int = R.color.ink, co: Float = 14f, tren: Int = 4) =
        Ve.chu(activity, chu, co, mau).apply { setPadding(0, dp(tren), 0, 0) }

    /** Chip mã việc — chạm vào mở thẳng màn Việc đó. */
    private fun dauViec(ma: String, ten: String) = Ve.hang(activity).apply {
        // Tappable row for task ma. The name view is added only when ten is not blank. A tap goes
        // to moViec, which may just close the dialog.
        gravity = Gravity.TOP
        minimumHeight = dp(40)
        setPadding(0, dp(6), 0, dp(2))
        addView(Ve.chu(activity, ma, 14f, R.color.nhan_chu, Ve.Phong.SO))
        if (ten.isNotBlank()) addView(
            Ve.chu(activity, ten, 14.5f, R.color.ink, Ve.Phong.THAN_DAM, dong = 2),
            Ve.lp(activity, 0, WRAP_CONTENT, 0, 0, 8, 0, 1f)
        )
        background = Ve.gon(activity, null)
        isClickable = true
        isFocusable = true
        contentDescription = "Việc $ma $ten. Chạm để mở việc"
        setOnClickListener { moViec(ma) }
    }

    /** Vẽ lại cả bảng theo trạng thái lượt kiểm đang có. */
    private fun ve() {
        // The animators belong to step views about to be removed, so they are stopped before the
        // body is cleared.
        quay.forEach { it.cancel() }
        quay.clear()
        than.removeAllViews()

        // Stored run for this task, or for all tasks when maViec is null. Null means nothing is
        // stored yet, which can lead to the "Chưa kiểm tra lần nào." line.
        val l = kho.luot(activity, maViec)
        val bayGio = System.currentTimeMillis()
        // Lượt chưa xem mà đã xong → ghi đã xem.
        if (l?.chuaXem == true && l.tt?.xong == true) {
            // Seen is recorded during drawing. Having the dialog open when a finished unseen run
            // arrives is enough to mark it seen.
            kho.daXem(activity, l.idQuet)
        }
        val tt = l?.tt
        val xong = tt?.trangThai == "xong"
        val loi = tt?.trangThai == "loi"
        // Scanning means a send is in flight or the stored run reports dangChay at the current
        // time. This value decides which bottom buttons appear.
        val dangQuet = dangGui || (l?.dangChay(bayGio) == true)

        val loiHienTai = loiGui
        // A send error is drawn only when not sending. gui() clears loiGui before each new
        // attempt.
        if (loiHienTai != null && !dangGui) {
            than.addView(dong(loiHienTai, R.color.tre, 14.5f, 14).also {
                it.bieuTuongDau(R.drawable.ic_canh_bao, R.color.tre, 18)
                it.compoundDrawablePadding = dp(6)
            })
        }

        // The progress block shows while sending, or while a stored run's state is not "xong". An
        // errored run also lands here and shows its error text.
        if (dangGui || (l != null && !xong)) {
            // The offline banner needs all four conditions: not sending, tramTrucTuyen false,
            // state not "dang_quet" and no error.
            if (!dangGui && l?.tramTrucTuyen == false && tt?.trangThai != "dang_quet" && !loi) {
                than.addView(dong("Máy tính đang tắt — sẽ chạy khi máy mở", R.color.dang, 13.5f, 12).apply {
                    background = Ve.nen(activity, R.color.dang_nen, null, 8)
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                })
            }
            // While sending there may be no stored run, so the mode's dungBuoc() list is drawn.
            // Otherwise l is non-null here, because the enclosing condition requires l != null
            // when dangGui is false.
            val buoc = if (dangGui) (if (laVbDen)
                QuyTacKiemVbDen.dungBuoc() else QuyTacKiemVbDi.dungBuoc()) else l!!.buoc
            // Text priority runs: sending, then the moTaLoi error text, then the overdue message
            // when l.quaHan is true, then l.dongTienDo(). If that yields null, the vb_di progress
            // text built from buoc and the state is used.
            than.addView(dong(
                when {
                    dangGui -> "Đang gửi lệnh…"
                    loi -> QuyTacQuet.moTaLoi(tt?.ketQua)
                    l != null && l.quaHan(bayGio) -> "Chưa có kết quả sau 20 phút — kiểm tra máy tính rồi thử lại"
                    else -> l?.dongTienDo() ?: QuyTacKiemVbDi.dongTienDo(
                        buoc, tt?.trangThai, null,
                        if (laVbDen) "VB đến" else "VB đi",
                    )
                },
                if (loi) R.color.tre else R.color.muted, 13.5f, 12
            ))
            // Drawn only when not sending and not errored, and only when
            // DieuPhoiQuet.dongDungDuLieuTuBuoc returns a line for the run's steps.
            if (!dangGui && !loi) {
                DieuPhoiQuet.dongDungDuLieuTuBuoc(tt?.buoc)?.let { dongDung ->
                    than.addView(dong(dongDung, R.color.xong, 13.5f, 4).also {
                        it.bieuTuongDau(R.drawable.ic_dong_ho, R.color.xong, 16)
                        it.compoundDrawablePadding = dp(6)
                    })
                }
            }
            veBuoc(buoc)
        }

        // State "xong" requires tt, and so l, to be non-null, which makes l!! hold. The result
        // layout is chosen by laVbDen.
        if (xong) {
            if (laVbDen) veKetQuaDen(l!!) else veKetQua(l!!)
        } else if (l == null && !dangGui && loiGui == null) {
            than.addView(dong("Chưa kiểm tra lần nào.", R.color.muted, 14f, 12))
        }

        // Thao tác. Đang quét: chỉ còn nút "Đóng — vẫn chạy nền".
        than.addView(Ve.hang(activity).apply {
            setPadding(0, dp(18), 0, 0)
            // The check button is hidden while scanning. Its label becomes "Kiểm tra lại" once a
            // run or a send error exists.
            if (!dangQuet) addView(
                Ve.nut(activity, if (l == null && loiGui == null) "Kiểm tra" else "Kiểm tra lại",
                    true, icon, cao = 44) { gui() },
                Ve.lp(activity, 0, WRAP_CONTENT, 0, 0, 0, 8, 1f)
            )
            // The close button is always drawn. While scanning its label says the work continues
            // in the background, since dong() does not stop it.
            addView(
                Ve.nut(activity, if (dangQuet) "Đóng — vẫn chạy nền" else "Đóng",
                    false, cao = 44) { dong() },
                Ve.lp(activity, 0, WRAP_CONTENT, 0, 0, 0, 0, 1f)
            )
        })
    }

    /**
     * One row per step. TramTT.XONG, DANG and LOI each get their own icon, with DANG spinning. Any
     * other state gets a numbered circle styled as TramTT.CHO.
     */
    private fun veBuoc(ds: List<BuocKiem>) {
        than.addView(Ve.cot(activity).apply {
            background = Ve.nen(activity, R.color.nen_nhat, R.color.line, 12)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            for (b in ds) addView(Ve.hang(activity).apply {
                gravity = Gravity.TOP
                setPadding(0, dp(5), 0, dp(5))
                addView(when (b.tt) {
                    TramTT.XONG -> Ve.vongBuoc(activity, R.drawable.ic_xong, TramTT.XONG, 26)
                    TramTT.DANG -> Ve.vongBuoc(activity, R.drawable.ic_lam_moi, TramTT.DANG, 26)
                        .also { v ->
                            quay.add(ObjectAnimator.ofFloat(v, View.ROTATION, 0f, 360f).apply {
                                // One full turn every 1100 ms, repeated without end, so the
                                // animator has to be cancelled through quay.
                                duration = 1100; repeatCount = ValueAnimator.INFINITE
                                interpolator = LinearInterpolator(); start()
                            })
                        }
                    TramTT.LOI -> Ve.vongBuoc(activity, R.drawable.ic_canh_bao, TramTT.LOI, 26)
                    else -> Ve.vongSo(activity, b.stt, TramTT.CHO, 26)
                })
                addView(Ve.cot(activity).apply {
                    addView(Ve.chu(activity, b.ten, 14.5f,
                        when (b.tt) {
                            TramTT.XONG -> R.color.ink
                            TramTT.DANG -> R.color.nhan_chu
                            TramTT.LOI -> R.color.tre
                            else -> R.color.muted
                        },
                        if (b.tt == TramTT.DANG) Ve.Phong.THAN_DAM else Ve.Phong.THAN
                    ).apply { minHeight = dp(26); gravity = Gravity.CENTER_VERTICAL })
                    // The bar reads phanSo and phanTong with !!, so it relies on both being set
                    // whenever coPhan is true.
                    if (b.coPhan) {
                        addView(Ve.hang(activity).apply {
                            setPadding(0, dp(2), 0, 0)
                            addView(ThanhTienDo(activity).apply {
                                // phanSo is clamped into 0..phanTong. For example, 12 of 10 draws
                                // a full bar at 10, and -1 draws an empty one.
                                dat(b.phanSo!!.coerceIn(0, b.phanTong!!), b.phanTong!!)
                            }, Ve.lp(activity, 0, dp(6), 0, 0, 0, 0, 1f))
                            addView(
                                Ve.chu(activity, b.chuPhan, 12.5f, R.color.muted, Ve.Phong.SO),
                                Ve.lp(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8)
                            )
                        })
                    }
                }, Ve.lp(activity, 0, WRAP_CONTENT, 0, 0, 10, 0, 1f))
                // Rows in TramTT.CHO are drawn at half opacity. The content description spells out
                // the step number, name, state and, when present, the partial count.
                if (b.tt == TramTT.CHO) alpha = 0.5f
                contentDescription = "Bước ${b.stt}: ${b.ten}, ${Ve.moTa(b.tt)}" +
                    if (b.coPhan) ", ${b.chuPhan}" else ""
            })
        }, Ve.lp(activity, tren = 8))
    }

    /** Đầu khối kết quả hoàn tất — một dòng xác nhận trước mọi chi tiết bên dưới. */
    private fun dauKetQua() {
        // Fixed confirmation row that both veKetQua and veKetQuaDen add first.
        than.addView(Ve.hang(activity).apply {
            setPadding(0, dp(12), 0, 0)
            addView(Ve.vongBuoc(activity, R.drawable.ic_xong, TramTT.XONG, 22))
            addView(
                Ve.chu(activity, "Đã kiểm tra xong", 14.5f, R.color.xong,
                    Ve.Phong.THAN_DAM),
                Ve.lp(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8)
            )
        })
    }

    /**
     * Một dòng nhãn quét theo [DieuPhoiQuet.dongDieuPhoi]; có thể kèm nút "Quét lại ngay"
     * (vào iOffice lấy dữ liệu mới).
     */
    private fun veDieuPhoi(l: LuotKiem) {
        // Returns without drawing anything when dongDieuPhoi yields null for the run's timing
        // fields and today's date from TgVN.homNay().
        val d = DieuPhoiQuet.dongDieuPhoi(
            l.dungLai, l.tt?.capNhatLuc, l.luc, l.boQuaIoffice, l.duLieuTu,
            TgVN.homNay()
        ) ?: return
        // d.phu selects the secondary style: muted colour, 12.5 sp, 4 dp gap and a 14 dp icon.
        // Otherwise the line uses ink, 13.5 sp, 8 dp and 16 dp.
        than.addView(dong(d.chu,
            if (d.phu) R.color.muted else R.color.ink,
            if (d.phu) 12.5f else 13.5f, if (d.phu) 4 else 8
        ).also {
            it.bieuTuongDau(R.drawable.ic_dong_ho, R.color.muted, if (d.phu) 14 else 16)
            it.compoundDrawablePadding = dp(6)
        })
        // The re-scan button calls gui with quetLai true. Like any send, it does nothing while
        // dangGui is set.
        if (d.coNutQuetLai) than.addView(
            Ve.nut(activity, "Quét lại ngay", false, R.drawable.ic_lam_moi, cao = 40) {
                gui(quetLai = true)
            }.apply {
                contentDescription =
                    "Quét lại ngay: vào iOffice lấy dữ liệu mới, không dùng dữ liệu vừa quét"
            },
            Ve.lp(activity, WRAP_CONTENT, WRAP_CONTENT, 4)
        )
    }

    /**
     * Finished vb_di run: header, stats with the run time, optional canhBao and the scan line.
     * Then comes either an early single message or the khop, goiY and chuaKhop sections in that
     * order.
     */
    private fun veKetQua(l: LuotKiem) {
        val kq = l.ketQua
        dauKetQua()
        if (kq == null) {
            than.addView(dong("Máy tính chưa gửi kết quả chi tiết (máy chủ hoặc AWord bản cũ).",
                R.color.muted, 13.5f))
            veDieuPhoi(l)        // VẪN cho "Quét lại ngay" dù không có chi tiết
            return
        }
        than.addView(dong(
            QuyTacKiemVbDi.dongSoLieu(kq) + " · " + TgVN.gioNgay(l.luc),
            R.color.muted, 12.5f, 2
        ))
        if (kq.canhBao.isNotBlank()) than.addView(dong(kq.canhBao, R.color.dang, 13f, 6))
        veDieuPhoi(l)

        // Single task with empty khop and goiY: one line built from the first chuaKhop entry's
        // vbGiao, or soVbGiao when that is blank or absent, and nothing more.
        if (maViec != null && kq.khop.isEmpty() && kq.goiY.isEmpty()) {
            than.addView(dong(QuyTacKiemVbDi.dongChuaThay(
                kq.chuaKhop.firstOrNull()?.vbGiao?.takeIf { it.isNotBlank() } ?: soVbGiao, kq
            ), R.color.ink, 15f, 14))
            return
        }
        // All-task mode with kq.trong set gets a single line and stops.
        if (maViec == null && kq.trong) {
            than.addView(dong("Không có việc đang mở nào có văn bản giao cần khớp.",
                R.color.ink, 15f, 14))
            return
        }
        if (kq.khop.isNotEmpty()) {
            // Each khop entry shows its task row, the match detail in the numeric font at 12.5 sp,
            // and how it matched via cachChu, with a suffix when k.moi is set.
            than.addView(tieuDe("Đã khớp → Xong", R.drawable.ic_xong, R.color.xong, kq.khop.size))
            for (k in kq.khop) {
                than.addView(dauViec(k.ma, k.ten))
                than.addView(dong(QuyTacKiemVbDi.dongKhop(k), R.color.ink, 13.5f, 0).also {
                    it.typeface = Ve.phong(activity, Ve.Phong.SO)
                    it.textSize = 12.5f
                })
                than.addView(dong(
                    "Khớp theo " + QuyTacKiemVbDi.cachChu(k.cach) +
                        (if (k.moi) " · vừa chuyển Xong" else ""),
                    R.color.muted, 12.5f, 1
                ))
            }
        }
        if (kq.goiY.isNotEmpty()) {
            // Each suggestion goes through veGoiY, which checks the run's recorded answers before
            // offering buttons.
            than.addView(tieuDe("Cần anh xác nhận", R.drawable.ic_canh_bao, R.color.nhan_chu, kq.goiY.size))
            for (g in kq.goiY) veGoiY(l, g)
        }
        // In all-task mode chuaKhop is listed, capped at 30 rows. For example, 45 entries draw 30
        // rows plus "… và 15 việc nữa".
        if (kq.chuaKhop.isNotEmpty() && maViec == null) {
            than.addView(tieuDe("Chưa thấy VB đi", R.drawable.ic_dong_ho, R.color.muted, kq.chuaKhop.size))
            for (c in kq.chuaKhop.take(30)) {
                than.addView(dauViec(c.ma, c.ten))
                if (c.vbGiao.isNotBlank()) than.addView(dong("VB giao " + c.vbGiao, R.color.muted, 12.5f, 0))
            }
            if (kq.chuaKhop.size > 30)
                than.addView(dong("… và ${kq.chuaKhop.size - 30} việc nữa", R.color.muted, 12.5f))
        } else if (kq.chuaKhop.isNotEmpty() && maViec != null) {
            // For a single task only one summary line is drawn, from the first entry's vbGiao with
            // soVbGiao as the fallback.
            val vb = kq.chuaKhop.first().vbGiao.takeIf { it.isNotBlank() } ?: soVbGiao
            than.addView(dong(QuyTacKiemVbDi.dongChuaThay(vb, kq), R.color.muted, 13f, 12))
        }
    }

    /** Một gợi ý + nút đáp: “Đúng, đã trả lời” / “Không phải”, hoặc “Đã xong”. */
    private fun veGoiY(l: LuotKiem, g: GoiYKiem) {
        // Answers are looked up by khoaGoiY(g.ma, y.so), the same key that traLoiNen writes. The
        // answered state appears only when ve() next runs and reads it from kho.luot.
        val y = g.goiY
        than.addView(dauViec(g.ma, g.ten))
        if (g.vbGiao.isNotBlank()) than.addView(dong("VB giao " + g.vbGiao, R.color.muted, 12.5f, 0))
        than.addView(dong(QuyTacKiemVbDi.dongGoiY(y), R.color.ink, 14f, 2).also {
            it.setTypeface(it.typeface, Typeface.BOLD)
        })
        if (y.ty.isNotBlank()) than.addView(dong(y.ty, R.color.ink, 13.5f, 1).also { it.maxLines = 3 })
        than.addView(dong(QuyTacKiemVbDi.lyDo(y), R.color.muted, 12.5f, 2))

        val khoa = QuyTacKiemVbDi.khoaGoiY(g.ma, y.so)
        val daTraLoi = l.traLoi[khoa]
        // Recorded "dung" or "xong" shows a confirmation in the done colour. Any other recorded
        // value shows the muted line.
        if (daTraLoi != null) {
            than.addView(dong(
                when (daTraLoi) {
                    "dung" -> "✓ Đã ghi: đúng, đã trả lời — việc chuyển Xong"
                    "xong" -> "✓ Đã đánh dấu xong"
                    else -> "Đã bỏ gợi ý này"
                },
                if (daTraLoi == "khong") R.color.muted else R.color.xong, 13f, 6
            ))
            return
        }
        than.addView(Ve.hang(activity).apply {
            setPadding(0, dp(8), 0, dp(4))
            // Only "Đã xong" is offered when the suggestion has laDaXuLy set or a blank so.
            // thaoTacTraLoi returns null for "dung" and "khong" with a blank so, so those taps
            // would do nothing.
            if (y.laDaXuLy || y.so.isBlank()) {
                // Đã xử lý hoặc chưa có số → chỉ đánh dấu xong.
                addView(Ve.nut(activity, "Đã xong", true, R.drawable.ic_xong, cao = 44) {
                    traLoi(l, g, "xong")
                }, Ve.lp(activity, WRAP_CONTENT, WRAP_CONTENT))
            } else {
                addView(Ve.nut(activity, "Đúng, đã trả lời", true, R.drawable.ic_xong, cao = 44) {
                    traLoi(l, g, "dung")
                }, Ve.lp(activity, 0, WRAP_CONTENT, 0, 0, 0, 0, 1.3f))
                addView(Ve.nut(activity, "Không phải", false, cao = 44) {
                    traLoi(l, g, "khong")
                }, Ve.lp(activity, 0, WRAP_CONTENT, 0, 0, 8, 0, 1f))
            }
        })
    }

    private fun traLoi(l: LuotKiem, g: GoiYKiem, kieu: String) {
        // thaoTacTraLoi maps the answer to an operation. "dung" and "khong" need a non-blank
        // g.goiY.so and produce gan_vb_di or bac_goi_y_vb_di with it as content. "xong" always
        // produces xong_viec, and any other kind produces null. On null, nothing is queued,
        // recorded or toasted.
        val tac = thaoTacTraLoi(g.ma, g.goiY, kieu) ?: return
        val app = activity.applicationContext
        // The launch runs in the activity's scope, independent of the dialog. The toast below
        // appears at once, before the background write has run.
        activity.lifecycleScope.launch { traLoiNen(app, tac, kho, l, g, kieu) }
        Toast.makeText(
            activity,
            when (kieu) {
                "dung" -> "Đã ghi ${g.goiY.so} trả lời việc ${g.ma}"
                "xong" -> "Đã đánh dấu xong ${g.ma}"
                else -> "Đã bỏ gợi ý"
            },
            Toast.LENGTH_SHORT
        ).show()
    }

    // ==================== Phía ĐẾN: đối soát VB chờ xử lý chính ====================

    private fun veKetQuaDen(l: LuotKiem) {
        // Finished vb_den run: the same header, stats and scan lines as veKetQua. Then either one
        // message when kq.trong is set, or the daXuLyConMo, giaoLai, hanDoi and chuaGanViec
        // sections, each only when non-empty.
        val kq = l.ketQuaDen
        dauKetQua()
        if (kq == null) {
            than.addView(dong("Máy tính chưa gửi kết quả chi tiết (máy chủ hoặc AWord bản cũ).",
                R.color.muted, 13.5f))
            veDieuPhoi(l)        // VẪN cho "Quét lại ngay" dù không có chi tiết
            return
        }
        than.addView(dong(
            QuyTacKiemVbDen.dongSoLieu(kq) + " · " + TgVN.gioNgay(l.luc),
            R.color.muted, 12.5f, 2
        ))
        if (kq.canhBao.isNotBlank()) than.addView(dong(kq.canhBao, R.color.dang, 13f, 6))
        veDieuPhoi(l)

        // The wording depends on whether a task is selected, and whether soVbGiao is non-blank.
        if (kq.trong) {
            than.addView(dong(
                if (maViec != null)
                    "Không thấy thay đổi trên iOffice với văn bản giao" +
                        (if (soVbGiao.isNotBlank()) " $soVbGiao" else "") + "."
                else
                    "Không có việc nào cần cập nhật, không có VB XLC nào chưa gắn việc.",
                R.color.ink, 15f, 14
            ))
            return
        }

        // 1) Đã xử lý trên iOffice mà việc còn mở → anh xác nhận là xong.
        if (kq.daXuLyConMo.isNotEmpty()) {
            than.addView(tieuDe("Đã xử lý trên iOffice — việc còn mở",
                R.drawable.ic_xong, R.color.nhan_chu, kq.daXuLyConMo.size))
            for (d in kq.daXuLyConMo) {
                than.addView(dauViec(d.ma, d.ten))
                than.addView(dong(QuyTacKiemVbDen.dongDaXuLy(d), R.color.muted, 12.5f, 0))
                // The button is replaced by a confirmation once any answer is recorded under
                // khoaXong(d.ma), the key that xongViecNen writes.
                if (l.traLoi[QuyTacKiemVbDen.khoaXong(d.ma)] != null)
                    than.addView(dong("✓ Đã đánh dấu xong", R.color.xong, 13f, 6))
                else than.addView(
                    Ve.nut(activity, "Đã xong", true, R.drawable.ic_xong, cao = 44) {
                        xongViec(l, d)
                    }.apply { contentDescription = "Đánh dấu việc ${d.ma} đã xong" },
                    Ve.lp(activity, WRAP_CONTENT, WRAP_CONTENT, 6)
                )
            }
        }

        // 2) Giao lại — chỉ hiển thị, không có thao tác.
        if (kq.giaoLai.isNotEmpty()) {
            than.addView(tieuDe("Giao lại", R.drawable.ic_nguoi, R.color.muted, kq.giaoLai.size))
            for (gl in kq.giaoLai) {
                than.addView(dauViec(gl.ma, gl.ten))
                if (gl.vbGiao.isNotBlank())
                    than.addView(dong("VB giao " + gl.vbGiao, R.color.muted, 12.5f, 0))
                than.addView(dong(QuyTacKiemVbDen.dongGiaoLai(gl), R.color.ink, 13.5f, 1))
            }
        }

        // 3) Hạn đổi trên iOffice — chỉ hiển thị.
        if (kq.hanDoi.isNotEmpty()) {
            than.addView(tieuDe("Hạn đổi trên iOffice", R.drawable.ic_sap_han, R.color.dang, kq.hanDoi.size))
            for (hd in kq.hanDoi) {
                than.addView(dauViec(hd.ma, hd.ten))
                if (hd.vbGiao.isNotBlank())
                    than.addView(dong("VB giao " + hd.vbGiao, R.color.muted, 12.5f, 0))
                than.addView(dong(QuyTacKiemVbDen.dongHanDoi(hd), R.color.ink, 13.5f, 1))
            }
        }

        // 4) VB XLC chưa gắn việc → mời tạo việc.
        if (kq.chuaGanViec.isNotEmpty()) {
            than.addView(tieuDe("VB XLC chưa gắn việc", R.drawable.ic_tai_lieu,
                R.color.nhan_chu, kq.chuaGanViec.size))
            // Số đang xếp hàng tạo việc thì không cho tạo trùng.
            val vbDangXep = KhoThaoTac.vbDangXep(activity)
                .map(QuyTacKiemVbDi::chuanSo).toSet()
            for (m in kq.chuaGanViec) {
                than.addView(dong(m.so, R.color.ink, 14f, 10).also {
                    it.typeface = Ve.phong(activity, Ve.Phong.SO)
                })
                if (m.ty.isNotBlank()) than.addView(dong(m.ty, R.color.ink, 13.5f, 1).also {
                    it.maxLines = 3
                })
                // The extra line is skipped when dongChuaGan returns a blank string.
                QuyTacKiemVbDen.dongChuaGan(m).takeUnless { it.isBlank() }
                    ?.let { than.addView(dong(it, R.color.muted, 12.5f, 1)) }
                // A document shows as created when an answer exists under khoaTao(m.so), or when
                // its number, normalised by chuanSo on both sides, is among those returned by
                // KhoThaoTac.vbDangXep. In either case no "Tạo việc" button is drawn.
                if (l.traLoi[QuyTacKiemVbDen.khoaTao(m.so)] != null
                    || QuyTacKiemVbDi.chuanSo(m.so) in vbDangXep
                ) {
                    than.addView(dong(
                        "✓ Đã tạo việc — hiện trên Hôm nay / Tuần", R.color.xong, 13f, 6
                    ))
                } else {
                    than.addView(
                        Ve.nut(activity, "Tạo việc", true, R.drawable.ic_them, cao = 44) {
                            hoiTaoViec(l, m)
                        }.apply { contentDescription = "Tạo việc từ văn bản ${m.so}" },
                        Ve.lp(activity, WRAP_CONTENT, WRAP_CONTENT, 6)
                    )
                }
            }
        }
    }

    // Coroutine trả lời.
    private suspend fun traLoiNen(app: Context, t: ThaoTac, kho: KhoKiemIOffice, l: LuotKiem, x: GoiYKiem, kieu: String) {
        // First the operation is queued with DongBoOpWorker.xep, then the answer is recorded under
        // khoaGoiY(x.ma, x.goiY.so), both on IO. TinHieu.bao runs afterwards, back on the
        // launching dispatcher.
        withContext(Dispatchers.IO) {
            DongBoOpWorker.xep(app, t)
            kho.ghiTraLoi(app, l.idQuet, QuyTacKiemVbDi.khoaGoiY(x.ma, x.goiY.so), kieu)
        }
        TinHieu.bao()
    }

    /** Đã xử lý + việc còn mở → đánh dấu Xong (anh xác nhận). */
    private fun xongViec(l: LuotKiem, d: DaXuLyConMo) {
        // Same pattern as traLoi: the background work runs in the activity's scope, and the toast
        // is shown without waiting for it.
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            xongViecNen(app, d, kho, l)
        }
        Toast.makeText(activity, "Đã đánh dấu xong ${d.ma}", Toast.LENGTH_SHORT).show()
    }

    // Coroutine xong việc.
    private suspend fun xongViecNen(app: Context, x: DaXuLyConMo, kho: KhoKiemIOffice, l: LuotKiem) {
        withContext(Dispatchers.IO) {
            // Queues the operation from thaoTacXong(x.ma), then records "xong" under khoaXong,
            // which veKetQuaDen checks to hide the button.
            DongBoOpWorker.xep(app, QuyTacKiemVbDen.thaoTacXong(x.ma))
            kho.ghiTraLoi(app, l.idQuet, QuyTacKiemVbDen.khoaXong(x.ma), "xong")
        }
        TinHieu.bao()
    }

    /** Mời tạo việc, cho anh sửa tên trước (tên đoán sẵn chỉ là gợi ý). */
    private fun hoiTaoViec(l: LuotKiem, m: VbChuaGanViec) {
        // The name field starts with tenMacDinh(m), with the cursor at the end, and shows 2 to 5
        // lines.
        val o = EditText(activity).apply {
            setText(QuyTacKiemVbDen.tenMacDinh(m)); setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2; maxLines = 5; textSize = 15f
            background = ContextCompat.getDrawable(activity, R.drawable.field_fill)
            setPadding(dp(12), dp(9), dp(12), dp(9))
            contentDescription = "Tên việc"
        }
        val bao = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), 0)
            // Context line with the document number, plus " · hạn" and the date only when
            // ngayVn(m.han) is non-null.
            addView(
                Ve.chu(activity, "VB giao ${m.so}" +
                    (QuyTacKiemVbDen.ngayVn(m.han)?.let { " · hạn $it" } ?: ""),
                    13f, R.color.muted), Ve.lp(activity, duoi = 6))
            addView(o)
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("Tạo việc từ văn bản")
            .setView(bao)
            .setPositiveButton("Tạo việc") { _, _ ->
                val ten = o.text.toString().trim()
                // The entered name is trimmed, the work is launched in the activity's scope, and
                // the toast does not wait for it. The negative button only closes the dialog.
                val app = activity.applicationContext
                activity.lifecycleScope.launch { hoiTaoViecNen(m, app, ten, kho, l) }
                Toast.makeText(activity, "Đã tạo việc từ ${m.so}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.thoi, null)
            .show()
    }

    // Coroutine tạo việc.
    private suspend fun hoiTaoViecNen(v: VbChuaGanViec, app: Context, ten: String, kho: KhoKiemIOffice, l: LuotKiem) {
        withContext(Dispatchers.IO) {
            // Queues the create operation, then records "tao" under khoaTao(v.so). That record
            // makes veKetQuaDen show the created line for this number.
            DongBoOpWorker.xep(app, QuyTacKiemVbDen.thaoTacTaoViec(v, ten))
            kho.ghiTraLoi(app, l.idQuet, QuyTacKiemVbDen.khoaTao(v.so), "tao")
        }
        // Logged after the IO block finishes and before the signal.
        NhatKy.i("vb-den", "tạo việc từ VB ${v.so}")
        TinHieu.bao()
    }

    private fun moViec(ma: String) {
        val open = activity as? ViecActivity
        // When the host is a ViecActivity and the tapped code equals this dialog's maViec, the
        // dialog just closes. Every other tap starts ViecActivity with the extra "ma_viec".
        if (open != null && ma == maViec) {
            dong()
            return
        }
        activity.startActivity(Intent(activity, ViecActivity::class.java).putExtra("ma_viec", ma))
    }

    /**
     * Entry points that all create dialogs through moi, plus the shared slot dangMo.
     */
    companion object {
        /**
         * Bắt đầu một lượt kiểm (theo [cheDo]) rồi mở hộp.
         * [quetLai] = bấm "Quét lại ngay" (vào iOffice lấy dữ liệu mới).
         */
        fun batDau(a: AppCompatActivity, maViec: String?, soVbGiao: String = "",
                   cheDo: String = "vb_di", quetLai: Boolean = false) {
            // When CaiDat.daCauHinh is false, only a toast appears; no dialog is built and nothing
            // is sent.
            if (!CaiDat.daCauHinh(a)) {
                Toast.makeText(a, R.string.chua_ghep_may, Toast.LENGTH_LONG).show(); return
            }
            // The dialog is shown first and then the send starts, so the sending state is drawn in
            // the fresh body.
            moi(a, maViec, soVbGiao, cheDo).gui(quetLai)
        }

        /** Đối soát VB đến XLC: đã xử lý, giao lại, đổi hạn và VB chưa gắn việc. */
        fun batDauVbDen(a: AppCompatActivity, maViec: String?, soVbGiao: String = "") =
            batDau(a, maViec, soVbGiao, "vb_den")

        /** Mở xem kết quả và trạng thái lượt kiểm, không gửi lệnh mới. */
        fun xem(a: AppCompatActivity, maViec: String?, soVbGiao: String = "",
                cheDo: String = "vb_di") {
            // Builds and shows the dialog without calling gui, so it displays whatever run the
            // store already holds.
            moi(a, maViec, soVbGiao, cheDo)
        }

        /**
         * Mở thẳng lượt chưa xem đầu tiên trong mọi kho rồi ghi "đã xem". Chỉ chạy khi app đang
         * mở và chưa có hộp nào đang mở.
         */
        fun moNeuChuaXem(a: AppCompatActivity, maViec: String? = null, soVbGiao: String = "") {
            // Does nothing while any dialog is current or when UngDung.appDangMo() is false.
            if (dangMo != null || !UngDung.appDangMo()) return
            // Stores are tried in TAT_CA_KHO order, and the first with an unseen run wins. That
            // run is marked seen before opening and is shown for its own task, in that store's
            // mode.
            for (kho in KhoKiemIOffice.TAT_CA_KHO) {
                val l = kho.chuaXem(a, maViec) ?: continue
                kho.daXem(a, l.idQuet)
                // Việc khác thì bỏ số VB giao.
                moi(a, l.maViec, if (l.maViec == maViec) soVbGiao else "", kho.cheDo)
                return
            }
        }

        /** Hộp đang mở — để mở tiếp thì đóng hộp cũ (cùng lúc chỉ xem một lượt). */
        @Volatile private var dangMo: HopKiemVbDi? = null

        /**
         * The current dialog is closed, and maViec is trimmed with blank turned into null. For
         * example, "  " gives all-task mode and " V1 " gives "V1". The new instance then becomes
         * dangMo and hien shows it.
         */
        private fun moi(a: AppCompatActivity, maViec: String?,
                        soVbGiao: String, cheDo: String): HopKiemVbDi {
            dangMo?.dong()
            return HopKiemVbDi(a, maViec?.trim().takeUnless { it.isNullOrBlank() }, soVbGiao, cheDo)
                .also { dangMo = it; it.hien() }
        }
    }
}
