package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Màn hỏi đáp với thư ký: thẻ phạm vi · hàng gợi ý · các lượt hỏi / trả lời (phiếu chờ
 * kèm bộ đếm, phiếu lỗi có nút hỏi lại) · trích dẫn mở được · nút đề xuất thao tác.
 */
class HoiDapActivity : AppCompatActivity() {

    internal lateinit var h: KhoHoiDap.HoiThoai
    private var ten: String? = null
    private lateinit var dsLuot: LinearLayout
    private lateinit var cuon: ScrollView
    private lateinit var edHoi: EditText
    private lateinit var tvPhamVi: TextView
    private val chinhTa = ChinhTa(this)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Starts at -1 so the first ve() always sees a changed count and scrolls to the bottom.
     * onNewIntent resets it for the same reason.
     */
    private var soLuotDaVe = -1
    /** idYeuCau → nhãn bộ đếm trên phiếu chờ, để nhịp cập nhật số giây. */
    private val nhanCho = HashMap<String, TextView>()
    /** Khoá đọc → nút Nghe, để trả nhãn khi đọc xong. */
    private val nutNghe = HashMap<String, TextView>()

    /** Nhịp cập nhật bộ đếm chờ mỗi giây — chỉ chạy khi còn phiếu đang chờ. */
    private val nhip = object : Runnable {
        override fun run() {
            // A posted tick may still run after finish(), so it exits instead of touching views.
            if (isFinishing || isDestroyed) return
            val bayGio = System.currentTimeMillis()
            for (luot in h.luot) {
                if (luot.trangThai != "dang_gui") continue
                // Whole seconds, truncated. Example: a request sent 65,400 ms ago shows 65.
                nhanCho[luot.idYeuCau]?.text = "Thư ký đang trả lời… ${(bayGio - luot.luc) / 1000} giây"
            }
            // Reschedules only while some turn is still waiting, so the tick stops by itself. ve()
            // restarts it when a new pending turn appears.
            if (KhoHoiDap.dangCho(h)) main.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // h is lateinit, so it must be chosen before any view work or listener touches it.
        if (!chonHoiThoai(intent)) { finish(); return }
        setContentView(R.layout.activity_hoi_dap)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))

        dsLuot = findViewById(R.id.dsLuot)
        cuon = findViewById(R.id.cuon)
        edHoi = findViewById(R.id.edHoi)
        tvPhamVi = findViewById(R.id.tvPhamVi)

