package vn.elmemex.app

import android.content.Context
import android.os.Build

/**
 * Every successful path ends in sauKhiCoKhoa, so all ways of pairing store and reset the same
 * state.
 */
object GhepMay {

    data class KetQua(
        val loi: String?,
        val soNhac: Int = -1,     // = -1 khi chưa tải/hẹn
        val mayChuCu: Boolean = false,   // máy chủ chưa hỗ trợ cách đăng nhập/kết nối này
        /** Trường bị thiếu/sai. */
        val truong: String? = null,
    )

    /**
     * Falls back to Build.MODEL when the typed name is blank or only whitespace.
     */
    private fun tenMay(tenNhap: String) = tenNhap.trim().ifBlank { Build.MODEL }

    // ---------- đăng nhập bằng tài khoản ----------

    fun dangKy(
        c: Context, url: String,
        hoTen: String, ten: String, matKhau: String, lienHe: String, donVi: String,
        tenNhap: String,
    ): KetQua {
        val app = c.applicationContext
        val tb = tenMay(tenNhap)
        val r = MayChu.dangKy(url, QuyTacTaiKhoan.thanDangKy(
            hoTen, ten, matKhau, lienHe, donVi, BanQuyen.maThietBi(app), tb))
        return xuLy(app, url, tb, QuyTacTaiKhoan.docKetQua(r.ma, r.json(), true), ten)
    }

    fun dangNhap(c: Context, url: String, ten: String, matKhau: String, tenNhap: String): KetQua {
        val app = c.applicationContext
        val tb = tenMay(tenNhap)
        val r = MayChu.dangNhap(url, QuyTacTaiKhoan.thanDangNhap(
            ten, matKhau, BanQuyen.maThietBi(app), tb))
        return xuLy(app, url, tb, QuyTacTaiKhoan.docKetQua(r.ma, r.json(), false), ten)
    }

    private fun xuLy(app: Context, url: String, tb: String,
                     kq: KetQuaTaiKhoan, tenGo: String): KetQua = when (kq) {
        is KetQuaTaiKhoan.MayChuCu -> KetQua(
            loi = "Máy chủ này là bản cũ, chưa có đăng nhập bằng tài khoản", mayChuCu = true)
        is KetQuaTaiKhoan.Loi -> KetQua(loi = kq.chu, truong = kq.truong)
        is KetQuaTaiKhoan.ThanhCong -> {
            // A blank server name falls back to the trimmed typed name. It is saved as both the
            // current and the last login name.
            val tenDn = kq.tenDangNhap.ifBlank { tenGo.trim() }
            CaiDat.datTenDangNhap(app, tenDn)
            CaiDat.datTenDangNhapCuoi(app, tenDn)
            val soNhac = sauKhiCoKhoa(app, url, kq.khoa, kq.tenThietBi.ifBlank { tb },
                kq.khach, "đăng nhập \"$tenDn\"")
            KetQua(loi = null, soNhac = soNhac)
        }
    }

    // ---------- ghép bằng mã ghép ----------

    fun ghep(c: Context, url: String, maGhep: String, tenNhap: String): KetQua {
        val app = c.applicationContext
        val tb = tenMay(tenNhap)
        val r = MayChu.ghep(url, maGhep, tb, BanQuyen.maThietBi(app))
        val j = r.json()
        val khoa = j?.chuoi("khoa").orEmpty()

        // Any one of these rejects the pairing: a non-OK HTTP status, no JSON, a false "ok" flag
        // or a blank key.
        if (!r.ok || j == null || !j.optBoolean("ok") || khoa.isBlank()) {
            val loi = when (r.ma) {
                // The server message is appended as ": text" only when it is non-blank.
                402 -> "Điện thoại này hết bản quyền${j?.chuoi("thong_diep")?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()} — gia hạn ở Cài đặt › Bản quyền."
                429 -> "Sai mã quá nhiều lần — máy chủ tạm khoá 10 phút, thử lại sau."
                400, 401, 403, 404 -> "Mã sai, đã dùng hoặc đã hết hạn (mã sống 10 phút) — xin mã mới."
                else -> GiaoDien.moTaLoi(r)
            }
            return KetQua(loi)
        }

        // Đổi khóa kiểu cũ = mất đăng nhập kiểu cũ.
        CaiDat.datTenDangNhap(app, "")
        // A missing or blank server name falls back to the local device name.
        val tenTB = j.chuoi("ten_thiet_bi")?.ifBlank { null } ?: tb
        val kh = KhachHang.tuJson(j.optJSONObject("khach"))
        val soNhac = sauKhiCoKhoa(app, url, khoa, tenTB, kh, "kết nối bằng mã")
        return KetQua(loi = null, soNhac = soNhac)
    }

    // ---------- ghép bằng mã (app trả lời mã do máy chủ phát) ----------

