package vn.elmemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat

/**
 * Mọi thông báo của app: lời nhắc, dịch vụ theo dõi, tin từ máy tính, xin xác nhận,
 * lệnh gửi lỗi, hàng chờ, dời hạn trên lịch, bản mới. Chạm vào thông báo mở đúng thứ
 * nó nói tới (việc, dự thảo, hội thoại, đường dẫn).
 */
object ThongBao {

    // Kênh thông báo
    private const val KENH_NHAC = "nhac"
    private const val KENH_THEO_DOI = "theo_doi"
    private const val KENH_TIN = "tin"
    private const val KENH_XAC_NHAN = "xac_nhan"
    private const val KENH_DONG_BO = "dong_bo"

    /** id thông báo cố định. 9900 = dịch vụ theo dõi (DichVuTheoDoi.startForeground). */
    const val ID_THEO_DOI = 9900
    private const val ID_HANG_CHO = 9901
    private const val ID_CAP_NHAT = 9902

    /** Extra cho MainActivity: mở hộp xác nhận theo id câu (HopXacNhan.moTheoId). */
    const val EXTRA_XAC_NHAN = "xac_nhan_id"
    /** Extra cho MainActivity: mở phần cập nhật app (moCapNhat). */
    const val EXTRA_CAP_NHAT = "cap_nhat"
    /** Extra cho DuThaoActivity: không có id lệnh thì ưu tiên dự thảo đang chờ trình. */
    const val EXTRA_UU_TIEN_TRINH = "uu_tien_trinh"

    private fun nm(c: Context) = c.getSystemService(NotificationManager::class.java)

