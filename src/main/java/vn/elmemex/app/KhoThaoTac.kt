package vn.elmemex.app

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object KhoThaoTac {

    private val khoa = Any()

    private fun tep(ctx: Context) = File(ctx.applicationContext.filesDir, "thao_tac_cho.json")

    /**
     * A missing file gives an empty list. A read or parse error is logged and also gives an empty
     * list, so callers cannot tell it apart from an empty queue.
     */
    fun ds(c: Context): List<ThaoTac> = synchronized(khoa) {
        try {
            docHangCho(c)
        } catch (e: Exception) {
            NhatKy.w("thao-tac", "đọc hàng chờ lỗi", e)
            emptyList()
        }
    }

    private fun docHangCho(c: Context): List<ThaoTac> {
        val f = tep(c)
        if (!f.exists()) return emptyList()
        val arr = JSONArray(f.readText(Charsets.UTF_8))
        val out = mutableListOf<ThaoTac>()
        for (i in 0 until arr.length()) {
            // Items that are not objects, or that tuJson rejects, are dropped without a log
            // entry.
            arr.optJSONObject(i)?.let { ThaoTac.tuJson(it) }?.let(out::add)
        }
        return out
    }

    private fun ghi(ctx: Context, ds: List<ThaoTac>) {
        val arr = JSONArray()
        ds.forEach { arr.put(it.toJson()) }
        val dich = tep(ctx)
        // The list is written to a side file and then renamed over the target, so a reader never
        // sees a half-written list under the real name. If the rename fails, the target is deleted
        // and the rename is tried once more.
        val tam = File(dich.parentFile, dich.name + ".tam")
        tam.writeText(arr.toString(), Charsets.UTF_8)
        if (!tam.renameTo(dich)) {
            dich.delete()
            tam.renameTo(dich)
        }
    }

    /**
     * The read and the write happen under one lock, so two concurrent additions cannot overwrite
     * each other. A read error is passed to the caller and nothing is written.
     */
    fun them(c: Context, t: ThaoTac) = synchronized(khoa) { ghi(c, docHangCho(c) + t) }

    fun xoa(c: Context, id: String) = synchronized(khoa) {
        ghi(c, docHangCho(c).filterNot { it.id == id })
    }

    /** Cập nhật tại chỗ theo id. Trả thao tác sau khi sửa, null nếu không có. */
    fun capNhat(c: Context, id: String, f: (ThaoTac) -> ThaoTac): ThaoTac? =
        synchronized(khoa) {
            val ds = ds(c)
            val cu = ds.firstOrNull { it.id == id } ?: return null
            val moi = f(cu)
            ghi(c, ds.map { if (it.id == id) moi else it })
            moi
        }

    /** Các thao tác đang đứng trong hàng chờ. */
    fun dangDung(c: Context): List<ThaoTac> = QuyTacHangCho.daDung(ds(c))

    /**
     * Mở lại các thao tác cần thử lại theo id để hàng chờ lặp lại chúng. Ghi một lần
     * dù có bao nhiêu thao tác. Trả danh sách id đã mở lại.
     */
    fun moLai(c: Context, id: String?): List<String> = synchronized(khoa) {
        val ds = ds(c)
        // The set is only for membership tests. The returned ids follow queue order.
        val mo = QuyTacHangCho.canThuLai(ds, id).map { it.id }.toSet()
        if (mo.isEmpty()) return emptyList()
        ghi(c, ds.map { if (it.id in mo) QuyTacHangCho.khiThuLai(it) else it })
        ds.filter { it.id in mo }.map { it.id }
    }

    /** Thao tác theo id, null nếu không còn trong hàng chờ. */
    fun lay(c: Context, id: String): ThaoTac? = ds(c).firstOrNull { it.id == id }

    /** Tất cả thao tác đang chờ của một việc. */
    fun cuaViec(c: Context, ma: String): List<ThaoTac> = ds(c).filter { it.maViec == ma }

    /**
     * Việc này đã xong trên máy chưa — tra thao tác gần nhất của nó:
     * `xong_viec` = đánh xong, `cap_nhat_tien_do` có trạng thái = đổi trạng thái.
     * Không có thao tác nào như vậy thì coi như chưa xong.
     */
    fun daXongTrenMay(c: Context, ma: String): Boolean {
        val cuoi = cuaViec(c, ma)
            .lastOrNull { it.loai == "xong_viec" || it.loai == "cap_nhat_tien_do" && it.tt != null }
            ?: return false
        return cuoi.loai == "xong_viec"
    }

    /** Các lệnh đang chờ (`ra_lenh`). */
    fun lenhCho(c: Context): List<ThaoTac> = ds(c).filter { it.loai == "ra_lenh" }

    /** Các thao tác làm tiếp từ một lệnh. */
    fun lamTiepCho(c: Context, lenhId: String): List<ThaoTac> =
        ds(c).filter { it.lenhIdLamTiep == lenhId }

    /**
     * Returns false when there was no file to delete.
     */
    fun xoaHet(c: Context): Boolean = synchronized(khoa) { tep(c).delete() }

    /**
     * Chiếu các thao tác đang chờ lên một việc cho màn hình hiện đúng như sẽ
     * được nộp. Chỉ biến đổi — không IO.
     */
    fun apDung(v: Viec, cho: List<ThaoTac>): Viec {
        var r = v
        for (t in cho) {
            // Actions are applied in queue order, and actions for other tasks are skipped.
            if (t.maViec != v.ma) continue
            r = when (t.loai) {
                "cap_nhat_tien_do" -> QuyTacTienDo.apThaoTac(r, t.tt, t.tienDo, t.noiDung, t.luc)
                "xong_viec" -> r.copy(
                    tt = "Xong", tienDo = 100,
                    viecCon = r.viecCon.map { it.copy(tt = "Xong") },
                )
                "xong_viec_con", "bo_xong_viec_con" -> {
                    // Tiến độ gom từ việc con.
                    val xong = t.loai == "xong_viec_con"
                    val con = r.viecCon.map { vc ->
                        if (t.stt != null && vc.stt == t.stt) vc.copy(tt = if (xong) "Xong" else "Chưa làm")
                        else vc
                    }
                    val xongN = con.count { it.xong }
                    val tdCon = if (con.isNotEmpty()) {
                        // For example, 2 of 3 subtasks done gives 66. Below 100, this never falls
                        // under tienDoSan, so 66 with tienDoSan 80 gives 80. Only all subtasks
                        // done gives 100.
                        val raw = (xongN * 100) / con.size
                        if (raw < 100) maxOf(raw, r.tienTrinh?.tienDoSan ?: 0) else raw
                    } else r.tienDo
                    // Order matters: all subtasks done wins first. Unticking one then pulls "Xong"
                    // back to "Đang làm".
                    val tt = when {
                        con.isNotEmpty() && xongN == con.size -> "Xong"
                        r.tt == "Xong" && !xong -> "Đang làm"
                        r.tt == "Chưa làm" && xongN > 0 -> "Đang làm"
                        else -> r.tt
                    }
                    r.copy(tt = tt, tienDo = tdCon, viecCon = con)
                }
                "doi_han" -> {
                    val han = t.hanMoi ?: r.han
                    // An unparseable deadline counts as already passed, so a "Quá hạn" status is
                    // kept.
                    val chuaQua = TgVN.ngay(han)?.let { !it.isBefore(TgVN.homNay()) } ?: false
                    r.copy(
                        han = han,
                        tt = when {
                            r.tt == "Quá hạn" && chuaQua -> if (r.tienDo > 0) "Đang làm" else "Chưa làm"
                            else -> r.tt
                        },
                    )
                }
                "hen_ngay_lam" -> r.copy(
                    ngayLam = t.ngayLam,
                    gioLam = if (t.ngayLam == null) null else t.gioLam,
                )
                "huy_viec" -> r.copy(tt = "Hủy")
                // Ghi chú nối thêm một dòng có dấu thời gian vào ghi chú của việc.
                "ghi_chu" -> {
                    val nd = t.noiDung?.trim().orEmpty()
                    if (nd.isBlank()) r else {
                        // The action's own time is used; the current time is used only when luc
                        // cannot be parsed.
                        val dong = "[${dauGhiChu(TgVN.docIso(t.luc) ?: System.currentTimeMillis())}] $nd"
                        r.copy(ghiChu = if (r.ghiChu.isBlank()) dong
                            else "${r.ghiChu.trimEnd()}\n$dong")
                    }
                }
                // Thao tác văn bản đi dùng bộ áp chung.
                "gan_vb_di", "bac_goi_y_vb_di" -> QuyTacKiemVbDi.apThaoTac(r, t.loai, t.noiDung)
                else -> r
            }
        }
        return r
    }

    /** Dấu thời gian dd/MM HH:mm giờ VN cho dòng ghi chú. */
    private fun dauGhiChu(ms: Long): String =
        DateTimeFormatter.ofPattern("dd/MM HH:mm")
            .format(Instant.ofEpochMilli(ms).atZone(TgVN.MUI))

    /**
     * Dự thảo giao việc mới đang chờ nộp, dạng [Viec]. Dự thảo hỏng dạng thì
     * bị bỏ qua.
     */
    fun viecMoiCho(c: Context): List<Viec> = viecMoiCho(ds(c))
    fun viecMoiCho(cho: List<ThaoTac>): List<Viec> =
        cho.filter { it.loai == "them_viec" && it.viec != null }.mapNotNull { t ->
            try { viecTam(t.id, JSONObject(t.viec!!)) } catch (_: Exception) { null }
        }

    /** vb_giao của các dự thảo đang chờ nộp. */
    fun vbDangXep(c: Context): Set<String> = vbDangXep(ds(c))
    fun vbDangXep(cho: List<ThaoTac>): Set<String> =
        cho.filter { it.loai == "them_viec" && it.viec != null }
            .flatMap { t ->
                try {
                    val o = JSONObject(t.viec!!)
                    val a = o.optJSONArray("vb_giao")
                    buildList { for (i in 0 until (a?.length() ?: 0)) add(a!!.optString(i)) }
                } catch (_: Exception) { emptyList() }
            }.toSet()

    /** Một dự thảo = một việc tạm với mã `_moi-…`; nhom "CN" được giữ nguyên. */
    private fun viecTam(id: String, o: JSONObject): Viec {
        val dx = deXuatViecTuJson(o)
        val arr = o.optJSONArray("vb_giao")
        val vb = (0 until (arr?.length() ?: 0)).map { VbGiao(so = arr!!.optString(it), null, null, "", "", "") }
        val nhX = chuoi(o, "nhom").trim().uppercase()
        val nhom = if (nhX == "CN") "CN" else dx.nhom
        // Ids shorter than 6 characters are used whole.
        val ma = "_moi-" + id.take(6)
        return Viec(
            ma = ma, null, "", nhom = nhom, tenNhom = ViecCaNhan.tenNhom(nhom),
            ten = dx.ten, tenDoc = dx.tenDoc, loai = dx.loai,
            heTuan = dx.heTuan, vaiTro = dx.vaiTro, dauMoi = dx.dauMoi,
            phoiHop = dx.phoiHop, han = dx.han,
            gioHan = ViecCaNhan.chuanGio(chuoi(o, "gio_han")), ngayLam = null,
            tt = "Chưa làm", tienDo = 0, false, vbGiao = vb, vbPhatHanh = emptyList(), canCu = "",
            ghiChu = "", null, null, viecCon = dx.viecCon.mapIndexed { i, s ->
                ViecCon(stt = i + 1, ten = s, tt = "Chưa làm", null)
            },
        )
    }

    /**
     * Hàm áp các thao tác đang chờ lên một việc; hàng chờ trống thì trả nguyên việc.
     */
    fun boAp(c: Context): (Viec) -> Viec = boAp(ds(c))
    fun boAp(cho: List<ThaoTac>): (Viec) -> Viec =
        if (cho.isEmpty()) { v -> v } else { v -> apDung(v, cho) }
}
