package vn.elmemex.app

/**
 * Quy tắc đọc to lời nhắc: chẩn đoán âm lượng và bộ đọc, chọn cách đưa lời
 * nhắc ra ngoài, và nhận biết thao tác làm ngừng đọc.
 */
object QuyTacDocTo {

    // Mã kết quả của TextToSpeech.setLanguage, để ở đây cho quy tắc không phụ thuộc Android.
    const val LANG_MISSING_DATA = -1
    /**
     * moTaNgonNgu and dongTts compare against these, so they must equal the Android TextToSpeech
     * values.
     */
    const val LANG_NOT_SUPPORTED = -2

    const val GOOGLE_TTS = "com.google.android.tts"

    private const val HIEN_CHU = "Lời nhắc tự động sẽ hiện bảng chữ thay giọng"

    // ============ Ngưỡng âm lượng ============

    /** Ngưỡng "thấp": khoảng 30% mức tối đa, ít nhất là 1. */
    fun nguongThap(max: Int): Int =
        if (max <= 0) 0 else maxOf(1, (max * 3 + 9) / 10)

    /** Có tiếng nhưng dưới ngưỡng → cảnh báo vàng, không phải đỏ. */
    fun amThap(muc: Int, max: Int): Boolean =
        max > 0 && muc > 0 && muc < nguongThap(max)

    /** Kênh có thật (max > 0) nhưng đang ở mức 0. */
    fun amTat(muc: Int, max: Int): Boolean =
        max > 0 && muc <= 0

    enum class Chuong { CHUONG, RUNG, IM_LANG }

    /** Tình trạng âm thanh của máy. Mức `-1` = máy không báo kênh này. */
    data class AmThanh(
        val baoThuc: Int,
        val baoThucMax: Int,
        val troNang: Int = -1,
        val troNangMax: Int = -1,
        val nhac: Int = -1,
        val nhacMax: Int = -1,
        val chuong: Chuong = Chuong.CHUONG,
        val khongLamPhien: Boolean = false,
        val dangHop: Boolean = false,
        val docTo: Boolean = true,
        val hetBanQuyen: Boolean = false,
        /** Mô tả giờ yên lặng đang áp dụng — null = không yên lặng. */
        val yenLang: String? = null,
    )

    /** Kết quả kiểm bộ đọc giọng nói. */
    data class Tts(
        /** Gói mặc định của hệ thống. */
        val engineMacDinh: String,
        /** Gói app đang dùng. */
        val engineDung: String,
        val khoiTaoOk: Boolean,
        /** Kết quả setLanguage; null = chưa đặt. */
        val datNgonNgu: Int? = null,
        val soGiongViet: Int = 0,
        val soVietCanMang: Int = 0,
        val soVietChuaCai: Int = 0,
        /** Giọng đang chọn cần tải dữ liệu nhưng chưa có trên máy. */
        val giongDangDungChuaCai: Boolean = false,
        val tenGiong: String = "",
        /** Google TTS có mặt trên máy không. */
        val coGoogle: Boolean = false,
        /** Gói mặc định không có tiếng Việt. */
        val macDinhThieuViet: Boolean = false,
        /** Bộ đọc không trả lời khi khởi tạo. */
        val khongPhanHoi: Boolean = false,
        /** Số bộ đọc cài trên máy. */
        val soBoDoc: Int = 0,
    )

    /** Tình trạng máy lúc sắp đọc. */
    data class TinhTrangMay(
        val dangGoi: Boolean = false,
        val imLang: Boolean = false,
        val dangHop: Boolean = false,
        val taiNghe: Boolean = false,
        /** Máy đang úp màn hình xuống. */
        val upMay: Boolean = false,
    )

    /** Cách đưa lời nhắc ra ngoài, do [cachDoc] chọn. */
    enum class CachDoc {
        LOA,          // đọc ra loa
        TAI_NGHE,     // đọc vào tai nghe
        BANG_CHU,     // chỉ hiện bảng chữ
        HOAN_SAU_GOI, // đợi hết cuộc gọi rồi đọc
        BO_DANG_GOI,  // không đọc vì đang có cuộc gọi
        BO_IM_LANG,   // không đọc ra loa vì máy đang im lặng
    }

