package vn.elmemex.app

// Kho kiểm soát Văn bản ĐI.
object KhoKiemVbDi : KhoKiemIOffice(
    tep = "vb_di",
    khoa = "kiem_vb_di",
    viTri = "vb-di",
    hoapThoTuMauSo = 910_000L,
)
