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
    // dong is 1-based, so the third item gets dong 3. Content is capitalised, then cut to 300
    // characters.
    ds.forEachIndexed { i, d ->
        val vc = ViecCaNhan.chuanHoa(
            DeXuatCaNhan(
                dong = i + 1,
                ten = chuoi(d, "noi_dung").replaceFirstChar { it.uppercase() }
                    .take(300),
                tenDoc = "",
                han = chuoiHoacNull(d, "han"),
                gioHan = null,
                loai = "Nhỏ",
                nhom = "CN",
                viecCon = emptyList(),
                nhacRieng = emptyList(),
                lap = null,
                lyDo = "Từ cuộc họp: $tenHop (mốc ${chuoi(d, "moc")}). Chủ trì việc: ${chuoi(d, "chu_tri")}",
                ghiChu = ""
            )
        )
        // One queued operation per item; an empty list queues nothing.
        DongBoOpWorker.xep(app, ThaoTac.themViecCaNhan(vc, tenGoi))
    }
}