    /** Tạo các kênh thông báo (gọi lúc app khởi động; tạo lại không sao). */
    fun taoKenh(c: Context) {
        val m = nm(c) ?: return
        m.createNotificationChannels(listOf(
            NotificationChannel(KENH_NHAC, "Lời nhắc", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(KENH_THEO_DOI, "Theo dõi nền", NotificationManager.IMPORTANCE_MIN),
            NotificationChannel(KENH_TIN, "Tin từ máy tính và thư ký", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(KENH_XAC_NHAN, "Thư ký xin phép / hỏi", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(KENH_DONG_BO, "Đồng bộ và cập nhật", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    // ── Dựng chung ─────────────────────────────────────────────────────

    private fun dung(c: Context, kenh: String, tieuDe: String, noiDung: String) =
        NotificationCompat.Builder(c, kenh)
            .setSmallIcon(R.drawable.ic_thong_bao)
            .setContentTitle(tieuDe)
            .setContentText(noiDung)
            .setStyle(NotificationCompat.BigTextStyle().bigText(noiDung))
            .setAutoCancel(true)

    /** Hiện; thiếu quyền thông báo thì hệ thống bỏ qua, chỉ ghi nhật ký khi lỗi. */
    private fun hien(c: Context, tag: String?, id: Int, n: Notification) {
        try { nm(c)?.notify(tag, id, n) }
        catch (e: Exception) { NhatKy.w("thong-bao", "không hiện được thông báo $tag#$id", e) }
    }

    private fun go(c: Context, tag: String?, id: Int) {
        try { nm(c)?.cancel(tag, id) } catch (_: Exception) {}
    }

    /** PendingIntent mở màn; [ma] phân biệt các thông báo cùng màn nhưng khác extra. */
    private fun mo(c: Context, ma: Int, i: Intent): PendingIntent =
        PendingIntent.getActivity(c, ma, i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun manChinh(c: Context) = Intent(c, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    private fun viec(c: Context, maViec: String) =
        Intent(c, ViecActivity::class.java).putExtra(ViecActivity.EXTRA_MA, maViec)

    /** Mã việc dùng được để mở màn việc ("_moi" là việc chưa tạo). */
    private fun coViec(maViec: String?) = !maViec.isNullOrBlank() && maViec != "_moi"

    // ── Lời nhắc ───────────────────────────────────────────────────────

    private const val TAG_NHAC = "nhac"

    /** Thông báo lời nhắc: chạm mở việc; nút "Nhắc lại" (10 phút) và "Xong" khi có việc. */
    fun hienNhac(c: Context, n: Nhac, phu: String? = null) {
        val id = n.id.hashCode()
        val tieuDe = n.tieuDe.lines().first()
        val noiDung = listOf(n.cauDoc.ifBlank { n.tieuDe }, phu.orEmpty())
            .filter { it.isNotBlank() }.joinToString("\n")
        val b = dung(c, KENH_NHAC, tieuDe, noiDung)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(n.lucMs).setShowWhen(true)
        val ma = n.maViec
        b.setContentIntent(mo(c, id,
            if (coViec(ma)) viec(c, ma!!).putExtra(ViecActivity.EXTRA_ID_NHAC, n.id) else manChinh(c)))
        // Nhắc lại: gửi về NhacReceiver kèm lời nhắc; data riêng để mỗi lời nhắc có PendingIntent riêng.
        val lai = Intent(c, NhacReceiver::class.java)
            .setAction(HenNhac.ACTION_NHAC_LAI)
            .setData(Uri.parse("elmemex://nhac-lai/${Uri.encode(n.id)}"))
            .putExtra(HenNhac.EXTRA_NHAC, n.toJson().toString())
        b.addAction(0, "Nhắc lại 10 phút", PendingIntent.getBroadcast(c, id, lai,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        if (coViec(ma)) {
            b.addAction(0, "Xong", mo(c, id + 1, viec(c, ma!!)
                .putExtra(ViecActivity.EXTRA_ID_NHAC, n.id)
                .putExtra(ViecActivity.EXTRA_HOI_XONG, true)))
        }
        hien(c, TAG_NHAC, id, b.build())
    }

    fun xoaNhac(c: Context, id: String) = go(c, TAG_NHAC, id.hashCode())

    // ── Dịch vụ theo dõi ───────────────────────────────────────────────

    /** Thông báo thường trực của DichVuTheoDoi: lời nhắc kế tiếp và số lời nhắc đang chờ. */
    fun thongBaoTheoDoi(c: Context): Notification {
        val ke = HenNhac.keTiep(c)
        val so = HenNhac.soConCho(c)
        val noiDung = if (ke == null) "Không có lời nhắc đang chờ"
            else "Kế tiếp ${TgVN.gioNgay(ke.lucMs)}: ${ke.tieuDe.lines().first()} · $so lời nhắc chờ"
        return dung(c, KENH_THEO_DOI, "Thư ký đang theo dõi", noiDung)
            .setOngoing(true).setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(mo(c, ID_THEO_DOI, manChinh(c)))
            .build()
    }

    /** Vẽ lại thông báo theo dõi khi dịch vụ đang chạy. */
    fun capNhatTheoDoi(c: Context) {
        if (!DichVuTheoDoi.dangChay) return
        hien(c, null, ID_THEO_DOI, thongBaoTheoDoi(c))
    }

    // ── Tin kênh (máy tính, thư ký) ────────────────────────────────────

    private const val TAG_KENH = "kenh"

    /**
     * Tin từ kênh. Chạm mở: [duongDan] (trình duyệt) → hội thoại [hoiThoaiId] → dự thảo
     * [lenhId] ("" = dự thảo mặc định; dự thảo chờ trình khi [uuTienTrinh]) → việc [maViec] → màn chính;
     * gắn máy tính [maMayTinh] để màn mở ra xem đúng máy. [maDatLai]: tin mã đặt lại mật khẩu —
     * không hiện trên màn khoá. [doClick]: tin đọc to (cách hiện như mọi tin).
     */
    fun hienKenh(
        c: Context, id: Long, tieuDe: String, noiDung: String, maViec: String?, doClick: Boolean,
        lenhId: String? = null, uuTienTrinh: Boolean = false, maDatLai: Boolean = false,
        duongDan: String? = null, hoiThoaiId: String? = null,
        maMayTinh: Pair<String, String>? = null,
    ) {
        val so = (id xor (id ushr 32)).toInt()
        val y: Intent = when {
            !duongDan.isNullOrBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse(duongDan))
            !hoiThoaiId.isNullOrBlank() -> HoiDapActivity.yDinhTheoId(c, hoiThoaiId)
            lenhId != null || uuTienTrinh -> Intent(c, DuThaoActivity::class.java)
                .putExtra("lenh_id", lenhId.orEmpty()).putExtra(EXTRA_UU_TIEN_TRINH, uuTienTrinh)
            coViec(maViec) -> viec(c, maViec!!)
            else -> manChinh(c)
        }
        val b = dung(c, KENH_TIN, tieuDe, noiDung)
            .setContentIntent(mo(c, so, XemMay.gan(y, maMayTinh)))
        if (maDatLai) b.setVisibility(NotificationCompat.VISIBILITY_SECRET)
        hien(c, TAG_KENH, so, b.build())
    }

    // ── Xin xác nhận ───────────────────────────────────────────────────

    /**
     * Câu thư ký xin phép / hỏi. Xin phép có nút Cho phép / Từ chối (và Cho phép cả lệnh khi gắn
     * lệnh) trừ lúc [dangGui]; chạm mở hộp xác nhận ở màn chính. [dong]: dòng trạng thái thay mô tả.
     */
    fun hienXacNhan(c: Context, y: YeuCauXacNhan, dong: String? = null, dangGui: Boolean = false) {
        val id = QuyTacXacNhan.idThongBao(y.id)
        val noiDung = listOf(dong.orEmpty(), y.moTa, y.chiTiet)
            .filter { it.isNotBlank() }.joinToString("\n")
        val b = dung(c, KENH_XAC_NHAN, QuyTacXacNhan.tieuDe(y), noiDung)
            .setContentText(dong ?: y.moTa)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(mo(c, id, manChinh(c).putExtra(EXTRA_XAC_NHAN, y.id)))
        if (y.laXinPhep && !dangGui) {
            b.addAction(0, "Cho phép", XacNhanReceiver.yDinh(c, y.id, XacNhanReceiver.CHO_PHEP))
            b.addAction(0, "Từ chối", XacNhanReceiver.yDinh(c, y.id, XacNhanReceiver.TU_CHOI))
            if (y.lenhId != null) b.addAction(0, "Cho phép cả lệnh",
                XacNhanReceiver.yDinh(c, y.id, XacNhanReceiver.CHO_PHEP_CA_LENH))
        }
        hien(c, null, id, b.build())
    }

    fun goXacNhan(c: Context, id: String) = go(c, null, QuyTacXacNhan.idThongBao(id))

    // ── Lệnh gửi lỗi / hàng chờ ────────────────────────────────────────

    private const val TAG_LENH = "lenh"

    /** Lệnh (hoặc yêu cầu làm tiếp) không giao được. Chạm mở dự thảo của lệnh, hoặc việc. */
    fun hienLenhLoi(
        c: Context, idThaoTac: String, maViec: String, loi: String, chuYeuCau: String,
        tieuDe: String = "Chưa giao được cho thư ký", lenhId: String? = null,
    ) {
        val id = idThaoTac.hashCode()
        val noiDung = listOf(loi, chuYeuCau.takeIf { it.isNotBlank() }?.let { "«$it»" }.orEmpty())
            .filter { it.isNotBlank() }.joinToString("\n")
        val y = when {
            !lenhId.isNullOrBlank() -> Intent(c, DuThaoActivity::class.java).putExtra("lenh_id", lenhId)
            coViec(maViec) -> viec(c, maViec)
            else -> manChinh(c)
        }
        hien(c, TAG_LENH, id, dung(c, KENH_TIN, tieuDe, noiDung)
            .setContentText(loi)
            .setContentIntent(mo(c, id, y)).build())
    }

    /** Thao tác dừng tự gửi sau nhiều lần lỗi. Chạm mở Cài đặt (hàng chờ). */
    fun hienHangCho(c: Context, so: Int, moTa: String, loi: String) {
        val noiDung = listOf(moTa, loi).filter { it.isNotBlank() }.joinToString("\n")
        hien(c, null, ID_HANG_CHO, dung(c, KENH_DONG_BO, QuyTacHangCho.canhBao(so), noiDung)
            .setContentText(moTa)
            .setOnlyAlertOnce(true)
            .setContentIntent(mo(c, ID_HANG_CHO, manChinh(c).putExtra("tab", "cai_dat")))
            .build())
    }

    fun xoaHangCho(c: Context) = go(c, null, ID_HANG_CHO)

    // ── Lịch ───────────────────────────────────────────────────────────

    /** Người dùng kéo sự kiện trên lịch → đã xếp dời hạn. Chạm mở việc. */
    fun hienDoiHanLich(c: Context, maViec: String, noiDung: String) {
        val id = maViec.hashCode()
        hien(c, "doi_han", id, dung(c, KENH_DONG_BO, "Dời hạn theo lịch", noiDung)
            .setContentIntent(mo(c, id, if (coViec(maViec)) viec(c, maViec) else manChinh(c)))
            .build())
    }

    // ── Bản mới ────────────────────────────────────────────────────────

    /** Có bản app mới. Chạm mở phần cập nhật ở màn chính. */
    fun hienCapNhat(c: Context, ban: CapNhatApp.Ban) {
        hien(c, null, ID_CAP_NHAT, dung(c, KENH_DONG_BO, "Có bản mới ${ban.versionName}",
            ban.ghiChu.ifBlank { "Chạm để cập nhật" })
            .setContentIntent(mo(c, ID_CAP_NHAT, manChinh(c).putExtra(EXTRA_CAP_NHAT, true)))
            .build())
    }
}