    // ============ Thao tác làm ngừng đọc ============

    /** Mức các kênh âm lượng. `-1` = kênh không có số liệu, không bao giờ tính là "giảm". */
    data class MucAm(
        val baoThuc: Int = -1,
        val troNang: Int = -1,
        val nhac: Int = -1,
        val chuong: Int = -1,
        val thongBao: Int = -1,
        val taiNghe: Boolean = false,
    ) {
        /**
         * The order must stay the same for both MucAm values, because daGiamAm pairs them by
         * index. taiNghe is left out on purpose, since it is compared separately.
         */
        fun ds() = listOf(baoThuc, troNang, nhac, chuong, thongBao)
    }

    enum class ThaoTac { GIAM_AM_LUONG, UP_MAY, NUT_NGUON, NUT_TAI_NGHE }

    /** Theo dõi cảm biến gia tốc: báo một lần khi máy úp đủ lâu. */
    class TheoDoiUp {
        var coMau = false
            private set
        var dangUp = false
            private set
        private var tuLuc = -1L
        private var daBao = false

        fun mau(z: Float, luc: Long): Boolean {
            coMau = true
            // Face-down means z at or below -7.5 m/s². Lying flat face down reads about -9.8, so a
            // small tilt still counts, while a phone held upright reads near 0 and does not.
            dangUp = z <= -NGUONG_UP
            // Any sample that is not face-down resets the start time and the reported flag, so the
            // next face-down period starts its count from zero and can report again.
            if (!dangUp) { tuLuc = -1; daBao = false; return false }
            // tuLuc below 0 means no face-down period is running. The first face-down sample sets
            // the start time.
            if (tuLuc < 0) tuLuc = luc
            // Reports only once per face-down period. For example, face-down samples at 1000, 1200
            // and 1400 ms return true only at 1400, because 400 >= GIU_UP_MS. Later samples return
            // false until the phone is lifted.
            if (!daBao && luc - tuLuc >= GIU_UP_MS) { daBao = true; return true }
            return false
        }
    }

    /** Có kênh nào (cả hai mức đều biết) vừa giảm so với mốc không. */
    fun daGiamAm(moc: MucAm, nay: MucAm): Boolean {
        // Levels taken before and after plugging or unplugging a headset are never compared, so
        // the level change that comes with it never counts as a decrease. mocMoi then restarts the
        // baseline from the current levels.
        if (moc.taiNghe != nay.taiNghe) return false       // cắm/gỡ tai nghe
        // Channels are paired by position in ds(). A channel counts only when both levels are
        // known. For example, music 8 in the baseline and 6 now gives true, but a baseline of -1
        // never does.
        return moc.ds().zip(nay.ds()).any { (a, b) -> a >= 0 && b >= 0 && b < a }
    }

    /** Mốc mới: giữ mức cao nhất từng kênh; đổi tai nghe thì lấy mức hiện tại. */
    fun mocMoi(moc: MucAm, nay: MucAm) =
        if (moc.taiNghe != nay.taiNghe) nay else MucAm(
            maxOf(moc.baoThuc, nay.baoThuc),
            maxOf(moc.troNang, nay.troNang),
            maxOf(moc.nhac, nay.nhac),
            maxOf(moc.chuong, nay.chuong),
            maxOf(moc.thongBao, nay.thongBao),
            nay.taiNghe,
        )

    /** Màn hình tắt hoặc bật lại sau khi đọc có phải do người dùng bấm nút nguồn không. */
    fun laNutNguon(sangLucDau: Boolean, manSang: Boolean, gioTuLucDoc: Long,
                   tuTatTheoGio: Boolean = false): Boolean =
        if (!manSang) !tuTatTheoGio
        else !sangLucDau && gioTuLucDoc >= AN_HAN_SANG_MS

