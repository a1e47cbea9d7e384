package vn.elmemex.app

import android.content.Context

/**
 * Phần việc của [TuanMoiActivity.taoTepKeHoach]:
 * (1) lưu bản duyệt lên máy chủ qua [MayChu.duyetGoiYTuan];
 * (2) gửi lệnh kế hoạch. Nếu mã lỗi là -1 thì dừng và trả mô tả lỗi;
 * nếu lưu không thành công vì lý do khác thì vẫn gửi lệnh nhưng ghi log.
 */
internal fun taoKeHoachKetLenh(
    app: Context?, p: PhanHoiGoiYTuan, ds: List<DongNhiemVu>, activity: TuanMoiActivity
): TuanMoiActivity.KetLenh {
    val qua = MayChu.duyetGoiYTuan(app!!, QuyTacTuanMoi.thanDuyet(p.tu, ds))
    // On code -1 this returns before any plan command is sent, and only the second KetLenh field
    // is set.
    if (qua.ma == -1) return TuanMoiActivity.KetLenh(null, GiaoDien.moTaLoi(qua), null)
    if (!qua.ok) NhatKy.w("tuan-moi", "lưu bản duyệt tuần ${p.tu} chưa được (${qua.ma} ${qua.loi()})")
    return activity.guiLenh(app, QuyTacTuanMoi.thanLenhKeHoach(p.goiY, ds))
}
