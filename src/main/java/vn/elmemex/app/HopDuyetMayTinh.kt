package vn.elmemex.app

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Duyệt trong app một máy tính (AWord, bộ quét) xin kết nối vào tài khoản bằng mã 8 ký tự:
 * xem yêu cầu trên máy chủ, hiện tên máy, loại, mã máy, IP gần đúng, hạn và cảnh báo, rồi
 * Đồng ý / Từ chối. Không duyệt được trong app thì mời sang trang web duyệt.
 *
 * [xong] được gọi một lần khi hộp kết thúc (true = đã đồng ý).
 */
class HopDuyetMayTinh(
    private val a: AppCompatActivity,
    private val xong: (Boolean) -> Unit,
) {

    fun moMa(m: LoaiMaKetNoi.MaMayTinh) {
        val mayChu = CaiDat.mayChu(a)
        // Trang duyệt thuộc máy chủ app và app đã đăng nhập thì duyệt ngay trong app.
        val cach = QuyTacDuyetMayTinh.cachDuyet(CaiDat.khoa(a).isNotBlank(), mayChu, m.trangDuyet)
        if (cach != CachDuyet.TRONG_APP) {
            sangWeb(QuyTacDuyetMayTinh.loiSangWeb(cach, mayChu, m.trangDuyet), m.trangDuyet); return
        }
        xem(m)
    }

    /** GET /api/ket-noi/{ma}: đọc yêu cầu của máy tính. */
    private fun xem(m: LoaiMaKetNoi.MaMayTinh) {
        val app = a.applicationContext
        val cho = hopCho("Đang xem yêu cầu kết nối máy tính…")
        a.lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { MayChu.xemKetNoiMayTinh(app, m.ma) }
            cho.dismiss()
            // Activity đã đóng thì không dựng hộp, kết thúc luôn.
            if (a.isFinishing) { xong(false); return@launch }
            when (val kq = QuyTacDuyetMayTinh.docXem(qua.ma, qua.json(), m.ma)) {
                is KetQuaXemMayTinh.Duoc -> hoiDuyet(kq.yc, m)
                is KetQuaXemMayTinh.SangWeb -> sangWeb(kq.lyDo, m.trangDuyet)
                is KetQuaXemMayTinh.Loi -> baoLoi(kq.chu,
                    thuLai = if (kq.mang) ({ xem(m) }) else null, nhapLai = kq.nhapLai)
            }
        }
    }

    /** Hộp xin duyệt: thông tin máy tính và hai nút Đồng ý / Từ chối. */
    private fun hoiDuyet(yc: YeuCauMayTinh, m: LoaiMaKetNoi.MaMayTinh) {
        val bay = System.currentTimeMillis()
        val noi = listOfNotNull(
            "${yc.tenLoai} ${yc.tenMay}".trim(),
            yc.maMayRutGon.takeIf { it.isNotBlank() }?.let { "Mã máy: $it" },
            yc.ipGanDung.takeIf { it.isNotBlank() }?.let { "IP gần đúng: $it" },
            yc.taoLuc?.let { "Xin lúc ${TgVN.gio(it)}" },
            QuyTacDuyetMayTinh.dongHetHan(yc.hetHan, bay).takeIf { it.isNotBlank() },
            yc.canhBao.takeIf { it.isNotBlank() },
            QuyTacDuyetMayTinh.CHU_CUOI.takeIf { it.isNotBlank() },
        ).filter { it.isNotBlank() }.joinToString("\n\n")
        MaterialAlertDialogBuilder(a)
            .setTitle("Duyệt máy tính · ${yc.ma}")
            .setMessage(noi)
            .setPositiveButton("Đồng ý") { _, _ -> duyet(yc, m, true) }
            .setNegativeButton("Từ chối") { _, _ -> duyet(yc, m, false) }
            .setNeutralButton(R.string.thoi) { _, _ -> xong(false) }
            .setCancelable(false)
            .show()
    }

    /** POST /api/ket-noi/{ma} {dong_y}. */
    private fun duyet(yc: YeuCauMayTinh, m: LoaiMaKetNoi.MaMayTinh, dongY: Boolean) {
        val app = a.applicationContext
        val cho = hopCho(if (dongY) "Đang đồng ý…" else "Đang từ chối…")
        a.lifecycleScope.launch {
            val qua = withContext(Dispatchers.IO) { MayChu.duyetKetNoiMayTinh(app, yc.ma, dongY) }
            cho.dismiss()
            val kq = QuyTacDuyetMayTinh.docDuyet(qua.ma, qua.json(), yc)
            NhatKy.i("tai-khoan", "duyệt máy tính ${yc.ma} (${if (dongY) "đồng ý" else "từ chối"}): ${kq.javaClass.simpleName}")
            when (kq) {
                is KetQuaDuyetMayTinh.DaDongY -> {
                    Toast.makeText(app, kq.thongDiep, Toast.LENGTH_LONG).show(); xong(true)
                }
                is KetQuaDuyetMayTinh.DaTuChoi -> {
                    Toast.makeText(app, "Đã từ chối ${kq.tenMay}", Toast.LENGTH_LONG).show(); xong(false)
                }
                is KetQuaDuyetMayTinh.SangWeb ->
                    if (a.isFinishing) xong(false) else sangWeb(kq.lyDo, m.trangDuyet)
                // Loi.xong: lỗi đã chốt (mã hết hạn, quá nhiều lần) → không mời thử lại.
                is KetQuaDuyetMayTinh.Loi ->
                    if (a.isFinishing) xong(false)
                    else baoLoi(kq.chu, thuLai = if (kq.xong) null else ({ duyet(yc, m, dongY) }))
            }
        }
    }

    /** Hộp chờ không huỷ được bằng tay; dismiss() khi cuộc gọi mạng xong. */
    private fun hopCho(chu: String): AlertDialog =
        MaterialAlertDialogBuilder(a).setMessage(chu).setCancelable(false).show()

    /** Báo lỗi; [thuLai] thêm nút "Thử lại", [nhapLai] thêm nút "Nhập mã khác". */
    private fun baoLoi(chu: String, thuLai: (() -> Unit)?, nhapLai: Boolean = false) {
        val hop = MaterialAlertDialogBuilder(a).setTitle("Chưa duyệt được máy tính")
            .setMessage(chu.ifBlank { "Máy chủ không nhận yêu cầu duyệt." })
        if (thuLai != null) hop.setPositiveButton("Thử lại") { _, _ -> thuLai() }
        if (nhapLai) hop.setNeutralButton("Nhập mã khác") { _, _ -> LuongKetNoiApp(a, xong = xong).hopNhapMa() }
        hop.setNegativeButton("Đóng") { _, _ -> xong(false) }
            .setOnCancelListener { xong(false) }
            .show()
    }

    /** Phải duyệt trên trang web: báo lý do và mời mở trang duyệt. */
    private fun sangWeb(lyDo: String, trang: String) {
        MaterialAlertDialogBuilder(a)
            .setTitle("Duyệt trên trang web")
            .setMessage("$lyDo\n\n$trang")
            .setPositiveButton("Mở trang web") { _, _ ->
                try {
                    a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trang)).addCategory(Intent.CATEGORY_BROWSABLE))
                } catch (e: Exception) {
                    Toast.makeText(a, "Máy chưa có trình duyệt — mở $trang", Toast.LENGTH_LONG).show()
                }
                xong(false)
            }
            .setNegativeButton("Đóng") { _, _ -> xong(false) }
            .setOnCancelListener { xong(false) }
            .show()
    }
}