    const val IM_SAU_THAO_TAC_MS = 60_000L

    // ============ Chẩn đoán ============

    fun tenBoDoc(goi: String?): String {
        // A null package becomes "" and is shown as "không rõ". Matching uses lowercase, but the
        // fallback returns the package as given.
        val g = (goi ?: "").lowercase()
        return when {
            g.isBlank() || g == "?" -> "không rõ"
            // The "com.google." prefix already covers GOOGLE_TTS. Google is tested first, so it
            // wins over later substring matches.
            g == GOOGLE_TTS || g.startsWith("com.google.") -> "Google"
            g.startsWith("com.samsung.") || g.contains("samsung") -> "Samsung"
            g.startsWith("com.lge.") || g.contains(".lge") || g.startsWith("com.lg.") -> "LG"
            g.contains("xiaomi") || g.contains("miui") -> "Xiaomi"
            g.contains("vivo") || g.contains("oppo") || g.contains("coloros") ||
                g.contains("heytap") -> "Oppo/Vivo"
            g.contains("huawei") -> "Huawei"
            else -> goi ?: ""
        }
    }

    /** Mô tả kết quả setLanguage. */
    fun moTaNgonNgu(kq: Int?) = when {
        kq == null -> "chưa đặt"
        kq == LANG_MISSING_DATA -> "thiếu dữ liệu giọng ($kq)"
        kq == LANG_NOT_SUPPORTED -> "không hỗ trợ ($kq)"
        // Non-negative setLanguage results are the Android "available" codes. Other negative codes
        // fall to "lỗi".
        kq >= 0 -> "có sẵn ($kq)"
        else -> "lỗi ($kq)"
    }

    fun nhanNut(h: HanhDong): String = when (h) {
        HanhDong.AM_LUONG_BAO_THUC, HanhDong.AM_LUONG_TRO_NANG -> "Chỉnh âm lượng"
        HanhDong.CAI_DAT_AM_THANH -> "Âm thanh"
        HanhDong.TAT_HOP -> "Tắt họp"
        HanhDong.BAT_DOC_TO -> "Bật"
        HanhDong.CAI_DAT_TTS -> "Cài đặt giọng"
        HanhDong.TAI_GIONG -> "Tải giọng"
        HanhDong.CAI_GOOGLE_TTS -> "Cài Google"
        HanhDong.GIA_HAN -> "Gia hạn"
    }

