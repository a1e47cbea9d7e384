package vn.elmemex.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/**
 * «Hỏi đáp» — kho hội thoại trong bộ nhớ app + bộ phát thay-đổi để màn hình vẽ lại.
 *
 * Một hội thoại cho mỗi phạm vi. Object toàn-cục, trạng thái hiển thị để màn hình tự gọi lại,
 * việc mạng chạy trong `scope` riêng. Hội thoại có id máy chủ lưu SharedPreferences.
 */
object KhoHoiDap {

    /** Một hội thoại — gắn với một phạm vi hỏi. */
    class HoiThoai(var phamVi: PhamViHoi, val khoa: String) {
        var id: String? = null
        val luot = ArrayList<LuotHoi>()
        var goiY: List<String> = emptyList()
        var dangTai = false
        val daLam = mutableSetOf<String>()
    }

    private const val TIEN_TO = "hd_"
    private val theoKhoa = HashMap<String, HoiThoai>()
    /**
     * Code inside these launches resumes on the main thread after each withContext, so changes to
     * theoKhoa and luot made there stay on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * tryEmit never fails here. When more than 8 keys are pending, the oldest is dropped. Only the
     * key is sent, so collectors re-read the conversation's state themselves.
     */
    private val luongNoi = MutableSharedFlow<String>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /** Phát khoá hội thoại vừa đổi. */
    val thayDoi: SharedFlow<String> = luongNoi

    private fun bao(h: HoiThoai) {
        luongNoi.tryEmit(h.khoa)
    }

    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("hoi_dap", Context.MODE_PRIVATE)

    /** Lấy (dựng nếu chưa có) hội thoại cho phạm vi; nạp id máy chủ từ lần trước. */
    fun lay(c: Context, p: PhamViHoi): HoiThoai = theoKhoa.getOrPut(p.khoa()) {
        HoiThoai(p, p.khoa()).also { h ->
            h.id = try {
                val raw = sp(c).getString(TIEN_TO + h.khoa, null)
                // Corrupt JSON, a missing id, or an id rejected by idHoiThoaiHopLe all leave the
                // id null.
                raw?.let { JSONObject(it).chuoiHoacNull("id") }
            } catch (e: Exception) { null }
                ?.takeIf { QuyTacHoiDap.idHoiThoaiHopLe(it) }
        }
    }

    /** Hội thoại gắn một id MÁY CHỦ. Khoá riêng "id:" để không đụng hội thoại của phạm vi. */
    fun layTheoId(c: Context, id: String): HoiThoai {
        // Lookup order is memory first, then any saved scope entry carrying this id, and last a
        // fresh "id:"-keyed conversation with the default all-scope.
        theoKhoa.values.firstOrNull { it.id == id }?.let { return it }
        // hội thoại có thể đã lưu theo phạm vi trước đó — tái dùng.
        sp(c).all.entries.forEach { (k, v) ->
            if (!k.startsWith(TIEN_TO)) return@forEach
            val o = try {
                JSONObject(v as? String ?: return@forEach)
            } catch (e: Exception) { return@forEach } // json hỏng
            if (o.chuoi("id") == id) {
                val pv = PhamViHoi.tuJson(o.optJSONObject("pham_vi"))
                if (pv != null) return lay(c, pv)
            }
        }
        return theoKhoa.getOrPut("id:$id") {
            HoiThoai(PhamViHoi.tatCa(), "id:$id").also { it.id = id }
        }
    }

    /** Lưu id máy chủ của hội thoại xuống máy (SharedPreferences). */
    private fun luuId(c: Context, h: HoiThoai) {
        // "id:"-keyed conversations are never saved. After a restart they are found again only
        // through a scope entry that stores the same id.
        if (h.khoa.startsWith("id:")) return
        val e = sp(c).edit()
        val id = h.id
        if (id == null) e.remove(TIEN_TO + h.khoa) else e.putString(
            TIEN_TO + h.khoa,
            JSONObject()
                .put("id", id)
                .put("pham_vi", h.phamVi.toJson()) // để khôi phục hội thoại-do-id sau khi mở app
                .put("luc", System.currentTimeMillis()).toString()
        )
        e.apply()
    }

    /** Có lượt đang ghi nhận không (để khoá ô gửi, tránh hỏi chồng). */
    fun dangCho(h: HoiThoai): Boolean = h.luot.any { it.trangThai == "dang_gui" }

    /** Hỏi câu này: thêm lượt "đang ghi nhận" rồi gọi máy chủ. */
    fun hoi(c: Context, h: HoiThoai, cauHoi: String, docTraLoi: Boolean = false) {
        // Input is trimmed, then cut to 1000 characters. Blank input adds no turn.
        val q = cauHoi.trim().take(QuyTacHoiDap.CAU_TOI_DA)
        if (q.isBlank()) return
        val luot = LuotHoi(
            idYeuCau = UUID.randomUUID().toString(),
            cauHoi = q, luc = System.currentTimeMillis(),
            trangThai = "dang_gui", docTraLoi = docTraLoi
        )
        h.luot.add(luot)
        // The oldest turns go first, including any still "dang_gui". Their replies are then
        // dropped at the vt check.
        while (h.luot.size > 30) h.luot.removeAt(0) // không phình vô tận trong bộ nhớ
        bao(h)
        gui(c.applicationContext, h, luot)
    }

