package vn.elmemex.app

import java.time.LocalDate
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** Đối chiếu lịch: tạo, sửa, xoá, giữ và dời hạn theo sự kiện người dùng kéo trên lịch. */
class NenQuyTacTest {
    private val gio = 3_600_000L
    private val ngay = 24 * gio
    private val t = OffsetDateTime.parse("2026-03-10T09:00+07:00").toInstant().toEpochMilli()

    private fun sk(khoa: String, tieuDe: String = "Hạn: $khoa") =
        SuKienLich(khoa, "V1", null, "han", tieuDe, t, t + gio, false, null, null, emptyList(), "#TKAW:$khoa", true)

    private fun may(id: Long, khoa: String, bd: Long = t, rrule: String? = null, tieuDe: String = "Hạn: $khoa") =
        SuKienTrenMay(id, khoa, bd, bd + gio, false, tieuDe, rrule)

    @Test fun doiChieuLich() {
        val (a, b, c, h, i) = listOf("a", "b", "c", "h", "i").map { sk(it) }
        val xong = sk("d", tieuDe = "✓ Hạn: d")
        val ghi = listOf(a, b, c, xong).mapIndexed { n, s -> s.khoa to GhiNhanLich(n + 1L, t, s.vanTay) }.toMap()
        val trenMay = listOf(
            may(1, "a"), may(5, "a"),                  // bản trùng của a → xoá bản không ghi nhận
            may(2, "b", t + 2 * gio),                  // kéo giờ trong ngày → chỉ giờ mới
            may(3, "c", t + ngay),                     // kéo sang hôm sau → dời ngày
            may(4, "d", t + ngay, tieuDe = xong.tieuDe), // việc đã xong bị kéo → đặt lại
            may(6, "e"),                               // hết trong mong muốn, trong cửa sổ → xoá
            may(7, "f", t - 30 * ngay),                // ngoài cửa sổ, không lặp → giữ
            may(8, "g", t - 30 * ngay, "FREQ=WEEKLY"), // lặp → xoá
            may(9, "i", tieuDe = "cũ"),                // đang có thao tác dời hạn chờ gửi → không sửa
        )
        val kh = DoiChieuLich.doiChieu(listOf(a, b, c, xong, h, i), trenMay, ghi, t - 14 * ngay, t + 90 * ngay, setOf("i"))
        val homNay = LocalDate.of(2026, 3, 10)
        assertEquals(setOf(
            ViecLich.Xoa(5, "a"),
            ViecLich.DoiHan("b", "V1", 2, homNay, homNay, "12:00", t + 2 * gio),
            ViecLich.DoiHan("c", "V1", 3, homNay, homNay.plusDays(1), null, t + ngay),
            ViecLich.Sua(4, xong), ViecLich.Xoa(6, "e"), ViecLich.Xoa(8, "g"), ViecLich.Tao(h),
        ), kh.viec.toSet())
        assertEquals(7, kh.viec.size)
        // Ghi nhận theo chỗ người dùng kéo, để lần sau không dời lại; i giữ ghi nhận cũ (chưa có thì rỗng).
        assertEquals(GhiNhanLich(3, t + ngay, c.vanTay), kh.anhXa["c"])
        assertEquals(GhiNhanLich(9, t, ""), kh.anhXa["i"])
    }
}