    /**
     * Các dòng chẩn đoán đọc to.
     *
     * [tts] null + [dangKiem] = bộ đọc đang được kiểm; [cauThu] là trạng thái câu đọc thử.
     */
    fun chanDoan(
        am: AmThanh,
        tts: Tts?,
        cauThu: String? = null,
        dangKiem: Boolean = false,
    ): List<Dong> = buildList {
        // Off (LOI) wins over low (CANH_BAO). When the alarm channel is not reported (max <= 0),
        // no alarm line is added at all.
        if (amTat(am.baoThuc, am.baoThucMax))
            add(
                Dong(
                    Muc.LOI, "Âm lượng báo thức đang tắt",
                    "App đọc lời nhắc theo âm lượng báo thức",
                    listOf(HanhDong.AM_LUONG_BAO_THUC),
                )
            )
        else if (amThap(am.baoThuc, am.baoThucMax))
            add(
                Dong(
                    Muc.CANH_BAO, "Âm lượng báo thức thấp (${am.baoThuc}/${am.baoThucMax})",
                    "Tăng lên để nghe rõ lời nhắc",
                    listOf(HanhDong.AM_LUONG_BAO_THUC),
                )
            )
        else if (am.baoThucMax > 0) add(Dong(Muc.OK, "Âm lượng báo thức ${am.baoThuc}/${am.baoThucMax}"))

        // Only the off state is reported for the accessibility channel, never low. A channel with
        // max -1 adds nothing.
        if (amTat(am.troNang, am.troNangMax)) add(
            Dong(
                Muc.CANH_BAO, "Âm lượng việc nhỏ đang tắt",
                "Nhắc việc nhỏ đọc theo âm lượng trợ năng",
                listOf(HanhDong.AM_LUONG_TRO_NANG),
            )
        )

        // Only one ringer line is ever added. Meeting mode wins over silent, then vibrate, then Do
        // Not Disturb.
        if (am.dangHop) add(
            Dong(
                Muc.CANH_BAO, "Đang bật Chế độ họp",
                HIEN_CHU,
                listOf(HanhDong.TAT_HOP),
            )
        )
        else if (am.chuong == Chuong.IM_LANG) add(
            Dong(
                Muc.CANH_BAO, "Máy đang để im lặng",
                HIEN_CHU,
                listOf(HanhDong.CAI_DAT_AM_THANH),
            )
        )
        else if (am.chuong == Chuong.RUNG) add(
            Dong(
                Muc.CANH_BAO, "Máy đang để rung",
                HIEN_CHU,
                listOf(HanhDong.CAI_DAT_AM_THANH),
            )
        )
        else if (am.khongLamPhien) add(
            Dong(
                Muc.CANH_BAO, "Đang bật Không làm phiền",
                HIEN_CHU,
                listOf(HanhDong.CAI_DAT_AM_THANH),
            )
        )
        else add(Dong(Muc.OK, "Chuông bình thường"))

        if (am.yenLang != null) add(Dong(Muc.CANH_BAO, "Đang giờ yên lặng (${am.yenLang})", "Lời nhắc thường chỉ hiện thông báo, không đọc"))

        if (!am.docTo) add(
            Dong(
                Muc.CANH_BAO, "Đọc to lời nhắc đang tắt",
                "Chỉ thông báo và rung", listOf(HanhDong.BAT_DOC_TO),
            )
        )

        if (am.hetBanQuyen) add(Dong(Muc.LOI, "Hết bản quyền — không đọc to", "", listOf(HanhDong.GIA_HAN)))

        // When tts is null and no check is running, dongTts adds the "not checked" warning
        // instead.
        if (dangKiem && tts == null) add(Dong(Muc.CHO, "Đang kiểm bộ đọc…"))
        else addAll(dongTts(tts))
        // A cauThu value that matches none of these branches adds no line.
        if (cauThu != null) when {
            cauThu == "dang" -> add(Dong(Muc.CHO, "Đang đọc câu thử…"))
            cauThu == "xong" -> add(
                // Âm lượng báo thức tắt hoặc thấp thì gợi ý tăng lên.
                if (amTat(am.baoThuc, am.baoThucMax) || amThap(am.baoThuc, am.baoThucMax))
                    Dong(
                        Muc.OK, "Đã phát xong câu thử",
                        "Không nghe rõ? Tăng âm lượng báo thức"
                    )
                else Dong(Muc.OK, "Đã phát xong câu thử")
            )
            cauThu == "tu_choi" -> add(
                Dong(
                    Muc.LOI, "Bộ đọc từ chối câu thử",
                    "Thử đổi bộ đọc sang Google", listOf(HanhDong.CAI_DAT_TTS)
                )
            )
            cauThu == "im_lang" -> add(
                Dong(
                    Muc.CANH_BAO,
                    "Không đọc thử ra loa — máy đang im lặng",
                    "Thư ký giữ im lặng như máy; đeo tai nghe hoặc bật chuông rồi thử lại",
                    listOf(HanhDong.CAI_DAT_AM_THANH),
                )
            )
            cauThu == "dang_goi" -> add(
                Dong(
                    Muc.CANH_BAO, "Không đọc thử — đang có cuộc gọi",
                    "Thử lại sau khi cúp máy"
                )
            )
            // substringAfter(':') keeps only the reason. For example, "ngung:có cuộc gọi" shows
            // "có cuộc gọi".
            cauThu.startsWith("ngung:") -> add(
                Dong(
                    Muc.CANH_BAO, "Đã ngừng đọc — ${cauThu.substringAfter(':')}",
                )
            )
            // Matches both "loi" and "loi:<detail>". For example, "loi:-8" appends " (-8)".
            // Without a colon, substringAfter returns "", so no parentheses are added.
            cauThu.startsWith("loi") -> add(
                Dong(
                    Muc.LOI, "Bộ đọc báo lỗi khi đọc" + cauThu.substringAfter(':', "").let { if (it.isBlank()) "" else " ($it)" },
                    "Thử tải lại giọng hoặc đổi sang Google", listOf(HanhDong.TAI_GIONG, HanhDong.CAI_DAT_TTS),
                )
            )
        }
    }

