package vn.elmemex.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import org.json.JSONObject

/**
 * Nhận cú chạm trên thông báo "bot xin phép".
 *
 * Không gửi mạng ở đây: việc gửi giao cho [XacNhanWorker] qua WorkManager.
 */
class XacNhanReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        if (i.action != HANH_DONG) return
        val id = i.getStringExtra("id") ?: return
        val chon = i.getStringExtra("chon") ?: return
        // Any other value is ignored, so than() only ever sees the three known choices.
        if (chon !in setOf(CHO_PHEP, TU_CHOI, CHO_PHEP_CA_LENH)) return

        NhatKy.i("xac-nhan", "bấm \"$chon\" trên thông báo #$id")
        // Đổi dòng chữ trên thông báo thành "đang gửi" trong lúc thợ gửi câu trả lời
        val nhan = KhoXacNhan.mot(c, id)
        // Skipped when the request is no longer stored.
        if (nhan != null) ThongBao.hienXacNhan(c, nhan, chuDangGui(chon), dangGui = true)

        val yeu = OneTimeWorkRequest.Builder(XacNhanWorker::class.java)
            .setInputData(Data.Builder().putString("id", id).putString("chon", chon).build())
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // REPLACE cancels earlier work for the same id, so the last tap is what gets sent.
        WorkManager.getInstance(c).enqueueUniqueWork(
            "xac-nhan-$id", ExistingWorkPolicy.REPLACE, yeu,
        )
    }

    companion object {
        const val CHO_PHEP_CA_LENH = "cho_phep_ca_lenh"
        const val CHO_PHEP = "cho_phep"
        const val TU_CHOI = "tu_choi"
        /**
         * Already posted notifications carry this action. If it changes, their taps fail the check
         * in onReceive.
         */
        const val HANH_DONG = "vn.aword.thuky.XAC_NHAN"

        fun yDinh(c: Context, id: String, chon: String): PendingIntent {
            val y = Intent(c, XacNhanReceiver::class.java)
                .setAction(HANH_DONG)
                .putExtra("id", id)
                .putExtra("chon", chon)
                // data riêng cho mỗi (id, chon) để mỗi nút có PendingIntent riêng
                .setData(Uri.parse("thukyaword://xac-nhan/${Uri.encode(id)}/$chon"))
            return PendingIntent.getBroadcast(
                c, "$id$chon".hashCode(), y,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Cú chạm → thân câu trả lời. */
        fun than(chon: String): JSONObject = when (chon) {
            CHO_PHEP -> QuyTacXacNhan.thanXinPhep(dongY = true)
            CHO_PHEP_CA_LENH -> QuyTacXacNhan.thanXinPhep(dongY = true, apDungCaLenh = true)
            else -> QuyTacXacNhan.thanXinPhep(dongY = false)
        }

        /** Dòng chữ hiện ngay lúc vừa bấm. */
        fun chuDangGui(chon: String) = when (chon) {
            CHO_PHEP -> "Đang gửi: Cho phép…"
            CHO_PHEP_CA_LENH -> "Đang gửi: Cho phép cả lệnh…"
            else -> "Đang gửi: Từ chối…"
        }
    }
}
