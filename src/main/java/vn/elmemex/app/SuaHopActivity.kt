/*
 * Loads one meeting by id from the server, turns its details, summary, minutes sections and
 * assigned tasks into editable fields, and on save sends back only the parts that changed. After a
 * successful load, bindHop builds every field and then collectFields flattens them into a string
 * map that is kept in `ban` as the baseline. Saving, and the discard prompt on back, rebuild that
 * map and compare it with the baseline key by key. saveHop turns each changed key into its part of
 * the POST body, and guiLuu sends it and maps each error code to a dialog, a field error or a
 * toast. The lateinit fields exist only after bindHop has run, so nothing may read them before the
 * first successful load.
 */
package vn.elmemex.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Màn sửa một cuộc họp: thông tin, tóm tắt, diễn biến và kết luận hiện thành các ô chữ;
 * khi lưu chỉ gửi những mục đã đổi so với lúc tải.
 */
class SuaHopActivity : AppCompatActivity() {

    /**
     * Subtitle in the top bar; bindHop fills it with the meeting's "ten".
     */
    private lateinit var phu: TextView
    private lateinit var than: LinearLayout
    /**
     * Top Save button; guiLuu disables it while a request is in flight and enables it again when
     * the response arrives.
     */
    private lateinit var nutLuuTren: View

    /**
     * Meeting id from the launching intent, or "" when the extra is missing; it is appended to
     * both request paths.
     */
    private var id = ""
    /**
     * Stays null until a load succeeds, so daSua reports no change and saveHop returns at once
     * while it is null.
     */
    private var hop: JSONObject? = null
    /** Bản toàn bộ ô khi vừa tải xong — so ra cái đã đụng để lưu một phần. */
    private var ban: Map<String, String> = emptyMap()
    /**
     * True only between guiLuu starting a request and its response arriving.
     */
    private var dangLuu = false

    // ô chữ (được tạo khi dựng giao diện, khi sửa chỉ đọc tới ô hiện đang hiện)
    private lateinit var oTen: EditText
    /**
     * Nullable because bindHop creates it only when the status is not "dang_ghi"; oKetThuc
     * likewise exists only when "ket_thuc" is present.
     */
    private var oBatDau: EditText? = null
    private var oKetThuc: EditText? = null
    private lateinit var oDiaDiem: EditText
    private lateinit var oChuTri: EditText
    private lateinit var oThuKy: EditText
    private lateinit var oThanhPhan: EditText
    private lateinit var oVang: EditText
    private lateinit var oChuongTrinh: EditText
    /**
     * The three-way approval row exists only when the meeting has "ket_thuc"; thongQua holds the
     * choice, and null stands for "Chưa ghi".
     */
    private var hangThongQua: LinearLayout? = null
    private var thongQua: Boolean? = null

    /**
     * These stay null when the meeting has no "ket_qua", and collectFields and saveHop read them
     * through safe calls.
     */
    private var oMoDau: EditText? = null
    private var oMotCau: EditText? = null
    private var oYChinh: EditText? = null
    private var oConTreo: EditText? = null
    /**
     * Containers for sections and tasks; themMuc and themViec dereference them with !!, so they
     * may only run after bindHop has set them.
     */
    private var khungMuc: LinearLayout? = null
    private var khungViec: LinearLayout? = null

    /**
     * Kept in the same order as their views; collectFields and saveHop walk these lists, so their
     * order is the order that gets compared and sent.
     */
    private val muc = mutableListOf<MucSua>()
    private val viec = mutableListOf<ViecSua>()

    /**
     * One editable minutes section; each entry of `doan` pairs the original paragraph JSON (null
     * for a new one) with its field.
     */
    private class MucSua(
        val goc: JSONObject?,             // mục gốc từ máy — khi lưu giữ các khoá khác, chỉ thay chữ
        val oTieuDe: EditText,
        val doan: MutableList<Pair<JSONObject?, EditText>>,
        val khungDoan: LinearLayout,
    )

    /**
     * One editable task; `khung` is its whole card, which the delete button removes from
     * khungViec.
     */
    private class ViecSua(
        val goc: JSONObject?,
        val oChuTri: EditText,
        val oNoiDung: EditText,
        val oHan: EditText,
        val cb: CheckBox,
        val khung: View,
    )