    private fun dongTts(t: Tts?): List<Dong> {
        if (t == null) return listOf(Dong(Muc.CANH_BAO, "Chưa kiểm bộ đọc", "Bấm Đọc thử để kiểm"))
        val engine = tenBoDoc(t.engineDung)
        // Máy chưa có Google TTS thì thêm nút cài.
        val caiGoogle = if (!t.coGoogle) listOf(HanhDong.CAI_GOOGLE_TTS) else emptyList()

        // Checked before khoiTaoOk, so an engine that never answered gets this message instead of
        // the generic open failure.
        if (t.khongPhanHoi) return listOf(
            Dong(
                Muc.LOI, "Bộ đọc $engine không phản hồi",
                "Đổi bộ đọc mặc định sang Google",
                listOf(HanhDong.CAI_DAT_TTS) + caiGoogle,
            )
        )
        // soBoDoc == 0 tells "no engine installed" apart from "engine failed to open".
        if (!t.khoiTaoOk) return listOf(
            Dong(
                Muc.LOI,
                if (t.soBoDoc == 0) "Máy không có bộ đọc giọng nói"
                else "Không mở được bộ đọc $engine",
                if (t.coGoogle) "Chọn Google làm bộ đọc mặc định"
                else "Cài Google Speech từ CH Play",
                caiGoogle + listOf(HanhDong.CAI_DAT_TTS),
            )
        )
        // The note appears only when the default engine lacks Vietnamese and the app is actually
        // using a different engine.
        val macDinhThieu = if (t.macDinhThieuViet && t.engineDung != t.engineMacDinh)
            "Bộ ${tenBoDoc(t.engineMacDinh)} của máy không có giọng Việt — app dùng $engine"
        else ""
        return buildList {
            add(Dong(Muc.OK, "Bộ đọc: $engine", macDinhThieu))
            // A null result, meaning the language was never set, passes this check. Only the two
            // known failure codes send the check to the "no Vietnamese voice" branch.
            if (t.soGiongViet > 0 && t.datNgonNgu != LANG_MISSING_DATA && t.datNgonNgu != LANG_NOT_SUPPORTED) {
                // Warns when the selected voice is missing or every Vietnamese voice is
                // uninstalled. With 3 voices, 3 uninstalled warns, but 2 uninstalled falls through
                // to the network check.
                if (t.giongDangDungChuaCai || (t.soVietChuaCai > 0 && t.soVietChuaCai >= t.soGiongViet)) add(
                    Dong(
                        Muc.CANH_BAO, "Giọng Việt chưa tải về máy",
                        "Cần mạng hoặc tải dữ liệu giọng",
                        listOf(HanhDong.TAI_GIONG, HanhDong.CAI_DAT_TTS),
                    )
                )
                else if (t.soVietCanMang > 0 && t.soVietCanMang >= t.soGiongViet) add(
                    Dong(
                        Muc.CANH_BAO, "Giọng Việt chỉ đọc khi có mạng",
                        "Tải dữ liệu giọng để đọc cả khi mất mạng",
                        listOf(HanhDong.TAI_GIONG),
                    )
                )
                else add(Dong(Muc.OK, "Có giọng tiếng Việt (${t.soGiongViet} giọng)"))
            } else {
                add(
                    Dong(
                        Muc.LOI, "Chưa có giọng tiếng Việt",
                        "setLanguage: ${moTaNgonNgu(t.datNgonNgu)}",
                        listOf(HanhDong.TAI_GIONG, HanhDong.CAI_DAT_TTS),
                    )
                )
                if (!t.coGoogle) add(
                    Dong(
                        Muc.CANH_BAO, "Máy chưa có Google Speech",
                        "Google có sẵn giọng Việt",
                        listOf(HanhDong.CAI_GOOGLE_TTS),
                    )
                )
            }
        }
    }

