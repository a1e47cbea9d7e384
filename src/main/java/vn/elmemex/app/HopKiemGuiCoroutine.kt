package vn.elmemex.app

import android.content.Context
import kotlin.Pair

// Coroutine gửi.
private class HopKiemGuiCoroutine(
    private val owner: HopKiemVbDi,
    private val app: Context,
    private val quetLai: Boolean
) {
    /**
     * owner.maViec is read each time run() is called, not when this object is built.
     */
    fun run(): Pair<String?, Boolean> = owner.kho.gui(app, owner.maViec, quetLai)
}