        findViewById<View>(R.id.btnQuayLai).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCuocMoi).setOnClickListener { hoiCuocMoi() }
        findViewById<View>(R.id.btnGui).setOnClickListener { gui() }
        findViewById<View>(R.id.btnMic).setOnClickListener {
            chinhTa.nghe("Nói câu hỏi") { chu -> if (chu.isNotBlank()) KhoHoiDap.hoi(this, h, chu, true) }
        }
        edHoi.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { gui(); true } else false
        }

        lifecycleScope.launch {
            // Sync runs only while the screen is at least STARTED. It is cancelled on stop and
            // restarted on start.
            repeatOnLifecycle(Lifecycle.State.STARTED) { theoDoiThayDoi() }
        }
        KhoHoiDap.taiGoiY(this, h)
        ve()
    }

    /** Vẽ lại khi hội thoại đang mở có thay đổi. */
    private suspend fun theoDoiThayDoi() {
        // Changes to other conversations are ignored, and h.khoa is read afresh on each emission.
        KhoHoiDap.thayDoi.collect { khoa ->
            if (khoa == h.khoa) ve()
        }
    }

    /** Intent mới khi màn đang mở: chuyển sang hội thoại trong intent rồi vẽ lại. */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        if (!chonHoiThoai(i)) return
        // Kept as the screen's intent, so a recreate (rotation) reopens this conversation.
        setIntent(i)
        // A new conversation must scroll to the bottom on its first draw.
        soLuotDaVe = -1
        KhoHoiDap.taiGoiY(this, h)
        KhoHoiDap.taiLai(this, h)
        ve()
    }

    /** Nạp hội thoại theo intent (id ưu tiên hơn phạm vi nhúng) · false khi intent không hợp lệ. */
    private fun chonHoiThoai(i: Intent): Boolean {
        // A valid id wins over an embedded scope. An id that fails validation is dropped, and the
        // scope is used instead.
        val id = i.getStringExtra(EXTRA_HOI_THOAI)?.trim()
            ?.takeIf { QuyTacHoiDap.idHoiThoaiHopLe(it) }
        val pham = i.getStringExtra(EXTRA_PHAM_VI)?.let {
            // Malformed JSON counts as no scope, so an intent with neither a valid id nor a valid
            // scope is rejected.
            try { PhamViHoi.tuJson(JSONObject(it)) } catch (_: Exception) { null }
        }
        // On rejection h is left unassigned or unchanged. onCreate finishes, and onNewIntent keeps
        // showing the current conversation.
        h = when {
            id != null -> KhoHoiDap.layTheoId(this, id)
            pham != null && pham.hopLe -> KhoHoiDap.lay(this, pham)
            else -> return false
        }
        ten = i.getStringExtra(EXTRA_TEN)
        return true
    }

    override fun onRestart() {
        super.onRestart()
        // Changes signalled while the screen was stopped were not collected, so redraw them.
        ve()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume picks up replies that arrived while the screen was away.
        KhoHoiDap.taiLai(this, h)
    }

    override fun onPause() {
        super.onPause()
        // Stops dictation so it does not keep listening while the screen is not in front.
        chinhTa.ketThuc()
    }

    override fun onDestroy() {
        // Removes any pending tick so none stays queued on the main looper after destroy.
        main.removeCallbacks(nhip)
        super.onDestroy()
    }

    private fun gui() {
        val cauHoi = edHoi.text.toString().trim()
        if (cauHoi.isBlank()) return
        if (!CaiDat.daCauHinh(this)) {
            Toast.makeText(this, R.string.chua_ghep_may, Toast.LENGTH_LONG).show()
            return
        }
        edHoi.setText("")
        (getSystemService(InputMethodManager::class.java))
            ?.hideSoftInputFromWindow(edHoi.windowToken, 0)
        KhoHoiDap.hoi(this, h, cauHoi)
    }

    /** Cuộc mới: hỏi xác nhận khi đã có lượt không còn đang gửi. */
    private fun hoiCuocMoi() {
        // Confirmation is asked only when some turn is no longer in "dang_gui". An empty or
        // all-pending conversation is cleared at once.
        if (h.luot.any { it.trangThai != "dang_gui" }) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Bắt đầu cuộc mới?")
                .setMessage("Xoá các câu hỏi – trả lời của cuộc này (trên điện thoại, web và máy tính).")
                .setPositiveButton("Cuộc mới") { _, _ -> KhoHoiDap.cuocMoi(this, h) }
                .setNegativeButton("Thôi", null)
                .show()
            return
        }
        KhoHoiDap.cuocMoi(this, h)
    }

    // ---- dựng giao diện ----

    private fun dp(v: Int) = GiaoDien.dp(this, v)
    private fun mau(id: Int) = ContextCompat.getColor(this, id)

    internal fun ve() {
        if (isFinishing || isDestroyed) return
        tvPhamVi.text = h.phamVi.moTa(ten)
        veGoiY()

        dsLuot.removeAllViews()
        // The views are rebuilt below. Old labels and buttons must not stay reachable by the tick
        // or by the end-of-reading callback.
        nhanCho.clear()
        nutNghe.clear()
        if (h.luot.isEmpty()) {
            dsLuot.addView(
                Ve.chu(
                    this,
                    if (h.phamVi.loai == "viec")
                        "Hỏi thư ký về việc này — chạm một câu gợi ý bên dưới hoặc gõ / nói câu hỏi."
                    else
                        "Hỏi thư ký về công việc, văn bản, hạn — chạm một câu gợi ý bên dưới hoặc gõ / nói câu hỏi.",
                    14f, R.color.muted
                ),
                Ve.lp(this, tren = 16)
            )
        }
        h.luot.forEach { veLuot(it) }

        if (KhoHoiDap.dangCho(h)) {
            // Removing before posting keeps a single tick chain. Without it, each redraw while
            // waiting would add another chain and the counter would update several times a second.
            main.removeCallbacks(nhip)
            main.post(nhip)
        }

        // Chỉ cuộn xuống khi số lượt đổi hoặc lượt cuối không còn đang gửi.
        val moi = h.luot.size != soLuotDaVe ||
            h.luot.lastOrNull()?.trangThai != "dang_gui"
        if (moi) {
            soLuotDaVe = h.luot.size
            // Posted so the scroll happens after the new children are laid out.
            cuon.post { cuon.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * Hàng gợi ý bấm được: chạm hỏi liền (chỉ khi đã ghép máy), giữ đổ vào ô gõ để
     * sửa rồi gửi. Ẩn hàng khi rỗng.
     */
    private fun veGoiY() {
        val hang = findViewById<LinearLayout>(R.id.hangGoiY)
        hang.removeAllViews()
        val cuonGoiY = findViewById<HorizontalScrollView>(R.id.cuonGoiY)
        cuonGoiY.visibility = if (h.goiY.isEmpty()) View.GONE else View.VISIBLE
        h.goiY.forEachIndexed { i, cau ->
            val vien = TextView(this, null, 0, R.style.NutDong).apply {
                text = cau
                maxLines = 1
                textSize = 13.5f
                setOnClickListener {
                    // Without pairing, a tap does nothing; a long press still fills the input box.
                    if (CaiDat.daCauHinh(this@HoiDapActivity)) KhoHoiDap.hoi(this@HoiDapActivity, h, cau)
                }
                setOnLongClickListener {
                    edHoi.setText(cau)
                    edHoi.setSelection(edHoi.text.length)
                    edHoi.requestFocus()
                    true
                }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = if (i == 0) 0 else dp(8) }
            hang.addView(vien, lp)
        }
    }

    private fun veLuot(l: LuotHoi) {
        val ctx = this

        // Câu hỏi của bạn — căn phải.
        val hang = LinearLayout(ctx).apply {
            gravity = Gravity.END
            setPadding(dp(48), dp(12), 0, 0)
        }
        hang.addView(TextView(ctx).apply {
            text = l.cauHoi
            textSize = 15f
            setTextColor(mau(R.color.ink))
            setTextIsSelectable(true)
            background = ContextCompat.getDrawable(ctx, R.drawable.bong_hoi)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        })
        dsLuot.addView(hang, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Khung một câu trả lời: nhãn THƯ KÝ · bản trả lời · trích dẫn · đề xuất.
        val khung = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.card_group)
            setPadding(dp(14), dp(10), dp(10), dp(12))
        }
        val lpKhung = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8); marginEnd = dp(24) }
        dsLuot.addView(khung, lpKhung)

        when (l.trangThai) {
            "dang_gui" -> {
                val dong = Ve.hang(ctx)
                dong.addView(ProgressBar(ctx).apply { isIndeterminate = true },
                    LinearLayout.LayoutParams(dp(20), dp(20)))
                val nhanGio = Ve.chu(
                    ctx, "Thư ký đang trả lời… ${(System.currentTimeMillis() - l.luc) / 1000} giây",
                    14f, R.color.muted
                )
                // Registering the label lets the tick update its seconds without a full redraw.
                nhanCho[l.idYeuCau] = nhanGio
                dong.addView(nhanGio,
                    Ve.lp(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 10, nang = 1f))
                khung.addView(dong)
                khung.addView(Ve.chu(
                    ctx, "AI chạy trên máy tính nên có thể mất 1–2 phút — rời màn này vẫn nhận được trả lời.",
                    12f, R.color.faint
                ), Ve.lp(ctx, tren = 4))
            }
            "loi" -> {
                khung.addView(Ve.chu(
                    ctx, l.loi.ifBlank { "Thư ký chưa trả lời được." }, 14f, R.color.red
                ))
                // A turn with no request id was never accepted, so it is asked again as new.
                // Otherwise it is resent, and nenGuiLaiCungMa decides whether to reuse the same
                // id.
                khung.addView(nutNho(if (l.idYeuCau.isBlank()) "Hỏi lại" else "Gửi lại") {
                    if (l.idYeuCau.isBlank()) KhoHoiDap.hoi(this, h, l.cauHoi)
                    else KhoHoiDap.guiLai(this, h, l, KhoHoiDap.nenGuiLaiCungMa(l))
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(8) })
            }
            "cho" -> {
                val dong = Ve.hang(ctx)
                dong.addView(Ve.bieuTuong(ctx, R.drawable.ic_ngoai_tuyen, R.color.dang, 18))
                dong.addView(Ve.chu(
                    ctx, "Máy tính đang tắt — trả lời sẽ gửi về khi máy tính bật", 14f, R.color.dang
                ), Ve.lp(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8, nang = 1f))
                khung.addView(dong)
                khung.addView(nutNho("Xem lại") { KhoHoiDap.taiLai(this, h) },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(8) })
            }
            else -> veTraLoi(khung, l)
        }
    }

    private fun veTraLoi(khung: LinearLayout, l: LuotHoi) {
        val ctx = this
        // Hàng đầu: nhãn THƯ KÝ (+ mẫu máy) · nút Nghe / Chia sẻ góc phải.
        val hang = Ve.hang(ctx)
        hang.addView(TextView(ctx).apply {
            text = "THƯ KÝ" + if (l.model.isNotBlank()) " · ${l.model}" else ""
            textSize = 11f
            setTextColor(mau(R.color.nhan_chu))
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.06f
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Nghe — nhãn + contentDescription đổi theo trạng thái đọc.
        val idNghe = "hd-" + (l.cauHoi + l.traLoi).hashCode()
        // The initial label reflects whether this answer is already being read, so a redraw during
        // playback shows "Dừng".
        val btnNghe = nutNho("Nghe") { }.also { veNghe(it, DocTo.dangDocCau(idNghe)) }
        btnNghe.setOnClickListener {
            if (DocTo.dangDocCau(idNghe)) DocTo.dung() else {
                veNghe(btnNghe, true)
                DocTo.docTheoDoi(this, l.traLoi, idNghe) {
                    // Looks the button up through the map instead of capturing btnNghe. After ve()
                    // rebuilds the views, the label reset lands on the current button. If the key
                    // is no longer in the map, nothing changes.
                    nutNghe[idNghe]?.let { n ->
                        n.text = "Nghe"
                        n.contentDescription = "Nghe câu trả lời"
                    }
                }
            }
        }
        nutNghe[idNghe] = btnNghe
        hang.addView(btnNghe)
        hang.addView(nutNho("Chia sẻ") {
            ChiaSe.chiaSe(
                this, "Hỏi: ${l.cauHoi}\n\nThư ký AWord trả lời:\n${l.traLoi}", "Chia sẻ câu trả lời qua…"
            )
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dp(6) })
        khung.addView(hang)

        // Bản trả lời — chọn được.
        khung.addView(TextView(ctx).apply {
            text = l.traLoi
            textSize = 15f
            setTextColor(mau(R.color.ink))
            setTextIsSelectable(true)
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(4), 0, 0)
        })

        // Trích dẫn: nhãn bấm được (khi mở được) mở màn gốc.
        if (l.trichDan.isNotEmpty()) {
            val cuonTrich = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
            val hangTrich = Ve.hang(ctx).apply { setPadding(0, dp(8), 0, 0) }
            l.trichDan.forEachIndexed { i, t ->
                hangTrich.addView(TextView(ctx).apply {
                    text = t.nhan
                    textSize = 12.5f
                    maxLines = 1
                    setTextColor(mau(R.color.nhan_chu))
                    typeface = Ve.phong(ctx, Ve.Phong.NHAN)
                    background = ContextCompat.getDrawable(ctx, R.drawable.pill_outline)
                    gravity = Gravity.CENTER
                    minHeight = dp(36)
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                    contentDescription = when (t.loai) {
                        "vb" -> "Mở văn bản ${t.nhan}"
                        "viec" -> "Mở việc ${t.nhan}"
                        else -> "Xem mốc ${t.nhan}"
                    }
                    // Citations that cannot be opened stay plain labels with no click handler.
                    if (t.moDuoc) setOnClickListener { moTrichDan(t) }
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = if (i == 0) 0 else dp(6) })
            }
            cuonTrich.addView(hangTrich)
            khung.addView(cuonTrich)
        }

        // Đề xuất thao tác — chạm để xác nhận; đã làm = mờ.
        l.hanhDong.forEach { hd ->
            val khoa = l.cauHoi + "|" + hd.hashCode()
            val daLam = khoa in h.daLam
            val nhan = if (daLam) "Đã gửi: ${hd.nhanNut}" else hd.nhanNut
            // h.daLam is checked again at tap time because it may have changed since this button
            // was drawn.
            val nut = nutNho(nhan, chinh = !daLam) { if (khoa !in h.daLam) xacNhan(hd, khoa) }
            nut.isEnabled = !daLam
            nut.alpha = if (daLam) 0.6f else 1f
            nut.maxLines = 2
            khung.addView(nut, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) })
        }
    }

    private fun veNghe(nut: TextView, dangDoc: Boolean) {
        nut.text = if (dangDoc) "Dừng" else "Nghe"
        nut.contentDescription = if (dangDoc) "Dừng đọc câu trả lời" else "Nghe câu trả lời"
    }

    private fun nutNho(chu: String, chinh: Boolean = false, bam: () -> Unit): TextView =
        TextView(this).apply {
            text = chu
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            minHeight = dp(40)
            setTextColor(mau(if (chinh) R.color.tren_nut else R.color.nhan_chu))
            background = ContextCompat.getDrawable(
                this@HoiDapActivity, if (chinh) R.drawable.pill_amber else R.drawable.pill_outline
            )
            setPadding(dp(12), dp(6), dp(12), dp(6))
            setOnClickListener { bam() }
        }

    /**
     * Mở trích dẫn vào màn gốc: việc → hồ sơ việc; văn bản → việc gắn văn bản đó
     * (báo khi chưa có); mốc → tab tháng của màn chính.
     */
    private fun moTrichDan(t: TrichDanHoi) {
        val app = applicationContext
        when (t.loai) {
            "viec" -> startActivity(
                Intent(this, ViecActivity::class.java).putExtra("ma_viec", t.ma)
            )
            "vb" -> lifecycleScope.launch {
                // If no case is linked, the toast shows the document number, or nothing in its
                // place when the number is null.
                val ma = withContext(Dispatchers.IO) { KhoHoiDap.timMaViec(t, app) }
                if (ma != null) startActivity(
                    Intent(this@HoiDapActivity, ViecActivity::class.java)
                        .putExtra("ma_viec", ma)
                ) else Toast.makeText(
                    app, "Văn bản ${t.so ?: ""} chưa gắn việc nào trên điện thoại", Toast.LENGTH_LONG
                ).show()
            }
            "moc" -> startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("tab", "thang")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }

    /** Đề xuất thao tác: tra việc + lệnh của gợi ý (nền), rồi hỏi xác nhận và chuyển cho [lam]. */
    private fun xacNhan(hd: HanhDongGoiY, khoa: String) {
        val app = applicationContext
        lifecycleScope.launch {
            // The lookup runs off the main thread.
            val (viec, ly) = withContext(Dispatchers.IO) {
                timViecVaLenh(hd, app)
            }
            // Việc đã ở trạng thái khiến hành động thừa: báo, đánh dấu đã làm rồi vẽ lại.
            if (hd.thua(viec?.tt)) {
                Toast.makeText(
                    app,
                    "Việc này đã ${viec?.tt} — không cần đánh dấu nữa",
                    Toast.LENGTH_LONG,
                ).show()
                h.daLam.add(khoa)
                ve()
                return@launch
            }
            // Only the LENH path with a found command whose state allows it uses continuation; otherwise
            // lam gets null.
            val soanLamTiep = hd.duong == HanhDongGoiY.Duong.LENH &&
                ly != null && QuyTacHoiDap.soanBangLamTiep(ly.trangThai)
            // Checked after the IO lookup because the activity may start finishing while it runs, and no
            // dialog should be shown then.
            if (isFinishing) return@launch   // Activity đang đóng — bỏ dialog
            // Đồng ý: làm hành động, kèm lệnh nếu soạn bằng làm tiếp.
            MaterialAlertDialogBuilder(this@HoiDapActivity)
                .setTitle(hd.nhanNut)
                .setMessage(hd.cauXacNhan(viec?.ten, soanLamTiep))
                .setPositiveButton("Đồng ý") { _, _ ->
                    lam(hd, khoa, viec, if (soanLamTiep) ly else null)
                }
                .setNegativeButton("Thôi", null)
                .show()
        }
    }

    /** Làm đề xuất theo đường của nó rồi đánh dấu đã làm và vẽ lại. */
    internal fun lam(hd: HanhDongGoiY, khoa: String, viec: Viec?, lenhLamTiep: LenhXuLy?) {
        val app = applicationContext
        // Số các văn bản giao của việc, không trùng, nối bằng dấu phẩy.
        val soVb = viec?.vbGiao
            ?.map { it.so.trim() }
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?.joinToString(", ")
            ?: ""
        when (hd.duong) {
            // A missing route, or a failed lookup below, returns before marking done, so the
            // button stays active for another try.
            null -> return
            HanhDongGoiY.Duong.THAO_TAC -> {
                val tac = hd.thaoTac() ?: return
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) { DongBoOpWorker.xep(app, tac) }
                }
            }
            HanhDongGoiY.Duong.LENH -> {
                val maViec = hd.maViec ?: return
                val yeuCau = (hd.yeuCau ?: "").trim()
                // With a command to continue, that command is resumed. Otherwise a new command is
                // raised, with the case's document id when there is a case.
                val tac = if (lenhLamTiep != null) ThaoTac.lamTiep(lenhLamTiep.id, maViec, yeuCau)
                else ThaoTac.raLenh(maViec, viec?.let { QuyTacLenh.docIdCuaViec(it) }, yeuCau, null)
                lifecycleScope.launch { thongBaoLamTiepLenh(lenhLamTiep, maViec, yeuCau, app, tac) }
            }
            HanhDongGoiY.Duong.KIEM_VB_DI -> HopKiemVbDi.batDau(this, hd.maViec, soVb)
            HanhDongGoiY.Duong.KIEM_VB_DEN -> HopKiemVbDi.batDauVbDen(this, hd.maViec, soVb)
        }
        // The action is marked done right after the send is launched, without waiting for it to
        // finish. The redraw then shows it faded and disabled.
        h.daLam.add(khoa)
        ve()
    }

    /**
     * Xếp thao tác hỏi-đáp cho worker đồng bộ, ghi nhật ký rồi báo người dùng. `lenhLamTiep` = null
     * nghĩa là giao cho thư ký thay vì làm tiếp một lệnh có sẵn.
     */
    private suspend fun thongBaoLamTiepLenh(
        lenhLamTiep: LenhXuLy?, ma: String, yc: String,
        app: Context, t: ThaoTac
    ) {
        // The operation is queued before logging or toasting, so neither happens if xep throws.
        withContext(Dispatchers.IO) { DongBoOpWorker.xep(app, t) }
        // Only the first 80 characters of the request reach the log.
        NhatKy.i("lenh", "hỏi đáp → ${if (lenhLamTiep != null) "làm tiếp lệnh ${lenhLamTiep.id}" else "giao thư ký"} việc $ma: ${yc.take(80)}")
        Toast.makeText(app,
            if (lenhLamTiep != null) "Đã gửi thêm yêu cầu — thư ký làm tiếp sau bước đang soạn"
            else "Đã giao thư ký — tự gửi khi có mạng, theo dõi ở thẻ Thư ký",
            Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_HOI_THOAI = "hoi_thoai_id"
        const val EXTRA_PHAM_VI = "pham_vi"
        const val EXTRA_TEN = "ten"

        /** Mở màn hỏi đáp cho một phạm vi (báo khi chưa ghép máy). */
        fun mo(c: Context, p: PhamViHoi, ten: String? = null) {
            if (!CaiDat.daCauHinh(c)) {
                Toast.makeText(c, R.string.chua_ghep_may, Toast.LENGTH_LONG).show()
                return
            }
            // The scope travels as a JSON string and is parsed back in chonHoiThoai.
            c.startActivity(
                Intent(c, HoiDapActivity::class.java)
                    .putExtra(EXTRA_PHAM_VI, p.toJson().toString())
                    .putExtra(EXTRA_TEN, ten)
            )
        }

        /** Intent mở thẳng một hội thoại theo id. */
        fun yDinhTheoId(c: Context, hoiThoaiId: String): Intent =
            Intent(c, HoiDapActivity::class.java).putExtra(EXTRA_HOI_THOAI, hoiThoaiId)

        /** Tìm việc và lệnh mới nhất (khi hành động đi đường LENH) ứng với hành động gợi ý.
         *  Trả về cặp (việc, lệnh) — cả hai đều có thể null. */
        internal fun timViecVaLenh(hd: HanhDongGoiY, app: Context): Pair<Viec?, LenhXuLy?> {
            val viec = hd.maViec?.let { ma -> KhoViec.tatCa(app).firstOrNull { it.ma == ma } }
            // Only the LENH path looks up a command, so it stays null even when maViec is set.
            val lenh = if (hd.duong == HanhDongGoiY.Duong.LENH) hd.maViec?.let { KhoLenh.moiNhatCuaViec(app, it) } else null
            return viec to lenh
        }
    }
}