    /** Tóm tắt danh sách chẩn đoán trong một câu. */
    fun tomTat(ds: List<Dong>): String {
        // Pending (CHO) lines are not counted. For example, 1 LOI and 2 CANH_BAO give "3 chỗ cần
        // xem". "Đang kiểm…" shows only when there are no problems.
        val loi = ds.count { it.muc == Muc.CANH_BAO || it.muc == Muc.LOI }
        return if (loi > 0) "$loi chỗ cần xem" else if (ds.any { it.muc == Muc.CHO }) "Đang kiểm…" else "Đọc to ổn"
    }

    /** Dòng trạng thái ngắn gọn cho màn cài đặt. */
    fun dongTrangThai(daKiem: Boolean, thieuViet: Boolean, boDoc: String, baoThuc: Int, baoThucMax: Int): Pair<Muc, String> {
        val tenBo = if (boDoc.isBlank()) "" else " · ${tenBoDoc(boDoc)}"
        return when {
            // Priority runs from not checked, to missing Vietnamese, to volume off, to volume low.
            !daKiem -> Muc.CANH_BAO to "Chưa kiểm — bấm Đọc thử"
            thieuViet -> Muc.LOI to "Chưa có giọng Việt$tenBo — bấm để kiểm"
            amTat(baoThuc, baoThucMax) -> Muc.LOI to "Âm lượng báo thức đang tắt — bấm để kiểm"
            amThap(baoThuc, baoThucMax) -> Muc.CANH_BAO to "Có giọng Việt${tenBo} · báo thức nhỏ ($baoThuc/$baoThucMax)"
            else -> Muc.OK to "Có giọng Việt$tenBo"
        }
    }

    /**
     * Order matters. An active call is checked first, before any silent or headset state.
     */
    fun cachDoc(t: TinhTrangMay, tuBam: Boolean): CachDoc = when {
        // Đang gọi: tự bấm thì bỏ, lời nhắc tự động thì đợi hết cuộc gọi.
        t.dangGoi -> if (tuBam) CachDoc.BO_DANG_GOI else CachDoc.HOAN_SAU_GOI
        // Máy im lặng, đang họp hoặc đang úp: không đọc ra loa.
        t.imLang || t.dangHop || t.upMay -> when {
            // Only a manual tap is sent to a headset while silenced. Automatic reminders fall back
            // to the text panel even when a headset is connected.
            tuBam && t.taiNghe -> CachDoc.TAI_NGHE
            tuBam -> CachDoc.BO_IM_LANG
            else -> CachDoc.BANG_CHU
        }
        // When nothing silences the phone, a connected headset is always chosen over the speaker.
        t.taiNghe -> CachDoc.TAI_NGHE
        else -> CachDoc.LOA
    }

    /** Lý do phải ngừng đọc giữa chừng; null = đọc tiếp. */
    fun lyDoNgung(dang: CachDoc, t: TinhTrangMay, tuBam: Boolean): String? = when {
        // A call stops reading whatever the output or tap source.
        t.dangGoi -> "có cuộc gọi"
        // Removing the headset stops headset reading even when it was started by a manual tap.
        dang == CachDoc.TAI_NGHE && !t.taiNghe -> "đã tháo tai nghe"
        (!t.imLang && !t.dangHop) || (tuBam && dang == CachDoc.TAI_NGHE) -> null
        t.dangHop -> "đang Chế độ họp"
        else -> "máy chuyển sang im lặng"
    }

