/*
 * Collects text for personal tasks from typing, speech, another app's share or an in-app prefill,
 * plus at most one attachment from the document picker, the camera or a share, and sends both off
 * the main thread to MayChu.phanTichViecCaNhan. The returned DeXuatCaNhan list becomes editable
 * cards, each held by a The whose copy of the proposal is replaced by chip and checkbox handlers,
 * while the name and subtask fields are read only at save time. Whether dsThe is empty decides if
 * the two bottom buttons act as "read / type manually" or "save / start over", so veNut has to run
 * after every change to dsThe, a checkbox or dangDoc. Saving queues one operation per checked card
 * through DongBoOpWorker and closes the screen.
 */
package vn.elmemex.app

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Thêm việc": gõ, nói, chụp ảnh hoặc chọn tệp → thư ký đọc tách thành danh sách việc → chọn, sửa
 * rồi lưu. [dienSan]/[MA_NOI_BO]: mở màn này với nội dung điền sẵn từ trong app.
 */
class ThemViecActivity : AppCompatActivity() {

    // `ma_noi_bo` chỉ khớp với Intent tạo từ [dienSan] trong cùng tiến trình — nội dung điền sẵn
    // chỉ nhận từ trong app.
    companion object {
        const val EXTRA_NOI_DUNG = "noi_dung"
        const val EXTRA_TU_DOC = "tu_doc"
        const val EXTRA_MA_NOI_BO = "ma_noi_bo"
        private const val KHOA_ANH_CHUP = "anh_chup"
        /**
         * Generated once per process when the companion is first loaded, so an intent that is
         * replayed after the process restarts carries an old value and its prefill is ignored.
         */
        val MA_NOI_BO = UUID.randomUUID().toString()

        /**
         * With tuDoc true, onCreate also starts a read automatically once the text is in place.
         */
        fun dienSan(c: android.content.Context, chu: String, tuDoc: Boolean): Intent =
            Intent(c, ThemViecActivity::class.java)
                .putExtra(EXTRA_NOI_DUNG, chu)
                .putExtra(EXTRA_TU_DOC, tuDoc)
                .putExtra(EXTRA_MA_NOI_BO, MA_NOI_BO)
    }

    /**
     * Non-empty means card mode; the order matches the card views added to dsDeXuat.
     */
    private val dsThe = mutableListOf<The>()   // việc đã đọc (danh sách thẻ)
    /**
     * Set when a save starts so a second tap returns early; it is never cleared because the screen
     * finishes after queueing.
     */
    private var dangLuu = false
    /**
     * Running read, or null; thuKyDoc and veNut check isActive to block a second read and to label
     * the main button.
     */
    private var dangDoc: Job? = null
    /**
     * At most one live speech listener; batNghe ends the old one before creating another, and
     * onPause ends it.
     */
    private var nghe: NgheGiongNoi? = null

    /** Tệp đính kèm — gửi kèm để thư ký đọc. */
    private data class TepGui(val ten: String, val loai: String, val du: ByteArray)
    /**
     * Only one attachment is kept: a newly received file replaces it, the remove button clears it,
     * and the next read sends it.
     */
    private var tep: TepGui? = null

    /** Ảnh vừa chụp: file trong cache/anh/, giữ đường dẫn qua onSaveInstanceState. */
    private var anhChup: File? = null

    /**
     * Assigned in onCreate before any listener or share handler can touch them.
     */
    private lateinit var edNoiDung: EditText
    private lateinit var tvTrangThai: TextView
    private lateinit var dsDeXuat: LinearLayout
    private lateinit var btnChinh: TextView
    private lateinit var btnPhu: TextView
    private lateinit var hangTep: View
    private lateinit var tvTep: TextView