    /**
     * Builds the fixed frame (accent strip, top bar, scrolling body) and then starts the first
     * load, which fills the body.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getStringExtra(EXTRA_ID).orEmpty()

        val goc = Ve.cot(this).also { it.setBackgroundColor(Ve.mau(this, R.color.bg)) }
        // A 3dp accent strip across the top of the screen.
        goc.addView(View(this).apply { setBackgroundColor(Ve.mau(this@SuaHopActivity, R.color.nhan)) },
            Ve.lp(this, h = dp(3)))

        // thanh trên: quay lại · tiêu đề / tên cuộc họp · Lưu
        val thanh = Ve.hang(this).apply {
            setPadding(dp(8), dp(6), dp(12), dp(6))
            background = Ve.nen(context, R.color.surface, null, 0)
        }
        thanh.addView(Ve.bieuTuong(this, R.drawable.ic_quay_lai, R.color.ink, 24).apply {
            setPadding(dp(8), dp(8), dp(8), dp(8))
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
            contentDescription = "Quay lại"
            // The on-screen back icon goes through the same quayLai check as the system back
            // gesture.
            setOnClickListener { quayLai() }
        })
        thanh.addView(Ve.cot(this).also { cot ->
            cot.addView(Ve.chu(this, "SỬA CUỘC HỌP", 17f, R.color.nhan_chu, Ve.Phong.TIEU_DE, dong = 1))
            phu = Ve.chu(this, "", 12f, R.color.muted, dong = 1)
            cot.addView(phu)
        }, Ve.lp(this, w = 0, trai = 4, nang = 1f))
        // Top Save; a second Save is added at the bottom of the body once a record is bound.
        nutLuuTren = Ve.nut(this, "Lưu", true, cao = 40) { saveHop() }
        thanh.addView(nutLuuTren, Ve.lp(this, w = LinearLayout.LayoutParams.WRAP_CONTENT))
        goc.addView(thanh)

        than = Ve.cot(this).apply { setPadding(dp(16), dp(12), dp(16), dp(40)) }
        // isFillViewport lets the body stretch to the full height when its content is short.
        goc.addView(ScrollView(this).also {
            it.addView(than)
            it.isFillViewport = true
        }, Ve.lp(this, h = 0, nang = 1f))
        setContentView(goc)
        GiaoDien.chuaLe(this, goc)

        // có sửa chưa lưu thì mới hỏi — không sửa gì thì thoát luôn
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = quayLai()
        })

        loadHop()
    }

    // ───────────────────── tải ─────────────────────

    private fun loadHop() {
        // Swaps the body for a loading line. The error retry button and the version-conflict
        // dialog both call this again, so it must start from an empty body.
        than.removeAllViews()
        than.addView(Ve.chu(this, "Đang mở cuộc họp…", 14f, R.color.muted))
        val app = applicationContext
        lifecycleScope.launch {
            // The request runs on the IO dispatcher with the application context, and the rest of
            // the block resumes on the main thread.
            val kq = withContext(Dispatchers.IO) { suaHopKetQuaTai(app) }
            val h = kq.json()?.optJSONObject("hop")
            // Fails when the request failed or the response lacks a "hop" object. A 404 gets its
            // own message, anything else gets the described error plus a retry button.
            if (!kq.ok || h == null) {
                than.removeAllViews()
                than.addView(Ve.chu(this@SuaHopActivity,
                    if (kq.ma == 404) "Không còn cuộc họp này."
                    else "Chưa mở được: ${GiaoDien.moTaLoi(kq)}",
                    15f, R.color.tre))
                than.addView(Ve.nut(this@SuaHopActivity, "Thử lại", false, R.drawable.ic_lam_moi, 44) { loadHop() },
                    Ve.lp(this@SuaHopActivity, tren = 12))
                return@launch
            }
            // Order matters: hop is set, then the fields are built, and only then is the baseline
            // taken. The baseline therefore holds the displayed, trimmed values rather than the
            // raw JSON, and a reload replaces any unsaved edits.
            hop = h
            bindHop(h)
            ban = collectFields()
        }
    }

    // ───────────────────── dựng ô đọc-được ─────────────────────

    private fun oChu(
        goiY: String, gt: String,
        nhieuDong: Boolean = false, dongToiThieu: Int = 3,
        kieu: Int? = null,
    ) = EditText(this).apply {
        // Builds one styled field. An explicit `kieu` overrides the input type, and multi-line
        // fields get a minimum line count and top-start text alignment.
        hint = goiY
        setText(gt)
        textSize = 15f
        typeface = Ve.phong(context, Ve.Phong.THAN)
        setTextColor(Ve.mau(context, R.color.ink))
        setHintTextColor(Ve.mau(context, R.color.faint))
        background = Ve.nen(context, R.color.surface2, R.color.line, 8)
        setPadding(dp(10), dp(8), dp(10), dp(8))
        inputType = kieu ?: (if (nhieuDong)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        if (nhieuDong) {
            minLines = dongToiThieu
            gravity = Gravity.TOP or Gravity.START
        }
    }

    /**
     * A padded card container used for each group.
     */
    private fun the(): LinearLayout =
        Ve.the(this).apply { setPadding(dp(12), dp(10), dp(12), dp(12)) }

