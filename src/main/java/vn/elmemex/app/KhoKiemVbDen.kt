package vn.elmemex.app

// Kho kiểm soát Văn bản ĐẾN.
object KhoKiemVbDen : KhoKiemIOffice(
    cheDo = "vb_den",
    tenSp = "kiem_vb_den",
    khu = "vb-den",
    maThongBao = 2_910_000L,
)
