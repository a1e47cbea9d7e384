package vn.elmemex.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * WorkManager gửi các thao tác trong hàng đợi lên máy chủ, từng cái một theo thứ tự xếp.
 *
 * Ba kiểu việc:
 *   • Thao tác việc / ghi bộ nhớ / tạo họp — gửi theo quy tắc của [QuyTacHangCho].
 *   • Lệnh việc — [guiLenh].
 *   • Yêu cầu làm tiếp một lệnh — [guiLamTiep].
 *
 * Thất bại không gửi được thì hiện thông báo cho người dùng.
 */
class DongBoOpWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // Every exit from this worker returns success or retry, never failure. A failed item in
        // the shared APPEND_OR_REPLACE chain would fail the work queued behind it.
        val id = inputData.getString("id") ?: return@withContext Result.success()
        val t = KhoThaoTac.lay(ctx, id) ?: return@withContext Result.success()

        // ── Lệnh việc và yêu cầu làm tiếp: gửi riêng, bỏ sau 30 lượt thử ──
        if (QuyTacHangCho.laLenh(t)) {
            val yeuCauLamTiep = t.loai == "lam_tiep"
            // runAttemptCount starts at 0 and rises on every retry, including the not-configured
            // retries below. A command is dropped on the run after 31 earlier attempts.
            if (runAttemptCount > 30) {
                NhatKy.w("lenh", (if (yeuCauLamTiep) "bỏ yêu cầu làm tiếp lệnh "
                    + t.lenhIdLamTiep else "bỏ lệnh việc " + t.maViec) + " sau 30 lượt thử")
                KhoThaoTac.xoa(ctx, id)
                TinHieu.bao()
                ThongBao.hienLenhLoi(
                    ctx, idThaoTac = t.id, maViec = t.maViec,
                    loi = "Không gửi được lên máy chủ sau nhiều lần thử",
                    chuYeuCau = t.chuYeuCau,
                    tieuDe = if (yeuCauLamTiep) "Chưa gửi được yêu cầu làm tiếp"
                    else "Chưa giao được cho thư ký",
                    lenhId = t.lenhIdLamTiep.takeIf { it.isNotBlank() })
                return@withContext Result.success()
            }
            // Not configured or sync stopped means keep the command and wait. These waits still
            // count toward the 30-attempt cap.
            if (!CaiDat.daCauHinh(ctx) || BanQuyen.dungDongBo(ctx)) return@withContext Result.retry()
            return@withContext if (yeuCauLamTiep) guiLamTiep(ctx, t) else guiLenh(ctx, t)
        }

        // Quy tắc sống ở QuyTacHangCho; worker này chỉ lo mạng và lưu trữ.
        when (QuyTacHangCho.truocKhiGui(t, KhoThaoTac.ds(ctx),
            CaiDat.daCauHinh(ctx), BanQuyen.dungDongBo(ctx))) {
            // The op stays in the store untouched; only this work item ends.
            QuyTacHangCho.TruocKhiGui.BO_QUA -> return@withContext Result.success()
            // An earlier op of the same task is stuck, so this one is paused too rather than sent
            // out of order. Success lets ops of other tasks continue.
            QuyTacHangCho.TruocKhiGui.GIU_THEO -> {
                NhatKy.w("thao-tac", "${t.loai} việc ${t.maViec}: thao tác trước của việc"
                    + " này chưa đồng bộ được — dừng theo")
                dung(ctx, t, "Chờ thao tác trước của việc này (chưa đồng bộ được)")
                return@withContext Result.success()
            }
            // Retry keeps the chain blocked, since later appended items wait for this one.
            QuyTacHangCho.TruocKhiGui.CHO -> return@withContext Result.retry()
            QuyTacHangCho.TruocKhiGui.GUI -> Unit
        }

        val boNho = t.thanBoNho()
        // A memory op whose body cannot be read is deleted without sending, so it cannot block the
        // queue.
        if (t.loai == "bo_nho" && boNho == null) {
            KhoThaoTac.xoa(ctx, id)
            return@withContext Result.success()
        }
        val tao = t.thanTaoHop()
        if (t.loai == "tao_hop" && tao == null) {
            KhoThaoTac.xoa(ctx, id)
            return@withContext Result.success()
        }
        // Only one body applies. Memory is checked first, then meeting, then the generic task op.
        val qua = when {
            boNho != null -> MayChu.ghiBoNho(ctx, boNho)
            tao != null -> MayChu.hop(ctx, "/api/hop/du-kien", "POST", tao)
            else -> MayChu.thaoTac(ctx, t.maViec, t.than())
        }
        val json = qua.json()
        // Null means the reply had no "ok" key, which is different from an explicit false.
        val dongY = json?.takeIf { it.has("ok") }?.optBoolean("ok")
        when (QuyTacHangCho.sauKhiGui(qua.ma, qua.ok, dongY, t.soLanLoi)) {
            QuyTacHangCho.SauKhiGui.XONG -> {
                NhatKy.i("thao-tac", "${t.loai} việc ${t.maViec} → ok")
                KhoThaoTac.xoa(ctx, id)
                // Lưu bản việc máy chủ trả về vào kho đệm (trừ việc mới chưa có mã).
                (json?.optJSONObject("viec"))?.let { moi ->
                    val ma = moi.chuoi("ma").ifBlank { t.maViec }
                    // "_moi" is the placeholder key of a not-yet-created task, so it is never
                    // cached.
                    if (ma != "_moi") KhoDem.luu(ctx, KhoDem.viec(ma), moi.toString())
                    if (t.loai == "them_viec") {
                        NhatKy.i("thao-tac", "máy chủ đã thêm việc mới mã $ma")
                    }
                }
                if (boNho != null) KhoThuKy.sauKhiGhi(ctx, json)
                // Only an op that failed before can appear in the queue notification.
                if (t.soLanLoi > 0) capNhatThongBao(ctx)   // xóa báo lỗi nếu có
                TinHieu.bao()
                Result.success()
            }
            QuyTacHangCho.SauKhiGui.CHO -> {
                NhatKy.w("thao-tac", "máy chủ từ chối (${qua.ma}) — giữ thao tác")
                Result.retry()
            }
            QuyTacHangCho.SauKhiGui.TU_CHOI -> {
                NhatKy.w("thao-tac", "${t.loai} việc ${t.maViec} bị từ chối: ${qua.ma} ${qua.than.take(160)}")
                if (boNho != null) KhoThuKy.khiBiTuChoi(ctx, qua.ma, QuyTacThuKy.docThanBoNho(t)?.second ?: "")
                KhoThaoTac.xoa(ctx, id)
                TinHieu.bao()
                Result.success()
            }
            QuyTacHangCho.SauKhiGui.THU_LAI -> {
                // sauLoi raises the failure count, and the log shows the updated value from the
                // store.
                val moi = KhoThaoTac.capNhat(ctx, id) { QuyTacHangCho.sauLoi(it, qua.ma) }
                NhatKy.d("thao-tac", "${t.loai} việc ${t.maViec} → ${qua.ma}, thử lại (lỗi ${moi?.soLanLoi ?: "?"}/30)")
                Result.retry()
            }
            QuyTacHangCho.SauKhiGui.TAM_DUNG -> {
                // t is the snapshot from before this failure, hence the +1.
                NhatKy.w("thao-tac", "${t.loai} việc ${t.maViec}: lỗi ${t.soLanLoi + 1} lần (${qua.ma}) — dừng tự thử, chờ người dùng")
                // The error is recorded before dung so that khiDung updates the already-counted
                // record.
                KhoThaoTac.capNhat(ctx, id) { QuyTacHangCho.sauLoi(it, qua.ma) }
                dung(ctx, t, null)
                Result.success()
            }
        }
    }

    /** Đánh dấu thao tác đã dừng rồi cập nhật thông báo hàng chờ. */
    private fun dung(ctx: Context, t: ThaoTac, loi: String?) {
        KhoThaoTac.capNhat(ctx, t.id) { QuyTacHangCho.khiDung(it, loi, TgVN.isoBayGio()) }
        capNhatThongBao(ctx)
        TinHieu.bao()
    }

    /**
     * Gửi lệnh việc lên máy chủ. Thành công thì lưu lệnh và nạp lại danh sách;
     * bị từ chối thì bỏ thao tác và hiện thông báo lỗi; lỗi tạm thì thử lại.
     */
    private fun guiLenh(ctx: Context, t: ThaoTac): Result {
        val qua = MayChu.taoLenh(ctx, t.thanLenh())
        val json = qua.json()
        // Empty when the op has no command JSON or it fails to parse.
        val chuYeuCau = t.lenh?.let { runCatching { JSONObject(it).chuoi("yeu_cau") }.getOrNull() } ?: ""

        // An HTTP success with no JSON body, or a body without "ok", counts as accepted.
        if (qua.ok && (json == null || json.optBoolean("ok", true))) {
            val lenh = QuyTacLenh.docMot(json)
            val vaoHangDoi = QuyTacLamTiep.laVaoHangDoi(json)
            NhatKy.i("lenh", "đã giao thư ký: việc ${t.maViec.ifBlank { "?" }}"
                + " → lệnh ${lenh?.id ?: "?"} (${lenh?.trangThai ?: "?"})"
                + if (vaoHangDoi) " — máy chủ chèn vào hàng đợi làm tiếp" else "")
            // Lưu lệnh về máy ngay khi gửi xong.
            if (json != null && lenh != null) KhoLenh.luuMot(ctx, json)
            if (vaoHangDoi) baoVaoHangDoi(ctx, t, QuyTacLamTiep.docPhanHoi(json))
            // The op is deleted before the reloads below, and their errors are swallowed. A failed
            // reload must not turn a delivered command into a retry that sends it again.
            KhoThaoTac.xoa(ctx, t.id)
            try { KhoLenh.taiDs(ctx) } catch (_: Exception) {}
            // Nạp lại bản việc từ máy chủ vào kho đệm.
            if (t.maViec.isNotBlank()) {
                runCatching {
                    val qv = MayChu.viec(ctx, t.maViec)
                    val jv = qv.json()
                    if (jv != null && qv.ok) {
                        KhoDem.luu(ctx, KhoDem.viec(t.maViec), jv.toString())
                    }
                }
            }
            TinHieu.bao()
            return Result.success()
        }

        // 401/402/403: giữ lệnh, thử lại sau.
        if (qua.ma == 401 || qua.ma == 402 || qua.ma == 403) {
            NhatKy.w("lenh", "máy chủ từ chối (${qua.ma}) — giữ lệnh")
            return Result.retry()
        }
        // 408 and 429 are temporary, and any other non-4xx code also retries. Other 4xx codes, or
        // an HTTP success whose body says ok=false, are final. && binds before ||.
        val failure = qua.ma in 400..499 && qua.ma != 408 && qua.ma != 429 ||
            (qua.ok && json?.optBoolean("ok") == false)
        if (!failure) {
            NhatKy.d("lenh", "gửi lệnh việc ${t.maViec} → ${qua.ma}, thử lại (lượt ${runAttemptCount + 1})")
            return Result.retry()
        }
        val loi = KhoLenh.moTaLoi(qua)
        NhatKy.w("lenh", "lệnh việc ${t.maViec} bị từ chối: ${qua.ma} ${qua.than.take(160)}")
        if (KhoLenh.laChuaHoTro(qua)) KhoLenh.ghiKhongHoTro(ctx, true)
        KhoThaoTac.xoa(ctx, t.id)
        // dang_co_lenh: phản hồi kèm lệnh đang có, gắn id của nó vào thông báo.
        val dangCoId = json?.chuoi("loi")
            ?.takeIf { it == "dang_co_lenh" }?.let { QuyTacLenh.docMot(json.optJSONObject("lenh"))?.id }
        ThongBao.hienLenhLoi(
            ctx, idThaoTac = t.id, maViec = t.maViec,
            loi = loi, chuYeuCau = chuYeuCau, lenhId = dangCoId)
        TinHieu.bao()
        return Result.success()
    }

    /** Báo người dùng lệnh đã vào hàng đợi làm tiếp: mở màn Dự thảo nếu app đang mở, không thì hiện thông báo. */
    private fun baoVaoHangDoi(ctx: Context, t: ThaoTac, p: QuyTacLamTiep.PhanHoi) {
        val cau = QuyTacLamTiep.cauVaoHangDoi(p)
        val lenhId = p.lenh?.id
        // The screen is opened only when there is a command id to show. Otherwise a notification
        // is posted even without an id.
        if (lenhId != null && UngDung.appDangMo()) {
            // The worker runs on the IO dispatcher, and Toast and startActivity are posted to the
            // main looper. FLAG_ACTIVITY_NEW_TASK is needed to start from a non-activity context.
            Handler(Looper.getMainLooper()).post {
                try {
                    Toast.makeText(ctx, cau, Toast.LENGTH_LONG).show()
                    ctx.startActivity(Intent(ctx, DuThaoActivity::class.java)
                        .putExtra("lenh_id", lenhId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    NhatKy.w("lenh", "mở màn Dự thảo sau khi chèn hàng đợi lỗi", e)
                }
            }
        } else {
            ThongBao.hienLenhLoi(
                ctx, idThaoTac = t.id, maViec = t.maViec, loi = cau,
                chuYeuCau = t.chuYeuCau,
                tieuDe = "Thư ký sẽ làm tiếp", lenhId = lenhId)
        }
    }

    /**
     * Gửi yêu cầu làm tiếp một lệnh. Kết quả được phân loại bởi [QuyTacLamTiep.sauGui].
     */
    private fun guiLamTiep(ctx: Context, t: ThaoTac): Result {
        val lenhId = t.lenhIdLamTiep
        // With no command id the request can never succeed, so it is dropped instead of retried
        // forever.
        if (lenhId.isNullOrBlank()) {                       // hỏng thì bỏ, đừng kẹt hàng đợi
            KhoThaoTac.xoa(ctx, t.id); return Result.success()
        }
        val qua = MayChu.lamTiepLenh(ctx, lenhId, t.thanLamTiep())
        val json = qua.json()
        val dongY = json?.takeIf { it.has("ok") }?.optBoolean("ok")
        val loi = json?.chuoi("loi") ?: ""

        when (QuyTacLamTiep.sauGui(qua.ma, qua.ok, dongY, loi)) {
            QuyTacLamTiep.SauGui.XONG -> {
                val ph = QuyTacLamTiep.docPhanHoi(json)
                NhatKy.i("lenh", "làm tiếp lệnh $lenhId → ok" +
                    (ph.viTri?.let { " (thứ $it)" } ?: "") +
                    (if (ph.lamNgay) " (sửa ngay)" else "") +
                    (if (ph.trung) " (trùng)" else ""))
                if (json != null && ph.lenh != null) KhoLenh.luuMot(ctx, json)
                KhoThaoTac.xoa(ctx, t.id)
                // A failed list reload must not undo an accepted request.
                try { KhoLenh.taiDs(ctx) } catch (_: Exception) {}
                if (UngDung.appDangMo()) {
                    Handler(Looper.getMainLooper()).post {
                        try { Toast.makeText(ctx, QuyTacLamTiep.cauBao(ph), Toast.LENGTH_LONG).show() }
                        catch (_: Exception) {}
                    }
                }
                TinHieu.bao()
                return Result.success()
            }
            QuyTacLamTiep.SauGui.CHO -> {
                NhatKy.w("lenh", "máy chủ từ chối (${qua.ma}) — giữ yêu cầu làm tiếp")
                return Result.retry()
            }
            QuyTacLamTiep.SauGui.THU_LAI -> {
                NhatKy.d("lenh", "làm tiếp lệnh $lenhId → ${qua.ma}, thử lại (lượt ${runAttemptCount + 1})")
                return Result.retry()
            }
            QuyTacLamTiep.SauGui.TU_CHOI -> {
                // Bị từ chối: bỏ yêu cầu và báo lỗi cho người dùng.
                val baoLai = json?.chuoi("thong_diep")?.trim() ?: ""
                val moTa = QuyTacLamTiep.moTaLoi(qua.ma, loi, baoLai, KhoLenh.laChuaHoTro(qua))
                    ?: KhoLenh.moTaLoi(qua)
                NhatKy.w("lenh", "làm tiếp lệnh $lenhId bị từ chối: ${qua.ma} ${qua.than.take(160)}")
                KhoThaoTac.xoa(ctx, t.id)
                ThongBao.hienLenhLoi(
                    ctx, idThaoTac = t.id, maViec = t.maViec, loi = moTa,
                    chuYeuCau = t.chuYeuCau, tieuDe = "Chưa gửi được yêu cầu làm tiếp",
                    lenhId = lenhId)
                TinHieu.bao()
                return Result.success()
            }
        }
    }

    companion object {
        private const val CHUOI = "thao-tac-viec"

        /**
         * Runs only with a connected network. The backoff doubles from 20 s (20 s, 40 s, 80 s, …),
         * within WorkManager's maximum backoff.
         */
        private fun yeuCau(id: String) = OneTimeWorkRequest.Builder(DongBoOpWorker::class.java)
            .setInputData(Data.Builder().putString("id", id).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            // Thử lại lùi dần, bắt đầu từ 20 giây.
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
            .build()

        /**
         * Đẩy một thao tác vào hàng đợi. Nối tiếp (APPEND_OR_REPLACE) vào chuỗi chung
         * nên các thao tác chạy theo thứ tự xếp.
         */
        fun xep(c: Context, t: ThaoTac) {
            // The op is stored before enqueueing so the worker can find it by id when it runs.
            KhoThaoTac.them(c, t)
            // APPEND_OR_REPLACE queues behind unfinished work. If the existing chain ended failed
            // or cancelled, a new chain starts instead of inheriting that state.
            WorkManager.getInstance(c).enqueueUniqueWork(CHUOI, ExistingWorkPolicy.APPEND_OR_REPLACE, yeuCau(t.id))
            NhatKy.i("thao-tac", "xếp hàng ${t.loai} việc ${t.maViec} (${t.id.take(8)})")
            TinHieu.bao()
        }

        /**
         * Xếp lại các thao tác còn chờ tự gửi. Chỉ xếp khi chuỗi đã dừng hẳn.
         */
        fun xepLaiConCho(c: Context) {
            val conCho = QuyTacHangCho.tuDongGui(KhoThaoTac.ds(c))
            if (conCho.isEmpty()) return
            val mang = WorkManager.getInstance(c)
            // Chuỗi còn việc chưa xong thì thôi.
            val dangChay = runCatching {
                // get() blocks until WorkManager answers. If the query throws, the chain is
                // treated as idle and the ops are queued anyway.
                mang.getWorkInfosForUniqueWork(CHUOI).get().any { !it.state.isFinished }
            }.getOrDefault(false)
            if (dangChay) return
            NhatKy.i("thao-tac", "xếp lại ${conCho.size} thao tác còn chờ")
            // Appended one by one, so they run in the order tuDongGui returned them.
            conCho.forEach { tn ->
                mang.enqueueUniqueWork(CHUOI, ExistingWorkPolicy.APPEND_OR_REPLACE, yeuCau(tn.id))
            }
        }

        /**
         * Người dùng bấm "thử lại": mở lại các thao tác đang dừng rồi xếp lại.
         * Trả về số thao tác được thử lại (0 = không còn thao tác nào đang dừng).
         */
        fun thuLai(c: Context, id: String?): Int {
            val ids = KhoThaoTac.moLai(c, id)
            if (ids.isEmpty()) return 0
            val mang = WorkManager.getInstance(c)
            // No idle check here; the reopened ops are appended behind whatever is still queued.
            ids.forEach { mang.enqueueUniqueWork(CHUOI, ExistingWorkPolicy.APPEND_OR_REPLACE, yeuCau(it)) }
            NhatKy.i("thao-tac", "người dùng thử lại ${ids.size} thao tác chưa đồng bộ được")
            capNhatThongBao(c)
            TinHieu.bao()
            return ids.size
        }

        /** Người dùng bỏ hẳn một thao tác (không muốn gửi nữa). */
        fun bo(c: Context, id: String) {
            val t = KhoThaoTac.lay(c, id) ?: return
            KhoThaoTac.xoa(c, id)
            NhatKy.w("thao-tac", "người dùng bỏ ${t.loai} việc ${t.maViec} (chưa đồng bộ được: ${t.loiCuoi ?: ""})")
            capNhatThongBao(c)
            TinHieu.bao()
        }

        /** Hiện thông báo hàng chờ cho các thao tác đang dừng, hoặc xóa nếu không còn. */
        fun capNhatThongBao(c: Context) {
            val loi = KhoThaoTac.dangDung(c)
            // No paused ops means the queue notification is removed.
            if (loi.isEmpty()) { ThongBao.xoaHangCho(c); return }
            ThongBao.hienHangCho(
                c, loi.size,
                QuyTacHangCho.moTa(loi.first(), tenViec(c, loi.first().maViec)),
                loi.first().loiCuoi ?: ""
            )
        }

        /** Tên việc theo mã, tra trong kho việc; không có thì null. */
        fun tenViec(c: Context, ma: String): String? =
            if (ma.isBlank() || ma == "_moi") null
            else runCatching { KhoViec.tatCa(c).firstOrNull { it.ma == ma }?.ten }
                .getOrNull()
    }
}