    /**
     * Adds the card to the body straight away, so the order of the theMuc calls is the order of
     * the cards on screen.
     */
    private fun theMuc(tieuDe: String, ghiChu: String? = null): LinearLayout {
        val t = the()
        t.addView(Ve.chu(this, tieuDe.uppercase(), 12f, R.color.muted, Ve.Phong.TIEU_DE).apply {
            letterSpacing = 0.08f
            isAccessibilityHeading = true    // TalkBack nhảy được
        }, Ve.lp(this, duoi = 4))
        if (ghiChu != null) {
            t.addView(Ve.chu(this, ghiChu, 12.5f, R.color.muted), Ve.lp(this, duoi = 8))
        }
        than.addView(t, Ve.lp(this, duoi = 12))
        return t
    }

    /**
     * Appends a label, the field and an optional grey note under it to the given parent.
     */
    private fun truong(cha: LinearLayout, nhan: String, e: EditText, ghiChu: String? = null) {
        cha.addView(Ve.chu(this, nhan, 13f, R.color.ink, Ve.Phong.NHAN),
            Ve.lp(this, tren = 6, duoi = 4))
        cha.addView(e)
        if (ghiChu != null) {
            cha.addView(Ve.chu(this, ghiChu, 12f, R.color.muted), Ve.lp(this, tren = 2))
        }
    }

    // ───────────────────── dựng nội dung ─────────────────────

