package vn.elmemex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Màn đăng nhập: đăng nhập bằng tài khoản, tạo tài khoản, hoặc kết nối bằng
 * mã 6 số khi máy chủ là bản cũ. Địa chỉ máy chủ và tên thiết bị nằm trong
 * «Tùy chọn nâng cao».
 */
class DangNhapActivity : AppCompatActivity() {
    /** Máy chủ có cho tự tạo tài khoản không; null = chưa rõ hoặc máy chủ bản cũ. */
    private var choDangKy: Boolean? = null

    private var url = ""
    private var tenTb = ""
    private var moNangCao = false
    private var cheDo = CheDo.DANG_NHAP
    /**
     * True while a request runs. It blocks gui() and disables the main button.
     */
    private var dangGui = false
    /**
     * Shown inside the form on each redraw until it is set back to null.
     */
    private var loi: String? = null

    // Giá trị các ô — giữ tay để đổi giao diện không mất chữ đang gõ
    private val chu = HashMap<String, String>()
    /**
     * Maps each key to the EditText currently on screen. It is emptied and refilled on every ve().
     */
    private val oNhapTheoKhoa = HashMap<String, EditText>()

    private lateinit var goc: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Dựng lại sau khi xoay màn lấy từ Bundle; lần đầu lấy từ cài đặt
        url = b?.getString("url") ?: CaiDat.mayChu(this)
        tenTb = b?.getString("ten_tb") ?: CaiDat.tenThietBi(this)
        // A missing or unknown mode name falls back to DANG_NHAP.
        cheDo = CheDo.entries.find { it.name == b?.getString("che_do") } ?: CheDo.DANG_NHAP
        moNangCao = b?.getBoolean("nang_cao") ?: false
        // On first start the last used username is pre-filled from settings.
        chu["ten_dang_nhap"] = b?.getString("ten") ?: CaiDat.tenDangNhapCuoi(this)
        for (k in listOf("ho_ten", "lien_he", "don_vi"))
            b?.getString(k)?.let { chu[k] = it }

