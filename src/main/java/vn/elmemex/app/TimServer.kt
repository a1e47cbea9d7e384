package vn.elmemex.app

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONObject

/**
 * Tự tìm máy chủ Thư Ký AWord trong mạng nội bộ: gửi gói broadcast UDP tới
 * cổng 24801 rồi chờ máy chủ đáp (mặc định tối đa 2,5 giây).
 *
 * Mọi lỗi (không mạng, không ai đáp, gói hỏng…) đều trả null.
 * GỌI TỪ BACKGROUND THREAD (có socket + vòng chờ).
 */
object TimServer {
    private const val CONG = 24801
    private const val MA = "THUKYAWORD?"

    /** Máy chủ tìm thấy — URL máy chủ + tên máy chủ khai báo + phiên bản server. */
    data class MayTimThay(val url: String, val ten: String, val phienBan: String)

    /**
     * Địa chỉ để phát gói tìm: 255.255.255.255 + broadcast của từng địa chỉ
     * IPv4 trên các giao diện đang bật (bỏ loopback).
     */
    private fun diaChiPhat(): List<InetAddress> {
        val ds = LinkedHashSet<InetAddress>()
        ds.add(InetAddress.getByName("255.255.255.255"))
        try {
            NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }?.forEach { gd ->
                if (gd.isUp && !gd.isLoopback) {
                    gd.interfaceAddresses.forEach { dc ->
                        if (dc.address is Inet4Address) dc.broadcast?.let { ds.add(it) }
                    }
                }
            }
        } catch (e: Exception) {
            NhatKy.d("tim-may", "liệt kê mạng lỗi: ${e.message}")
        }
        return ds.toList()
    }

    /** Blocking — từ background thread. null = không thấy (hoặc lỗi). */
    fun tim(timeoutMs: Int = 2500): MayTimThay? {
        var so: DatagramSocket? = null
        return try {
            so = DatagramSocket().apply {
                broadcast = true
                soTimeout = timeoutMs
            }
            val goi = MA.toByteArray(Charsets.UTF_8)
            for (dich in diaChiPhat()) {
                try {
                    // A failed send to one address is logged and skipped, so the remaining
                    // addresses are still tried.
                    so.send(DatagramPacket(goi, goi.size, dich, CONG))
                } catch (e: Exception) {
                    NhatKy.d("tim-may", "gửi tới ${dich.hostAddress} lỗi: ${e.message}")
                }
            }
            // Replies over 2048 bytes are cut off here, then fail JSON parsing and give null.
            val bo = ByteArray(2048)
            val goiNhan = DatagramPacket(bo, bo.size)
            // Only the first reply is read, and any other server that answers is ignored.
            so.receive(goiNhan) // không ai đáp trong timeoutMs → SocketTimeoutException
            val json = JSONObject(String(goiNhan.data, 0, goiNhan.length, Charsets.UTF_8))
            val cong = json.optInt("cong", 24800)
            // The host comes from the reply's sender address, while the port comes from the JSON
            // and defaults to 24800.
            val host = goiNhan.address?.hostAddress ?: return null
            NhatKy.i("tim-may", "tìm thấy máy chủ tại $host:$cong")
            MayTimThay("http://$host:$cong", chuoi(json, "ten").ifBlank { "Thư ký AWord" }, chuoi(json, "phien_ban"))
        } catch (e: Exception) {
            NhatKy.d("tim-may", "không tìm thấy: ${e::class.java.simpleName}")
            null
        } finally {
            try {
                so?.close()
            } catch (e: Exception) {
            }
        }
    }
}
