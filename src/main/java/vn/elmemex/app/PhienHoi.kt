package vn.elmemex.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * BỘ HỎI ĐÁP THƯ KÝ, ĐƯỢC GIỮ NGOÀI VÒNG ĐỜI MÀN HÌNH.
 *
 * Giữ tối đa [TOI_DA] câu hỏi gần nhất. Khi trả lời về, [thayDoi] phát tín hiệu để màn vẽ lại.
 * Bộ nhớ này chỉ sống trong tiến trình app.
 */
object PhienHoi {

    private const val TOI_DA = 20
    private val ds = ArrayList<MucHoi>()
    private var dem = 0L

    // SupervisorJob: một câu hỏi lỗi không giết các câu sau.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * One buffered slot with DROP_OLDEST means tryEmit never fails. Repeated signals merge into
     * one pending redraw, and nothing is lost because Unit carries no data.
     */
    private val luongNoi = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val thayDoi: SharedFlow<Unit> = luongNoi
    fun bao() { luongNoi.tryEmit(Unit) }

    /** Một mục trong cuộc hỏi đáp. */
    class MucHoi(val id: Long, val cauHoi: String, val luc: Long, val docTraLoi: Boolean) {
        var dangCho = true
        var traLoi = ""
        var loi = ""
        var model = ""
        var deXuat: List<DeXuat> = emptyList()
        var tenViec: Map<String, String> = emptyMap()
        val daXacNhan = mutableSetOf<Int>()
    }

    fun danhSach(): List<MucHoi> = ds.toList()
    fun dangCho(): Boolean = ds.any { it.dangCho }

    /**
     * Pending items stay in the list so their answers still show up when they arrive.
     */
    fun xoaHet() { ds.removeAll { !it.dangCho }; bao() }

    fun hoi(c: Context, cauHoi: String, docTraLoi: Boolean = false) {
        // Trims first, then caps at the same 1000 characters the server's too-long error reports.
        val cau = cauHoi.trim().take(QuyTacHoiDap.CAU_TOI_DA)
        if (cau.isBlank()) return
        val app = c.applicationContext
        val muc = MucHoi(++dem, cau, System.currentTimeMillis(), docTraLoi)
        ds += muc
        // A dropped item may still be pending. Its coroutine then fills an object that no list
        // shows.
        while (ds.size > TOI_DA) ds.removeAt(0)
        bao()
        NhatKy.i("hoi", "hỏi thư ký: «${cau.take(100)}»")
        scope.launch {
            val (qua, ten) = withContext(Dispatchers.IO) {
                MayChu.hoi(app, cau) to KhoViec.tenTheoMa(app)
            }
            val j = qua.json()
            when {
                // If the reply has no "ok" field, it counts as success.
                qua.ok && j != null && j.optBoolean("ok", true) -> {
                    muc.traLoi = j.chuoi("tra_loi").ifBlank { "(Thư ký không có câu trả lời)" }
                    muc.deXuat = DeXuat.dsTuJson(j.optJSONArray("de_xuat"))
                    muc.model = j.chuoi("model")
                    muc.tenViec = ten
                }
                // The offline check runs before any status-code branch. Order matters again below:
                // the busy 429 must come before the general 429.
                QuyTacKenh.laNgoaiTuyen(j) -> muc.loi = QuyTacKenh.thongDiepNgoaiTuyen(j) +
                    ". Câu trả lời sẽ đến bằng thông báo."
                qua.ma == 429 && j?.chuoi("loi") == "dang_ban" ->
                    muc.loi = "Thư ký đang trả lời 2 câu khác — đợi chút rồi bấm Hỏi lại."
                qua.ma == 429 -> muc.loi = "Đã hỏi quá 20 câu trong một giờ — nghỉ ít phút rồi hỏi tiếp."
                qua.ma == 502 -> muc.loi = "Thư ký (AI) đang lỗi hoặc trả lời quá lâu — thử lại sau." +
                    (j?.chuoi("chi_tiet")?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")
                qua.ma == 400 && j?.chuoi("loi") == "cau_hoi_qua_dai" -> muc.loi = "Câu hỏi quá dài (tối đa 1000 ký tự)."
                qua.ma == 404 -> muc.loi = "Máy chủ chưa có chức năng Hỏi thư ký (cần cập nhật máy chủ)."
                // Only a -1 result whose body mentions a timeout gets this message. Other -1
                // results fall through to the later branches.
                qua.ma == -1 && qua.than.contains("timed out", true) ->
                    muc.loi = "Thư ký trả lời quá lâu (hơn 100 giây) — thử hỏi lại ngắn gọn hơn."
                j != null && j.chuoi("loi").isNotBlank() -> muc.loi = "Thư ký báo lỗi: ${j.chuoi("loi")}"
                else -> muc.loi = GiaoDien.moTaLoi(qua)
            }
            // Cleared only after the answer or error is written, so readers never see a finished
            // item with empty fields.
            muc.dangCho = false
            NhatKy.i("hoi", if (muc.loi.isBlank()) "trả lời ${muc.traLoi.length} ký tự, ${muc.deXuat.size} đề xuất" else "lỗi: ${muc.loi}")
            // Bật "đọc to câu trả lời" thì đọc câu trả lời ngay trên máy này.
            if (muc.docTraLoi && muc.loi.isBlank()) DocTo.doc(app, muc.traLoi, tuBam = true)
            bao()
        }
    }

    /** Mô tả một đề xuất bằng tên việc đọc được (kèm mã việc), hoặc bằng mã nếu không biết tên. */
    fun moTa(d: DeXuat, ten: Map<String, String>): String {
        val tenViec = ten[d.maViec]?.let { "«$it» (${d.maViec})" } ?: "việc ${d.maViec}"
        return when (d.loai) {
            "xong_viec" -> "Đánh dấu XONG $tenViec"
            "doi_han" -> TgVN.ngay(d.hanMoi)?.let { "Dời hạn $tenViec sang ${TgVN.thuNgay(it)}" }
                ?: "Dời hạn $tenViec (ngày không hợp lệ: ${d.hanMoi})"
            "ghi_chu" -> "Thêm ghi chú vào $tenViec: «${d.noiDung ?: ""}»"
            "xong_viec_con" -> "Tick xong việc con số ${d.stt} của $tenViec"
            "bo_xong_viec_con" -> "Bỏ tick việc con số ${d.stt} của $tenViec"
            else -> "Thao tác «${d.loai}» cho $tenViec"
        }
    }
}