    private fun bindHop(h: JSONObject) {
        // Clears the views and both lists first, so binding again after a reload does not
        // duplicate sections or tasks.
        than.removeAllViews(); muc.clear(); viec.clear()
        val tt = h.optJSONObject("thong_tin") ?: JSONObject()
        val trangThai = h.chuoi("trang_thai")
        val kq0 = h.optJSONObject("ket_qua")
        phu.text = h.chuoi("ten")

        // Shown only when a record exists. It announces the next version, e.g. "phien_ban" 3 gives
        // "phiên bản 4"; a missing value reads as 0 and gives 1.
        if (kq0 != null) {
            than.addView(Ve.chu(this,
                "Lưu xong ra phiên bản ${h.optInt("phien_ban") + 1} của biên bản; " +
                "máy tính dựng lại tệp .docx đúng nội dung anh sửa (không dùng AI). " +
                "Các phiên bản cũ vẫn giữ.", 13f, R.color.muted),
                Ve.lp(this, duoi = 12))
        }

        // ① thông tin cuộc họp — luôn có
        val thongTin = theMuc("Thông tin cuộc họp")
        oTen = oChu("Tên cuộc họp (bắt buộc)", h.chuoi("ten").trim(),
            nhieuDong = true, dongToiThieu = 2)
        truong(thongTin, "Tên cuộc họp", oTen)
        // Reset before the check so a rebind for a "dang_ghi" meeting does not keep a stale field
        // from an earlier bind.
        oBatDau = null
        // The start field is omitted while the status is "dang_ghi". Its note differs for
        // "du_kien".
        if (trangThai != "dang_ghi") {
            oBatDau = oChu("14:00 22/10/2026", QuyTacSuaHop.chuGio(h.chuoi("bat_dau")),
                kieu = InputType.TYPE_CLASS_DATETIME)
            truong(thongTin, "Bắt đầu lúc", oBatDau!!,
                if (trangThai == "du_kien") "Giờ họp theo giấy mời — sửa nếu đổi lịch."
                else "Giờ ghi trên biên bản.")
        }
        oKetThuc = null
        // The end field exists only when the meeting already has an end time.
        val ketThuc = h.chuoiHoacNull("ket_thuc")
        if (ketThuc != null) {
            oKetThuc = oChu("16:30", QuyTacSuaHop.chuGioNgan(ketThuc), kieu = InputType.TYPE_CLASS_DATETIME)
            truong(thongTin, "Kết thúc lúc", oKetThuc!!, "Giờ:phút, cùng ngày bắt đầu.")
        }
        oDiaDiem = oChu("Phòng họp số 2, Sở GDĐT", tt.chuoi("dia_diem").trim())
        truong(thongTin, "Địa điểm", oDiaDiem)
        oChuTri = oChu("Ông Nguyễn Văn A, Phó Giám đốc Sở",
            QuyTacLichHop.dongNguoi(tt.optJSONObject("chu_tri")))
        truong(thongTin, "Chủ trì", oChuTri)
        oThuKy = oChu("Bà Trần Thị B, Chuyên viên",
            QuyTacLichHop.dongNguoi(tt.optJSONObject("thu_ky")))
        truong(thongTin, "Thư ký", oThuKy, "Để trống: lấy tên anh trong hồ sơ.")
        oThanhPhan = oChu("Mỗi dòng một người: Ông Lê Văn C, Trưởng phòng …",
            QuyTacSuaHop.chuNguoi(tt.optJSONArray("thanh_phan")), nhieuDong = true)
        truong(thongTin, "Thành phần dự họp", oThanhPhan)
        oVang = oChu("Mỗi dòng một người (lý do sau dấu phẩy)",
            QuyTacSuaHop.chuNguoi(tt.optJSONArray("vang")), nhieuDong = true, dongToiThieu = 2)
        truong(thongTin, "Vắng mặt", oVang)
        oChuongTrinh = oChu("Mỗi dòng một mục",
            QuyTacSuaHop.chuDong(tt.optJSONArray("chuong_trinh")), nhieuDong = true, dongToiThieu = 2)
        truong(thongTin, "Chương trình", oChuongTrinh)
        // ba lựa chọn; "Chưa ghi" ứng với null
        hangThongQua = null
        // isNull is true both for a missing key and for JSON null, so either case maps to the null
        // choice. optBoolean alone would turn a missing key into false.
        if (h.chuoiHoacNull("ket_thuc") != null) {
            thongQua = if (h.isNull("thong_qua")) null else h.optBoolean("thong_qua")
            thongTin.addView(Ve.chu(this, "Biên bản thông qua tại cuộc họp", 13f,
                R.color.ink, Ve.Phong.NHAN),
                Ve.lp(this, tren = 10, duoi = 4))
            val hang = Ve.hang(this)
            thongTin.addView(hang)
            hangThongQua = hang
            veThongQua()
        }

        // Without "ket_qua" the build stops here: the summary and conclusion fields stay null and
        // muc and viec stay empty.
        val kq = kq0 ?: return    // chưa có biên bản → chỉ tới đây

        val tomTat = kq.optJSONObject("tom_tat_nhanh") ?: JSONObject()
        val nhanhTomTat = theMuc("Tóm tắt", "Hiện ở thẻ Tóm tắt và câu đọc to.")
        oMotCau = oChu("Một câu tóm tắt cuộc họp", tomTat.chuoi("mot_cau").trim(),
            nhieuDong = true, dongToiThieu = 2)
        truong(nhanhTomTat, "Một câu", oMotCau!!)
        oYChinh = oChu("Mỗi dòng một ý",
            QuyTacSuaHop.chuYChinh(tomTat.optJSONArray("y_chinh")), nhieuDong = true)
        truong(nhanhTomTat, "Ý chính", oYChinh!!, "Mỗi dòng một ý; ý giữ nguyên chữ vẫn nghe lại được đúng mốc.")
        oConTreo = oChu("Mỗi dòng một việc còn treo",
            QuyTacSuaHop.chuDong(tomTat.optJSONArray("con_treo")), true, dongToiThieu = 2)
        truong(nhanhTomTat, "Còn treo", oConTreo!!)

        // ② diễn biến — nội dung biên bản
        val nhanhDienBien = theMuc("Diễn biến — nội dung biên bản",
            "Xóa hết chữ một đoạn để bỏ đoạn đó. Chỗ tô vàng trong biên bản tự bỏ khi anh đã sửa chữ đó.")
        val khung = Ve.cot(this)
        nhanhDienBien.addView(khung)
        khungMuc = khung
        val dsMuc = kq.optJSONArray("dien_bien")
        // Entries that are not JSON objects are skipped by optJSONObject.
        if (dsMuc != null) for (i in 0 until dsMuc.length())
            dsMuc.optJSONObject(i)?.let { themMuc(it) }
        nhanhDienBien.addView(Ve.nut(this, "Thêm mục", false, R.drawable.ic_them, 40) {
            // A new section always comes with one blank paragraph, and that paragraph's field gets
            // focus.
            themMuc(null).doan.firstOrNull()?.second?.requestFocus()
        }, Ve.lp(this, tren = 4))

        // ③ kết luận của chủ trì + danh sách giao việc
        val ketLuan = kq.optJSONObject("ket_luan") ?: JSONObject()
        val nhanhKetLuan = theMuc("Kết luận của chủ trì")
        oMoDau = oChu("Chủ trì kết luận …", ketLuan.chuoi("mo_dau").trim(), nhieuDong = true)
        truong(nhanhKetLuan, "Kết luận", oMoDau!!)
        nhanhKetLuan.addView(Ve.chu(this, "Việc được giao", 13f, R.color.ink, Ve.Phong.NHAN),
            Ve.lp(this, tren = 12, duoi = 4))
        val khungV = Ve.cot(this)
        nhanhKetLuan.addView(khungV)
        khungViec = khungV
        val dsViec = ketLuan.optJSONArray("giao_viec")
        // Non-object entries are skipped here as well.
        if (dsViec != null) for (i in 0 until dsViec.length())
            dsViec.optJSONObject(i)?.let { themViec(it) }
        nhanhKetLuan.addView(Ve.nut(this, "Thêm việc", false, R.drawable.ic_them, 40) {
            // A newly added task focuses its content field.
            themViec(null).oNoiDung.requestFocus()
        }, Ve.lp(this, tren = 4))

        // nút lưu thứ hai ở cuối trang
        than.addView(Ve.nut(this, "Lưu", true, cao = 52) { saveHop() },
            Ve.lp(this, tren = 4))
    }

