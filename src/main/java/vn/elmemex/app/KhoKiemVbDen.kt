package vn.elmemex.app

// Kho kiểm soát Văn bản ĐẾN.
object KhoKiemVbDen : KhoKiemIOffice(
    tep = "vb_den",
    khoa = "kiem_vb_den",
    viTri = "vb-den",
    hoapThoTuMauSo = 2_910_000L,
)