    fun ketNoiBangMa(c: Context, url: String, ma: String,
                     tt: ThongTinKetNoi, doiTaiKhoan: Boolean): KetQua {
        val app = c.applicationContext
        val tb = tenMay(CaiDat.tenThietBi(app))
        val r = MayChu.traLoiMaKetNoi(url, ma, QuyTacKetNoiApp.thanDongY(true, BanQuyen.maThietBi(app), tb))
        val kq = QuyTacKetNoiApp.docKetQuaDongY(r.ma, r.json(), tt)

        return when (kq) {
            is KetQuaTaiKhoan.ThanhCong -> {
                // Đăng nhập khác tài khoản: việc cũ thuộc tài khoản kia, gạt trước khi nhận hộp thư mới.
                if (doiTaiKhoan && CaiDat.khoa(app).isNotBlank()) dangXuat(app)
                CaiDat.datTenDangNhap(app, kq.tenDangNhap)
                // The current name is always overwritten, even with blank. The last login name is
                // kept unless the server sent one.
                if (kq.tenDangNhap.isNotBlank()) CaiDat.datTenDangNhapCuoi(app, kq.tenDangNhap)
                val soNhac = sauKhiCoKhoa(app, url, kq.khoa,
                    kq.tenThietBi.ifBlank { tb }, kq.khach,
                    "kết nối bằng mã ${QuyTacKetNoiApp.hienMa(ma)}")
                KetQua(loi = null, soNhac = soNhac)
            }
            // Máy chủ không biết mã.
            is KetQuaTaiKhoan.Loi -> KetQua(
                loi = kq.chu, mayChuCu = kq.maLoi == "chua_ho_tro")
            is KetQuaTaiKhoan.MayChuCu -> KetQua(
                loi = "Máy chủ chưa hỗ trợ kết nối bằng mã", mayChuCu = true)
        }
    }

    /** Từ chối mã kết nối, bỏ qua mọi lỗi. */
    fun tuChoiMa(c: Context, url: String, ma: String) {
        val app = c.applicationContext
        // Rejecting is best-effort. Any exception is dropped, so callers get no result.
        try {
            MayChu.traLoiMaKetNoi(url, ma, QuyTacKetNoiApp.thanDongY(
                false, BanQuyen.maThietBi(app), tenMay(CaiDat.tenThietBi(app))))
        } catch (e: Exception) {
        }
    }

    // ---------- phần dùng chung ----------

    private fun sauKhiCoKhoa(app: Context, url: String, khoa: String, tenTB: String,
                             kh: KhachHang?, cachGhep: String): Int {
        CaiDat.datMayChu(app, url)
        CaiDat.datKhoa(app, khoa)
        CaiDat.datTenThietBi(app, tenTB)
        // This clears the auth-error flag and resets the change marker to 0, so state from an
        // earlier key does not carry over.
        CaiDat.datLoiXacThuc(app, false)
        CaiDat.datMocThayDoi(app, 0L)
        CaiDat.datKhach(app, kh)
        // These stores are wiped because they belonged to the previous pairing.
        KhoHoiDap.xoaHet(app)
        KhoLenh.xoaHet(app)

        NhatKy.i("tai-khoan", "$cachGhep với $url (thiết bị: $tenTB)")

        // This is called only after the server and key are stored.
        MayChu.capNhatToi(app)
        // If the service fails to start, the pairing still completes.
        try {
            DichVuTheoDoi.bat(app)
        } catch (e: Exception) {
        }
        GiamSat.datLich(app)
        // Returns -1 when taiVaHen returns false.
        val soNhac = if (HenNhac.taiVaHen(app)) HenNhac.soConCho(app) else -1
        DongBoLich.henNgay(app, 0L)
        TinHieu.bao()
        return soNhac
    }

    /**
     * Đăng xuất: báo máy chủ thu hồi khoá (nếu có khoá), rồi gỡ ghép và xoá
     * mọi dữ liệu cục bộ của tài khoản. Trả về true nếu máy chủ đã xác nhận.
     */
    fun dangXuat(c: Context): Boolean {
        val app = c.applicationContext
        // The server is only contacted when a key exists. Otherwise kq is null and the log shows
        // null.
        val kq = if (CaiDat.khoa(app).isNotBlank()) MayChu.dangXuat(app) else null
        val daDangXuat = kq?.ok == true

        NhatKy.i("tai-khoan",
            if (daDangXuat) "đăng xuất (máy chủ đã thu hồi khóa)"
            else "đăng xuất (máy chủ chưa xác nhận: ${kq?.ma})")

        // Local teardown always runs. The return value only reports whether the server confirmed.
        DichVuTheoDoi.tat(app)
        GiamSat.huy(app)
        CaiDat.boGhep(app)
        HenNhac.huyHet(app)
        KhoThaoTac.xoaHet(app)
        KhoDem.xoaHet(app)
        KenhAWord.xoaHet(app)
        KhoLenh.xoaHet(app)
        KhoMayTinh.xoaHet(app)
        KhoQuet.xoaHet(app)
        KhoKiemVbDi.xoaHet(app)
        KhoKiemVbDen.xoaHet(app)
        KhoXacNhan.xoaHet(app)
        KhoMoHinh.xoaHet(app)
        KhoHoiDap.xoaHet(app)
        TinHieu.bao()
        return daDangXuat
    }
}
