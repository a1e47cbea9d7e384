/*
 * Shows last week's summary and an editable list of suggested tasks for the new week, then sends
 * the chosen list as a command and opens DuThaoActivity with the returned id. Data arrives in
 * nhan, first from the KhoDem cache and then from MayChu.goiYTuan in tai; it sets ph and dong, and
 * ve() turns that state into a flat list of Muc items for the BoChuyen adapter. Task rows carry no
 * data of their own: a Muc.Viec at adapter position p binds dong[p - dauViec], so dauViec and
 * viTriTieuDe must be reset by ve() whenever the list is rebuilt. Checking, renaming and
 * reordering (by drag or by accessibility action) all replace entries in dong, then call luuTam to
 * persist the edits per week in SharedPreferences. The bottom buttons read the list aloud, share
 * it, or send it through guiLenh, with dangGui blocking overlapping sends.
 */
package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Tổng kết tuần cũ (số việc xong/đang làm/chưa xong/phát sinh + PPC) và gợi ý NHIỆM VỤ TUẦN MỚI.
 * Chọn, đổi thứ tự, sửa tên việc, lập lại gợi ý, rồi nhờ máy tính lập tệp → DuThaoActivity.
 */
class TuanMoiActivity : AppCompatActivity() {

    /**
     * Single adapter instance; ve() hands it a whole new item list through dat, so every redraw
     * rebinds all rows.
     */
    private val ad = BoChuyen()
    private lateinit var rv: RecyclerView
    private lateinit var tvBao: TextView
    private lateinit var tvPhu: TextView
    private lateinit var nutNghe: MaterialButton
    private lateinit var nutTao: MaterialButton
    private lateinit var thanhNut: LinearLayout
    private lateinit var keo: SwipeRefreshLayout

    /**
     * Latest parsed response; null means there is nothing to edit, which hides the button bar and
     * makes ve() draw only a status block.
     */
    private var ph: PhanHoiGoiYTuan? = null
    /**
     * Editable rows in display order, merged with saved edits in nhan; reorders assign a new list
     * here, so code must reread the field rather than hold an old reference.
     */
    private var dong = mutableListOf<DongNhiemVu>()
    /**
     * True only after a successful network load in this screen; false for the cached copy, which
     * makes the footer add a cached-copy timestamp.
     */
    private var tuMayChu = false
    /**
     * Epoch millis of the data shown: the cache's own time, or the moment the network load
     * succeeded.
     */
    private var lucDuLieu: Long = 0
    /**
     * Set while a command is being sent, so a second tap on either file button does nothing until
     * sauLenh clears it.
     */
    private var dangGui = false
    /**
     * Example: two refreshes give luot 1 then 2; when the first response arrives, luotNay 1
     * differs from 2, so it is dropped.
     */
    private var luot = 0                 // cờ phiên: chỉ lần tải mới nhất được phép vẽ
    /** Lỗi đã phân loại khi chưa có gợi ý (CHUA_CO/MAY_CHU_CU); null nếu không có. */
    private var trangThai: LoiGoiYTuan? = null
    /**
     * Message of the last failed load; when ph is still set, ve() shows it above the retained list
     * instead of clearing it.
     */
    private var loi: String? = null
    /**
     * Whether the excluded-items card is expanded; saved in onSaveInstanceState so it survives
     * recreation.
     */
    private var moDaLoai = false

    /**
     * Set by onMove and consumed in clearView, so edits are saved once per drop and a drag that
     * never moved saves nothing.
     */
    private var daKeo = false
    private var dauViec = -1            // vị trí đầu khối nhiệm vụ trong ds Muc (-1 = chưa vẽ/không có)
    private var viTriTieuDe = -1        // vị trí khối tiêu đề (nút lập lại + đếm số đã chọn)

    companion object {
        /**
         * KhoDem key for the last response that parsed; onCreate reads it to draw before the
         * network answers.
         */
        private const val DEM = "goi_y_tuan"
        /**
         * Reading id passed to DocTo, letting the button tell whether the current reading belongs
         * to this screen.
         */
        private const val ID_DOC = "tuan-moi-nghe"
        private const val GIU_BAN_SUA = 4       // số bản sửa giữ lại, kể cả tuần đang xem
    }

    private fun dp(v: Int) = Ve.dp(this, v)

    /** Khối liệt kê + các Muc Việc cần vẽ liền nhau để kéo-thả đổi chỗ được. */
    private sealed class Muc {
        // The builder runs on every bind, so a block shows state as of bind time; this is how the
        // header count updates on notifyItemChanged.
        class Khoi(val dung: (Context) -> View) : Muc()
        // Carries nothing; every row entry is this same object, and its row index comes only from
        // its position minus dauViec.
        object Viec : Muc()
    }