    /**
     * Rebuilds all three buttons and highlights the one whose value equals thongQua. Tapping a
     * button stores its value and redraws the row, so exactly one button is highlighted.
     */
    private fun veThongQua() {
        val hang = hangThongQua ?: return
        hang.removeAllViews()
        listOf(null to "Chưa ghi", true to "Đã thông qua", false to "Chưa thông qua").forEachIndexed { i, (gia, nhan) ->
            hang.addView(Ve.nut(this, nhan, thongQua == gia, cao = 38) {
                thongQua = gia; veThongQua()
            }, Ve.lp(this, w = 0, trai = if (i > 0) 3 else 0, phai = 3, nang = 1f))
        }
    }

    /** @param g mục gốc từ máy, null khi thêm mục mới. */
    private fun themMuc(g: JSONObject?): MucSua {
        // Requires khungMuc, so this runs only after bindHop has reached the minutes card.
        val khungMuc = this.khungMuc!!
        val cot = Ve.cot(this).apply { setPadding(0, dp(4), 0, dp(8)) }
        // The label is the 1-based position at creation time, e.g. the third section added reads
        // "Mục 3".
        val so = muc.size + 1
        val tieuDe = oChu("Tiêu đề mục", g?.chuoi("tieu_de")?.trim().orEmpty())
        cot.addView(Ve.chu(this, "Mục $so", 13f, R.color.nhan_chu, Ve.Phong.NHAN),
            Ve.lp(this, tren = 6, duoi = 4))
        cot.addView(tieuDe)
        val khungDoan = Ve.cot(this)
        cot.addView(khungDoan)
        val m = MucSua(g, tieuDe, ArrayList(), khungDoan)
        val ds = g?.optJSONArray("doan")
        // Paragraphs come from the original when it has a non-empty "doan" array. Otherwise the
        // section starts with one empty paragraph.
        if (ds != null && ds.length() > 0) for (i in 0 until ds.length())
            ds.optJSONObject(i)?.let { themDoan(m, it) }
        else themDoan(m, null)     // mục mới: sẵn một ô đoạn trống
        // Adds a blank paragraph to this section and focuses it.
        cot.addView(Ve.nut(this, "Thêm đoạn", false, R.drawable.ic_them, 36) {
            themDoan(m, null).requestFocus()
        }, Ve.lp(this, w = LinearLayout.LayoutParams.WRAP_CONTENT, tren = 4))
        khungMuc.addView(cot)
        muc.add(m)
        return m
    }

    private fun themDoan(m: MucSua, g: JSONObject?): EditText {
        // Paragraph numbers are counted per section, starting at 1.
        val stt = m.doan.size + 1
        // Builds the header suffix, e.g. "moc" "A" and two "can_kiem" entries give "Đoạn 1 · mốc A
        // · 2 chỗ cần kiểm". Without either key the header is just "Đoạn 1".
        val moc = g?.chuoiHoacNull("moc")?.let { " · mốc $it" } ?: ""
        val canKiem = g?.optJSONArray("can_kiem")?.length() ?: 0
        val canhBao = if (canKiem > 0) " · $canKiem chỗ cần kiểm" else ""
        m.khungDoan.addView(Ve.chu(this, "Đoạn $stt$moc$canhBao", 12f, R.color.muted,
            Ve.Phong.SO), Ve.lp(this, tren = 8, duoi = 2))
        val o = oChu("Nội dung đoạn", g?.chuoi("text")?.trim().orEmpty(), nhieuDong = true, dongToiThieu = 2)
        m.khungDoan.addView(o)
        // The original JSON is kept next to its field so saveHop can copy its other keys.
        m.doan.add(g to o)
        return o
    }