    fun lyDoThaoTac(t: ThaoTac): String = when (t) {
        ThaoTac.GIAM_AM_LUONG -> "bạn bấm giảm âm lượng"
        ThaoTac.UP_MAY -> "bạn úp máy xuống"
        ThaoTac.NUT_NGUON -> "bạn bấm nút nguồn"
        ThaoTac.NUT_TAI_NGHE -> "bạn bấm nút trên tai nghe"
    }

    /** Câu báo cho người dùng khi không đọc to. */
    fun loiKhongDoc(c: CachDoc, dangHop: Boolean = false, upMay: Boolean = false): String =
        when (c) {
            CachDoc.BO_DANG_GOI -> "Đang có cuộc gọi — Thư ký không đọc to."
            // Meeting mode is named before face-down, and face-down before silent. Other output
            // choices give "".
            CachDoc.BO_IM_LANG -> "${
                if (dangHop) "Đang Chế độ họp"
                else if (upMay) "Máy đang úp màn hình"
                else "Máy đang để im lặng"
            } — Thư ký không đọc ra loa. Đeo tai nghe hoặc bật chuông để nghe."
            else -> ""
        }

    /**
     * CHO marks a check in progress and is ignored when tomTat counts problems.
     */
    enum class Muc { OK, CANH_BAO, LOI, CHO }
    enum class HanhDong { AM_LUONG_BAO_THUC, AM_LUONG_TRO_NANG, CAI_DAT_AM_THANH, TAT_HOP, BAT_DOC_TO, CAI_DAT_TTS, TAI_GIONG, CAI_GOOGLE_TTS, GIA_HAN }

    /** Một dòng chẩn đoán: mức, câu chính, câu phụ và các nút hành động. */
    data class Dong(
        val muc: Muc,
        val chu: String,
        val phu: String = "",
        val hanhDong: List<HanhDong> = emptyList(),
    )

    /** Một dòng nhật ký tóm tắt tình trạng âm thanh và bộ đọc. */
    fun dongNhatKy(am: AmThanh, t: Tts?): String = buildString {
        append("báo thức ${am.baoThuc}/${am.baoThucMax}")
        /**
         * Max -1 means the channel is not reported and is skipped. A max of 0 is still printed.
         * The alarm channel is always printed.
         */
        if (am.troNangMax >= 0) append(" · trợ năng ${am.troNang}/${am.troNangMax}")
        if (am.nhacMax >= 0) append(" · nhạc ${am.nhac}/${am.nhacMax}")
        append(" · chuông ${am.chuong.name.lowercase()}")
        if (am.khongLamPhien) append(" · không làm phiền")
        if (am.dangHop) append(" · đang họp")
        if (am.yenLang != null) append(" · giờ yên lặng")
        if (!am.docTo) append(" · tắt đọc to")
        if (am.hetBanQuyen) append(" · hết bản quyền")
        if (t == null) append(" · TTS chưa kiểm")
        else append(" · TTS mặc định=${t.engineMacDinh} dùng=${t.engineDung} ok=${t.khoiTaoOk}").also {
            if (t.khongPhanHoi) append(" KHÔNG PHẢN HỒI")
            append(" setLanguage=${t.datNgonNgu} giọng vi=${t.soGiongViet} (cần mạng ${t.soVietCanMang}, chưa cài ${t.soVietChuaCai})")
            if (t.tenGiong.isNotBlank()) append(" giọng=${t.tenGiong}${if (t.giongDangDungChuaCai) " chưa cài" else ""}")
            append(" google=${t.coGoogle} số bộ đọc=${t.soBoDoc}")
        }
    }

    /** Gia tốc trục z (m/s²) coi là máy đang úp. */
    const val NGUONG_UP = 7.5f
    /** Thời gian úp liên tục trước khi báo. */
    const val GIU_UP_MS = 400L
    const val AN_HAN_SANG_MS = 1_500L
}