    /**
     * Two view types, 0 for blocks and 1 for task rows, both hosted in a FrameLayout that fills
     * the width.
     */
    private inner class BoChuyen : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var ds: List<Muc> = emptyList()
        /**
         * Full reset; row positions are recomputed by ve() just before this call, so bound indices
         * match the new list.
         */
        fun dat(moi: List<Muc>) { ds = moi; notifyDataSetChanged() }
        override fun getItemCount(): Int = ds.size
        override fun getItemViewType(p: Int): Int = if (ds[p] is Muc.Viec) 1 else 0
        override fun onCreateViewHolder(parent: ViewGroup, loai: Int): RecyclerView.ViewHolder {
            val khung = FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            // Task holders build their view tree once at creation and are refreshed by gan; block
            // holders are empty frames filled on each bind.
            return if (loai == 1) HolderViec(khung).apply { dung() } else HolderKhoi(khung)
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
            when (val muc = ds[p]) {
                is Muc.Khoi -> {
                    val khung = (h as HolderKhoi).khung
                    // A recycled frame still holds the previous block's view; without clearing,
                    // blocks would stack inside one frame.
                    khung.removeAllViews()
                    val view = muc.dung(khung.context)
                    // thẻ có nền thì cách khối trên 12dp; khối chữ trần thì không
                    val theVien = view is LinearLayout && view.background != null
                    khung.setPadding(0, if (theVien) dp(12) else 0, 0, 0)
                    khung.addView(view, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                is Muc.Viec -> {
                    // Adapter position to dong index; the range check skips binding if dong has
                    // shrunk since the list was set, instead of throwing.
                    val i = p - dauViec
                    if (i >= 0 && i < dong.size) (h as HolderViec).gan(i)
                }
            }
        }
    }

    /**
     * Plain frame holder for blocks; its content is replaced on every bind.
     */
    private class HolderKhoi(val khung: FrameLayout) : RecyclerView.ViewHolder(khung)

    /**
     * Row holder: views are made once in dung(), gan(i) fills them, and click handlers resolve the
     * index at tap time through chiSo.
     */
    private inner class HolderViec(val khung: FrameLayout) : RecyclerView.ViewHolder(khung) {
        val the: LinearLayout = Ve.the(khung.context)
        val tay = ImageView(khung.context)
        val o = MaterialCheckBox(khung.context)
        val tvTen: TextView = Ve.chu(khung.context, "", 15.5f, R.color.ink, Ve.Phong.THAN_DAM)
        val tvPhu: TextView = Ve.chu(khung.context, "", 12f, R.color.muted, dong = 2)
        val tvGop: TextView = Ve.chu(khung.context, "", 12f, R.color.nhan_chu, dong = 2)
        val tvCanCu: TextView = Ve.chu(khung.context, "Căn cứ", 12.5f, R.color.nhan_chu, Ve.Phong.NHAN)
        /**
         * Ids of the accessibility actions added on the last bind, kept so the next gan can remove
         * them before adding actions tied to the new index.
         */
        var hanhDong = intArrayOf()

        fun dung() {
            val c = khung.context
            khung.setPadding(0, dp(6), 0, 0)
            khung.addView(the, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            the.orientation = LinearLayout.HORIZONTAL
            the.gravity = Gravity.TOP
            the.setPadding(dp(2), dp(4), dp(10), dp(6))
            tay.apply {
                setImageResource(R.drawable.ic_keo)
                imageTintList = ColorStateList.valueOf(Ve.mau(c, R.color.faint))
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = "Kéo để đổi thứ tự"
                // chạm tay nắm là bắt đầu kéo ngay
                setOnTouchListener { _, e ->
                    if (e.actionMasked == MotionEvent.ACTION_DOWN) keoTha.startDrag(this@HolderViec)
                    // Returning false leaves the touch unconsumed, so the drag helper started
                    // above still receives the gesture.
                    false
                }
            }
            the.addView(tay, LinearLayout.LayoutParams(dp(36), dp(48)))
            // Gives the checkbox at least a 44×48 dp touch target.
            o.minWidth = dp(44)
            o.minHeight = dp(48)
            the.addView(o, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val cot = Ve.cot(c).apply { setPadding(0, dp(10), 0, 0) }
            tvTen.apply {
                // The name is made clickable and focusable so a tap or accessibility focus can
                // open the rename dialog.
                background = Ve.gon(c, null); isClickable = true; isFocusable = true
            }
            cot.addView(tvTen)
            cot.addView(tvPhu, Ve.lp(c, tren = 2))
            cot.addView(tvGop)
            tvCanCu.apply {
                bieuTuongDau(this, R.drawable.ic_thong_tin, R.color.nhan_chu, 14); minHeight = dp(36); gravity = Gravity.CENTER_VERTICAL
                background = Ve.gon(c, null); isClickable = true; isFocusable = true
            }
            cot.addView(tvCanCu, Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            the.addView(cot, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1f))

            // Copies the row with the new checked state, saves, rebinds this row for colour and
            // descriptions, then refreshes the header count.
            o.setOnClickListener {
                // bindingAdapterPosition is NO_POSITION (-1) while the adapter is changing, giving
                // a negative index here, so the tap is ignored.
                val i = chiSo(); if (i < 0 || i >= dong.size) return@setOnClickListener
                dong[i] = dong[i].copy(chon = o.isChecked)
                luuTam(); gan(i); capNhatTieuDe()
            }
            tvTen.setOnClickListener {
                val i = chiSo(); if (i < 0 || i >= dong.size) return@setOnClickListener
                suaTen(i)
            }
            tvCanCu.setOnClickListener {
                val i = chiSo(); if (i < 0 || i >= dong.size) return@setOnClickListener
                xemCanCu(i)
            }
        }

        /** Vị trí việc của holder — lấy lại mỗi lần chạm vì holder được tái chế. */
        fun chiSo(): Int = if (dauViec < 0) -1 else bindingAdapterPosition - dauViec

        /**
         * Looks up the server candidate for the row by id; rows with no candidate are ones added
         * by hand and get the label "Tự thêm".
         */
        fun gan(i: Int) {
            val vu = dong[i]
            val ungVien = ph?.goiY?.ungVien?.firstOrNull { it.id == vu.id }
            o.isChecked = vu.chon
            tvTen.text = vu.ten
            // Unselected names are drawn muted so selected ones stand out.
            tvTen.setTextColor(Ve.mau(khung.context, if (vu.chon) R.color.ink else R.color.muted))
            val phu = ungVien?.let { QuyTacTuanMoi.nhanPhu(it) } ?: "Tự thêm"
            tvPhu.text = phu
            // việc được gộp vào việc khác: hiện tên việc đích
            val gop = ungVien?.gopVao
                ?.let { id -> dong.firstOrNull { it.id == id }?.ten
                    ?: ph?.goiY?.ungVien?.firstOrNull { it.id == id }?.tenGoiY }
            // The merge target's name prefers the current, possibly edited, name in dong over
            // tenGoiY; if neither list has the id, the line is hidden.
            tvGop.text = if (gop != null) "gộp vào: $gop" else ""
            tvGop.visibility = if (gop != null) View.VISIBLE else View.GONE
            // The link appears only when xemCanCu would have something to show: a basis list, a
            // reason or a direction.
            tvCanCu.visibility = if (ungVien != null &&
                (ungVien.canCu.isNotEmpty() || ungVien.lyDo.isNotBlank() || !ungVien.chiDao.isNullOrBlank()))
                View.VISIBLE else View.GONE
            o.contentDescription = "${if (vu.chon) "Bỏ chọn" else "Chọn"} ${vu.ten}"
            tvTen.contentDescription = "${vu.ten}. Chạm để sửa tên"
            // hành động trợ năng để đổi thứ tự mà không cần kéo
            hanhDong.forEach { ViewCompat.removeAccessibilityAction(the, it) }
            // Example: row 0 gets only "Đưa xuống", the last row only "Đưa lên", and a list of one
            // row gets neither; lambdas capture i as bound.
            val ds = mutableListOf<Int>()
            if (i > 0) ds += ViewCompat.addAccessibilityAction(the, "Đưa lên") { _, _ -> dichChuyen(i, i - 1); true }
            if (i < dong.size - 1) ds += ViewCompat.addAccessibilityAction(the, "Đưa xuống") { _, _ -> dichChuyen(i, i + 1); true }
            hanhDong = ds.toIntArray()
            // Position is spoken 1-based, e.g. index 0 is read as "Việc 1".
            the.contentDescription = "Việc ${i + 1}: ${vu.ten}. $phu" +
                (if (vu.chon) ". Đã chọn" else ". Chưa chọn")
        }
    }

    // ---- Kéo-thả đổi thứ tự ----

    private val keoTha = ItemTouchHelper(
        object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.DOWN or ItemTouchHelper.UP, 0   // chỉ kéo — không vuốt
        ) {
            // Only task rows may be dragged; blocks such as the header return 0 and cannot move.
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
                if (vh is HolderViec) makeMovementFlags(ItemTouchHelper.DOWN or ItemTouchHelper.UP, 0)
                else 0

            override fun onMove(
                rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
            ): Boolean {
                // Both ends become dong indices; a non-row target returns false, so a row can
                // never be dropped past the header or into other blocks.
                val tu = (vh as? HolderViec ?: return false).bindingAdapterPosition - dauViec
                val den = (target as? HolderViec ?: return false).bindingAdapterPosition - dauViec
                if (dauViec < 0 || tu < 0 || tu >= dong.size || den < 0 || den >= dong.size)
                    return false
                // doiCho returns a new list, so dong is replaced rather than edited in place.
                dong = QuyTacTuanMoi.doiCho(dong, tu, den).toMutableList()
                // ds needs no change, because every task entry is the same Muc.Viec object; only
                // dong's order records the move.
                ad.notifyItemMoved(vh.bindingAdapterPosition, target.bindingAdapterPosition)
                // Marks that something moved, so clearView saves once after the drop instead of on
                // each step.
                daKeo = true
                return true
            }

            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, tt: Int) {
                super.onSelectedChanged(vh, tt)
                if (tt == ItemTouchHelper.ACTION_STATE_DRAG) {
                    keo.isEnabled = false   // tắt kéo-làm-mới khi đang kéo việc
                    vh?.itemView?.alpha = 0.9f
                }
            }

            // Runs when the dragged row is released: restores alpha and pull-to-refresh, then
            // saves and rebinds if anything moved.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                vh.itemView.alpha = 1f
                keo.isEnabled = true
                if (daKeo) {
                    daKeo = false
                    luuTam()
                    // holder tái chế còn giữ vị trí cũ — gắn lại cả đoạn việc
                    if (dauViec >= 0) rv.post { ad.notifyItemRangeChanged(dauViec, dong.size) }
                }
            }

            // Swipe directions are 0, so this is never reached.
            override fun onSwiped(vh: RecyclerView.ViewHolder, huong: Int) {}
        }
    )

