package vn.elmemex.app

import android.content.Context
import org.json.JSONObject

// Xếp từng việc vào hàng đợi đồng bộ. Chạy trên luồng IO.
internal suspend fun themViecTuDs(
    ds: List<JSONObject>,
    tenHop: String,
    app: Context,
    tenGoi: String
) {
    // nhip is 1-based, so the third item gets nhip 3. Content is capitalised, then cut to 300
    // characters.
    ds.forEachIndexed { i, d ->
        val vc = ViecCaNhan.chuanHoa(
            DeXuatCaNhan(
                nhip = i + 1,
                noiDung = chuoi(d, "noi_dung").replaceFirstChar { it.uppercase() }
                    .take(300),
                huongDan = "",
                han = chuoiHoacNull(d, "han"),
                ketNoi = null,
                uuTien = "Nhỏ",
                thuc = "CN",
                ghep = emptyList(),
                canThongTin = emptyList(),
                traLoi = null,
                lyDo = "Từ cuộc họp: $tenHop (mốc ${chuoi(d, "moc")}). Chủ trì việc: ${chuoi(d, "chu_tri")}",
                ""
            )
        )
        // One queued operation per item; an empty list queues nothing.
        DongBoOpWorker.xep(app, ThaoTac.themViecCaNhan(vc, tenGoi))
    }
}
