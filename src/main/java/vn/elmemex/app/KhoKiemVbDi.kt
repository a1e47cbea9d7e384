package vn.elmemex.app

// Kho kiểm soát Văn bản ĐI.
object KhoKiemVbDi : KhoKiemIOffice(
    cheDo = "vb_di",
    tenSp = "kiem_vb_di",
    khu = "vb-di",
    maThongBao = 910_000L,
)
