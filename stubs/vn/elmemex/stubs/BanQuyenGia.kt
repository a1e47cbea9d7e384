// Máy chủ bản quyền giả đứng thay máy chủ của BanQuyen: luôn từ chối.
package vn.elmemex.stubs

import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject

/**
 * MÁY CHỦ BẢN QUYỀN GIẢ — đứng thay máy chủ bản quyền (BanQuyen.triThuc, đường /api/v1/…).
 *
 * Làm: nghe https trên loopback (cùng chứng chỉ với [MayChuGia]), trả 403 kèm `loi` và
 * `thong_diep` cho MỌI đường và phương thức, kể cả tạo và hỏi đơn thanh toán; ghi lại yêu cầu
 * đã nhận trong [nhan]. Không làm: không cấp, không gia hạn, không tạo đơn, không có trạng thái.
 * Thời gian dùng thử của app tự quyết định; không gì qua được kiểm tra bản quyền.
 */
class BanQuyenGia private constructor() {
    val nhan: MutableList<MayChuGia.Nhan> = java.util.concurrent.CopyOnWriteArrayList()
    var goc = ""; private set
    private var may: HttpsServer? = null

    fun dung() { may?.stop(0); may = null }

    companion object {
        @JvmStatic
        fun batDau(cong: Int = 0): BanQuyenGia {
            val s = BanQuyenGia()
            s.may = MayChuGia.moHttps(cong) { ex ->
                val than = ex.requestBody.readBytes()
                s.nhan += MayChuGia.Nhan(ex.requestMethod, ex.requestURI.path, String(than, Charsets.UTF_8))
                val b = JSONObject().put("loi", "tu_choi")
                    .put("thong_diep", "Máy chủ bản quyền giả: không cấp bản quyền cho ${ex.requestMethod} ${ex.requestURI.path}").toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(403, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            s.goc = "https://localhost:${s.may!!.address.port}"
            return s
        }

        @JvmStatic
        fun main(args: Array<String>) {
            println("Máy chủ bản quyền giả: ${batDau(args.getOrNull(0)?.toIntOrNull() ?: 0).goc}")
            Thread.currentThread().join()
        }
    }
}
