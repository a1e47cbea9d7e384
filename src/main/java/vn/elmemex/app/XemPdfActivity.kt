package vn.elmemex.app

import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Xem PDF ngay trong app bằng [PdfRenderer]: vẽ từng trang ra [android.graphics.Bitmap],
 * rồi đưa cho một RecyclerView cuộn dọc.
 */
class XemPdfActivity : AppCompatActivity() {

    private var renderer: PdfRenderer? = null
    private var pfd: ParcelFileDescriptor? = null

    /** Một luồng duy nhất cho mọi lần động đến PdfRenderer — nó KHÔNG an toàn luồng. */
    private val luongVe = Executors.newSingleThreadExecutor { r -> Thread(r, "ve-pdf") }
    private val boVe = luongVe.asCoroutineDispatcher()

    private lateinit var ds: RecyclerView
    private lateinit var cuonNgang: HorizontalScrollView
    private lateinit var tvTrang: TextView

    private var rongMan = 0
    private var phongTo = false
    private var tiLe: List<Float> = emptyList()     // cao/rộng của từng trang văn bản

    /** Màu giấy làm nền cho ảnh trang. */
    private val mauGiay by lazy { ContextCompat.getColor(this, R.color.giay) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val duongDan = intent.getStringExtra(EXTRA_DUONG_DAN).orEmpty()
        val tep = File(duongDan)
        // Returns before setContentView, so the activity never inflates its layout.
        if (!tep.exists()) { finish(); return }

        setContentView(R.layout.activity_xem_pdf)
        GiaoDien.chuaLe(this, findViewById(R.id.goc))

        findViewById<View>(R.id.btnQuayLai).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTieuDe).text =
            intent.getStringExtra(EXTRA_TIEU_DE).orEmpty().ifBlank { "Văn bản gốc" }
        tvTrang = findViewById(R.id.tvTrang)
        cuonNgang = findViewById(R.id.cuonNgang)
        ds = findViewById(R.id.dsTrang)

