package vn.elmemex.app

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Nhập yêu cầu bằng giọng nói, tự xin quyền micro khi cần.
 */
class ChinhTa(private val activity: AppCompatActivity) {

    private var choQuyen: (() -> Unit)? = null
    private var nghe: NgheGiongNoi? = null
    /**
     * Must be registered while the activity is being created, before it starts, so construct this
     * class early.
     */
    private val xin = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { duocCap ->
        val ck = choQuyen; choQuyen = null; if (duocCap) ck?.invoke()
        else Toast.makeText(activity, "Cần quyền micro để nói", Toast.LENGTH_LONG).show()
    }

    /** Bắt đầu nghe; nếu chưa có quyền micro thì xin quyền rồi mới nghe. */
    fun nghe(tieuDe: String = "Nói yêu cầu", khiCo: (String) -> Unit) {
        fun thucHien() {
            // Only one listening session at a time; the previous one is ended first.
            nghe?.ketThuc()
            nghe = NgheGiongNoi(activity, "", tieuDe, khiCo).also { it.batDau() }
        }
        val coQuyen = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // A second call while permission is pending replaces the first, so only the latest
        // callback runs.
        if (coQuyen) thucHien() else { choQuyen = ::thucHien; xin.launch(Manifest.permission.RECORD_AUDIO) }
    }

    /** Dừng phiên nghe đang chạy. */
    fun ketThuc() { nghe?.ketThuc(); nghe = null }
}