    private fun themViec(g: JSONObject?): ViecSua {
        // Same precondition as themMuc: khungViec must already exist.
        val khungViec = this.khungViec!!
        val the = Ve.the(this).apply { setPadding(dp(10), dp(8), dp(10), dp(10)) }
        val oChuTri = oChu("Đơn vị / người chủ trì", g?.chuoi("chu_tri")?.trim().orEmpty())
        val oNoiDung = oChu("Nội dung việc", g?.chuoi("noi_dung")?.trim().orEmpty(),
            nhieuDong = true, dongToiThieu = 2)
        val oHan = oChu("10/11/2026 (để trống nếu không có hạn)",
            QuyTacSuaHop.chuHan(g?.chuoiHoacNull("han")), kieu = InputType.TYPE_CLASS_DATETIME)
        val cb = CheckBox(this).apply {
            text = "Việc của tôi"
            // Checked only when "cua_toi" is the boolean true.
            isChecked = g?.optBoolean("cua_toi") == true
            textSize = 14f
        }
        the.addView(oChuTri, Ve.lp(this, duoi = 6))
        the.addView(oNoiDung, Ve.lp(this, duoi = 6))
        val hangHan = Ve.hang(this)
        hangHan.addView(Ve.chu(this, "Hạn", 13f, R.color.ink, Ve.Phong.NHAN),
            Ve.lp(this, w = LinearLayout.LayoutParams.WRAP_CONTENT, phai = 8))
        hangHan.addView(oHan, Ve.lp(this, w = 0, nang = 1f))
        the.addView(hangHan, Ve.lp(this, duoi = 2))
        // The repeat schedule is shown only when the task has "lap" and no "han".
        val lapKt = g?.chuoiHoacNull("lap")?.takeIf { g?.chuoiHoacNull("han") == null }
        if (lapKt != null) {
            // việc lặp không có hạn: hiện lịch lặp
            the.addView(Ve.chu(this, "Lặp: $lapKt", 12f, R.color.muted),
                Ve.lp(this, duoi = 2))
        }
        val hangCuoi = Ve.hang(this)
        hangCuoi.addView(cb, Ve.lp(this, w = 0, nang = 1f))
        // The delete listener is created before the ViecSua object exists; ref is assigned below
        // before any tap is possible.
        lateinit var ref: ViecSua
        // Deleting removes both the card and the list entry, so the task drops out of
        // collectFields and out of the saved list.
        hangCuoi.addView(Ve.nut(this, "Xóa việc", false, cao = 36) {
            khungViec.removeView(the); viec.remove(ref)
        }, Ve.lp(this, w = LinearLayout.LayoutParams.WRAP_CONTENT))
        the.addView(hangCuoi)
        khungViec.addView(the, Ve.lp(this, duoi = 8))
        ref = ViecSua(g, oChuTri, oNoiDung, oHan, cb, the)
        viec.add(ref)
        return ref
    }

    // ───────────────────── đọc ô → map phẳng (cũng là thứ so để biết có sửa) ─────────────────────

    private fun EditText.doc(): String = text?.toString().orEmpty().trim()

    private fun collectFields(): Map<String, String> = buildMap {
        put("ten", oTen.doc())
        put("bat_dau", oBatDau?.doc().orEmpty())
        put("ket_thuc", oKetThuc?.doc().orEmpty())
        put("dia_diem", oDiaDiem.doc())
        put("chu_tri", oChuTri.doc())
        put("thu_ky", oThuKy.doc())
        put("thanh_phan", QuyTacSuaHop.dong(oThanhPhan.doc()).joinToString("\n"))
        put("vang", QuyTacSuaHop.dong(oVang.doc()).joinToString("\n"))
        put("chuong_trinh", QuyTacSuaHop.dong(oChuongTrinh.doc()).joinToString("\n"))
        // The tri-state choice compares as "null", "true" or "false".
        put("thong_qua", thongQua.toString())       // null → "null"
        // Missing summary fields join as the text "null", which is the same both at baseline and
        // later, so they never count as a change.
        put("tom_tat", listOf(oMotCau?.doc(), oYChinh?.doc(), oConTreo?.doc()).joinToString("\u0001"))
        put("dien_bien", muc.joinToString("\u0002") { m ->
            m.oTieuDe.doc() + "\u0001" + m.doan.joinToString("\u0001") { it.second.doc() }
        })
        put("ket_luan", oMoDau?.doc().orEmpty() + "\u0002" + viec.joinToString("\u0002") { v ->
            listOf(v.oChuTri.doc(), v.oNoiDung.doc(), v.oHan.doc(), v.cb.isChecked).joinToString("\u0001")
        })
    }

    /**
     * Any difference from the baseline counts as an edit, including an edit that was made and then
     * typed back.
     */
    private fun daSua(): Boolean = hop != null && collectFields() != ban

    // ───────────────────── lưu ─────────────────────

    private fun quayLai() {
        // Prompts only for unsaved edits while no save is running. "Lưu" starts saveHop, which may
        // stop on a validation error and keep the screen open, and "Sửa tiếp" only closes the
        // dialog.
        if (daSua() && !dangLuu) {
            AlertDialog.Builder(this)
                .setTitle("Bỏ các thay đổi?")
                .setMessage("Phần anh vừa sửa chưa được lưu.")
                .setPositiveButton("Lưu") { _, _ -> saveHop() }
                .setNegativeButton("Bỏ thay đổi") { _, _ -> finish() }
                .setNeutralButton("Sửa tiếp", null)
                .show()
        } else finish()
    }