        ds.layoutManager = LinearLayoutManager(this)
        ds.setItemViewCacheSize(1)                   // giữ gần như không gì — đỡ ô nhớ
        ds.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = veSoTrang()
        })
        // Chạm đúp để phóng to / thu về.
        val chamDoi = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean { doiPhongTo(e.x); return true }
        })
        ds.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // The detector only watches touches; returning false leaves scrolling and flinging
                // to the RecyclerView.
                chamDoi.onTouchEvent(e)
                return false
            }
        })

        lifecycleScope.launch {
            // Mở tệp và đo tỉ lệ từng trang trên luồng vẽ.
            val mo = withContext(boVe) {
                try {
                    val fd = ParcelFileDescriptor.open(tep, ParcelFileDescriptor.MODE_READ_ONLY)
                    pfd = fd
                    val rd = PdfRenderer(fd)
                    renderer = rd
                    tiLe = (0 until rd.pageCount).map { i ->
                        rd.openPage(i).use { trang ->
                            trang.height.toFloat() / trang.width.coerceAtLeast(1)
                        }
                    }
                    true
                } catch (_: Exception) {
                    false
                }
            }
            when {
                // A PDF with zero pages is treated as a failure to open.
                mo && tiLe.isNotEmpty() -> {
                    // Chờ khung XONG đo mới biết được bề rộng — chưa có thì chưa vẽ được.
                    ds.post {
                        // The width is clamped to at least 1 so the heights computed from it never
                        // collapse to 0.
                        rongMan = cuonNgang.width.coerceAtLeast(1)
                        datRong()
                        ds.adapter = TrangAdapter()
                        veSoTrang()
                        // Gợi ý cử chỉ PHÓNG TO — chỉ nhắc vài lần đầu, không thì phiền.
                        val sp = getSharedPreferences("xem_pdf", MODE_PRIVATE)
                        val daNhac = sp.getInt("goi_y", 0)
                        // The hint is shown on at most the first three successful opens.
                        if (daNhac < 3) {
                            sp.edit().putInt("goi_y", daNhac + 1).apply()
                            Toast.makeText(this@XemPdfActivity,
                                "Chạm đúp để phóng to", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else -> {
                    Toast.makeText(this@XemPdfActivity,
                        "Không mở được tệp PDF này trong app (có thể bị đặt mật khẩu)",
                        Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /**
     * Đặt bề rộng NỘI DUNG của danh sách trang.
     *
     * Khi phóng to, danh sách rộng gấp đôi khung nên khung cuộn NGANG được.
     */
    private fun datRong() {
        val lp = ds.layoutParams
        lp.width = if (phongTo) rongMan * 2 else rongMan
        ds.layoutParams = lp
    }

    /**
     * Phóng to / thu về, giữ trang đang xem.
     * Đổi bề rộng thẻ anh mà không dọn những ảnh đã dựng thì ảnh cũ bị GIÃN chứ không nét —
     * xóa hết, vẽ lại.
     */
    private fun doiPhongTo(x: Float) {
        val boCuc = ds.layoutManager as LinearLayoutManager
        val dau = boCuc.findFirstVisibleItemPosition().coerceAtLeast(0)
        // Điểm đang nhấn, đổi ra phần bề rộng để lát nữa neo QUANH CHÍNH ĐÓ — ngón ở đâu,
        // phóng ra đó, không kéo nhau đi mất.
        val neo = (x / ds.width.coerceAtLeast(1)).coerceIn(0f, 1f)

        phongTo = !phongTo
        datRong()
        // Rebinds every page so its frame height and bitmap match the new width.
        ds.adapter?.notifyDataSetChanged()           // dựng ảnh mới ở bề rộng mới

        ds.post {
            // Only the first visible page is kept, always at offset 0, so the position within that
            // page is lost.
            boCuc.scrollToPositionWithOffset(dau, 0)
            // Thẻ anh trong ds giờ rộng HƠN hẳn khung — cuộn ngang cho điểm vừa nhấn
            // hiện giữa khung.
            val cuon = if (phongTo)
                ((ds.width * neo) - rongMan / 2f).toInt().coerceAtLeast(0)
            else 0
            cuonNgang.scrollTo(cuon, 0)
        }
    }

    /** Cập nhật "Trang m / n" theo mép trên khung đang nhìn thấy. */
    private fun veSoTrang() {
        val boCuc = ds.layoutManager as? LinearLayoutManager ?: return
        val dau = boCuc.findFirstVisibleItemPosition()
        // When no item is visible, position is -1, so only the page count is shown.
        tvTrang.text = if (dau < 0) "${tiLe.size} trang"
            else "Trang ${dau + 1}/${tiLe.size}" +
                 if (phongTo) " · ×2" else ""
    }

    /**
     * Vẽ một trang ra Bitmap ở [rongAnh]. Chạy trên luồng vẽ. Lỗi một trang KHÔNG kéo sập
     * cả tệp — trả về null.
     */
    private fun veTrang(p: Int, rongAnh: Int): android.graphics.Bitmap? {
        val rd = renderer ?: return null
        return try {
            rd.openPage(p).use { trang ->
                val cao = (rongAnh * trang.height.toFloat() / trang.width.coerceAtLeast(1))
                    .toInt().coerceAtLeast(1)
                val bmp = android.graphics.Bitmap.createBitmap(
                    rongAnh, cao, android.graphics.Bitmap.Config.ARGB_8888)
                bmp.eraseColor(mauGiay)              // nền giấy, không phải trong suốt
                // null, null để PDF vẽ vào TOÀN BỘ bitmap theo tỉ lệ trang.
                trang.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            }
        } catch (t: Throwable) {
            NhatKy.w("xem-pdf", "vẽ trang ${p + 1} lỗi: ${t.javaClass.simpleName}")
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // MỌI thứ đụng PdfRenderer PHẢI chạy trên luồng vẽ.
        luongVe.execute {
            try { renderer?.close() } catch (_: Exception) {}
            try { pfd?.close() } catch (_: Exception) {}
            renderer = null; pfd = null
        }
        luongVe.shutdown()
    }

    inner class TrangAdapter : RecyclerView.Adapter<TrangVH>() {
        override fun getItemCount() = tiLe.size

        override fun onCreateViewHolder(parent: ViewGroup, kieu: Int): TrangVH {
            val anh = ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                // Màu giấy, không phải màu thẻ — ảnh trong suốt thì lộ nền app bên trên.
                setBackgroundColor(ContextCompat.getColor(context, R.color.giay))
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 100
                ).apply { bottomMargin = GiaoDien.dp(parent.context, 6) }
            }
            return TrangVH(anh)
        }

        override fun onBindViewHolder(h: TrangVH, p: Int) {
            // Khung cao đúng tỉ lệ trang ngay từ trước khi có ảnh — không giật.
            val rongDs = ds.layoutParams.width.coerceAtLeast(1)
            // The height follows the list's target width, not the capped bitmap width; FIT_XY
            // stretches the bitmap to fill. For example, at 2160 px wide a 1600 px bitmap is
            // scaled up to 2160.
            val cao = (rongDs * tiLe[p]).toInt().coerceAtLeast(1)
            h.anh.layoutParams = h.anh.layoutParams.apply { height = cao }
            h.anh.setImageDrawable(null)
            h.so = p

            // Bề rộng mục tiêu = đúng bề rộng nội dung danh sách lúc BẤY GIỜ. Không vượt trần,
            // để một trang khổ lạ không vẽ ảnh khổng lồ tràn bộ nhớ đệm.
            val dich = rongDs.coerceAtMost(RONG_TOI_DA)

            lifecycleScope.launch {
                val bmp = withContext(boVe) { veTrang(p, dich) }
                // The holder may have been recycled or rebound to another page while this page was
                // rendering; the bitmap is shown only if it still holds page p, otherwise it is
                // dropped.
                if (h.so == p) h.anh.setImageBitmap(bmp)
            }
        }

        override fun onViewRecycled(h: TrangVH) {
            // Resetting to -1 makes any render still in flight for this holder fail the check in
            // onBindViewHolder.
            h.so = -1
            h.anh.setImageDrawable(null)
        }
    }

    inner class TrangVH(val anh: ImageView) : RecyclerView.ViewHolder(anh) {
        /** Trang mà ô này đang hiện, -1 khi trống. */
        var so = -1
    }

    companion object {
        /** Trần bề rộng ảnh dựng ra. */
        private const val RONG_TOI_DA = 1600
        const val EXTRA_DUONG_DAN = "duong_dan"
        const val EXTRA_TIEU_DE = "tieu_de"
    }
}