    /** Gửi lại một lượt; giữ mã cũ khi [cungMa] và lượt đã có mã. */
    fun guiLai(c: Context, h: HoiThoai, l: LuotHoi, cungMa: Boolean) {
        val viTri = h.luot.indexOf(l)
        if (viTri < 0) return
        // A blank old request id always gets a fresh UUID, even when cungMa is set.
        val ma = if (cungMa && l.idYeuCau.isNotBlank()) l.idYeuCau else UUID.randomUUID().toString()
        val moi = l.copy(idYeuCau = ma, trangThai = "dang_gui", loi = "", luc = System.currentTimeMillis())
        h.luot[viTri] = moi
        bao(h)
        gui(c.applicationContext, h, moi)
    }

    /** Lượt này có nên gửi lại cùng mã không. Chỉ khi máy chủ bảo. */
    fun nenGuiLaiCungMa(l: LuotHoi): Boolean = guiLaiCungMaCho[l.idYeuCau] == true

    // id_yeu_cau → có nên gửi lại cùng mã.
    private val guiLaiCungMaCho = HashMap<String, Boolean>()

    private fun gui(app: Context, h: HoiThoai, l: LuotHoi) {
        NhatKy.i("hoi", "hỏi đáp ${h.phamVi.loai}: «${l.cauHoi.take(100)}»")
        scope.launch {
            val than = QuyTacHoiDap.than(l.cauHoi, h.phamVi, h.id, l.idYeuCau)
            val qua = withContext(Dispatchers.IO) { MayChu.hoiDaChieu(app, than) }
            val ketQua = QuyTacHoiDap.docPhanHoi(qua.ma, qua.json(), qua.than)
            // Gắn kết quả vào đúng lượt — vừa hỏi vừa gọi tiếp có thể còn lượt khác.
            val vt = h.luot.indexOfFirst { it.idYeuCau == l.idYeuCau }
            val moi = when (ketQua) {
                is KetQuaHoi.Xong -> {
                    capNhatId(h, app, ketQua.tl.hoiThoaiId)
                    // hội thoại mở-từ-id (layTheoId) nhận phạm vi máy chủ trả về thay cho "tất cả" mặc-định.
                    ketQua.tl.phamVi?.let {
                        // Only an "id:"-keyed conversation adopts the scope the server returns.
                        // Its khoa stays unchanged.
                        if (it.hopLe && h.khoa.startsWith("id:")) h.phamVi = it
                    }
                    l.copy(trangThai = "xong", traLoi = ketQua.tl.traLoi,
                        trichDan = ketQua.tl.trichDan, hanhDong = ketQua.tl.hanhDong, loi = "", model = ketQua.tl.model)
                }
                is KetQuaHoi.NgoaiTuyen -> {
                    capNhatId(h, app, ketQua.hoiThoaiId)
                    l.copy(trangThai = "cho", loi = QuyTacHoiDap.NGOAI_TUYEN)
                }
                is KetQuaHoi.Loi -> {
                    // quenCuocHoi forgets the server conversation and removes the saved entry, so
                    // the next question starts a new one.
                    if (ketQua.quenCuocHoi) { h.id = null; luuId(app, h) } else capNhatId(h, app, ketQua.hoiThoaiId)
                    guiLaiCungMaCho[l.idYeuCau] = ketQua.chuaGui
                    l.copy(trangThai = "loi", loi = ketQua.thongDiep)
                }
            }
            // Re-locating the turn by request id after the call matters because the list may have
            // shifted meanwhile. If the turn was trimmed by the 30-turn cap or removed by cuocMoi,
            // vt is -1 and the result is dropped.
            if (vt >= 0) h.luot[vt] = moi
            NhatKy.i("hoi", when (ketQua) {
                is KetQuaHoi.Xong -> "trả lời ${ketQua.tl.traLoi.length} ký tự, ${ketQua.tl.trichDan.size} trích dẫn, ${ketQua.tl.hanhDong.size} hành động" +
                    if (ketQua.tl.trung) " (trùng)" else ""
                is KetQuaHoi.NgoaiTuyen -> "máy tính tắt — chờ trả lời muộn (hội thoại ${h.id})"
                is KetQuaHoi.Loi -> "lỗi: ${ketQua.thongDiep}"
            })
            // Đọc to khi lượt này được đánh dấu đọc trả lời.
            if (moi.docTraLoi && moi.trangThai == "xong") {
                DocTo.doc(app, moi.traLoi, tuBam = true)
            }
            bao(h)
        }
    }

    private fun capNhatId(h: HoiThoai, app: Context, id: String?) {
        // The id is saved only when it actually changes. A null id never overwrites the current
        // one.
        if (id != null && id != h.id) { h.id = id; luuId(app, h) }
    }

