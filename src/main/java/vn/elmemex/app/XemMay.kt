package vn.elmemex.app

import android.content.Context
import android.content.Intent

/**
 * Chế độ xem việc riêng của một máy.
 */
object XemMay {

    const val EXTRA_ID = "vn.elmemex.app.XEM_MAY"

    /** Tên máy đang xem. */
    const val EXTRA_TEN = "vn.elmemex.app.XEM_MAY_TEN"

    fun gan(i: Intent, may: Pair<String, String>?): Intent = i.apply {
        may?.let { putExtra(EXTRA_ID, it.first).putExtra(EXTRA_TEN, it.second) }
    }

    fun doi(c: Context, id: String?, ten: String?): Boolean {
        // A blank or invalid id becomes "", which means the shared list.
        val ma = id?.trim().orEmpty().let { if (QuyTacMayTinh.laMaMay(it)) it else "" }
        // No change: the cache is kept and false is returned.
        if (CaiDat.xemMay(c) == ma) return false
        // A name is stored only for a specific machine.
        CaiDat.datXemMay(c, ma, if (ma.isNotEmpty()) ten else null)
        // Đổi máy xem thì phải bỏ đệm cũ trước khi đọc lại
        KhoDem.xoaHet(c)
        NhatKy.i("xem-may", if (ma.isEmpty()) "về việc chung" else "xem việc riêng của ${ten ?: ""}")
        TinHieu.bao()
        return true
    }

    /** Đổi máy xem theo extra của intent, nếu có. */
    fun apTuIntent(c: Context, i: Intent?) {
        // A missing extra keeps the current view. A present but invalid id switches back to the
        // shared list.
        val id = i?.getStringExtra(EXTRA_ID) ?: return
        doi(c, id, i.getStringExtra(EXTRA_TEN))
    }

    fun tenDangXem(c: Context): String =
        if (CaiDat.xemMay(c).isBlank()) "" else QuyTacMayTinh.tenMayNgan(
            CaiDat.tenXemMay(c).ifBlank { "máy riêng" }
        )
}
