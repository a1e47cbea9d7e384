/*
 * Runs one voice-command pass and hands the recognised Vietnamese text to khiCo. batDau checks
 * that recognition is available, creates an on-device or default SpeechRecognizer, shows a dialog,
 * beeps, starts listening and arms a 20-second timeout. Listener callbacks rewrite the dialog text
 * as listening progresses. Results, errors, the timeout and the dialog's Cancel button all end in
 * ketThuc, which the xong flag limits to one run per pass. When the on-device recogniser fails,
 * only the recogniser is released and batDau runs again, so the same dialog carries into the
 * retry.
 */
package vn.elmemex.app

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Nghe giọng nói và trả về câu lệnh tiếng Việt. Dùng SpeechRecognizer của hệ thống
 *  + dialog có ô chữ và dòng ví dụ để người dùng nói đúng thứ app nghe được. */
class NgheGiongNoi(
    private val activity: Activity,
    /** Ví dụ lệnh ghi sẵn trong dialog; rỗng = không hiện dòng ví dụ. */
    private val viDu: String = VI_DU_LENH,
    private val tieuDe: String = "Ra lệnh bằng giọng nói",
    private val khiCo: (String) -> Unit,
) {
    /**
     * The current recogniser; thaBoNhanDang nulls it before releasing, so a second release call
     * finds nothing to do.
     */
    private var sr: SpeechRecognizer? = null
    private var hop: AlertDialog? = null
    private var tvChu: TextView? = null
    /**
     * True once ketThuc has run for this pass; batDau resets it so each new pass can be cleaned up
     * again.
     */
    private var xong = false
    /**
     * Kept so the pending timeout can be removed, both by ketThuc and by a fallback retry.
     */
    private var hetGio: Runnable? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * trenMay=true prefers the on-device recogniser; the fallback path calls with false.
     */
    fun batDau(trenMay: Boolean = true) {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            Toast.makeText(activity, "Máy chưa có bộ nhận dạng giọng nói (cần app Google)", Toast.LENGTH_LONG).show()
            return
        }
        DocTo.dung()
        // Ưu tiên bộ nhận dạng trên máy nếu có.
        val dungMay = trenMay && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
        // A creation exception is logged and becomes null, handled just below.
        val bo = try {
            if (dungMay) SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
            else SpeechRecognizer.createSpeechRecognizer(activity)
        } catch (e: Exception) { NhatKy.w("lenh", "không tạo được bộ nhận dạng", e); null }
        if (bo == null) {
            Toast.makeText(activity, "Không mở được bộ nhận dạng giọng nói", Toast.LENGTH_LONG).show()
            return
        }
        NhatKy.d("lenh", "bộ nhận dạng: " + if (dungMay) "trên máy" else "mặc định")
        sr = bo
        xong = false
        // On a fallback retry the first dialog is still open, so it is reused rather than shown
        // twice.
        if (hop == null) hienHop()
        datChu("Đang nghe… hãy nói lệnh")

        bo.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { datChu("Mời nói…") }
            override fun onBeginningOfSpeech() { datChu("Đang nghe…") }
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { datChu("Đang nhận dạng…") }
            override fun onEvent(eventType: Int, params: Bundle?) {}

            // Only the first hypothesis is shown, in quotes; blank partials leave the previous
            // prompt in place.
            override fun onPartialResults(partialResults: Bundle?) {
                val chu = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.trim().orEmpty()
                if (chu.isNotBlank()) datChu("«$chu»")
            }

            // Takes the first of up to three hypotheses, trimmed; ketThuc runs before khiCo, so
            // the dialog is closed and the recogniser released even when the text is blank.
            override fun onResults(results: Bundle?) {
                val chu = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.trim().orEmpty()
                ketThuc()
                if (chu.isBlank()) {
                    Toast.makeText(activity, "Không nghe rõ — bấm micro để nói lại", Toast.LENGTH_SHORT).show()
                    return
                }
                NhatKy.i("lenh", "nghe được: «${chu.take(120)}»")
                khiCo(chu)
            }

            override fun onError(error: Int) {
                // Bộ TRÊN MÁY có thể chưa cài hoặc lỗi → tự lùi về bộ mặc định, nói lại từ đầu.
                if (dungMay && (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
                        error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                        error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED)) {
                    // The retry passes trenMay=false, so dungMay is false on the second pass and
                    // these errors cannot trigger another fallback.
                    NhatKy.i("lenh", "bộ trên máy lỗi mã $error — chuyển bộ mặc định")
                    // Releases only the recogniser: ketThuc is not called, so xong stays false and
                    // the dialog stays open for the retry.
                    thaBoNhanDang()
                    batDau(trenMay = false)
                    return
                }
                // Maps error codes to the toast text; e.g. ERROR_NETWORK_TIMEOUT gives "Không có
                // mạng cho bộ nhận dạng".
                val nghia = when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> "Micro đang bị app khác giữ"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Thiếu quyền micro"
                    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                        "Không có mạng cho bộ nhận dạng"
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Bộ nhận dạng đang bận"
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> "Không nghe thấy gì"
                    else -> "Nhận dạng lỗi mã $error"
                }
                // Silence and no-match are logged at debug level as ordinary outcomes; every other
                // code is logged as a warning.
                if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                    error == SpeechRecognizer.ERROR_NO_MATCH) {
                    NhatKy.d("lenh", "không nghe thấy lệnh (mã $error)")
                } else {
                    NhatKy.w("lenh", "nhận dạng lỗi mã $error: $nghia")
                }
                ketThuc()
                Toast.makeText(activity, "$nghia — bấm micro để nói lại", Toast.LENGTH_SHORT).show()
            }
        })
        // Free-form Vietnamese model, up to 3 results, with partial results enabled so
        // onPartialResults fires.
        val y = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi-VN")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "vi-VN")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra("calling_package", activity.packageName)
            // Ngừng sau ~1,5s im lặng.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
        }
        // Tiếng "tít" báo bắt đầu nghe; tự giải phóng sau ~0,4s.
        try {
            // A 120 ms beep at volume 70 on the music stream, with release posted 400 ms later;
            // any failure is swallowed so listening still starts.
            val ting = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            ting.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            main.postDelayed({
                try { ting.release() } catch (_: Exception) {}
            }, 400)
        } catch (_: Exception) {}
        // If listening cannot start, ketThuc closes the dialog and releases the recogniser before
        // the toast.
        try { bo.startListening(y) } catch (e: Exception) {
            NhatKy.w("lenh", "không mở được mic", e)
            ketThuc()
            Toast.makeText(activity, "Không mở được micro", Toast.LENGTH_LONG).show()
            return
        }
        // Trần thời gian cho toàn bộ lượt nghe.
        hetGio?.let { main.removeCallbacks(it) }
        hetGio = Runnable { NhatKy.d("lenh", "hết giờ nghe"); ketThuc() }
        // After CHO_TOI_DA_MS (20 000 ms) the pass is ended whatever state the recogniser is in.
        main.postDelayed(hetGio!!, CHO_TOI_DA_MS)
    }

    private fun hienHop() {
        // The text gets p padding on the sides, p/2 on top and none at the bottom.
        val p = GiaoDien.dp(activity, 20)
        val tv = TextView(activity).apply {
            textSize = 17f
            setPadding(p, p / 2, p, 0)
        }
        tvChu = tv
        // Both the negative button and cancelling the dialog end the pass through ketThuc.
        hop = MaterialAlertDialogBuilder(activity)
            .setTitle(tieuDe)
            .setView(tv)
            .setNegativeButton(R.string.thoi) { _, _ -> ketThuc() }
            .setOnCancelListener { ketThuc() }
            .show()
    }

    private fun datChu(chu: String) {
        // The example follows after a blank line unless viDu is blank; after ketThuc tvChu is
        // null, so late callbacks change nothing.
        tvChu?.text = if (viDu.isBlank()) chu else "$chu\n\n$viDu"
    }

    /** Dừng & giải phóng bộ nhận dạng. */
    private fun thaBoNhanDang() {
        val bo = sr; sr = null
        try {
            bo?.cancel()
            bo?.destroy()
        } catch (_: Exception) {}
    }

    /** Dọn mọi thứ (đóng dialog, hủy nhận dạng, hủy bộ đếm giờ). Chỉ chạy 1 lần. */
    fun ketThuc() {
        // Repeated calls from the button, cancel, timeout or results return here without doing
        // anything.
        if (xong) return
        xong = true
        hetGio?.let { main.removeCallbacks(it) }
        hetGio = null
        thaBoNhanDang()
        // Dismiss errors are ignored so the remaining fields are still cleared.
        try { hop?.dismiss() } catch (_: Exception) {}
        hop = null
        tvChu = null
    }

    companion object {
        /**
         * Default example text shown under the status line in the dialog.
         */
        const val VI_DU_LENH =
            "Ví dụ: «hôm nay có gì», «tuần này còn gì», «xong việc chốt dữ liệu», " +
            "«dời việc tập huấn sang thứ Năm», «xử lý văn bản 7282: soạn công văn trả lời»"
        private const val CHO_TOI_DA_MS = 20_000L
    }
}