    // ---- Vòng đời ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores whether the excluded card was open; defaults to closed on first start.
        moDaLoai = savedInstanceState?.getBoolean("mo_da_loai") ?: false
        val c: Context = this
        val goc = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ve.mau(c, R.color.surface))
        }

        // Thin 3 dp accent bar above the top bar.
        goc.addView(View(c).apply { setBackgroundColor(Ve.mau(c, R.color.nhan)) },
            Ve.lp(c, ViewGroup.LayoutParams.MATCH_PARENT, dp(3)))

        // Top bar: back button on the left, title and tvPhu subtitle taking the remaining width.
        val hang = Ve.hang(c).apply {
            background = ContextCompat.getDrawable(c, R.drawable.thanh_tren)
            minimumHeight = dp(58)
            setPadding(dp(6), dp(4), dp(6), dp(4))
            addView(Ve.cot(c).apply {
                gravity = Gravity.CENTER
                minimumWidth = dp(64)
                minimumHeight = dp(48)
                addView(Ve.bieuTuong(c, R.drawable.ic_quay_lai, R.color.ink, 22))
                addView(Ve.chu(c, "Quay lại", 11.5f, R.color.ink, Ve.Phong.NHAN))
                background = Ve.gon(c, null)
                isClickable = true; isFocusable = true
                contentDescription = "Quay lại"
                setOnClickListener { finish() }
            })
            addView(Ve.cot(c).apply {
                addView(Ve.chu(c, "Tổng kết · Tuần mới", 19f, R.color.ink,
                    Ve.Phong.TIEU_DE, dong = 1).apply { isAccessibilityHeading = true })
                // ve() writes the week label and creation time into this line.
                tvPhu = Ve.chu(c, "", 12.5f, R.color.muted, Ve.Phong.SO, dong = 2)
                addView(tvPhu)
            }, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1f, trai = 6))
        }
        goc.addView(hang)

        // Pull-to-refresh calls tai(); it is disabled during a row drag so the two gestures do not
        // conflict.
        keo = SwipeRefreshLayout(c).apply {
            setColorSchemeColors(Ve.mau(c, R.color.nut))
            setProgressBackgroundColorSchemeColor(Ve.mau(c, R.color.surface))
            setBackgroundColor(Ve.mau(c, R.color.bg))
            setOnRefreshListener { tai() }
        }
        rv = RecyclerView(c).apply {
            layoutManager = LinearLayoutManager(c)
            adapter = ad
            setPadding(dp(16), dp(6), dp(16), dp(20))
            clipToPadding = false
        }
        // The helper is attached before any row exists, so the handle's startDrag always has a
        // RecyclerView to work with.
        keoTha.attachToRecyclerView(rv)
        keo.addView(rv)
        // Height 0 with weight 1 lets the list take all space between the top and bottom bars.
        goc.addView(keo, Ve.lp(c, ViewGroup.LayoutParams.MATCH_PARENT, 0, nang = 1f))

        // Bottom bar: a message line above three buttons, with the create button given weight 2
        // against 1 for each of the others.
        val thanhDuoi = Ve.cot(c).apply {
            setBackgroundColor(Ve.mau(c, R.color.surface))
            setPadding(dp(12), dp(6), dp(12), dp(8))
            tvBao = Ve.chu(c, "", 12.5f, R.color.muted, dong = 3).apply {
                visibility = View.GONE; setPadding(dp(4), 0, dp(4), dp(6))
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE   // đọc to khi thông báo đổi
            }
            addView(tvBao)
            thanhNut = Ve.hang(c)
            nutNghe = Ve.nut(c, "Nghe", false, R.drawable.ic_loa, bam = { nghe() })
            val nutChiaSe = Ve.nut(c, "Chia sẻ", false, R.drawable.ic_gui, bam = { chiaSe() })
            nutTao = Ve.nut(c, "Tạo tệp gửi lãnh đạo", true, R.drawable.ic_tai_lieu,
                bam = { taoTepKeHoach() })
            thanhNut.addView(nutNghe, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1f))
            thanhNut.addView(nutChiaSe, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1f, trai = 6))
            thanhNut.addView(nutTao, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 2f, trai = 6))
            addView(thanhNut)
        }
        // đường kẻ mảnh giữa thân và thanh nút
        goc.addView(View(c).apply { setBackgroundColor(Ve.mau(c, R.color.line)) },
            Ve.lp(c, ViewGroup.LayoutParams.MATCH_PARENT, 1))
        goc.addView(thanhDuoi)

        setContentView(goc)
        GiaoDien.chuaLe(this, goc)

        // Hiện bản lưu trước khi tải từ mạng.
        KhoDem.doc(c, DEM)?.let { b -> QuyTacTuanMoi.docPhanHoi(b.json)?.let { nhan(it, b.luc, false) } }
        // Draws the cached copy, or "Đang tải…" when there is none, before the network load
        // starts.
        ve()
        tai()
        // Vẽ lại khi có tín hiệu đổi (KhoMayTinh báo khi trạng thái trạm đổi); máy chủ đẩy gợi ý
        // tuần mới thì tải lại.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Started in a child coroutine first because collect below suspends; both stop
                // when the screen leaves STARTED and restart on return.
                launch { langNgheGoiYTuan(this@TuanMoiActivity) }
                // Each signal rebuilds the whole list from current state.
                TinHieu.luong.collect { ve() }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the expanded flag is saved; data is reloaded from cache and network on recreation.
        outState.putBoolean("mo_da_loai", moDaLoai)
    }

    // ---- Tải ----

    private fun nhan(phanHoi: PhanHoiGoiYTuan, luc: Long, tuMay: Boolean) {
        // Replaces all shown data at once; danhSachHien merges the response with saved edits for
        // that week, so edits survive a reload.
        ph = phanHoi
        lucDuLieu = luc
        tuMayChu = tuMay
        dong = QuyTacTuanMoi.danhSachHien(phanHoi, docLuuTam(phanHoi.tu)).toMutableList()
    }

    /**
     * With imLang true no spinner is shown; the load still uses a fresh luot, so it cancels older
     * pending results.
     */
    internal fun tai(imLang: Boolean = false) {
        val app = applicationContext
        // Without configuration nothing is sent and luot is unchanged; the message appears through
        // loi.
        if (!CaiDat.daCauHinh(app)) {
            loi = getString(R.string.chua_ghep_may_dong)
            keo.isRefreshing = false
            ve(); return
        }
        // Each call takes a new session number; only the newest result may change state.
        luot += 1
        val luotNay = luot
        if (!imLang) keo.isRefreshing = true
        lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { MayChu.goiYTuan(app) }
            // Results for a closing screen or an older session are discarded before touching any
            // views.
            if (isFinishing || luotNay != luot) return@launch
            keo.isRefreshing = false
            val json = qua.json()
            val phanHoi = if (qua.ok && json != null) QuyTacTuanMoi.docPhanHoi(json) else null
            when {
                phanHoi != null -> {     // chỉ bản đọc được mới ghi vào bản lưu
                    KhoDem.luu(app, DEM, json.toString())
                    nhan(phanHoi, System.currentTimeMillis(), tuMay = true)
                    // A good load clears both the classified state and the error text.
                    trangThai = null; loi = null
                }
                // Status OK but unparseable body: ph and dong are kept, so ve() shows the error
                // over the retained list.
                qua.ok -> loi = "Gợi ý tuần không đọc được"
                else -> {
                    // CHUA_CO and MAY_CHU_CU clear the data so ve() shows a status message; any
                    // other failure keeps the list and only sets loi.
                    when (val loaiLoi = QuyTacTuanMoi.phanLoaiLoi(qua.ma, qua.loi())) {
                        LoiGoiYTuan.MAY_CHU_CU, LoiGoiYTuan.CHUA_CO -> {
                            trangThai = loaiLoi; ph = null; dong = mutableListOf(); loi = null
                        }
                        else -> loi = GiaoDien.moTaLoi(qua)
                    }
                }
            }
            // Redraws in every outcome, including errors.
            ve()
        }
    }

    // ---- Lưu tạm bản sửa ----

    private fun sp() = getSharedPreferences("tuan_moi", Context.MODE_PRIVATE)

    /**
     * Reads the saved edits for a week under key "sua_" + tu (a null tu gives "sua_null");
     * unreadable JSON yields null, i.e. no edits.
     */
    private fun docLuuTam(tu: String?): JSONObject? = try {
        sp().getString("sua_" + tu, null)?.let(::JSONObject)
    } catch (_: Exception) { null }

    /**
     * Example: saved keys sua_a to sua_d plus current sua_e; the others sort as d, c, b, a,
     * drop(3) leaves only a to remove, so four keys remain.
     */
    private fun luuTam() {
        // Before any response arrives there is no week key, so nothing is saved.
        val tuan = ph ?: return
        try {
            val ed = sp().edit()
                .putString("sua_" + tuan.tu, QuyTacTuanMoi.luuTamJson(tuan.goiY.luc, dong).toString())
            // giữ vài bản sửa gần nhất của các tuần khác, xoá bản cũ hơn
            sp().all.keys
                .filter { it.startsWith("sua_") && it != "sua_" + tuan.tu }
                .sortedDescending().drop(GIU_BAN_SUA - 1)
                .forEach { ed.remove(it) }
            // The new value and the removals are applied together in one edit.
            ed.apply()
        } catch (e: Exception) { NhatKy.w("tuan-moi", "lưu tạm bản sửa lỗi", e) }
    }

    // ---- Vẽ ----

    private fun baoChu(s: String?) {
        // A null or blank message hides the line, so baoChu(null) clears it.
        tvBao.text = s.orEmpty()
        tvBao.visibility = if (!s.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds everything: optional error, header, rows or empty note, questions, excluded items,
     * summary and footer, in that order.
     */
    private fun ve() {
        val tuan = ph
        tvPhu.text = tuan?.let {
            listOfNotNull(
                QuyTacTuanMoi.nhanTuan(it.goiY.tuanMoi),
                TgVN.docIso(it.luc)?.let { gio -> "lập ${TgVN.gioNgay(gio)}" }
            ).joinToString(" · ")
        }.orEmpty()
        thanhNut.visibility = if (tuan != null) View.VISIBLE else View.GONE
        // Keeps the button label in step with whether this screen's reading is playing.
        datNutNghe(DocTo.dangDocCau(ID_DOC))

        val ds = mutableListOf<Muc>()
        // Reset first; only the path with data sets them, so the no-data path leaves rows
        // untappable.
        dauViec = -1; viTriTieuDe = -1
        if (tuan == null) {
            // Only CHUA_CO offers a retry button; MAY_CHU_CU, a plain error and the loading state
            // show text only.
            val (thongBao, coLapLai) = when {
                trangThai == LoiGoiYTuan.CHUA_CO ->
                    "Chưa có gợi ý tuần — máy tính chuẩn bị chiều thứ Sáu sau lượt quét 16h10" to true
                trangThai == LoiGoiYTuan.MAY_CHU_CU ->
                    "Máy chủ chưa hỗ trợ — cần cập nhật máy chủ" to false
                loi != null -> "$loi. Kéo xuống để thử lại." to false
                else -> "Đang tải…" to false
            }
            ds.add(Muc.Khoi { c ->
                Ve.cot(c).apply {
                    setPadding(0, dp(16), 0, 0)
                    addView(Ve.chu(c, thongBao, 14.5f,
                        if (loi != null && trangThai == null) R.color.tre else R.color.muted))
                    if (coLapLai) addView(
                        Ve.nut(c, "Lập lại gợi ý", false, R.drawable.ic_lam_moi, bam = { lapLai() }),
                        Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, tren = 12)
                    )
                }
            })
            // Early return with dauViec still -1, so chiSo and the move handlers treat every index
            // as invalid.
            ad.dat(ds); return
        }

        val g = tuan.goiY
        // Shown when a reload failed but the earlier data is kept, with the time of that data.
        if (loi != null) ds.add(Muc.Khoi { c ->
            Ve.chu(c, "$loi — đang hiện bản lưu ${TgVN.gioNgay(lucDuLieu)}",
                12.5f, R.color.tre).apply { setPadding(0, dp(6), 0, 0) }
        })
        // Header index recorded so capNhatTieuDe can rebind just that block.
        viTriTieuDe = ds.size
        ds.add(Muc.Khoi { c -> khoiTieuDeViec(c) })
        // Example: with the error line present the header sits at 1 and dauViec is 2, so three
        // rows occupy positions 2, 3 and 4.
        dauViec = ds.size
        dong.forEach { _ -> ds.add(Muc.Viec) }
        if (dong.isEmpty()) {
            dauViec = -1   // không có đoạn việc để kéo-thả
            ds.add(Muc.Khoi { c ->
                Ve.chu(c, "Trạm không gợi ý việc nào cho tuần này.", 13.5f, R.color.muted)
                    .apply { setPadding(0, dp(8), 0, 0) }
            })
        }

        // Questions card, each optionally followed by the name of the candidate it refers to.
        if (g.cauHoi.isNotEmpty()) ds.add(Muc.Khoi { c ->
            the(c, "Câu hỏi cần trả lời (${g.cauHoi.size})").also { cot ->
                g.cauHoi.forEach { hoi ->
                    cot.addView(Ve.chu(c, "•  " + hoi.cau, 14f, R.color.ink),
                        Ve.lp(c, tren = 6))
                    // câu hỏi gắn với một việc gợi ý thì ghi kèm tên việc đó
                    hoi.ve?.let { ve -> g.ungVien.firstOrNull { it.id == ve } }?.let { chuDe ->
                        cot.addView(Ve.chu(c, "về: " + chuDe.tenGoiY, 12f, R.color.muted,
                            dong = 2).apply { setPadding(dp(16), 0, 0, 0) })
                    }
                }
            }
        })

        // Tapping the header flips moDaLoai and rebuilds the whole list, which adds or removes the
        // item lines.
        if (g.daLoai.isNotEmpty()) ds.add(Muc.Khoi { c ->
            Ve.the(c).apply {
                // More bottom padding when open so the last item is not tight against the card
                // edge.
                setPadding(dp(14), dp(4), dp(14), dp(if (moDaLoai) 12 else 4))
                addView(Ve.hang(c).apply {
                    minimumHeight = dp(48)
                    addView(Ve.chu(c, "Việc đã loại (${g.daLoai.size})", 15.5f, R.color.ink,
                        Ve.Phong.NHAN).apply { isAccessibilityHeading = true },
                        Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1f))
                    addView(Ve.chu(c, if (moDaLoai) "Ẩn" else "Xem", 13f,
                        R.color.nhan_chu, Ve.Phong.NHAN))
                    background = Ve.gon(c, null); isClickable = true; isFocusable = true
                    contentDescription = "Việc đã loại, ${g.daLoai.size} việc. " +
                        (if (moDaLoai) "Chạm để ẩn" else "Chạm để xem")
                    setOnClickListener { moDaLoai = !moDaLoai; ve() }
                })
                // Each excluded item shows its name, then a reason/code line if either part is
                // present.
                if (moDaLoai) g.daLoai.forEach { vb ->
                    addView(Ve.chu(c, vb.ten, 14f, R.color.ink, dong = 3),
                        Ve.lp(c, tren = 8))
                    // Blank reasons are dropped, and the line is omitted entirely when nothing
                    // remains.
                    listOfNotNull(
                        vb.lyDo.takeIf(String::isNotBlank), vb.maViec
                    ).joinToString(" · ").takeIf(String::isNotBlank)
                        ?.let { addView(Ve.chu(c, it, 12f, R.color.muted, dong = 3)) }
                }
            }
        })

        // Tổng kết tuần cũ
        g.tongKet?.let { tk -> ds.add(Muc.Khoi { c -> khoiTongKet(c, g, tk) }) }

        // Footer line; listOfNotNull drops every part whose source is missing, so only known facts
        // are joined by " · ".
        ds.add(Muc.Khoi { c ->
            val tram = tuan.tram.takeIf(String::isNotBlank)
            Ve.chu(c, listOfNotNull(
                "Gợi ý do máy tính lập" + (tram?.let { " ($it)" } ?: "") +
                    TgVN.docIso(g.luc)?.let { " lúc ${TgVN.gioNgay(it)}" }.orEmpty(),
                g.ngayQuet?.let(TgVN::docIso)?.let { "quét iOffice ${TgVN.gioNgay(it)}" },
                tuan.banDuyet?.let { bd ->
                    "đã duyệt" + (TgVN.docIso(bd.luc)?.let { " ${TgVN.gioNgay(it)}" } ?: "")
                },
                g.tep?.let { t -> t.moi.takeIf(String::isNotBlank)?.let {
                    "tệp: $it" + if (t.daCo) " (đã có — sẽ thêm bản mới)" else ""
                } },
                if (!tuMayChu) "bản lưu ${TgVN.gioNgay(lucDuLieu)}" else null
            ).joinToString(" · "), 11.5f, R.color.faint).apply {
                setPadding(0, dp(14), 0, 0)
            }
        })
        // Publishes the finished list in one call.
        ad.dat(ds)
    }

    /** Thẻ có tiêu đề dùng chung. */
    private fun the(c: Context, tieuDe: String): LinearLayout = Ve.the(c).apply {
        // Shared card with a heading; callers append their own content beneath it.
        setPadding(dp(14), dp(12), dp(14), dp(12))
        addView(Ve.chu(c, tieuDe, 15.5f, R.color.ink, Ve.Phong.NHAN)
            .apply { isAccessibilityHeading = true })
    }

    /**
     * Built on each bind, so the count is current after a checkbox change without a full ve().
     */
    private fun khoiTieuDeViec(c: Context): View = Ve.cot(c).apply {
        setPadding(0, dp(8), 0, dp(2))
        addView(Ve.hang(c).apply {
            addView(Ve.chu(c, "Nhiệm vụ tuần mới", 16f, R.color.ink, Ve.Phong.NHAN).apply {
                isAccessibilityHeading = true
            }, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1f))
            addView(Ve.chu(c, "Lập lại gợi ý", 13f, R.color.nhan_chu, Ve.Phong.NHAN).apply {
                bieuTuongDau(this, R.drawable.ic_lam_moi, R.color.nhan_chu, 16)
                minHeight = dp(44); gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), 0, dp(4), 0)
                background = Ve.gon(c, null); isClickable = true; isFocusable = true
                setOnClickListener { lapLai() }
            })
        })
        // The count turns red once more rows are chosen than TOI_DA_DONG.
        val chon = QuyTacTuanMoi.daChon(dong).size
        addView(Ve.chu(c,
            "Đã chọn $chon/${dong.size} · kéo tay nắm để đổi thứ tự · chạm tên để sửa",
            12f, if (chon > QuyTacTuanMoi.TOI_DA_DONG) R.color.tre else R.color.muted, dong = 2))
    }

    /**
     * Number tile; the number is single-line, the label may wrap to two lines.
     */
    private fun oSo(c: Context, so: String, nhan: String, mauId: Int): View = Ve.the(c).apply {
        gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(4), dp(8), dp(4), dp(8))
        addView(Ve.chu(c, so, 19f, mauId, Ve.Phong.SO, true, 1))
        addView(Ve.chu(c, nhan, 11.5f, R.color.muted, Ve.Phong.NHAN, true, 2),
            Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, tren = 2))
        // Screen readers hear "label: number" as one item.
        contentDescription = "$nhan: $so"
    }

    /**
     * Title uses the old week's label with its first letter lowercased, or "tuần trước" when no
     * old week is given.
     */
    private fun khoiTongKet(c: Context, g: GoiYTuan, tk: TongKetTuanCu): View = the(c,
        "Tổng kết ${g.tuanCu?.let(QuyTacTuanMoi::nhanTuan)?.replaceFirstChar { it.lowercase() } ?: "tuần trước"}"
    ).also { cot ->
        cot.addView(Ve.hang(c).apply {
            gravity = Gravity.TOP
            // Four equal tiles in fixed order, with a 6 dp gap before each tile but the first.
            listOf(
                Triple(tk.xong.size.toString(), "Xong", R.color.xong),
                Triple(tk.dangLam.size.toString(), "Đang làm", R.color.dang),
                Triple(tk.chuaXong.size.toString(), "Chưa xong", R.color.tre),
                Triple(tk.phatSinh.size.toString(), "Phát sinh", R.color.nhan_chu)
            ).forEachIndexed { i, (so, nhan, mauId) ->
                addView(oSo(c, so, nhan, mauId),
                    Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, nang = 1f, trai = if (i > 0) 6 else 0))
            }
        }, Ve.lp(c, tren = 8))

        // Null shows a dash in muted colour; otherwise e.g. 85 is green, 70 uses the in-progress
        // colour, 50 is red.
        val pct = QuyTacTuanMoi.phanTramPpc(tk.ppc)
        cot.addView(Ve.chu(c,
            "Hoàn thành kế hoạch (PPC): ${pct?.let { "$it%" } ?: "—"} · ${tk.ppc.xong}/${tk.ppc.keHoach} việc",
            14f, when {
                pct == null -> R.color.muted
                pct >= 80 -> R.color.xong
                pct >= 60 -> R.color.dang
                else -> R.color.tre
            }, Ve.Phong.NHAN),
            Ve.lp(c, tren = 10))

        // Việc xong: tên + các văn bản đã phát hành
        nhomTongKet(cot, c, "Đã xong", tk.xong.map { vb ->
            vb.ten + vb.vbPhatHanh.takeIf { it.isNotEmpty() }?.joinToString(prefix = " — ", separator = ", ").orEmpty()
        })
        // In-progress lines add the progress text after a dash only when it is not blank.
        nhomTongKet(cot, c, "Đang làm", tk.dangLam.map { vb ->
            vb.ten + QuyTacTuanMoi.tienDoChu(vb).takeIf(String::isNotBlank)?.let { " — $it" }.orEmpty()
        })
        // Unfinished lines join status, deadline and carry-over marker with " · ", and add a dash
        // only if something remains.
        nhomTongKet(cot, c, "Chưa xong", tk.chuaXong.map { vb ->
            vb.ten + listOfNotNull(
                vb.tt.takeIf(String::isNotBlank),
                TgVN.ngay(vb.han)?.let { "hạn ${TgVN.ngayNgan(it)}" },
                "chuyển tuần mới".takeIf { vb.chuyenTiep }
            ).joinToString(" · ").takeIf(String::isNotBlank)?.let { " — $it" }.orEmpty()
        })
        // New-item lines add number and source when present.
        nhomTongKet(cot, c, "Phát sinh", tk.phatSinh.map { vb ->
            vb.ten + listOfNotNull(vb.so, vb.nguon.takeIf(String::isNotBlank))
                .joinToString(" · ").takeIf(String::isNotBlank)?.let { " — $it" }.orEmpty()
        })

        // Sends the summary command through taoTepTongKet, which shares the sending guard with the
        // plan button.
        cot.addView(Ve.nut(c, "Tạo tệp tổng kết", false, R.drawable.ic_tai_lieu,
            bam = { taoTepTongKet() }), Ve.lp(c, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, tren = 12))
    }

    /**
     * Empty groups are skipped entirely, heading included; the dong parameter here is the list of
     * lines, not the field.
     */
    private fun nhomTongKet(cot: LinearLayout, c: Context, nhan: String, dong: List<String>) {
        if (dong.isEmpty()) return
        cot.addView(Ve.chu(c, nhan, 13f, R.color.muted, Ve.Phong.NHAN),
            Ve.lp(c, tren = 10))
        dong.forEach { s ->
            cot.addView(Ve.chu(c, "•  $s", 13.5f, R.color.ink, dong = 3),
                Ve.lp(c, tren = 2))
        }
    }

    private fun capNhatTieuDe() {
        // Rebinds only the header, which re-runs its builder to update the count.
        if (viTriTieuDe >= 0) ad.notifyItemChanged(viTriTieuDe)
    }

    private fun dichChuyen(tu: Int, den: Int) {
        // gọi từ hành động trợ năng: kiểm lại chỉ số vì danh sách có thể đã đổi
        if (dauViec < 0 || tu < 0 || tu >= dong.size || den < 0 || den >= dong.size) return
        // Same reorder as a drag, but positions are already dong indices.
        dong = QuyTacTuanMoi.doiCho(dong, tu, den).toMutableList()
        // Converted back to adapter positions by adding dauViec.
        ad.notifyItemMoved(tu + dauViec, den + dauViec)
        ad.notifyItemRangeChanged(dauViec, dong.size)   // holder còn giữ vị trí cũ
        luuTam()
        // Spoken 1-based, e.g. moving to index 2 announces position 3.
        rv.announceForAccessibility("Đã chuyển tới vị trí ${den + 1}")
    }

    /**
     * Edit dialog for one row's name, with an extra button to restore the suggested name when it
     * differs.
     */
    private fun suaTen(i: Int) {
        val vu = dong[i]
        // Null for hand-added rows, so the restore button is only offered for server candidates.
        val tenGoiY = ph?.goiY?.ungVien?.firstOrNull { it.id == vu.id }?.tenGoiY
        val edit = EditText(this).apply {
            setText(vu.ten)
            // Places the cursor at the end of the current name.
            setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2; maxLines = 8; textSize = 15f
            // Input is capped at TOI_DA_TEN characters.
            filters = arrayOf(InputFilter.LengthFilter(QuyTacTuanMoi.TOI_DA_TEN))
        }
        // Khi lưu: gộp khoảng trắng rồi lưu thẳng vào tên việc.
        val hop = LinearLayout(this).apply {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            setPadding(dp(20), dp(8), dp(20), 0); addView(edit, LinearLayout.LayoutParams(-1, -2))
        }
        MaterialAlertDialogBuilder(this).setTitle("Sửa tên việc").setView(hop)
            .setPositiveButton("Lưu") { _, _ ->
                val ten = edit.text.toString()
                    .replace(Regex("\\s+"), " ").trim()
                // Example: " Weekly   meeting " is saved as "Weekly meeting"; blank input is
                // ignored, and i is rechecked because the list may change while the dialog is
                // open.
                if (ten.isNotBlank() && i in dong.indices) {
                    dong[i] = dong[i].copy(ten = ten)
                    luuTam()
                    // Rebinds only this row at its adapter position.
                    ad.notifyItemChanged(dauViec + i)
                }
            }
            .setNegativeButton(R.string.thoi, null)
            .also { b ->
                if (tenGoiY != null && tenGoiY != vu.ten) b.setNeutralButton("Tên gợi ý") { _, _ ->
                    if (i in dong.indices) { dong[i] = dong[i].copy(ten = tenGoiY); luuTam(); ad.notifyItemChanged(dauViec + i) }
                }
            }
            .show()
    }

    /**
     * Rows with no server candidate do nothing, matching gan, which hides the link for them.
     */
    private fun xemCanCu(i: Int) {
        val vu = dong[i]
        val g = ph?.goiY?.ungVien?.firstOrNull { it.id == vu.id } ?: return
        MaterialAlertDialogBuilder(this).setTitle(vu.ten).setMessage(buildString {
            if (g.canCu.isNotEmpty()) {
                append("Căn cứ:\n")
                g.canCu.forEach { append("•  ").appendLine(it) }
            }
            if (g.lyDo.isNotBlank()) append("\nLý do: ").appendLine(g.lyDo)
            g.chiDao?.let { append("\nChỉ đạo: ").appendLine(it) }
            append("\n").append(QuyTacTuanMoi.nhanPhu(g))   // nhãn ở phần mô tả, không ở tiêu đề
        }.trim()).setPositiveButton(R.string.dong, null).show()
    }

    // ---- Đọc to · Chia sẻ · Tạo tệp ----

    private fun datNutNghe(dang: Boolean) {
        // Label and description switch together between the play and stop states.
        nutNghe.text = if (dang) "Dừng" else "Nghe"
        nutNghe.contentDescription = if (dang) "Dừng đọc" else "Nghe gợi ý nhiệm vụ tuần"
    }

    private fun nghe() {
        // A second tap stops this screen's reading instead of starting a new one.
        if (DocTo.dangDocCau(ID_DOC)) { DocTo.dung(); datNutNghe(false); return }
        val tuan = ph ?: return
        val g = tuan.goiY
        datNutNghe(true)
        // The callback resets the label when reading ends, unless the screen is already destroyed.
        DocTo.docTheoDoi(this, QuyTacTuanMoi.cauDocTo(g, dong), ID_DOC) {
            if (!isDestroyed) datNutNghe(false)
        }
    }

    private fun chiaSe() {
        val g = ph?.goiY ?: return
        // Sharing requires at least one chosen row.
        if (QuyTacTuanMoi.daChon(dong).isEmpty()) { baoChu("Chưa chọn việc nào để chia sẻ"); return }
        val cauChiaSe = QuyTacTuanMoi.cauChiaSe(g, dong)
        val tongKet = QuyTacTuanMoi.cauChiaSeTongKet(g)
        // With no summary text there is nothing to choose between, so the tasks are shared
        // directly.
        if (tongKet == null) { ChiaSe.chiaSe(this, cauChiaSe, "Chia sẻ nhiệm vụ tuần…"); return }   // không cần hộp thoại chọn
        MaterialAlertDialogBuilder(this).setTitle("Chia sẻ")
            .setItems(arrayOf("Nhiệm vụ tuần mới", "Nhiệm vụ tuần mới + tổng kết tuần cũ")) { _, c ->
                ChiaSe.chiaSe(this, if (c == 0) cauChiaSe else "$cauChiaSe\n\n$tongKet", "Chia sẻ nhiệm vụ tuần…")
            }.setNegativeButton(R.string.thoi, null).show()
    }

    private fun taoTepKeHoach() {
        val tuan = ph ?: return
        // kiemDuyet returns a message when the list fails its checks and null when it passes.
        QuyTacTuanMoi.kiemDuyet(dong)?.let { baoChu(it); return }
        // Checked after validation, so a bad list still shows its message during a send.
        if (dangGui) return
        // A copy, so edits made while sending do not change what is sent.
        val daDuyet = dong.toList()
        val app = applicationContext
        // The flag and the disabled button are undone in sauLenh.
        dangGui = true; Ve.bat(nutTao, false)
        baoChu("Đang gửi danh sách đã duyệt…")
        lifecycleScope.launch {
            val kq = withContext(Dispatchers.IO) { taoKeHoachKetLenh(app, tuan, daDuyet, this@TuanMoiActivity) }
            sauLenh(kq, "Đã giao máy tính lập tệp nhiệm vụ tuần")
        }
    }

    /**
     * Uses the same guard and button as the plan file, so only one command is in flight at a time.
     */
    private fun taoTepTongKet() {
        val g = ph?.goiY ?: return
        if (dangGui) return
        val app = applicationContext
        dangGui = true; Ve.bat(nutTao, false)
        baoChu("Đang gửi lệnh tổng kết tuần…")
        lifecycleScope.launch {
            val kq = withContext(Dispatchers.IO) { taoTongKetKetLenh(this@TuanMoiActivity, app, g) }
            sauLenh(kq, "Đã giao máy tính lập tệp tổng kết")
        }
    }

    /** Kết quả gửi lệnh: id lệnh khi tạo được, hoặc mô tả lỗi. */
    internal data class KetLenh(val id: String?, val loi: String?, val thongDiep: String?)

    /** Gửi lệnh lên máy chủ; tạo được thì lưu lệnh, tải lại danh sách và báo tín hiệu. */
    internal fun guiLenh(app: Context, than: JSONObject): KetLenh {
        /**
         * Blocking network call; callers run it on Dispatchers.IO.
         */
        val qua = MayChu.taoLenh(app, than)
        val json = qua.json()
        /**
         * Success needs HTTP OK, a JSON body, "ok" not false (a missing key counts as true), and a
         * parsed command.
         */
        val lenh = if (qua.ok && json != null && json.optBoolean("ok", true)) QuyTacLenh.docMot(json) else null
        if (json != null && lenh != null) {
            KhoLenh.luuMot(app, json)
            // A failed list refresh is ignored; the command still counts as created.
            try { KhoLenh.taiDs(app) } catch (_: Exception) {}
            TinHieu.bao()
            NhatKy.i("tuan-moi", "đã tạo lệnh ${than.chuoi("mau_id")} → ${lenh.id}" +
                    if (json.optBoolean("trung", false)) " (đã có từ trước)" else "")
            return KetLenh(lenh.id, null, json.chuoiHoacNull("thong_diep"))
        }
        /**
         * Logs status and at most 160 characters of the body.
         */
        NhatKy.w("tuan-moi", "tạo lệnh ${than.chuoi("mau_id")} lỗi ${qua.ma} ${qua.than.take(160)}")
        return KetLenh(null, KhoLenh.moTaLoi(qua), null)
    }

    private fun sauLenh(k: KetLenh, chuDuoc: String) {
        // Cleared first, even if the screen is closing, so the guard cannot stay set.
        dangGui = false
        if (isFinishing || isDestroyed) return
        Ve.bat(nutTao, true)
        // Without an id the screen stays put and shows the error.
        if (k.id == null) { baoChu(k.loi ?: "Chưa tạo được lệnh"); return }
        baoChu(k.thongDiep ?: chuDuoc)
        // Opens the draft screen for the new command id.
        startActivity(Intent(this, DuThaoActivity::class.java).putExtra("lenh_id", k.id))
    }

    // ---- Lập lại gợi ý ----

    private fun lapLai() {
        // Asks for a fresh suggestion; the result is only a message, and new data arrives through
        // later loads.
        val app = applicationContext
        if (!CaiDat.daCauHinh(app)) { baoChu(getString(R.string.chua_ghep_may_dong)); return }
        baoChu("Đang nhờ máy tính lập lại gợi ý…")
        lifecycleScope.launch {
            // Sends an empty JSON body.
            val qua = withContext(Dispatchers.IO) { MayChu.lapGoiYTuan(app, JSONObject()) }
            // Unlike tai there is no session check; only a closing screen drops the result.
            if (isFinishing) return@launch
            val json = qua.json()
            baoChu(when {
                // Fails when the status is not OK, the body is not JSON, or "ok" is false.
                !(qua.ok && json != null && json.optBoolean("ok", true)) ->
                    when (QuyTacTuanMoi.phanLoaiLoi(qua.ma, qua.loi())) {
                        LoiGoiYTuan.MAY_CHU_CU -> "Máy chủ chưa hỗ trợ — cần cập nhật máy chủ"
                        else -> GiaoDien.moTaLoi(qua)
                    }
                // Only an explicit false for tram_truc_tuyen gives the machine-off message; a
                // missing key counts as online.
                json.has("tram_truc_tuyen") && !json.optBoolean("tram_truc_tuyen", true) ->
                    "Máy tính đang tắt — sẽ lập khi máy mở"
                else -> "Đã nhờ máy tính lập lại gợi ý"
            })
        }
    }
}
