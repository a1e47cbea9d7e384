/*
 * Holds one payment order read from a server JSON object: amount, transfer text, bank account, QR
 * and status, plus optional discount fields. tuJson fills every field, putting a fallback or
 * default where a value is missing, blank or out of range.
 */
package vn.elmemex.app

import org.json.JSONObject

/** Đơn thanh toán. */
data class DonThanhToan(
    val maDon: String,
    val loai: String,
    val dienGiai: String,
    val soTien: Long,
    val soTienChu: String,
    val noiDungCk: String,
    val tenNganHang: String,
    val soTaiKhoan: String,
    val chuTaiKhoan: String,
    val qrUrl: String,
    val trangThanhToan: String,
    val hetHanDon: String,
    val huongDan: String,
    val trangThai: String,
    val giaGoc: Long? = null,
    val giamPt: Int = 0,
    val tietKiem: Long = 0L,
    val thoiHan: String = "",
    val soKy: Int? = null,
    val dienGiaiGia: String = "",
) {
    /**
     * True only when all three hold, e.g. giaGoc 200000, soTien 150000, giamPt 25.
     */
    val coGiam: Boolean get() = giamPt > 0 && giaGoc != null && giaGoc > soTien
    /**
     * Every status other than this exact literal counts as unpaid.
     */
    val daThanhToan: Boolean get() = trangThai == "da_thanh_toan"

    companion object {
        fun tuJson(o: JSONObject): DonThanhToan {
            val nh = o.optJSONObject("ngan_hang")
            // isNull is true for both a missing key and a JSON null, so either gives 0.
            val st = if (o.isNull("so_tien")) 0L else o.optLong("so_tien", 0L)
            var chu = o.chuoi("so_tien_chu")
            // A blank amount text is rebuilt from the number, and the next line defaults a blank
            // status to cho_thanh_toan.
            if (chu.isBlank()) chu = QuyTacBanQuyen.dinhDangTien(st)
            var tk = o.chuoi("trang_thai"); if (tk.isBlank()) tk = "cho_thanh_toan"
            // An original price below the amount is dropped, e.g. gia_goc 100000 with so_tien
            // 150000 gives null.
            val ggoc = o.soNguyenChat("gia_goc")?.takeIf { it >= st }
            // Any percent outside 1..99 becomes 0, which turns coGiam off.
            val giam = o.soNguyenChat("giam_pt")?.toInt()?.takeIf { it in 1..99 } ?: 0
            // Savings is raised to 0 when negative, in the constructor call below.
            val tk2 = (o.soNguyenChat("tiet_kiem") ?: 0L)
            return DonThanhToan(
                maDon = o.chuoi("ma_don"),
                loai = o.chuoi("loai"),
                dienGiai = o.chuoi("dien_giai"),
                soTien = st, soTienChu = chu,
                noiDungCk = o.chuoi("noi_dung_ck"),
                tenNganHang = nh?.chuoi("ten").orEmpty(),
                soTaiKhoan = nh?.chuoi("so_tai_khoan").orEmpty(),
                chuTaiKhoan = nh?.chuoi("chu_tai_khoan").orEmpty(),
                qrUrl = o.chuoi("qr_url"),
                trangThanhToan = o.chuoi("trang_thanh_toan"),
                hetHanDon = o.chuoi("het_han_don"),
                huongDan = o.chuoi("huong_dan"),
                trangThai = tk, giaGoc = ggoc, giamPt = giam, tietKiem = tk2.coerceAtLeast(0L),
                thoiHan = o.chuoi("thoi_han"), soKy = o.soNguyenChat("so_ky")?.toInt(),
                dienGiaiGia = o.chuoi("dien_giai_gia"),
            )
        }
    }
}
