package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViecActivity : AppCompatActivity() {

    private var ma: String? = null
    /** docId VB -> chi tiết đã kéo về, giữ trong RAM. */
    private val chiTietVb = HashMap<String, ChiTietVb>()
    /** Các docId VB đã hỏi (mỗi VB chỉ hỏi một lần). */
    private val daHoiVb = HashSet<String>()
    /** slot đọc -> nút bấm của nó, để đang đọc thì đổi chữ/biểu tượng "Dừng" cho mắt thấy */
    private val nutNghe = HashMap<String, TextView>()

    /** Một dòng tệp đính kèm. Chạm được (có [bam]) thì bấm vào sẽ gọi [bam]. */
    private fun dongTep(ten: String, phu: String, chamDuoc: Boolean, bam: (() -> Unit)?): View {
        val dong = Ve.hang(this).apply {
            minimumHeight = dp(48)
            setPadding(dp(4), dp(6), dp(4), dp(6))
            // The row is clickable only when it is marked openable and also has a handler. Icon
            // colour and the trailing arrow follow [chamDuoc] alone.
            if (chamDuoc && bam != null) {
                isClickable = true
                isFocusable = true
                val c = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, c, true)
                setBackgroundResource(c.resourceId)
                setOnClickListener { bam() }
                contentDescription = "Mở tệp ${QuyTacNgheVb.tenGon(ten)}"
            }
        }
        dong.addView(ImageView(this).apply {
            setImageResource(if (chamDuoc) R.drawable.ic_tai_lieu else R.drawable.ic_dinh_kem)
            imageTintList = ColorStateList.valueOf(mau(if (chamDuoc) R.color.nhan_chu else R.color.faint))
            // dòng đã có chữ tên tệp, biểu tượng này chỉ trang trí, khỏi đọc lặp
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }, LinearLayout.LayoutParams(dp(20), dp(20)))
        val cot = Ve.cot(this)
        cot.addView(Ve.chu(this, QuyTacNgheVb.tenGon(ten), 14f,
            if (chamDuoc) R.color.ink else R.color.muted).apply { maxLines = 2 })
        if (phu.isNotBlank()) cot.addView(Ve.chu(this, phu, 12f, R.color.faint))
        dong.addView(cot, Ve.lp(this, 0, LinearLayout.LayoutParams.WRAP_CONTENT,
            ml = 10, flex = 1f))
        if (chamDuoc) dong.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_sau)
            imageTintList = ColorStateList.valueOf(mau(R.color.faint))
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }, LinearLayout.LayoutParams(dp(18), dp(18)))
        return dong
    }

    /** Nút "Nghe tóm tắt" của một văn bản; đang đọc thì bấm lại để dừng. */
    private fun taoNutNghe(vb: VbGiao, ct: ChiTietVb?): TextView {
        /** Đặt chữ, biểu tượng và mô tả cho nút nghe theo trạng thái đang đọc. */
        fun veNut(nut: TextView, vb: VbGiao, dangDoc: Boolean) {
            nut.text = if (dangDoc) "Dừng" else "Nghe tóm tắt"
            bieuTuongDau(nut, if (dangDoc) R.drawable.ic_dong else R.drawable.ic_loa, R.color.nhan_chu, 16)
            nut.contentDescription = (if (dangDoc) "Dừng đọc văn bản " else "Nghe tóm tắt văn bản ") + vb.so
        }

        // Văn bản nào không có docId thì dùng số ký hiệu, không có số thì dùng đầu trích yếu.
        val slot = "nghe-vb-" + (vb.docId ?: vb.so.ifBlank { vb.ty.take(40) })
        val nut = TextView(this).apply {
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(mau(R.color.nhan_chu))
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(40)
            setPadding(dp(12), dp(6), dp(14), dp(6))
            background = ContextCompat.getDrawable(this@ViecActivity, R.drawable.pill_outline)
        }
        nutNghe[slot] = nut
        veNut(nut, vb, DocTo.dangDocCau(slot))
        nut.setOnClickListener {
            // Tapping while this slot is being read only stops reading and starts nothing new.
            if (DocTo.dangDocCau(slot)) {
                DocTo.dung()
                return@setOnClickListener
            }
            val cau = QuyTacNgheVb.cauDoc(vb, ct?.tomTat, ct?.cauDoc.orEmpty())
            // The button is looked up by slot rather than captured. A later button made for the
            // same slot replaces this one in [nutNghe], and that newer button is the one updated.
            nutNghe[slot]?.let {
                it.text = "Dừng"
                bieuTuongDau(it, R.drawable.ic_dong, R.color.nhan_chu, 16)
            }
            // Đọc xong thì nút trở lại "Nghe tóm tắt".
            DocTo.docTheoDoi(this, cau, slot) { _ ->
                val n = nutNghe[slot] ?: return@docTheoDoi
                n.text = "Nghe tóm tắt"
                bieuTuongDau(n, R.drawable.ic_loa, R.color.nhan_chu, 16)
                n.contentDescription = "Nghe tóm tắt văn bản ${vb.so}"
            }
        }
        return nut
    }

    /** Bơm tóm tắt văn bản vào khung [o]: mỗi trường có nhãn riêng, trường trống thì bỏ qua. */
    private fun veTomTat(o: LinearLayout, t: TomTatVb) {
        /** Nhãn tiêu đề của một trường trong tóm tắt. */
        fun nhan(s: String): TextView {
            val n = chu(s, 13f, R.color.muted, sau = 10)
            n.setTypeface(Ve.phong(this, Ve.Phong.NHAN))
            return n
        }

        if (t.viecTrongTam.isNotEmpty()) {
            o.addView(nhan("Việc trọng tâm"))
            for (v in t.viecTrongTam) o.addView(chu("•  $v", 14.5f, R.color.ink, chon = true, sau = 2))
        }
        // Không có hạn ghi sẵn thì tính thứ-ngày từ hạn.
        val hanShow: CharSequence = t.hanGhi.ifBlank {
            // If no date can be parsed this is empty, and the "Hạn" section is skipped.
            TgVN.ngay(t.han)?.let { TgVN.thuNgay(it) }.orEmpty()
        }
        if (hanShow.isNotBlank()) {
            o.addView(nhan("Hạn"))
            o.addView(chu(hanShow, 14f, R.color.ink, chon = true, sau = 2))
        }
        if (t.doiTuong.isNotEmpty()) {
            o.addView(nhan("Đối tượng liên quan"))
            for (x in t.doiTuong) {
                val ten = x.ten.ifBlank { "?" }
                o.addView(chu(SpannableStringBuilder(ten).apply {
                    // The bold span is set before the appended text, so only the name is bold.
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                    if (x.viec.isNotBlank()) append(" — ").append(x.viec)
                }, 14f, R.color.ink, chon = true, sau = 2))
            }
        }
        if (t.viecCuaToi.isNotBlank()) {
            o.addView(nhan("Việc của tôi"))
            o.addView(chu(t.viecCuaToi, 14f, R.color.ink, chon = true, sau = 2))
        }
        if (t.ghiChu.isNotBlank()) o.addView(chu(t.ghiChu, 12f, R.color.muted, chon = true, sau = 6))
        if (t.tuTrichYeu) o.addView(chu("Tóm từ trích yếu (chưa có toàn văn)", 12f, R.color.faint, sau = 6))
    }

    /** Lấy chi tiết cho các văn bản của việc chưa hỏi lần nào, lưu vào [chiTietVb]:
     *  trước hết từ kho đệm, rồi (nếu đã cấu hình) kéo từ máy chủ ở nền. */
    private fun taiChiTietVb(v: Viec) {
        // Only docIds not asked about before in this screen are kept, with duplicates removed.
        val ids = v.vbGiao.mapNotNull { it.docId }.distinct().filter { it !in daHoiVb }
        // IDs are marked as asked before any result arrives, so one that fails to load is not
        // retried while this activity lives.
        if (ids.isEmpty()) return; daHoiVb.addAll(ids)
        val app = applicationContext
        ids.forEach { id ->
            if (id !in chiTietVb) KhoDem.doc(app, KhoDem.vb(id))?.let {
                chiTietVb[id] = ChiTietVb.tuJson(it.json) }
        }
        if (!CaiDat.daCauHinh(app)) return
        lifecycleScope.launch {
            for (id in ids) {
                // Entries already filled from the local cache are never refreshed from the server
                // here.
                if (id in chiTietVb) continue
                // A null result is skipped, and that document stays without details.
                val ct = withContext(Dispatchers.IO) { MayChu.chiTietVb(app, id) } ?: continue
                chiTietVb[id] = ct
            }
        }
    }

    /** Xem văn bản gốc: một tệp thì mở thẳng, nhiều tệp thì cho chọn theo tên. */
    private fun xemVanBanGoc(vb: VbGiao) {
        val docId = vb.docId ?: return
        val tep = chiTietVb[docId]?.tep.orEmpty()
        // With no known file, index 1 is opened with blank fields.
        when {
            tep.size > 1 -> MaterialAlertDialogBuilder(this).setTitle("Chọn tệp — ${vb.so}")
                .setItems(tep.map { "${QuyTacNgheVb.tenGon(it.ten.ifBlank { "Tệp ${it.stt}" })} · ${QuyTacNgheVb.dongPhuTep(it)}" }.toTypedArray()) { _, i -> moTep(vb, tep[i]) }
                .setNegativeButton(R.string.thoi, null).show()
            tep.size == 1 -> moTep(vb, tep[0])
            else -> moTep(vb, TepVb(1, "", "", 0L)) // chưa rõ tệp
        }
    }

    /** Mở một tệp: tệp Drive mở theo liên kết, còn lại tải về (kèm hộp chờ) rồi mở. */
    private fun moTep(vb: VbGiao, tep: TepVb) {
        val docId = vb.docId ?: return
        // Drive files are opened through their link and never downloaded. Any failure to start the
        // viewer is caught and shown as a toast.
        if (tep.laDrive) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tep.lienKet)))
                Toast.makeText(this, "Mở bằng đúng tài khoản Google đã lưu tệp",
                    Toast.LENGTH_SHORT).show()
            }
            catch (e: Exception) {
                NhatKy.w("vb", "mở liên kết Drive lỗi", e)
                Toast.makeText(this, "Không mở được tệp. Mở bằng đúng tài khoản Google đã lưu tệp",
                    Toast.LENGTH_LONG).show()
            }
            return
        }
        val app = applicationContext
        val dlg = MaterialAlertDialogBuilder(this).setMessage("Đang tải văn bản ${vb.so}…")
            .setCancelable(false).show()
        lifecycleScope.launch {
            val (file, loai, err) = withContext(Dispatchers.IO) { taiTep(app, docId, tep) }
            // If the wait dialog is no longer showing, the downloaded result is dropped and
            // nothing is opened.
            if (!dlg.isShowing) return@launch
            dlg.dismiss()
            if (file == null) {
                MaterialAlertDialogBuilder(this@ViecActivity).setTitle("Chưa xem được")
                    .setMessage("${vb.so}: $err")
                    .setPositiveButton("Thôi", null).show(); return@launch
            }
            val viewer = Intent(this@ViecActivity, VanBanActivity::class.java).apply {
                putExtra("file", file.absolutePath); putExtra("loai", loai)
                putExtra("maVb", vb.docId)
            }
            startActivity(viewer)
        }
    }

    /** Tải một tệp văn bản vào thư mục đệm. Trả (tệp, loại, lỗi); tải hỏng thì tệp null và
     *  lỗi là lời báo. Gọi ở luồng nền vì có thể kéo mạng. */
    fun taiTep(app: Context, docId: String, tep: TepVb):
        Triple<File?, String, String> {
        /** Tên an toàn cho tệp: chỉ giữ chữ, số, `.`, `_`, `-`; tối đa 80 ký tự. */
        fun an(s: String): String = Regex("[^\\p{L}\\p{N}._-]+").replace(s, "_").take(80)

        // Dọn tệp đệm cũ hơn 7 ngày.
        val thuMuc = File(app.cacheDir, "vb")
        // Cache entries untouched for 7 days (7 × 86,400,000 = 604,800,000 ms) are deleted.
        // Walking bottom-up clears files before their folders, so a folder goes only once it is
        // empty. The root "vb" folder is always kept, and any failure is ignored so the download
        // still goes ahead.
        try { val h = System.currentTimeMillis() - 7 * 86_400_000L
            thuMuc.walkBottomUp().forEach { if (it != thuMuc && it.lastModified() < h) it.delete() } } catch (_: Exception) {}
        // Each docId gets its own folder, with the name passed through the same character filter
        // as the file name.
        val dir = File(thuMuc, an(docId)).apply { mkdirs() }
        // The file index prefix keeps two attachments with the same name in one document from
        // overwriting each other.
        val file = File(dir, "${tep.stt}_${an(tep.ten.ifBlank { "van_ban" })}")
        val loaiFile = File(dir, "${tep.stt}.loai")
        // Tệp đã tải trong vòng 6 giờ thì dùng lại.
        val coTep = file.exists() && file.length() > 0
        // A file is reused only if it is non-empty and was written less than 6 hours ago
        // (21,600,000 ms). A zero-length leftover is always downloaded again.
        if (coTep && System.currentTimeMillis() - file.lastModified() < 6 * 60 * 60 * 1000L)
            // The type comes from the listing first, then from the saved ".loai" file. If neither
            // exists it is an empty string.
            return Triple(file, tep.loai.ifBlank { if (loaiFile.exists()) loaiFile.readText() else "" }, "")
        val r = MayChu.taiTepVb(app, docId, tep.stt, file)
        if (!r.ok) {
            // A code of -1 means no server response, so the library's own message is shown if it
            // has one. 404 and 402 get fixed wording, and every other code is shown as is.
            val err = when (r.ma) { -1 -> r.loi.ifBlank { "mất mạng" }
                404 -> "máy chủ chưa có tệp này"; 402 -> "hết bản quyền"
                else -> "máy chủ trả ${r.ma}" }
            return Triple(null, "", err)
        }
        // Ghi loại tệp cạnh tệp để lần dùng lại đệm còn biết loại.
        try { loaiFile.writeText(r.loai) } catch (_: Exception) {}
        // The type from the listing wins over the server's. The server's type is still saved above
        // for later cache hits.
        return Triple(file, tep.loai.ifBlank { r.loai }, "")
    }

    /** Tệp có bắt đầu bằng "%PDF" không; đọc lỗi thì coi là không. */
    fun batDauBangPdf(f: File): Boolean = try {
        // If read returns fewer than 4 bytes the check is false. ISO-8859-1 maps each byte to
        // exactly one char, so the comparison is byte for byte.
        f.inputStream().use { val b = ByteArray(4); it.read(b) == 4 && String(b, Charsets.ISO_8859_1) == "%PDF" }
    } catch (_: Exception) { false }
}
