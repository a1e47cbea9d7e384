package vn.elmemex.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Mỗi lần gõ vào ô tìm kiếm thì hủy lần hẹn trước rồi hẹn lại, nên chỉ tải sau 350 ms
 * ngừng gõ.
 */
internal class ChonVbTextWatcher(
    private val oTim: EditText,
    private val hen: Runnable,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        oTim.removeCallbacks(hen)
        oTim.postDelayed(hen, 350L)
    }
}
