package vn.elmemex.app

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads file first if it is missing or empty, then prepares asynchronously; sau runs only
 * after preparation succeeds.
 */
internal fun KetQuaHopActivity.chuanBiPhat(file: File, sau: () -> Unit) {
    val app = applicationContext
    lifecycleScope.launch {
        // Chưa có tệp nghe gọn trên máy thì tải về trước khi phát
        if (!file.exists() || file.length() == 0L) {
            dangTai = true
            Toast.makeText(app, "Đang tải bản nghe gọn…", Toast.LENGTH_SHORT).show()
            val tai = withContext(Dispatchers.IO) { chuanBiPhatKq(app, file) }
            // Cleared right after the download, whether it succeeded or failed.
            dangTai = false
            if (!tai.ok) {
                // A leftover non-empty partial file would skip the download next time, so remove
                // it.
                file.delete()
                Toast.makeText(app, "Chưa tải được bản nghe gọn: ${tai.loi.ifBlank { tai.ma.toString() }}", Toast.LENGTH_LONG).show()
                return@launch
            }
        }
        val player = MediaPlayer()
        player.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        player.setOnPreparedListener { mpSanSang = true; sau() }
        player.setOnErrorListener { _, what, extra ->
            Toast.makeText(app, "Chưa nghe được bản gọn ($what/$extra)", Toast.LENGTH_LONG).show()
            // Deleting forces a fresh download on the next try; returning true marks the error
            // handled.
            file.delete(); dungPhat(); true
        }
        try { player.setDataSource(file.path); player.prepareAsync() }
        catch (e: Exception) { Toast.makeText(app, "Chưa nghe được bản gọn: ${e.message}", Toast.LENGTH_LONG).show(); dungPhat() }
        mp = player
    }
}