        val sv = ScrollView(this).apply {
            setBackgroundColor(Ve.mau(this@DangNhapActivity, R.color.bg))
            isFillViewport = true
        }
        goc = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(28))
        }
        sv.addView(goc); setContentView(sv)
        GiaoDien.chuaLe(this, sv)
        ve()

        // Hỏi máy chủ: có cho tạo tài khoản không
        hoiMayChu(baoKetQua = false)
    }

    // Lưu chữ đang gõ để dựng lại sau khi xoay màn
    override fun onSaveInstanceState(s: Bundle) {
        super.onSaveInstanceState(s)
        // The text is read from the fields first so the saved state has the latest typing.
        docO()
        s.putString("url", url)
        s.putString("ten_tb", tenTb)
        s.putString("che_do", cheDo.name)
        s.putBoolean("nang_cao", moNangCao)
        for (k in listOf("ten_dang_nhap", "ho_ten", "lien_he", "don_vi"))
            // The username is stored under "ten", matching the read in onCreate. Only these four
            // keys are saved, so password and code text never go into the Bundle.
            chu[k]?.let { s.putString(if (k == "ten_dang_nhap") "ten" else k, it) }
    }

    private fun dp(v: Int) = GiaoDien.dp(this, v)

    private fun docO() {
        for ((k, o) in oNhapTheoKhoa) chu[k] = o.text.toString()
    }

    private fun ve() {
        // docO() must run before clear() and removeAllViews(), otherwise the text typed into the
        // old fields is lost.
        docO(); oNhapTheoKhoa.clear(); goc.removeAllViews()

        // ── dải nhãn hiệu + biểu tượng thiết bị ──
        goc.addView(View(this).apply { setBackgroundColor(Ve.mau(this@DangNhapActivity, R.color.nhan)) },
            Ve.lp(this, -1, dp(3), duoi = 14))
        goc.addView(Ve.hang(this).apply {
            addView(ImageView(this@DangNhapActivity).apply {
                setImageResource(R.drawable.ic_tb)
                imageTintList = ColorStateList.valueOf(Ve.mau(this@DangNhapActivity, R.color.tren_nut))
                background = ContextCompat.getDrawable(this@DangNhapActivity, R.drawable.tron_nut)
                setPadding(dp(7), dp(7), dp(7), dp(7))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(Ve.cot(this@DangNhapActivity).apply {
                addView(Ve.chu(this@DangNhapActivity, "ỨNG DỤNG MẪU", 18f, R.color.nhan_chu, Ve.Phong.TIEU_DE).apply { letterSpacing = 0.03f })
                addView(Ve.chu(this@DangNhapActivity, "Quản lý – xử lý công việc", 12.5f, R.color.muted))
            }, Ve.lp(this@DangNhapActivity, 0, -2, trai = 10, nang = 1f))
        })

        // Tiêu đề + mô tả theo chế độ
        val (tieuDe, phu) = when (cheDo) {
            CheDo.DANG_NHAP ->
                "Đăng nhập" to "Một tài khoản cho app, cổng web và máy tính."
            CheDo.TAO_TAI_KHOAN ->
                "Tạo tài khoản" to "Dùng ngay trên máy này, đăng nhập được cả cổng web."
            CheDo.MA_CU ->
                "Kết nối bằng mã" to "Máy chủ ${DiaChiMayChu.host(url)} là bản cũ, chưa có đăng nhập bằng tài khoản."
        }
        goc.addView(Ve.chu(this, tieuDe, 26f, R.color.ink, Ve.Phong.TIEU_DE).apply {
            isAccessibilityHeading = true
        }, Ve.lp(this, tren = 26))
        goc.addView(Ve.chu(this, phu, 14.5f, R.color.muted),
            Ve.lp(this, tren = 4))

        // ── khung điền chính ──
        val khung = Ve.the(this).apply { setPadding(dp(16), dp(6), dp(16), dp(16)) }

        when (cheDo) {
            CheDo.DANG_NHAP -> {
                oNhap(khung, "ten_dang_nhap", "Tên đăng nhập", "",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                oNhap(khung, "mat_khau", "Mật khẩu", "",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, xong = true)
            }
            CheDo.TAO_TAI_KHOAN -> {
                oNhap(khung, "ho_ten", "Họ và tên", "Nguyễn Văn An",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                oNhap(khung, "ten_dang_nhap", "Tên đăng nhập", "chữ không dấu, số, . _ @ -",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                oNhap(khung, "mat_khau", "Mật khẩu", "ít nhất 8 ký tự",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                oNhap(khung, "mat_khau_2", "Nhập lại mật khẩu", "",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                oNhap(khung, "lien_he", "Số điện thoại hoặc email",
                    "để lấy lại mật khẩu khi quên",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                oNhap(khung, "don_vi", "Đơn vị (tùy chọn)", "Sở Giáo dục và Đào tạo …",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, xong = true)
            }
            CheDo.MA_CU -> {
                // máy chủ cũ: kết nối bằng mã 6 số
                khung.addView(Ve.chu(this, "Nhập mã 6 số do quản trị cấp (mã sống 10 phút).",
                    14f, R.color.ink), Ve.lp(this, tren = 10))
                oNhap(khung, "ma_cu", "Mã 6 số", "123456",
                    InputType.TYPE_CLASS_NUMBER, xong = true).run {
                    // This replaces the field's filters with one that caps input at 6 characters.
                    filters = arrayOf(InputFilter.LengthFilter(6))
                    typeface = Ve.phong(this@DangNhapActivity, Ve.Phong.SO)
                    letterSpacing = 0.3f
                }
            }
        }

        loi?.let { thongBao ->
            khung.addView(Ve.chu(this, thongBao, 14f, R.color.tre)
                .apply { bieuTuongDau(this, R.drawable.ic_canh_bao, R.color.tre, 16) },
                Ve.lp(this, tren = 12))
        }

        val nutText = when (cheDo) {
            CheDo.DANG_NHAP -> if (dangGui) "Đang đăng nhập…" else "Đăng nhập"
            CheDo.TAO_TAI_KHOAN -> if (dangGui) "Đang tạo tài khoản…" else "Tạo tài khoản"
            CheDo.MA_CU -> if (dangGui) "Đang kết nối…" else "Kết nối"
        }
        val nutIcon = if (cheDo == CheDo.TAO_TAI_KHOAN) R.drawable.ic_nguoi else R.drawable.ic_khoa
        khung.addView(Ve.nut(this, nutText, true, nutIcon, 52) { gui() }
            .apply { Ve.bat(this, !dangGui) }, Ve.lp(this, tren = 16))
        goc.addView(khung, Ve.lp(this, tren = 16))

        // ── vạch chuyển chế độ + quên mật khẩu ──
        when (cheDo) {
            CheDo.DANG_NHAP -> {
                val vach = Ve.hang(this).apply {
                    // Quên mật khẩu: mở trang web của máy chủ
                    addView(lienKet("Quên mật khẩu?", dam = false) {
                        moTrangWeb(QuyTacTaiKhoan.duongDanQuenMatKhau(urlHienTai()))
                    }, Ve.lp(this@DangNhapActivity, -2, -2))
                    addView(View(this@DangNhapActivity),
                        Ve.lp(this@DangNhapActivity, 0, 1, nang = 1f))
                    // The link shows only for an explicit true, so while the reply is pending
                    // (null) it stays hidden.
                    if (choDangKy == true)
                        addView(lienKet("Tạo tài khoản", dam = true) {
                            doiCheDo(CheDo.TAO_TAI_KHOAN)
                        }, Ve.lp(this@DangNhapActivity, -2, -2))
                }
                goc.addView(vach, Ve.lp(this, tren = 10))
                // Chỉ gợi ý tạo tài khoản khi máy chủ cho phép
                if (choDangKy == true)
                    goc.addView(Ve.chu(this, "Chưa có tài khoản? Tạo ngay trên máy này.",
                        13f, R.color.faint), Ve.lp(this, tren = 2))
            }
            CheDo.TAO_TAI_KHOAN -> goc.addView(
                lienKet("Đã có tài khoản? Đăng nhập", dam = false) {
                    doiCheDo(CheDo.DANG_NHAP)
                }, Ve.lp(this, -2, -2, tren = 10))
            CheDo.MA_CU -> goc.addView(
                lienKet("Thử đăng nhập bằng tài khoản", dam = false) {
                    doiCheDo(CheDo.DANG_NHAP)
                }, Ve.lp(this, -2, -2, tren = 10))
        }

        // Kết nối app bằng mã lấy từ web, khi máy chủ không báo là chưa hỗ trợ
        if (cheDo == CheDo.DANG_NHAP && !LuongKetNoiApp.chuaHoTro(this)) {
            goc.addView(lienKet("Quét mã / Nhập mã kết nối", dam = true) {
                moNhapMa()
            }, Ve.lp(this, -2, -2, tren = 6))
            goc.addView(Ve.chu(this, "Đã đăng nhập trên web? Bấm 📱 Kết nối app trên web rồi quét mã — không cần gõ mật khẩu.",
                13f, R.color.faint), Ve.lp(this, tren = 0))
        }

        // ── TÙY CHỌN NÂNG CAO (Disclosure): gập địa chỉ máy chủ + thiết bị ──
        veNangCao()
    }

    private fun veNangCao() {
        // Hàng Disclosure: icon + tên + host + mũi tên gập/mở, chạm 48dp
        goc.addView(Ve.hang(this).apply {
            minimumHeight = dp(48)
            background = Ve.gon(this@DangNhapActivity, null)
            isClickable = true; isFocusable = true
            setOnClickListener { docO(); moNangCao = !moNangCao; ve() }
            contentDescription = "Tùy chọn nâng cao. " +
                if (moNangCao) "Đang mở, chạm để gập" else "Chạm để mở"
            addView(Ve.bieuTuong(this@DangNhapActivity, R.drawable.ic_caidat, R.color.muted, 18))
            addView(Ve.chu(this@DangNhapActivity, "Tùy chọn nâng cao", 14.5f, R.color.muted,
                Ve.Phong.NHAN), Ve.lp(this@DangNhapActivity, 0, -2, trai = 8, nang = 1f))
            addView(Ve.chu(this@DangNhapActivity, DiaChiMayChu.host(url), 12f, R.color.faint,
                Ve.Phong.SO, dong = 1), Ve.lp(this@DangNhapActivity, -2, -2, phai = 6))
            addView(Ve.bieuTuong(this@DangNhapActivity, R.drawable.ic_mo, R.color.muted, 16).apply {
                // The arrow turns 90° while the panel is open.
                rotation = if (moNangCao) 90f else 0f
            })
        }, Ve.lp(this, tren = 22))
        if (!moNangCao) return

        val ct = Ve.the(this).apply { setPadding(dp(16), dp(6), dp(16), dp(14)) }
        // Once the field has been drawn, chu["url"] holds its typed text. The first time the panel
        // opens it shows url.
        oNhap(ct, "url", "Địa chỉ máy chủ", "https://app.example",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, noiDung = chu["url"] ?: url)
        // Hàng: tìm trong WiFi + kiểm tra
        ct.addView(Ve.hang(this).apply {
            addView(Ve.nut(this@DangNhapActivity, "Tìm trong WiFi", chinh = false,
                icon = R.drawable.ic_dong_bo, cao = 44) { timMayChu() },
                Ve.lp(this@DangNhapActivity, 0, -2, nang = 1f))
            addView(Ve.nut(this@DangNhapActivity, "Kiểm tra", chinh = false,
                icon = R.drawable.ic_xong, cao = 44) {
                // The address is taken from the field before asking, so the check targets what was
                // typed.
                docO(); url = urlHienTai(); hoiMayChu(baoKetQua = true)
            }, Ve.lp(this@DangNhapActivity, 0, -2, trai = 8, nang = 1f))
        }, Ve.lp(this, tren = 8))
        // Đưa địa chỉ về máy chủ chính thức bằng 1 chạm
        ct.addView(Ve.nut(this, "Về máy chủ chính thức", chinh = false, cao = 44) {
            url = "https://app.example"
            // choDangKy is reset so the create-account link stays hidden until the official server
            // replies.
            chu["url"] = "https://app.example"; choDangKy = null
            oNhapTheoKhoa.remove("url"); ve(); hoiMayChu(baoKetQua = false)
        }, Ve.lp(this, tren = 6))
        oNhap(ct, "ten_tb", "Tên thiết bị", Build.MODEL,
            InputType.TYPE_CLASS_TEXT, noiDung = chu["ten_tb"] ?: tenTb)
        // Mã thiết bị dùng cho bản quyền
        ct.addView(Ve.chu(this, "Mã thiết bị (bản quyền): ${BanQuyen.maThietBi(this)}",
            12f, R.color.faint, Ve.Phong.SO), Ve.lp(this, tren = 10))
        goc.addView(ct, Ve.lp(this, tren = 4))
    }

    /** Hàng chữ hành động thứ cấp, đủ vùng chạm 48dp */
    private fun lienKet(nhan: String, dam: Boolean = false, bam: () -> Unit): TextView =
        Ve.chu(this, nhan, 15f, R.color.nhan_chu,
            if (dam) Ve.Phong.NHAN else Ve.Phong.THAN_DAM).apply {
            minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(2), 0, dp(2), 0)
            background = Ve.gon(this@DangNhapActivity, null)
            isClickable = true; isFocusable = true
            setOnClickListener { bam() }
        }

    /** Dựng 1 ô có nhãn — giữ trong HashMap để đọc + gắn lỗi */
    private fun oNhap(khung: LinearLayout, k: String, nhan: String, goiY: String,
                      kieu: Int, xong: Boolean = false,
                      noiDung: String? = null): EditText {
        khung.addView(Ve.chu(this, nhan, 12.5f, R.color.muted, Ve.Phong.NHAN),
            Ve.lp(this, tren = 12, duoi = 4))
        val o = EditText(this).apply {
            // An explicit noiDung wins over the remembered text. With neither, the field starts
            // empty.
            setText(noiDung ?: (chu[k] ?: ""))
            hint = goiY; inputType = kieu
            setSingleLine(true); textSize = 15.5f
            setTextColor(Ve.mau(this@DangNhapActivity, R.color.ink))
            setHintTextColor(Ve.mau(this@DangNhapActivity, R.color.faint))
            background = ContextCompat.getDrawable(this@DangNhapActivity, R.drawable.field_fill)
            minHeight = dp(48); setPadding(dp(14), dp(11), dp(14), dp(11))
            // The mask test also matches TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90 and 0x80 gives
            // 0x80). So the username fields get this typeface too, not just the hidden password
            // fields.
            if (kieu and InputType.TYPE_TEXT_VARIATION_PASSWORD == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                typeface = Ve.phong(this@DangNhapActivity, Ve.Phong.THAN)
            // Only the field built with xong = true submits on Done. The others move on to the
            // next field.
            imeOptions = if (xong) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
            if (xong) setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) { gui(); true } else false
            }
            // Only the username and password fields are offered to autofill. Every other field is
            // excluded.
            importantForAutofill = if (k == "mat_khau" || k == "ten_dang_nhap")
                View.IMPORTANT_FOR_AUTOFILL_YES else View.IMPORTANT_FOR_AUTOFILL_NO
            if (k == "ten_dang_nhap") setAutofillHints(View.AUTOFILL_HINT_USERNAME)
            // In create-account mode neither password field gets the password hint.
            if (k == "mat_khau" && cheDo == CheDo.DANG_NHAP)
                setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        }
        khung.addView(o, Ve.lp(this))
        oNhapTheoKhoa[k] = o
        return o
    }

    /** Mở hộp nhập mã kết nối app; kết nối xong thì đóng màn này. */
    private fun moNhapMa() {
        docO()
        url = urlHienTai()
        // The flow gets url as a lambda, so it reads the current value each time. On failure the
        // screen is redrawn unless it is finishing.
        LuongKetNoiApp(this, { url }) { ok ->
            if (ok) finish() else if (!isFinishing) ve()
        }.hopNhapMa()
    }

    /** Đổi chế độ: giữ chữ đã gõ ở ô cùng key, xoá mật khẩu + lỗi cũ. */
    private fun doiCheDo(moi: CheDo) {
        docO()
        cheDo = moi; loi = null
        // Passwords are not carried across modes. Other keys keep their text.
        chu.remove("mat_khau"); chu.remove("mat_khau_2")
        ve()
    }

    /** Địa chỉ máy chủ đang gõ ở ô — rỗng thì rơi về địa chỉ chính thức. */
    private fun urlHienTai(): String {
        // The field text is used when the field is shown, else the stored url. A blank result
        // falls back to the official address.
        val s = MayChu.chuanHoaUrl(oNhapTheoKhoa["url"]?.text?.toString() ?: url)
        return s.ifBlank { "https://app.example" }
    }

    /** Mở 1 địa chỉ web (quên mật khẩu …). Máy không có trình duyệt → báo, không văng. */
    private fun moTrangWeb(dd: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dd))
                .addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: Exception) {
            Toast.makeText(this, "Máy chưa có trình duyệt — mở $dd", Toast.LENGTH_LONG).show()
        }
    }

    /** Hỏi máy chủ có cho tạo tài khoản không; baoKetQua = báo kết quả bằng toast. */
    private fun hoiMayChu(baoKetQua: Boolean = false) {
        val dd = url
        // An address that is not allowed stops the check. The user is told only when baoKetQua is true.
        if (!DiaChiMayChu.choPhep(dd)) {
            if (baoKetQua) Toast.makeText(this, "Địa chỉ Internet phải là https://",
                Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { MayChu.sucKhoe(dd) }
            // dd was captured before the request. If the address changed while waiting, for
            // example through another check or a reset, this reply belongs to an old server and is
            // dropped.
            if (isFinishing || dd != url) return@launch
            val o = qua.json()
            // A failed reply resets choDangKy to null, which hides the create-account link and
            // prompt.
            choDangKy = if (qua.ok) QuyTacTaiKhoan.choDangKy(o) else null
            // Ghi lại máy chủ có hỗ trợ kết nối app không
            if (qua.ok && o != null && o.has("ket_noi_app") && !o.isNull("ket_noi_app")) {
                // The flag is written only when the reply carries a non-null ket_noi_app. When the
                // key is missing, the stored value is left as it was. The value is stored
                // inverted: ket_noi_app false means "not yet supported" is true.
                LuongKetNoiApp.ghiChuaHoTro(this@DangNhapActivity, !o.optBoolean("ket_noi_app", true))
            }
            if (baoKetQua) Toast.makeText(this@DangNhapActivity,
                if (qua.ok && o != null) buildString {
                    append(chuoi(o, "ten").ifBlank { "Ứng dụng Mẫu" })
                    append(" ").append(chuoi(o, "phien_ban"))
                    append(" · ").append(when (choDangKy) {
                        true -> "cho tạo tài khoản"
                        false -> "không cho tự tạo tài khoản"
                        null -> "bản cũ (kết nối bằng mã)"
                    })
                } else GiaoDien.moTaLoi(qua), Toast.LENGTH_LONG).show()
            // Máy chủ không cho tạo tài khoản → về Đăng nhập
            if (cheDo == CheDo.TAO_TAI_KHOAN && choDangKy == false)
                cheDo = CheDo.DANG_NHAP
            ve()
        }
    }

    /**
     * In this class MA_CU is entered only when a submit reports an old server, or when it is
     * restored from a saved Bundle.
     */
    private enum class CheDo { DANG_NHAP, TAO_TAI_KHOAN, MA_CU }

    /** Tìm máy chủ trong mạng WiFi; thấy thì áp địa chỉ và hỏi lại máy chủ. */
    private fun timMayChu() {
        docO()
        Toast.makeText(this, "Đang tìm máy chủ trong mạng WiFi…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // Lần đầu không thấy thì tìm lại với thời gian chờ dài hơn
            val thay = withContext(Dispatchers.IO) {
                // The second search passes 3500 and runs only when the first finds nothing.
                TimServer.tim() ?: TimServer.tim(3500)
            }
            if (isFinishing) return@launch
            when {
                thay == null ->
                    Toast.makeText(this@DangNhapActivity,
                        "Không tìm thấy — nhập địa chỉ máy chủ", Toast.LENGTH_LONG).show()
                else -> {
                    url = thay.url; chu["url"] = thay.url; oNhapTheoKhoa.remove("url")
                    Toast.makeText(this@DangNhapActivity,
                        "Tìm thấy ${thay.ten}", Toast.LENGTH_SHORT).show()
                    ve(); hoiMayChu(baoKetQua = false)
                }
            }
        }
    }

    private fun gui() {
        // The button and the IME Done action both call gui(), so this guard stops a second request
        // while one is running.
        if (dangGui) return
        docO()
        // Ô địa chỉ đang hiện thì gửi tới địa chỉ đang gõ
        oNhapTheoKhoa["url"]?.let { url = urlHienTai() }
        oNhapTheoKhoa["ten_tb"]?.let { tenTb = it.text.toString().trim() }
        if (!DiaChiMayChu.choPhep(url)) {
            loi = "Địa chỉ máy chủ trên Internet phải là https:// (Tùy chọn nâng cao)"
            // The panel is forced open so the address field is visible next to the error.
            moNangCao = true; ve(); return
        }
        val lay = { k: String -> chu[k] ?: "" }
        val kiem = when (cheDo) {
            CheDo.DANG_NHAP ->
                QuyTacTaiKhoan.kiemDangNhap(lay("ten_dang_nhap"), lay("mat_khau"))
            CheDo.TAO_TAI_KHOAN ->
                QuyTacTaiKhoan.kiemDangKy(lay("ho_ten"), lay("ten_dang_nhap"), lay("mat_khau"),
                    lay("mat_khau_2"), lay("lien_he"), lay("don_vi"))
            // Chỉ giữ chữ số rồi mới xét đủ 6 ký tự
            CheDo.MA_CU ->
                if (lay("ma_cu").filter { it.isDigit() }.length != 6)
                    LoiTruong("ma_cu", "Mã gồm 6 chữ số") else null
        }
        if (kiem != null) {
            loi = null; ve()
            // ve() above rebuilt every field, so the error is set on the new EditText. An error
            // set before the redraw would sit on a discarded view.
            oNhapTheoKhoa[kiem.truong]?.apply {
                error = kiem.chu; requestFocus()
            }
            return
        }

        // The redraw with dangGui true disables the button and shows the in-progress label before
        // the request starts.
        dangGui = true; loi = null; ve()
        val app = applicationContext
        // The address, device name and mode are fixed at submit time. lay still reads chu when the
        // IO block runs.
        val dd = url; val tt = tenTb; val che = cheDo
        lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) {
                when (che) {
                    CheDo.DANG_NHAP ->
                        GhepMay.dangNhap(app, dd, lay("ten_dang_nhap"), lay("mat_khau"), tt)
                    CheDo.TAO_TAI_KHOAN ->
                        GhepMay.dangKy(app, dd, lay("ho_ten"), lay("ten_dang_nhap"),
                            lay("mat_khau"), lay("lien_he"), lay("don_vi"), tt)
                    CheDo.MA_CU ->
                        GhepMay.ghep(app, dd, lay("ma_cu").filter { it.isDigit() }, tt)
                }
            }
            // dangGui is cleared before the isFinishing check, so the flag never stays set after a
            // request returns.
            dangGui = false
            if (isFinishing) return@launch
            // A null loi is the only success signal here. Anything else leads to either the code
            // mode or an error message.
            if (qua.loi == null) {
                xong(qua.soNhac)
                return@launch
            }
            if (qua.mayChuCu) {
                // Máy chủ cũ: chuyển sang kết nối bằng mã
                cheDo = CheDo.MA_CU; loi = null
            } else {
                loi = qua.loi
                // Only a rejected login password is wiped, so the redrawn field is empty. The
                // registration fields keep their text.
                if (qua.truong == "mat_khau" && che == CheDo.DANG_NHAP)
                    chu.remove("mat_khau")
            }
            ve()
            // Focus is requested after ve(), because only the rebuilt fields are attached to the
            // screen.
            qua.truong?.let { oNhapTheoKhoa[it]?.requestFocus() }
        }
    }

    /** Chào khách rồi vào màn chính (tab Hôm nay), kèm số lời nhắc 7 ngày tới */
    private fun xong(soNhac: Int) {
        // An empty tenGoi falls back to hoTen. With no khach the name is empty and the plain "Đã
        // đăng nhập" greeting is shown.
        val ten = CaiDat.khach(this)?.let { it.tenGoi.ifBlank { it.hoTen } }.orEmpty()
        Toast.makeText(this,
            (if (ten.isNotBlank()) "Chào $ten" else "Đã đăng nhập") +
                (if (soNhac >= 0) " · hẹn $soNhac lời nhắc 7 ngày tới" else ""),
            Toast.LENGTH_LONG).show()
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and passes it the
        // tab extra. finish() then removes this screen.
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("tab", "hom_nay")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
