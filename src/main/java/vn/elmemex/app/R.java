package vn.elmemex.app;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int thanh_sang = 0x7f040006;
  }

  public static final class color {
    private color() {}

    public static int amber = 0x7f05001b;

    public static int amber_dim = 0x7f05001c;

    public static int bg = 0x7f050023;

    public static int bieu_tuong_bia = 0x7f050024;

    public static int bieu_tuong_dau = 0x7f050025;

    public static int bieu_tuong_kep = 0x7f050026;

    public static int cho = 0x7f050035;

    public static int cho_nen = 0x7f050036;

    public static int dang = 0x7f050042;

    public static int dang_nen = 0x7f050043;

    public static int faint = 0x7f050070;

    public static int giay = 0x7f050073;

    public static int green = 0x7f050074;

    public static int green_dim = 0x7f050075;

    public static int ic_launcher_bg = 0x7f050078;

    public static int ink = 0x7f050079;

    public static int line = 0x7f05007a;

    public static int mau_dieu_huong = 0x7f0502d2;

    public static int muted = 0x7f05030a;

    public static int nen_nhat = 0x7f05030b;

    public static int nhan = 0x7f05030c;

    public static int nhan_chu = 0x7f05030d;

    public static int nhan_nen = 0x7f05030e;

    public static int nhan_nen2 = 0x7f05030f;

    public static int nut = 0x7f050312;

    public static int on_amber = 0x7f050313;

    public static int red = 0x7f05031c;

    public static int red_soft = 0x7f05031d;

    public static int surface = 0x7f050324;

    public static int surface2 = 0x7f050325;

    public static int tre = 0x7f05032e;

    public static int tre_nen = 0x7f05032f;

    public static int tren_nut = 0x7f050330;

    public static int tren_trang_thai = 0x7f050331;

    public static int xong = 0x7f050332;

    public static int xong_nen = 0x7f050333;
  }

  public static final class drawable {
    private drawable() {}

    public static int bong_hoi = 0x7f070079;

    public static int card_group = 0x7f070082;

    public static int cham_tron = 0x7f070083;

    public static int field_fill = 0x7f07009c;

    public static int ic_but = 0x7f0700a0;

    public static int ic_caidat = 0x7f0700a1;

    public static int ic_canh_bao = 0x7f0700a8;

    public static int ic_cho_duyet = 0x7f0700a9;

    public static int ic_danh_sach = 0x7f0700ac;

    public static int ic_dien_thoai = 0x7f0700ad;

    public static int ic_dinh_kem = 0x7f0700ae;

    public static int ic_dong = 0x7f0700af;

    public static int ic_dong_bo = 0x7f0700b0;

    public static int ic_dong_ho = 0x7f0700b1;

    public static int ic_duyet = 0x7f0700b2;

    public static int ic_ghi_chu = 0x7f0700b3;

    public static int ic_gui = 0x7f0700b4;

    public static int ic_hoi = 0x7f0700b5;

    public static int ic_homnay = 0x7f0700b6;

    public static int ic_keo = 0x7f0700b7;

    public static int ic_khan = 0x7f0700b9;

    public static int ic_khoa = 0x7f0700ba;

    public static int ic_kiem_vb_den = 0x7f0700bb;

    public static int ic_kiem_vb_di = 0x7f0700bc;

    public static int ic_lam_moi = 0x7f0700bd;

    public static int ic_launcher_fg = 0x7f0700be;

    public static int ic_loa = 0x7f0700bf;

    public static int ic_may_anh = 0x7f0700c3;

    public static int ic_may_tinh = 0x7f0700c4;

    public static int ic_mic = 0x7f0700c5;

    public static int ic_mo = 0x7f0700c6;

    public static int ic_ngoai_tuyen = 0x7f0700cb;

    public static int ic_nguoi = 0x7f0700cc;

    public static int ic_nhom = 0x7f0700cd;

    public static int ic_phat = 0x7f0700ce;

    public static int ic_pin = 0x7f0700cf;

    public static int ic_qua_han = 0x7f0700d0;

    public static int ic_quay_lai = 0x7f0700d1;

    public static int ic_sap_han = 0x7f0700d2;

    public static int ic_sau = 0x7f0700d3;

    public static int ic_su_kien = 0x7f0700d5;

    public static int ic_sua = 0x7f0700d6;

    public static int ic_tai_lieu = 0x7f0700d7;

    public static int ic_tai_ve = 0x7f0700d8;

    public static int ic_tb = 0x7f0700d9;

    public static int ic_thang = 0x7f0700da;

    public static int ic_them = 0x7f0700db;

    public static int ic_thong_bao = 0x7f0700dc;

    public static int ic_thong_ke = 0x7f0700dd;

    public static int ic_thong_tin = 0x7f0700de;

    public static int ic_tien_do = 0x7f0700df;

    public static int ic_tra_lai = 0x7f0700e0;

    public static int ic_trinh = 0x7f0700e1;

    public static int ic_truoc = 0x7f0700e2;

    public static int ic_tuan = 0x7f0700e3;

    public static int ic_xong = 0x7f0700e4;

    public static int pill_amber = 0x7f07012e;

    public static int pill_dac = 0x7f07012f;

    public static int pill_outline = 0x7f070130;

    public static int thanh_tren = 0x7f070132;

    public static int the_de_xuat = 0x7f070133;

    public static int the_tiep_theo = 0x7f070134;

    public static int tron_nut = 0x7f070137;

    public static int vien_thuoc = 0x7f070138;
  }

  public static final class font {
    private font() {}

    public static int barlow_sc_600 = 0x7f080000;

    public static int bricolage_600 = 0x7f080001;

    public static int plex_mono_600 = 0x7f080002;

    public static int source_sans = 0x7f080003;

    public static int source_sans_400 = 0x7f080004;

    public static int source_sans_600 = 0x7f080005;
  }

  public static final class id {
    private id() {}

    public static int btnAnh = 0x7f09005a;

    public static int btnBanTin = 0x7f09005b;

    public static int btnBoHangDoi = 0x7f09005c;

    public static int btnBoTep = 0x7f09005d;

    public static int btnChepMa = 0x7f09005e;

    public static int btnChepMaDatLai = 0x7f09005f;

    public static int btnChinh = 0x7f090060;

    public static int btnChonLich = 0x7f090061;

    public static int btnCuocMoi = 0x7f090062;

    public static int btnDangNhap = 0x7f090063;

    public static int btnDangXuat = 0x7f090064;

    public static int btnDocThu = 0x7f090065;

    public static int btnDoiHan = 0x7f090066;

    public static int btnDongBoLich = 0x7f090067;

    public static int btnDuyet = 0x7f090068;

    public static int btnGhiChu = 0x7f090069;

    public static int btnGiaHan = 0x7f09006a;

    public static int btnGiaoXuLy = 0x7f09006b;

    public static int btnGui = 0x7f09006c;

    public static int btnGuiLamTiep = 0x7f09006d;

    public static int btnHenNgayLam = 0x7f09006e;

    public static int btnHoiThuKy = 0x7f09006f;

    public static int btnHoiViec = 0x7f090070;

    public static int btnHop = 0x7f090071;

    public static int btnHop1 = 0x7f090072;

    public static int btnHop2 = 0x7f090073;

    public static int btnHop3 = 0x7f090074;

    public static int btnHopTat = 0x7f090075;

    public static int btnHuy = 0x7f090076;

    public static int btnKetNoiMayTinh = 0x7f090077;

    public static int btnKiemBq = 0x7f090078;

    public static int btnKiemCapNhat = 0x7f090079;

    public static int btnKiemNgay = 0x7f09007a;

    public static int btnKiemVbDen = 0x7f09007b;

    public static int btnKiemVbDi = 0x7f09007c;

    public static int btnLamMoiHd = 0x7f09007d;

    public static int btnLayMaDatLai = 0x7f09007e;

    public static int btnLuuTriThuc = 0x7f09007f;

    public static int btnMaKetNoi = 0x7f090080;

    public static int btnMic = 0x7f090081;

    public static int btnMoTrang = 0x7f090082;

    public static int btnMoViec = 0x7f090083;

    public static int btnNghe = 0x7f090084;

    public static int btnNhacPhoiHop = 0x7f090085;

    public static int btnNhatKy = 0x7f090086;

    public static int btnNoi = 0x7f090087;

    public static int btnNoiLamTiep = 0x7f090088;

    public static int btnPhu = 0x7f090089;

    public static int btnQuayLai = 0x7f09008a;

    public static int btnQuet = 0x7f09008b;

    public static int btnQuetNgay = 0x7f09008c;

    public static int btnQuyenLich = 0x7f09008d;

    public static int btnSau = 0x7f09008e;

    public static int btnSua = 0x7f09008f;

    public static int btnTaiNhac = 0x7f090090;

    public static int btnTep = 0x7f090091;

    public static int btnThemViec = 0x7f090092;

    public static int btnThongKe = 0x7f090093;

    public static int btnTienDo = 0x7f090094;

    public static int btnTraCuu = 0x7f090095;

    public static int btnTriThucMacDinh = 0x7f090096;

    public static int btnTruoc = 0x7f090097;

    public static int btnTuanMoi = 0x7f090098;

    public static int btnXoa = 0x7f090099;

    public static int btnXong = 0x7f09009a;

    public static int btnXongViec = 0x7f09009b;

    public static int btnXuLyMayTinh = 0x7f09009c;

    public static int btnYlDen = 0x7f09009d;

    public static int btnYlTu = 0x7f09009e;

    public static int cham = 0x7f0900a8;

    public static int chamViec = 0x7f0900a9;

    public static int chipAi = 0x7f0900ac;

    public static int chipBanQuyen = 0x7f0900ad;

    public static int chipCapNhat = 0x7f0900ae;

    public static int chipKetNoi = 0x7f0900af;

    public static int chipLich = 0x7f0900b0;

    public static int chipNangCao = 0x7f0900b1;

    public static int chipNhac = 0x7f0900b2;

    public static int chipPc = 0x7f0900b3;

    public static int chipQuyen = 0x7f0900b4;

    public static int chipTaiKhoan = 0x7f0900b5;

    public static int chipThuKyNho = 0x7f0900b6;

    public static int cuon = 0x7f0900c8;

    public static int cuonAnh = 0x7f0900c9;

    public static int cuonGoiY = 0x7f0900ca;

    public static int cuonNgang = 0x7f0900cb;

    public static int dauAi = 0x7f0900d1;

    public static int dauBanQuyen = 0x7f0900d2;

    public static int dauCapNhat = 0x7f0900d3;

    public static int dauKetNoi = 0x7f0900d4;

    public static int dauLich = 0x7f0900d5;

    public static int dauNangCao = 0x7f0900d6;

    public static int dauNhac = 0x7f0900d7;

    public static int dauQuyen = 0x7f0900d8;

    public static int dauTaiKhoan = 0x7f0900d9;

    public static int dauThuKyNho = 0x7f0900da;

    public static int dieuHuong = 0x7f0900e6;

    public static int ds = 0x7f0900f4;

    public static int dsAnh = 0x7f0900f5;

    public static int dsDeXuat = 0x7f0900f6;

    public static int dsGoiYVbDi = 0x7f0900f7;

    public static int dsHangDoi = 0x7f0900f8;

    public static int dsHoi = 0x7f0900f9;

    public static int dsLuot = 0x7f0900fa;

    public static int dsNhatKy = 0x7f0900fb;

    public static int dsSanSang = 0x7f0900fc;

    public static int dsTep = 0x7f0900fd;

    public static int dsThongTin = 0x7f0900fe;

    public static int dsTienTrinh = 0x7f0900ff;

    public static int dsTraCuu = 0x7f090100;

    public static int dsTrang = 0x7f090101;

    public static int dsVbGiao = 0x7f090102;

    public static int dsVbPhatHanh = 0x7f090103;

    public static int dsViecCon = 0x7f090104;

    public static int edHoi = 0x7f090108;

    public static int edLamTiep = 0x7f090109;

    public static int edNoiDung = 0x7f09010a;

    public static int edTraCuu = 0x7f09010b;

    public static int edTriThuc = 0x7f09010c;

    public static int goc = 0x7f09012c;

    public static int hangDem = 0x7f090132;

    public static int hangGiong = 0x7f090133;

    public static int hangGoiY = 0x7f090134;

    public static int hangHenGio = 0x7f090135;

    public static int hangHoiNhanh = 0x7f090136;

    public static int hangLichDich = 0x7f090137;

    public static int hangMic = 0x7f090138;

    public static int hangMoHinh = 0x7f090139;

    public static int hangNguonLa = 0x7f09013a;

    public static int hangNhan = 0x7f09013b;

    public static int hangNut = 0x7f09013c;

    public static int hangPin = 0x7f09013d;

    public static int hangQuyenLich = 0x7f09013e;

    public static int hangTep = 0x7f09013f;

    public static int hangThongBao = 0x7f090140;

    public static int hangToanMan = 0x7f090141;

    public static int icPc = 0x7f090148;

    public static int icQuet = 0x7f090149;

    public static int ivIcon = 0x7f090158;

    public static int ivMui = 0x7f090159;

    public static int ivQr = 0x7f09015a;

    public static int keo = 0x7f09015d;

    public static int khBanQuyen = 0x7f09015e;

    public static int khChiDao = 0x7f09015f;

    public static int khGhiChu = 0x7f090160;

    public static int khLamTiep = 0x7f090161;

    public static int khLenh = 0x7f090162;

    public static int khLuongLenh = 0x7f090163;

    public static int khMaDatLai = 0x7f090164;

    public static int khMatKhauWeb = 0x7f090165;

    public static int khMayTinh = 0x7f090166;

    public static int khNhap = 0x7f090167;

    public static int khNhatKy = 0x7f090168;

    public static int khPhai = 0x7f090169;

    public static int khSanSang = 0x7f09016a;

    public static int khTaiKhoan = 0x7f09016b;

    public static int khTep = 0x7f09016c;

    public static int khThanhBuoc = 0x7f09016d;

    public static int khThongTin = 0x7f09016e;

    public static int khTienTrinh = 0x7f09016f;

    public static int khTieuDe = 0x7f090170;

    public static int khTomTat = 0x7f090171;

    public static int khTrinh = 0x7f090172;

    public static int khVbGiao = 0x7f090173;

    public static int khVbMoi = 0x7f090174;

    public static int khVbPhatHanh = 0x7f090175;

    public static int khViecCon = 0x7f090176;

    public static int khXacNhan = 0x7f090177;

    public static int khYeuCau = 0x7f090178;

    public static int khoiAi = 0x7f090179;

    public static int khoiThuKyNho = 0x7f09017a;

    public static int khung = 0x7f09017b;

    public static int khungHangCho = 0x7f09017c;

    public static int luoi = 0x7f090188;

    public static int muiAi = 0x7f0901c3;

    public static int muiBanQuyen = 0x7f0901c4;

    public static int muiCapNhat = 0x7f0901c5;

    public static int muiKetNoi = 0x7f0901c6;

    public static int muiLich = 0x7f0901c7;

    public static int muiNangCao = 0x7f0901c8;

    public static int muiNhac = 0x7f0901c9;

    public static int muiQuyen = 0x7f0901ca;

    public static int muiTaiKhoan = 0x7f0901cb;

    public static int pbQr = 0x7f0901f6;

    public static int swChuNhat = 0x7f090242;

    public static int swDocTo = 0x7f090243;

    public static int swLich = 0x7f090244;

    public static int tab_cai_dat = 0x7f090246;

    public static int tab_hoi = 0x7f090247;

    public static int tab_hom_nay = 0x7f090248;

    public static int tab_thang = 0x7f090249;

    public static int tab_tuan = 0x7f09024a;

    public static int thanAi = 0x7f090268;

    public static int thanBanQuyen = 0x7f090269;

    public static int thanCapNhat = 0x7f09026a;

    public static int thanKetNoi = 0x7f09026b;

    public static int thanLich = 0x7f09026c;

    public static int thanNangCao = 0x7f09026d;

    public static int thanNhac = 0x7f09026e;

    public static int thanQuyen = 0x7f09026f;

    public static int thanTaiKhoan = 0x7f090270;

    public static int thanh = 0x7f090271;

    public static int thanhCon = 0x7f090272;

    public static int thanhDuoi = 0x7f090273;

    public static int thanhNut = 0x7f090274;

    public static int thanhTienDo = 0x7f090275;

    public static int tvBanApp = 0x7f090289;

    public static int tvBqLoi = 0x7f09028a;

    public static int tvBqPhu = 0x7f09028b;

    public static int tvBqTrangThai = 0x7f09028c;

    public static int tvCapNhat = 0x7f09028d;

    public static int tvChoGui = 0x7f09028e;

    public static int tvChu = 0x7f09028f;

    public static int tvDem = 0x7f090290;

    public static int tvDemNhan = 0x7f090291;

    public static int tvDienGiai = 0x7f090292;

    public static int tvDongHan = 0x7f090293;

    public static int tvGhiChu = 0x7f090294;

    public static int tvGiong = 0x7f090295;

    public static int tvHangDoi = 0x7f090296;

    public static int tvHenGio = 0x7f090297;

    public static int tvHienDien = 0x7f090298;

    public static int tvHop = 0x7f090299;

    public static int tvHuongDan = 0x7f09029a;

    public static int tvKetQuaQuet = 0x7f09029b;

    public static int tvKiemVbDen = 0x7f09029c;

    public static int tvKiemVbDi = 0x7f09029d;

    public static int tvLenh = 0x7f09029e;

    public static int tvLichDich = 0x7f09029f;

    public static int tvLoi = 0x7f0902a0;

    public static int tvLoiLamTiep = 0x7f0902a1;

    public static int tvLoiNhac = 0x7f0902a2;

    public static int tvLuc = 0x7f0902a3;

    public static int tvLyDoMayTinh = 0x7f0902a4;

    public static int tvMa = 0x7f0902a5;

    public static int tvMaDatLai = 0x7f0902a6;

    public static int tvMaDatLaiPhu = 0x7f0902a7;

    public static int tvMaThietBi = 0x7f0902a8;

    public static int tvMic = 0x7f0902a9;

    public static int tvMoHinh = 0x7f0902aa;

    public static int tvNgayChon = 0x7f0902ab;

    public static int tvNguonLa = 0x7f0902ac;

    public static int tvNguyenTacIm = 0x7f0902ad;

    public static int tvNhan = 0x7f0902ae;

    public static int tvPc = 0x7f0902af;

    public static int tvPhamVi = 0x7f0902b0;

    public static int tvPhienBan = 0x7f0902b1;

    public static int tvPhu = 0x7f0902b2;

    public static int tvPhu2 = 0x7f0902b3;

    public static int tvPhuDe = 0x7f0902b4;

    public static int tvPin = 0x7f0902b5;

    public static int tvQrLoi = 0x7f0902b6;

    public static int tvQuyenLich = 0x7f0902b7;

    public static int tvSanSang = 0x7f0902b8;

    public static int tvSo = 0x7f0902b9;

    public static int tvSoBuoc = 0x7f0902ba;

    public static int tvSoCon = 0x7f0902bb;

    public static int tvSoTien = 0x7f0902bc;

    public static int tvTaiKhoan = 0x7f0902bd;

    public static int tvTaiKhoanPhu = 0x7f0902be;

    public static int tvTen = 0x7f0902bf;

    public static int tvTep = 0x7f0902c0;

    public static int tvThongBao = 0x7f0902c1;

    public static int tvThongKe = 0x7f0902c2;

    public static int tvTienDo = 0x7f0902c3;

    public static int tvTieuDe = 0x7f0902c4;

    public static int tvToanMan = 0x7f0902c5;

    public static int tvTomTat = 0x7f0902c6;

    public static int tvTrang = 0x7f0902c7;

    public static int tvTrangThai = 0x7f0902c8;

    public static int tvTrangThaiDoc = 0x7f0902c9;

    public static int tvTrangThaiGhep = 0x7f0902ca;

    public static int tvTrangThaiLich = 0x7f0902cb;

    public static int tvTrinhChiTiet = 0x7f0902cc;

    public static int tvTrinhNhan = 0x7f0902cd;

    public static int tvTuLam = 0x7f0902ce;

    public static int tvVaiTroTuDong = 0x7f0902cf;

    public static int tvViecCon = 0x7f0902d0;

    public static int tvXuLyMayTinh = 0x7f0902d1;

    public static int tvYKien = 0x7f0902d2;

    public static int tvYeuCau = 0x7f0902d3;
  }

  public static final class layout {
    private layout() {}

    public static int activity_du_thao = 0x7f0c001c;

    public static int activity_hoi_dap = 0x7f0c001d;

    public static int activity_main = 0x7f0c001e;

    public static int activity_thanh_toan = 0x7f0c001f;

    public static int activity_them_viec = 0x7f0c0020;

    public static int activity_viec = 0x7f0c0021;

    public static int activity_xem_pdf = 0x7f0c0022;

    public static int dong_ghi_chu = 0x7f0c0033;

    public static int dong_nhom = 0x7f0c0034;

    public static int dong_viec = 0x7f0c0035;

    public static int fragment_cai_dat = 0x7f0c0036;

    public static int fragment_hoi = 0x7f0c0037;

    public static int fragment_hom_nay = 0x7f0c0038;

    public static int fragment_thang = 0x7f0c0039;

    public static int fragment_tuan = 0x7f0c003a;
  }

  public static final class menu {
    private menu() {}

    public static int dieu_huong = 0x7f0e0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;

    public static int chua_ghep_may = 0x7f11002e;

    public static int chua_ghep_may_dong = 0x7f11002f;

    public static int dong = 0x7f110043;

    public static int thoi = 0x7f1100bc;
  }

  public static final class style {
    private style() {}

    public static int CfgButtonOutline = 0x7f120122;

    public static int CfgCard = 0x7f120123;

    public static int CfgEyebrow = 0x7f120124;

    public static int CfgField = 0x7f120125;

    public static int CfgFieldLabel = 0x7f120126;

    public static int CfgPrimary = 0x7f120127;

    public static int CfgRowSub = 0x7f120128;

    public static int CfgRowTitle = 0x7f120129;

    public static int ChipTrangThai = 0x7f12012a;

    public static int Chu_Nhan = 0x7f12012b;

    public static int Chu_NhanLon = 0x7f12012c;

    public static int Chu_NhanNho = 0x7f12012d;

    public static int Chu_Ten = 0x7f12012e;

    public static int Chu_TenLon = 0x7f12012f;

    public static int Chu_TenNho = 0x7f120130;

    public static int Chu_Than = 0x7f120131;

    public static int Chu_ThanLon = 0x7f120132;

    public static int Chu_ThanNho = 0x7f120133;

    public static int Chu_TieuDe = 0x7f120134;

    public static int Chu_TieuDeLon = 0x7f120135;

    public static int Chu_TieuDeVua = 0x7f120136;

    public static int DauKhoi = 0x7f120137;

    public static int DieuHuong = 0x7f120138;

    public static int DieuHuong_ChiBao = 0x7f120139;

    public static int HangQuyen = 0x7f12013a;

    public static int Hinh_Nut = 0x7f12013b;

    public static int Hinh_The = 0x7f12013c;

    public static int HopThoai = 0x7f12013d;

    public static int HopThoai_Nut = 0x7f12013e;

    public static int HopThoai_TieuDe = 0x7f12013f;

    public static int Khoi = 0x7f120140;

    public static int MuiKhoi = 0x7f120155;

    public static int NutDong = 0x7f120156;

    public static int NutIconChu = 0x7f120157;

    public static int NutNho = 0x7f120158;

    public static int NutNoi = 0x7f120159;

    public static int PhuDeMan = 0x7f12015a;

    public static int TenKhoi = 0x7f1201b8;

    public static int ThanKhoi = 0x7f120231;

    public static int ThanhDauCon = 0x7f120232;

    public static int Theme_ElmeMex = 0x7f12029c;

    public static int Theme_ElmeMex_BangChu = 0x7f12029d;

    public static int TieuDeCon = 0x7f120310;

    public static int TieuDeMan = 0x7f120311;

    public static int VachCoral = 0x7f120312;
  }

  public static final class xml {
    private xml() {}

    public static int duong_dan_tep = 0x7f140000;

    public static int network_security_config = 0x7f140001;

    public static int sao_luu = 0x7f140002;
  }
}