    /** Một việc đề xuất + thẻ UI (để đọc ra giá trị mới lúc lưu). */
    private inner class The(var d: DeXuatCaNhan) {
        /**
         * cb, edTen and khung are assigned by dungThe when the card is built; the name is read
         * back from edTen at save, not from d.
         */
        lateinit var cb: CheckBox
        lateinit var edTen: EditText
        /**
         * Mirrors the subtask rows of the card in display order; themCon adds to both, and the
         * row's "Bỏ" removes from both, so saving sees exactly the visible rows.
         */
        val oCon = mutableListOf<EditText>()
        lateinit var khung: View
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Đường dẫn ảnh đang chụp — giữ qua lúc Activity bị tạo lại trong khi máy ảnh đang mở.
        anhChup = savedInstanceState?.getString(KHOA_ANH_CHUP)?.let { File(it) }
        setContentView(R.layout.activity_them_viec)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))

        edNoiDung = findViewById(R.id.edNoiDung)
        tvTrangThai = findViewById(R.id.tvTrangThai)
        dsDeXuat = findViewById(R.id.dsDeXuat)
        btnChinh = findViewById(R.id.btnChinh)
        btnPhu = findViewById(R.id.btnPhu)
        hangTep = findViewById(R.id.hangTep)
        tvTep = findViewById(R.id.tvTep)

        findViewById<View>(R.id.btnQuayLai).setOnClickListener { finish() }
        // Only hides the attachment row; a read that is already running keeps the file it
        // captured.
        findViewById<View>(R.id.btnBoTep).setOnClickListener { tep = null; veTep() }
        findViewById<View>(R.id.btnNoi).setOnClickListener { noi() }
        findViewById<View>(R.id.btnTep).setOnClickListener {
            try {
                // The catch covers devices with no app for OpenDocument, where launch throws
                // instead of returning null.
                chonTep.launch(arrayOf("text/plain", "application/pdf", "image/jpeg", "image/png",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
            } catch (e: Exception) { Toast.makeText(this, "Máy không có bộ chọn tệp", Toast.LENGTH_LONG).show() }
        }
        findViewById<View>(R.id.btnAnh).setOnClickListener { chup() }
        // One button, two roles: with no cards it starts a read, with cards it saves the checked
        // ones.
        btnChinh.setOnClickListener { if (dsThe.isEmpty()) thuKyDoc() else luu() }
        // With no cards it opens a single blank card; with cards it discards them and returns to
        // the input area.
        btnPhu.setOnClickListener { if (dsThe.isEmpty()) nhapTay() else veLaiNhap() }
        // Does nothing unless the intent is ACTION_SEND, so a normal launch passes straight
        // through.
        nhanChiaSe(intent)
        // Nội dung điền sẵn chỉ nhận khi mã nội bộ khớp (Intent từ [dienSan]).
        if (savedInstanceState == null && intent.getStringExtra(EXTRA_MA_NOI_BO) == MA_NOI_BO) {
            val chu = intent.getStringExtra(EXTRA_NOI_DUNG)?.trim().orEmpty()
            if (chu.isNotBlank()) {
                edNoiDung.setText(chu)
                // Puts the cursor after the prefilled text so typing continues at the end.
                edNoiDung.setSelection(edNoiDung.text.length)
                // The read is posted so it runs after layout, and it rechecks that the screen is
                // still open and no cards exist, since a share or manual entry may have produced
                // cards in the meantime.
                if (intent.getBooleanExtra(EXTRA_TU_DOC, false)) {
                    // Tự đọc ngay, sau khi giao diện đã dựng xong.
                    edNoiDung.post { if (!isFinishing && dsThe.isEmpty()) thuKyDoc() }
                }
            }
        }
        // Sets the initial labels: no cards and no read running gives "Thư ký đọc" and "Nhập tay".
        veNut()
    }

    /** Màn đang mở vẫn nhận chia sẻ mới. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest share instead of the one that first opened the
        // screen.
        setIntent(intent)
        // New shared text is appended to what is already typed rather than replacing it.
        nhanChiaSe(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the path is saved; the photo file itself stays in the cache directory.
        anhChup?.let { outState.putString(KHOA_ANH_CHUP, it.absolutePath) }
    }

    /**
     * Stops listening whenever the screen leaves the foreground; the next mic tap builds a new
     * listener.
     */
    override fun onPause() { super.onPause(); nghe?.ketThuc(); nghe = null }

    private fun dp(v: Int) = GiaoDien.dp(this, v)
    private fun mau(i: Int) = ContextCompat.getColor(this, i)

    /** Nhận nội dung/tệp từ Chia sẻ của app khác: gộp tiêu đề + văn bản vào ô nhập, đính kèm tệp
     *  nếu có. */
    private fun nhanChiaSe(intent: Intent?) {
        // Any other action, including a plain launch, is ignored.
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        // Subject and text are each kept only if non-blank and joined by newlines, so subject "A"
        // with text "B" gives "A\nB", and text alone gives just "B".
        val chu = listOfNotNull(intent.getStringExtra(Intent.EXTRA_SUBJECT),
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString())
            .filter { it.isNotBlank() }.joinToString("\n")
        if (chu.isNotBlank()) {
            // Blank parts are dropped before joining, so an empty field gets the shared text with
            // no leading newline.
            edNoiDung.setText(listOf(edNoiDung.text.toString(), chu)
                .filter { it.isNotBlank() }.joinToString("\n"))
        }
        // API 33 and above use the typed overload; older versions cast, and any extra that is not
        // a Uri becomes null and is skipped.
        val uri = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        // Only the single EXTRA_STREAM is read.
        if (uri != null) nhanTep(uri)
        // Logs only the character count and whether a file came along, not the content.
        NhatKy.i("them-viec", "nhận chia sẻ: " + chu.length + " ký tự"
            + if (uri != null) " + 1 tệp" else "")
    }

    // ── Giọng nói.

    private fun noi() {
        // Starts listening at once when the mic permission is held; otherwise asks first, and
        // xinMic resumes on grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) batNghe()
        else xinMic.launch(Manifest.permission.RECORD_AUDIO)
    }
    private fun batNghe() {
        nghe?.ketThuc()
        // Each recognised sentence goes on its own line after the existing text, with trailing
        // whitespace trimmed, and the cursor moves to the end.
        nghe = NgheGiongNoi(this, "", "Nói nội dung việc") { cau ->
            val cu = edNoiDung.text.toString().trimEnd()
            edNoiDung.setText(if (cu.isBlank()) cau else "$cu\n$cau")
            edNoiDung.setSelection(edNoiDung.text.length)
        }.also { it.batDau() }
    }
    /**
     * Launchers are created as property initialisers because registerForActivityResult must be
     * called before the activity is started.
     */
    private val xinMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) batNghe() else Toast.makeText(this, "Cần quyền micro để nói", Toast.LENGTH_LONG).show()
    }

    /** Người dùng tự chọn tệp (ảnh/PDF/txt/docx). */
    private val chonTep = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) nhanTep(uri)
    }

    // ── Chụp ảnh qua FileProvider (cache/anh/).

    private fun chup() {
        // The try covers a missing FileProvider configuration and the absence of a camera app,
        // both of which throw here.
        try {
            val dir = File(cacheDir, "anh").apply { mkdirs() }
            // Dọn ảnh chụp tạm cũ hơn 24 giờ.
            dir.listFiles()?.forEach { cu ->
                if (System.currentTimeMillis() - cu.lastModified() > 24 * 3600 * 1000L) cu.delete()
            }
            // A millisecond timestamp keeps each capture in its own file.
            val f = File(dir, "chup_${System.currentTimeMillis()}.jpg")
            // Stored before launching so the result callback, and onSaveInstanceState if the
            // activity is recreated meanwhile, can find the file.
            anhChup = f
            // The authority "$packageName.tep" has to match a FileProvider declared for the app
            // that covers cache/anh/.
            chupAnh.launch(FileProvider.getUriForFile(this, "$packageName.tep", f))
        } catch (e: Exception) {
            NhatKy.w("them-viec", "mở máy ảnh lỗi", e)
            Toast.makeText(this, "Không mở được máy ảnh", Toast.LENGTH_LONG).show()
        }
    }
    private val chupAnh = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = anhChup
        // A cancelled capture or a missing file leaves the attachment unchanged; the empty file is
        // left for the 24-hour cleanup.
        if (ok && f != null && f.exists()) {
            // Passing a name skips the display-name query, so the attachment is named
            // anh_<millis>.jpg.
            nhanTep(FileProvider.getUriForFile(this, "$packageName.tep", f),
                "anh_${System.currentTimeMillis()}.jpg")
        }
    }

    /** Đọc tệp (IO) + nén ảnh + hiện tên/dung lượng. [tenGoiY] = tên đã biết (ảnh vừa chụp). */
    private fun nhanTep(uri: Uri, tenGoiY: String? = null) {
        // Chỉ nhận URI content://.
        if (!uri.scheme.equals("content", ignoreCase = true)) {
            NhatKy.w("them-viec", "bỏ tệp chia sẻ không phải content:// (${uri.scheme})")
            Toast.makeText(this,
                "Không nhận được tệp này — hãy chia sẻ từ ứng dụng quản lý tệp",
                Toast.LENGTH_LONG).show()
            return
        }
        // Runs in lifecycleScope, so destroying the activity cancels the read and its result is
        // dropped.
        lifecycleScope.launch {
            // The block returns either a TepGui on success or a String holding the message to
            // show.
            val ro: Any = withContext(Dispatchers.IO) {
                try {
                    val cr = contentResolver
                    // Falls back to application/octet-stream when the provider reports no type.
                    val loai = cr.getType(uri) ?: "application/octet-stream"
                    // The provided name wins; otherwise the provider's DISPLAY_NAME, and "tep" if
                    // that is missing.
                    val ten = tenGoiY ?: cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "tep"
                    // Reads the whole stream into memory; a null stream returns the error string.
                    val goc = cr.openInputStream(uri)?.use { it.readBytes() }
                        ?: return@withContext "Không đọc được tệp"
                    // Images are re-encoded, so a PNG is sent as image/jpeg while its file name
                    // stays as it was.
                    if (loai.startsWith("image/")) {
                        val nho = thuNhoAnh(goc) ?: return@withContext "Không đọc được ảnh"
                        TepGui(ten, "image/jpeg", nho)
                    } else TepGui(ten, loai, goc)
                } catch (e: Exception) {
                    "Không đọc được tệp"
                }
            }
            // A successful read replaces the previous attachment and refreshes its row.
            when (ro) {
                is TepGui -> { tep = ro; veTep(); NhatKy.i("them-viec", "đính kèm ${ro.loai} ${ro.du.size / 1024} KB") }
                is String -> Toast.makeText(this@ThemViecActivity, ro, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Thu nhỏ ảnh về cạnh dài ≤2000px rồi nén JPEG q85. */
    private fun thuNhoAnh(du: ByteArray): ByteArray? {
        // Reads only the dimensions without allocating pixels; for bytes that are not an image
        // both are -1, the loop below never runs and the decode at 269 returns null.
        val kich = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(du, 0, du.size, kich)
        var mau = 1
        // Picks the largest power of two that keeps the long side at least 2000: for 6000×4000,
        // 6000/2 = 3000 ≥ 2000 so mau becomes 2, then 6000/4 = 1500 stops the loop.
        while (max(kich.outWidth, kich.outHeight) / (mau * 2) >= 2000) mau *= 2
        val toi = BitmapFactory.Options().apply { inSampleSize = mau }
        val bm0 = BitmapFactory.decodeByteArray(du, 0, du.size, toi) ?: return null
        val dai = max(bm0.width, bm0.height)
        // Continuing the example, the 3000×2000 decode becomes 3000×2000/3000 = 2000 by
        // 2000×2000/3000 = 1333 with integer division, keeping the aspect ratio.
        val bm = if (dai > 2000) Bitmap.createScaledBitmap(bm0, bm0.width * 2000 / dai, bm0.height * 2000 / dai, true) else bm0
        return ByteArrayOutputStream().use { o -> bm.compress(Bitmap.CompressFormat.JPEG, 85, o); o.toByteArray() }
    }

    /**
     * Size is shown in MB to one decimal, for example 1,572,864 bytes as 1.5 MB, with the decimal
     * separator following the device locale.
     */
    private fun veTep() {
        val t = tep
        hangTep.visibility = if (t == null) View.GONE else View.VISIBLE
        t?.let { tvTep.text = "${it.ten} · ${"%.1f".format(it.du.size / 1_048_576.0)} MB" }
    }

    /**
     * Null or blank hides the line; the colour defaults to muted.
     */
    private fun trangThai(chu: String?, mauId: Int = R.color.muted) {
        tvTrangThai.visibility = if (chu.isNullOrBlank()) View.GONE else View.VISIBLE
        tvTrangThai.text = chu
        tvTrangThai.setTextColor(mau(mauId))
    }

    // ── Thư ký đọc: gửi nội dung (và tệp) để tách thành danh sách việc.
    private fun thuKyDoc() {
        // Cắt nội dung ở 20000 ký tự trước khi gửi.
        val chu = edNoiDung.text.toString().trim().take(ViecCaNhan.TOI_DA_CHU)
        val t = tep
        // With neither text nor a file, it marks the field and sends nothing.
        if (chu.isBlank() && t == null) { edNoiDung.error = "Gõ, nói hoặc chọn tệp"; return }
        // Without configuration it falls back to one manual card built from the first line, with a
        // note that it will be sent later.
        if (!CaiDat.daCauHinh(this)) {
            trangThai("Chưa đăng nhập — không gửi được thư ký đọc. Nhập tay, lưu chờ gửi.", R.color.dang)
            nhapTay(); return
        }
        // A second tap while a read runs is ignored.
        if (dangDoc?.isActive == true) return
        // The network call gets the application context rather than the activity.
        val app = applicationContext
        val t0 = System.currentTimeMillis()
        // Disabled immediately; since launch returns before the body runs, dangDoc is already set
        // when veNut runs at the end of this method and shows "Đang đọc…".
        btnChinh.isEnabled = false
        dangDoc = lifecycleScope.launch {
            // nhịp chờ trong lúc đọc
            val nh = launch { nhipChoDoc(t0) }
            val r = withContext(Dispatchers.IO) {
                // Có tệp → gửi kèm tệp (base64) cùng chữ; không có → chỉ gửi chữ.
                MayChu.phanTichViecCaNhan(app, chu, t?.ten, t?.loai,
                    t?.let { f -> Base64.encodeToString(f.du, Base64.NO_WRAP) }) }
            nh.cancel()
            // Cleared before handling the result so the veNut calls below see no read running.
            dangDoc = null; btnChinh.isEnabled = true
            val body = r.json()
            // A missing "ok" field in the body counts as success; only an explicit false goes to
            // the error branch.
            if (r.ok && body != null && body.optBoolean("ok", true)) {
                val ds = ViecCaNhan.dsTuJson(body)
                NhatKy.i("them-viec", "thư ký tách được ${ds.size} việc")
                // An empty list keeps the input area and its text so the user can edit or switch
                // to manual entry.
                if (ds.isEmpty()) { trangThai("Thư ký không thấy việc nào — sửa nội dung hoặc Nhập tay.", R.color.dang); veNut(); return@launch }
                trangThai("Thư ký tách được ${ds.size} việc — bỏ chọn việc không muốn, sửa rồi Lưu.")
                hienDeXuat(ds)
            } else {
                // The offline case is checked before the HTTP code and gets its own message.
                val ro = if (QuyTacKenh.laNgoaiTuyen(body)) QuyTacKenh.thongDiepNgoaiTuyen(body) + " — kết quả sẽ báo bằng thông báo."
                else when (r.ma) {
                    // 400 shows the server's error text, or "400" when that text is blank.
                    400 -> "Nội dung không đọc được (${r.loi().ifBlank { "400" }})."
                    402 -> GiaoDien.moTaLoi(r)
                    413 -> "Tệp quá lớn (tối đa 10 MB)."
                    415 -> "Chỉ nhận .txt, .docx, .pdf, .jpg, .png."
                    else -> GiaoDien.moTaLoiAI(r)
                }
                NhatKy.w("them-viec", "phân tích lỗi ${r.ma}: $ro")
                // Every error leaves the screen in input mode and points to manual entry.
                trangThai("$ro Bấm Nhập tay để thêm một việc.", R.color.tre)
            }
            // Restores the normal button state after either branch.
            veNut()
        }
        veNut()
    }

    /** Nhịp chờ lúc thư ký đọc: mỗi giây báo số giây đã đợi, tới khi bị huỷ. */
    private suspend fun nhipChoDoc(t0: Long) {
        // Ends only when cancelled at delay; the first update shows 0 seconds.
        while (true) {
            trangThai("Thư ký đang đọc… ${(System.currentTimeMillis() - t0) / 1000} giây")
            delay(1000)
        }
    }

    // ── Nhập tay: một việc, lấy dòng đầu không rỗng làm tên.
    private fun nhapTay() {
        // Uses the first non-blank trimmed line, capped at 200 characters; empty input gives an
        // empty name, which luu rejects at save time.
        val ten = edNoiDung.text.toString().lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty().take(200)
        hienDeXuat(listOf(ViecCaNhan.nhapTay(ten, null, null)))
        // Focuses the name so the user can type it straight away.
        dsThe.firstOrNull()?.edTen?.requestFocus()
    }

    /**
     * Drops the cards and their edits but keeps the typed text and the attachment for another
     * read.
     */
    private fun veLaiNhap() { dsThe.clear(); dsDeXuat.removeAllViews(); trangThai(null); findViewById<View>(R.id.khNhap).visibility = View.VISIBLE; veNut() }

    private fun veNut() {
        // Counts the checked boxes, which the checkbox listener keeps in step with each card's
        // chon.
        val chon = dsThe.count { it.cb.isChecked }
        if (dsThe.isEmpty()) {
            btnChinh.text = if (dangDoc?.isActive == true) "Đang đọc…" else "Thư ký đọc"
            btnChinh.isEnabled = dangDoc?.isActive != true
            btnChinh.alpha = 1f
            btnPhu.text = "Nhập tay"
        } else {
            // "Lưu 2 việc" when two cards are checked, or a prompt when none is.
            btnChinh.text = if (chon == 0) "Chọn việc để lưu" else "Lưu $chon việc"
            // In the card state the button is enabled only when at least one card is checked. In
            // the empty state it is enabled unless a read is running.
            btnChinh.isEnabled = chon > 0
            btnChinh.alpha = if (chon > 0) 1f else 0.5f
            btnPhu.text = "Nhập lại"
        }
    }

    // ── thẻ-việc: tên sửa được + Chip + việc-con sửa/bỏ/thêm + bỏ-chọn để lưu một phần ──
    private fun hienDeXuat(ds: List<DeXuatCaNhan>) {
        // Replaces any earlier cards instead of adding to them, and hides the input area.
        dsThe.clear(); dsDeXuat.removeAllViews()
        findViewById<View>(R.id.khNhap).visibility = View.GONE
        ds.forEach { t -> val th = The(t); dsThe.add(th); dsDeXuat.addView(dungThe(th)) }
        // The scroll is posted so it runs after the new cards have been laid out.
        veNut(); findViewById<ScrollView>(R.id.cuon).post { findViewById<ScrollView>(R.id.cuon).smoothScrollTo(0, 0) }
    }

    /**
     * Adds the chip to the group as it is built; the close icon appears only when xoa is given,
     * and tapping the chip body runs bam.
     */
    private fun chip(nhom: ChipGroup, chu: String, xoa: (() -> Unit)? = null, bam: () -> Unit): Chip =
        Chip(this).apply {
            text = chu
            isCloseIconVisible = xoa != null
            setOnCloseIconClickListener { xoa?.invoke() }
            setOnClickListener { bam() }
            nhom.addView(this)
        }

    /**
     * Builds one card and returns it wrapped in a container whose top padding spaces the cards
     * apart.
     */
    private fun dungThe(t: The): View {
        val d = t.d
        val khung = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@ThemViecActivity, R.drawable.card_group)
            setPadding(dp(12), dp(10), dp(12), dp(12))
        }
        t.khung = khung

        // dòng đầu: chọn-lưu + tên việc (sửa được)
        val dong = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // Toggling writes chon into a new copy of the proposal, dims the card to 0.55 when
        // unchecked and refreshes the save button count.
        t.cb = CheckBox(this).apply {
            isChecked = d.chon
            contentDescription = "Chọn việc này"
            setOnCheckedChangeListener { _, on ->
                t.d = t.d.copy(chon = on); khung.alpha = if (on) 1f else 0.55f; veNut()
            }
        }
        // Not tied to t.d; luu reads the edited name from this field.
        t.edTen = EditText(this).apply {
            setText(d.ten); textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(mau(R.color.ink)); background = null
            setPadding(dp(4), dp(4), 0, dp(4))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            hint = "Tên việc"
        }
        dong.addView(t.cb); dong.addView(t.edTen, LinearLayout.LayoutParams(0, -2, 1f))
        khung.addView(dong)

        // Chip: ngày/giờ/loại/nhóm/lặp; hàng thứ hai: nhắc riêng.
        val chips = ChipGroup(this)
        val chipNhacNhom = ChipGroup(this)
        // Rebuilds both chip rows from t.d; every handler first replaces t.d with a copy and then
        // calls veChip so the labels follow the new values.
        fun veChip() {
            chips.removeAllViews()
            // ngày: chưa có → hiện "Không hạn" (bấm để chọn). Đã có → bấm đổi, dấu × để bỏ.
            val ngay = TgVN.ngay(t.d.han)
            // With no due date the chip reads "Không hạn" and has no close icon; with one, the
            // close icon clears it.
            chip(chips, ngay?.let { TgVN.ngayNgan(it) } ?: "Không hạn",
                if (ngay != null) ({ t.d = t.d.copy(han = null); veChip() }) else null) {
                val mac = ngay ?: TgVN.homNay()
                // DatePickerDialog months start at 0, hence m + 1; LocalDate.toString stores the
                // date as yyyy-MM-dd.
                DatePickerDialog(this@ThemViecActivity, { _, y, m, dom ->
                    t.d = t.d.copy(han = LocalDate.of(y, m + 1, dom).toString()); veChip()
                }, mac.year, mac.monthValue - 1, mac.dayOfMonth).show()
            }
            // giờ
            chip(chips, t.d.gioHan?.let { "Giờ $it" } ?: "Giờ",
                if (t.d.gioHan != null) ({ t.d = t.d.copy(gioHan = null); veChip() }) else null) {
                // Opens at the stored time, or 08:00 when none is set.
                val gio = t.d.gioHan?.let { LocalTime.parse(it) } ?: LocalTime.of(8, 0)
                TimePickerDialog(this@ThemViecActivity, { _, h, phut ->
                    t.d = t.d.copy(gioHan = "%02d:%02d".format(Locale.ROOT, h, phut)); veChip()
                }, gio.hour, gio.minute, true).show()
            }
            // Any value other than "Lớn", including an unexpected one, becomes "Lớn" on the first
            // tap.
            chip(chips, t.d.loai, null) {          // chạm đổi Nhỏ↔Lớn
                t.d = t.d.copy(loai = if (t.d.loai == "Lớn") "Nhỏ" else "Lớn"); veChip()
            }
            chip(chips, "Nhóm ${t.d.nhom}", null) {   // chạm mở danh sách nhóm
                // If the current group is not in MA_NHOM, indexOf gives -1 and the dialog opens
                // with nothing selected.
                val ma = ViecCaNhan.MA_NHOM
                MaterialAlertDialogBuilder(this@ThemViecActivity)
                    .setTitle("Nhóm")
                    .setSingleChoiceItems(ma.map { "$it · ${ViecCaNhan.tenNhom(it)}" }.toTypedArray(),
                        ma.indexOf(t.d.nhom)) { dlg, i -> t.d = t.d.copy(nhom = ma[i]); dlg.dismiss(); veChip() }
                    .show()
            }
            // Lặp — chip xoay vòng Không → Tuần → Tháng.
            val lap = ViecCaNhan.kieuLap(t.d.lap)
            val tenLap = when (lap) {
                KieuLap.KHONG -> "Không"
                KieuLap.TUAN -> "Tuần"
                KieuLap.THANG -> "Tháng"
            }
            chip(chips, "Lặp: $tenLap", null) {
                // Cycles KHONG → TUAN → THANG → KHONG; the stored value comes from
                // ViecCaNhan.dungLap given the next kind, the due date, today and the current
                // value.
                t.d = t.d.copy(lap = ViecCaNhan.dungLap(
                    when (lap) { KieuLap.KHONG -> KieuLap.TUAN; KieuLap.TUAN -> KieuLap.THANG; KieuLap.THANG -> KieuLap.KHONG },
                    TgVN.ngay(t.d.han), TgVN.homNay(), t.d.lap)); veChip()
            }
            // --- hàng thứ hai: chip nhắc (bỏ được, tối đa 5)
            chipNhacNhom.removeAllViews()
            // The close icon removes that reminder from the list (the first equal entry); tapping
            // the chip body does nothing.
            for (nhac in t.d.nhacRieng) chip(chipNhacNhom, "Nhắc ${ViecCaNhan.hienNhac(nhac)}",
                { t.d = t.d.copy(nhacRieng = t.d.nhacRieng - nhac); veChip() }) {}
            // The add chip disappears once TOI_DA_NHAC reminders exist.
            if (t.d.nhacRieng.size < ViecCaNhan.TOI_DA_NHAC) chip(chipNhacNhom, "Thêm nhắc", null) {
                themNhac(t) { veChip() }
            }
        }
        veChip()
        khung.addView(chips, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        khung.addView(chipNhacNhom)

        // việc con: sửa + bỏ + thêm (tối đa 6)
        val khViecCon = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Seeds one editable row per proposed subtask.
        d.viecCon.forEach { themCon(khViecCon, t, it) }
        khung.addView(khViecCon)
        khung.addView(TextView(this).apply {
            text = "Thêm việc con"; textSize = 14.5f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(mau(R.color.nhan_chu)); setPadding(0, dp(8), 0, dp(2))
            minHeight = dp(40); gravity = Gravity.CENTER_VERTICAL
            setOnClickListener {
                // The limit counts the current rows in oCon, blank ones included.
                if (t.oCon.size >= DeXuatViec.TOI_DA_VIEC_CON) Toast.makeText(this@ThemViecActivity, "Tối đa 6 việc con", Toast.LENGTH_SHORT).show()
                else { themCon(khViecCon, t, ""); t.oCon.last().requestFocus() }
            }
        })

        // ghi chú + lý do (nếu có)
        val chuGhiChu = listOf(d.ghiChu, d.lyDo).filter { it.isNotBlank() }.joinToString("\n")
        // Note and reason are shown read-only; they stay in t.d and are saved unchanged.
        if (chuGhiChu.isNotBlank()) {
            khung.addView(TextView(this).apply { text = chuGhiChu; textSize = 12f; setTextColor(mau(R.color.muted)); setPadding(0, dp(6), 0, 0) })
        }
        // Initial dimming matches the initial checked state, as the checkbox listener does later.
        khung.alpha = if (d.chon) 1f else 0.55f
        return LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, 0); addView(khung, LinearLayout.LayoutParams(-1, -2)) }
    }

    /** Thêm nhắc riêng: chọn ngày (mặc định trước hạn một ngày, không sớm hơn hôm nay) rồi giờ. */
    private fun themNhac(t: The, xong: () -> Unit) {
        // Defaults to one day before the due date, or tomorrow when there is none; a due date of
        // today gives yesterday, which the next line raises to today.
        var mac = TgVN.ngay(t.d.han)?.minusDays(1) ?: TgVN.homNay().plusDays(1)
        if (mac.isBefore(TgVN.homNay())) mac = TgVN.homNay()
        // The time picker opens only after a date is chosen, starting at 08:00 in 24-hour mode.
        DatePickerDialog(this, { _, y, m, dom ->
            TimePickerDialog(this, { _, h, phut ->
                val moc = LocalDateTime.of(y, m + 1, dom, h, phut).toString().take(16)
                // The new time is added and the whole list is passed through ViecCaNhan.chuanNhac
                // before being stored.
                t.d = t.d.copy(nhacRieng = ViecCaNhan.chuanNhac(t.d.nhacRieng + moc)); xong()
            }, 8, 0, true).show()
        }, mac.year, mac.monthValue - 1, mac.dayOfMonth).show()
    }

    /**
     * Adds an editable subtask row; the field is registered in oCon so save reads its text in row
     * order.
     */
    private fun themCon(khViecCon: LinearLayout, t: The, chu: String) {
        val ed = EditText(this).apply {
            setText(chu); textSize = 14f; hint = "Việc con"
            setTextColor(mau(R.color.ink))
            background = ContextCompat.getDrawable(this@ThemViecActivity, R.drawable.field_fill)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        val hang = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(3), 0, dp(3))
            addView(ed, LinearLayout.LayoutParams(0, -2, 1f))
        }
        hang.addView(TextView(this@ThemViecActivity).apply {
            text = "Bỏ"; textSize = 14f; setTextColor(mau(R.color.tre))
            gravity = Gravity.CENTER; minWidth = dp(48); minHeight = dp(44)
            setPadding(dp(8), 0, dp(4), 0)
            contentDescription = "Bỏ việc con"
            // Removes both the row and its field so the subtask is not saved.
            setOnClickListener { khViecCon.removeView(hang); t.oCon.remove(ed) }
        }, LinearLayout.LayoutParams(-2, -2))
        khViecCon.addView(hang); t.oCon.add(ed)
    }

    // ── lưu các việc đã tích ──
    private fun luu() {
        // Ignores taps after a save has started.
        if (dangLuu) return
        val chon = dsThe.filter { it.cb.isChecked }
        if (chon.isEmpty()) return
        // tên rỗng → báo lỗi ở ô tên, không lưu.
        chon.firstOrNull { it.edTen.text.isNullOrBlank() }?.let {
            it.edTen.error = "Nhập tên việc"; it.edTen.requestFocus(); return
        }
        // Not re-enabled because luuViec finishes the screen.
        dangLuu = true; btnChinh.isEnabled = false
        val nguoiGiao = CaiDat.tenGoi(this)
        val app = applicationContext
        // Merges each card's edited name and current subtask texts into its proposal copy, then
        // normalises it with ViecCaNhan.chuanHoa.
        val dsGui = chon.map { th ->
            ViecCaNhan.chuanHoa(th.d.copy(ten = th.edTen.text.toString(),
                viecCon = th.oCon.map { it.text.toString() }))
        }
        lifecycleScope.launch { luuViec(dsGui, app, nguoiGiao) }
    }

    /** Xếp mỗi việc đã chọn thành một thao tác "them_viec" vào hàng đợi gửi, báo rồi đóng màn. */
    private suspend fun luuViec(ds: List<DeXuatCaNhan>, app: Context, nguoiGiao: String) {
        // Queues one operation per task, in card order, on the IO dispatcher.
        withContext(Dispatchers.IO) {
            ds.forEach { DongBoOpWorker.xep(app, ThaoTac.themViecCaNhan(it, nguoiGiao)) }
        }
        NhatKy.i("them-viec", "lưu ${ds.size} việc cá nhân")
        // The message says the tasks go out when a network is available, then the screen closes.
        Toast.makeText(this, "Đã lưu ${ds.size} việc — tự gửi khi có mạng", Toast.LENGTH_LONG).show()
        finish()
    }

}
