package vn.elmemex.app

/**
 * Một lượt gợi ý biên chế tuần của trợ lý: tuần mới, tuần cũ (nếu có),
 * các ứng viên, các mục đã loại, câu hỏi, tổng kết tuần cũ và tệp kèm theo.
 */
data class GoiYTuan(
 val phienBan: Int,
 val luc: String,
 val nguon: String,
 val ngayQuet: String?,

 val tuanMoi: TuanGy,
 val tuanCu: TuanGy?,

 val ungVien: List<UngVienTuan>,
 val daLoai: List<DaLoaiTuan>,
 val cauHoi: List<CauHoiTuan>,
 val tongKet: TongKetTuanCu?,
 val tep: TepTuan?
)