    /**
     * Marks the field, focuses it and shows a toast. It returns Unit, so `return bao(...)` in
     * saveHop shows the message and abandons the save in one step.
     */
    private fun bao(e: EditText, s: String) {
        e.error = s; e.requestFocus()
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    /** Gom các ô thành body: chỉ gửi những mục đã sửa. */
    private fun saveHop() {
        // Does nothing before a successful load or while a save is running.
        val h = hop ?: return
        if (dangLuu) return

        val hienTai = collectFields()
        // Keeps only the keys whose value differs from the baseline. When none differ, the screen
        // closes without a request.
        val doi = hienTai.filter { (k, v) -> ban[k] != v }
        if (doi.isEmpty()) {
            Toast.makeText(this, "Chưa sửa gì", Toast.LENGTH_SHORT).show()
            finish(); return
        }

        val b = JSONObject()

        // — cấp cuộc họp —
        if ("ten" in doi) {
            // Collapses whitespace runs, e.g. "  Họp\n  giao ban " becomes "Họp giao ban". An
            // empty name stops the save.
            val ten = oTen.doc().replace("\\s+".toRegex(), " ")
            if (ten.isEmpty()) return bao(oTen, "Nhập tên cuộc họp")
            b.put("ten", ten)
        }
        var batDau: String? = null
        // The new start text is converted with the old ISO start passed in as well, and a null
        // result stops the save. batDau keeps the result so that an end time changed in the same
        // save is resolved against the new start.
        if ("bat_dau" in doi) oBatDau?.let { o ->
            batDau = QuyTacSuaHop.isoTuChu(o.doc(), h.chuoi("bat_dau"))
                ?: return bao(o, "Giờ dạng 14:00 22/10/2026")
            b.put("bat_dau", batDau)
        }
        // The end time is resolved against the new start if one was entered, otherwise against the
        // loaded start.
        if ("ket_thuc" in doi) oKetThuc?.let { o ->
            val kt = QuyTacSuaHop.isoTuChu(o.doc(), batDau ?: h.chuoi("bat_dau"))
                ?: return bao(o, "Giờ dạng 16:30")
            b.put("ket_thuc", kt)
        }

        // — thông tin cuộc họp —
        val tt = JSONObject()
        if ("dia_diem" in doi) tt.put("dia_diem", oDiaDiem.doc())
        // An empty or unparsed person is sent as JSON null.
        if ("chu_tri" in doi) tt.put("chu_tri", HopHienThi.nguoi(oChuTri.doc()) ?: JSONObject.NULL)
        if ("thu_ky" in doi) tt.put("thu_ky", HopHienThi.nguoi(oThuKy.doc()) ?: JSONObject.NULL)
        if ("thanh_phan" in doi) tt.put("thanh_phan", QuyTacSuaHop.dsNguoi(oThanhPhan.doc()))
        if ("vang" in doi) tt.put("vang", QuyTacSuaHop.dsNguoi(oVang.doc()))
        if ("chuong_trinh" in doi) tt.put("chuong_trinh",
            JSONArray(QuyTacSuaHop.dong(oChuongTrinh.doc())))
        if (tt.length() > 0) b.put("thong_tin", tt)
        // "Chưa ghi" is sent as JSON null.
        if ("thong_qua" in doi) b.put("thong_qua", thongQua ?: JSONObject.NULL)

        // — biên bản: chép bản gốc rồi thay phần đã sửa —
        val kq = h.optJSONObject("ket_qua")
        val kq1 = JSONObject()

        if (kq != null && "tom_tat" in doi) {
            // Copies the original summary through a string round-trip, so keys not edited here are
            // kept and the loaded object is left untouched. "y_chinh" is rebuilt from the original
            // array together with the new lines.
            val tomTatMoi = JSONObject(kq.optJSONObject("tom_tat_nhanh")?.toString() ?: "{}")
                .put("mot_cau", oMotCau?.doc().orEmpty())
                .put("y_chinh", QuyTacSuaHop.yChinhMoi(
                    kq.optJSONObject("tom_tat_nhanh")?.optJSONArray("y_chinh"),
                    QuyTacSuaHop.dong(oYChinh?.doc().orEmpty())))
                .put("con_treo", JSONArray(QuyTacSuaHop.dong(oConTreo?.doc().orEmpty())))
            kq1.put("tom_tat_nhanh", tomTatMoi)
        }
        // Rebuilds the whole "dien_bien" array from the current sections in on-screen order. Each
        // section and paragraph starts as a copy of its original, or {} when new, with only its
        // text replaced.
        if (kq != null && "dien_bien" in doi) {
            kq1.put("dien_bien", JSONArray().also { mang ->
                muc.forEach { m ->
                    mang.put(JSONObject(m.goc?.toString() ?: "{}")
                        .put("tieu_de", m.oTieuDe.doc())
                        .put("doan", JSONArray().also { ds ->
                            // giữ các khoá gốc của đoạn, chỉ thay chữ
                            m.doan.forEach { (goc, o) ->
                                ds.put(JSONObject(goc?.toString() ?: "{}")
                                    .put("text", o.text?.toString().orEmpty().trim()))
                            }
                        }))
                }
            })
        }
        // The year used for deadlines comes from the new start if one was entered, otherwise from
        // the loaded start.
        if (kq != null && "ket_luan" in doi) {
            // việc không có nội dung thì bỏ qua
            val namCua = QuyTacSuaHop.namCua(batDau ?: h.chuoi("bat_dau"))
            val dsViec = JSONArray()
            viec.forEach { v ->
                if (v.oNoiDung.doc().isEmpty()) return@forEach
                // "sai" marks an unreadable deadline and stops the save, null means no deadline
                // and is sent as JSON null, and any other value is sent as it is.
                val han = when (val gt = QuyTacSuaHop.hanTuChu(v.oHan.doc(), namCua)) {
                    "sai" -> return bao(v.oHan, "Hạn dạng 10/11/2026")
                    null -> JSONObject.NULL
                    else -> gt
                }
                dsViec.put(JSONObject(v.goc?.toString() ?: "{}")
                    .put("chu_tri", v.oChuTri.doc())
                    .put("noi_dung", v.oNoiDung.doc())
                    .put("han", han)
                    .put("cua_toi", v.cb.isChecked))
            }
            // Copies the original conclusion and replaces only "mo_dau" and "giao_viec".
            kq1.put("ket_luan", JSONObject(kq.optJSONObject("ket_luan")?.toString() ?: "{}")
                .put("mo_dau", oMoDau?.doc().orEmpty())
                .put("giao_viec", dsViec))
        }
        if (kq1.length() > 0) {
            // Sends the loaded version number whenever any record section is sent. A
            // "phien_ban_da_doi" response is handled in guiLuu.
            b.put("ket_qua", kq1).put("phien_ban", h.optInt("phien_ban"))
        }

        // If no part was added to the body, the screen closes without a request.
        if (b.length() == 0) { finish(); return }
        guiLuu(b)
    }

    private fun guiLuu(b: JSONObject) {
        // `dangLuu` blocks a second save and also stops `quayLai` from asking to discard while a
        // save is in flight.
        dangLuu = true; nutLuuTren.isEnabled = false
        // Toasts use the application context so they stay visible after finish().
        val app = applicationContext
        Toast.makeText(this, "Đang lưu…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val kq = withContext(Dispatchers.IO) { suaHopKetQuaGuiLuu(app, b) }
            // Re-enabled before the result is handled, so a failed save can be retried.
            dangLuu = false; nutLuuTren.isEnabled = true
            val json = kq.json()
            when {
                kq.ok -> {
                    // A positive "phien_ban_moi" adds the version number to the message. Without
                    // it the message is plain "Đã lưu".
                    val pv = json?.optInt("phien_ban_moi") ?: 0
                    Toast.makeText(app,
                        if (pv > 0) "Đã lưu — máy tính đang dựng lại biên bản (phiên bản $pv)"
                        else "Đã lưu", Toast.LENGTH_LONG).show()
                    TinHieu.bao()
                    finish()
                }
                // The conflict dialog offers a reload, which rebuilds the fields and the baseline
                // and drops the unsaved edits. "Ở lại" keeps them on screen.
                kq.loi() == "phien_ban_da_doi" -> AlertDialog.Builder(this@SuaHopActivity)
                    .setTitle("Biên bản vừa có phiên bản mới")
                    .setMessage("Máy tính vừa lập lại biên bản trong lúc anh sửa. " +
                        "Tải bản mới để sửa tiếp (phần vừa sửa chưa lưu sẽ mất).")
                    .setPositiveButton("Tải bản mới") { _, _ -> loadHop() }
                    .setNegativeButton("Ở lại", null).show()
                kq.loi() == "dang_tong_hop" -> Toast.makeText(app,
                    "Máy tính đang lập biên bản — đợi xong rồi lưu lại", Toast.LENGTH_LONG).show()
                kq.loi() == "dang_ghi" -> Toast.makeText(app,
                    "Đang ghi — sửa giờ sau khi kết thúc", Toast.LENGTH_LONG).show()
                // Flags the end field when one is shown. Without an end field nothing is
                // displayed.
                kq.loi() == "ket_thuc_khong_hop_le" -> oKetThuc?.let { bao(it, "Kết thúc phải sau giờ bắt đầu") }
                else -> Toast.makeText(app, "Chưa lưu được: " +
                    (json?.chuoiHoacNull("chi_tiet") ?: GiaoDien.moTaLoi(kq)),
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    // Tải — /api/hop/<id> với phương thức mặc định.
    private suspend fun suaHopKetQuaTai(app: Context): MayChu.KetQua =
        MayChu.hop(app, "/api/hop/" + id)

    // Lưu — POST /api/hop/<id> với nội dung b.
    private suspend fun suaHopKetQuaGuiLuu(app: Context, b: JSONObject): MayChu.KetQua =
        MayChu.hop(app, "/api/hop/" + id, "POST", b)

    /**
     * Converts dp to pixels for this activity.
     */
    private fun dp(v: Int) = Ve.dp(this, v)

    companion object {
        // Shared by mo, which writes the id, and onCreate, which reads it.
        private const val EXTRA_ID = "hop_id"

        // Opens the editor for the given meeting id.
        fun mo(c: Context, id: String) {
            c.startActivity(Intent(c, SuaHopActivity::class.java).putExtra(EXTRA_ID, id))
        }
    }
}