    /** Tải hội thoại về từ máy chủ (không bao giờ tạo hội thoại mới). */
    fun taiLai(c: Context, h: HoiThoai) {
        val id = h.id ?: return
        if (h.dangTai || !CaiDat.daCauHinh(c)) return
        val app = c.applicationContext
        h.dangTai = true
        scope.launch {
            val qua = withContext(Dispatchers.IO) { MayChu.hoiThoai(app, id) }
            h.dangTai = false
            // This check is needed because h.id can change while the request runs, for example
            // when cuocMoi sets it to null. In that case the downloaded history belongs to another
            // conversation and is discarded. dangTai is still reset above.
            if (h.id != id) return@launch // cuộc trò-chuyện-mới bắt đầu giữa chừng
            val json = qua.json()
            val ch = if (qua.ok) QuyTacHoiDap.docHoiThoai(json) else null
            if (ch != null) {
                // Hội thoại mở-từ-id (layTheoId): tải về mới biết phạm vi THẬT.
                ch.phamVi?.let { if (it.hopLe && h.khoa.startsWith("id:")) h.phamVi = it }
                val gop = QuyTacHoiDap.gop(h.luot, ch.luot)
                h.luot.clear(); h.luot.addAll(gop)
            } else if (qua.ma == 404 && json?.chuoi("loi") == "khong_co_hoi_thoai") {
                h.id = null; luuId(app, h) // máy chủ không còn — để hỏi sau tạo mới
            } else {
                NhatKy.d("hoi", "tải hội thoại $id chưa được (${qua.ma})")
            }
            bao(h)
        }
    }

    /** Tải gợi ý trả lời tắt (theo phạm vi). Khi chưa có thì dùng ngay gợi ý mặc định. */
    fun taiGoiY(c: Context, h: HoiThoai) {
        // Defaults are shown at once. The server list replaces them only when it is non-empty, and
        // it is fetched for the scope captured when this call starts.
        if (h.goiY.isEmpty()) { h.goiY = QuyTacHoiDap.goiYMacDinh(h.phamVi); bao(h) }
        if (!CaiDat.daCauHinh(c)) return
        val app = c.applicationContext
        val pv = h.phamVi
        scope.launch {
            val qua = withContext(Dispatchers.IO) { MayChu.goiYHoi(app, pv.thamSoGoiY()) }
            val ds = if (qua.ok) QuyTacHoiDap.docGoiY(qua.json()) else emptyList()
            if (ds.isNotEmpty()) { h.goiY = ds; bao(h) }
        }
    }

    /** Cuộc trò chuyện mới cho phạm vi: xoá hội thoại trên máy chủ, bỏ lịch sử, giữ gợi ý. */
    fun cuocMoi(c: Context, h: HoiThoai) {
        val id = h.id
        // The id is cleared before the delete request, so a late reload of the old id stops at the
        // id check.
        h.id = null; luuId(c, h)
        // In-flight turns are kept so their pending results can still land.
        h.luot.removeAll { it.trangThai != "dang_gui" }
        h.daLam.clear()
        bao(h)
        if (id != null && CaiDat.daCauHinh(c)) {
            val app = c.applicationContext
            scope.launch {
                val kq = withContext(Dispatchers.IO) { MayChu.xoaHoiThoai(app, id) }
                NhatKy.i("hoi", "xoá hội thoại $id → ${kq.ma}")
            }
        }
    }

    /** Có trả lời muộn cho một hội thoại: nếu hội thoại đó đang trong bộ nhớ thì tải lại. */
    fun nhanTraLoiMuon(c: Context, hoiThoaiId: String) {
        val app = c.applicationContext
        scope.launch {
            val h = theoKhoa.values.firstOrNull { it.id == hoiThoaiId } ?: return@launch
            NhatKy.i("hoi", "trả lời muộn cho hội thoại $hoiThoaiId — tải lại")
            taiLai(app, h)
        }
    }

    /** Xác định trích dẫn thuộc việc nào, theo docId hoặc theo số văn bản giao. Trả về mã việc
     *  hoặc null. */
    fun timMaViec(t: TrichDanHoi, app: Context): String? {
        // A docId with no matching job still falls back to the number lookup.
        if (t.docId != null) {
            val ma = KenhAWord.timViecTheoDocId(app, t.docId)
            if (ma != null) return ma
        }
        val so = t.so
        if (so != null) {
            // Only the stored number is trimmed before the case-insensitive match, and the first
            // matching job wins.
            val viec = KhoViec.tatCa(app).firstOrNull { v -> v.vbGiao.any { it.so.trim().equals(so, ignoreCase = true) } }
            if (viec != null) return viec.ma
        }
        return null
    }

    /** Bỏ mọi cuộc trò chuyện đã lưu. */
    fun xoaHet(c: Context) {
        sp(c).edit().clear().apply()
        // Clearing runs through scope so the map is changed on the main thread, like the other
        // coroutine updates. It therefore happens after this call returns.
        scope.launch { theoKhoa.clear() }
    }
}
