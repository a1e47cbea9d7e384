/*
 * Adapts a list of row variants to a RecyclerView; gan swaps the whole list, kim finds a row's
 * position, and quayVeNghi clears the sap state.
 */
package vn.elmemex.app

import android.view.Gravity
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate

class DongAdapter(
    private val bamTram: (String) -> Unit,
    private val capNhatApp: () -> Unit,
    private val deSauCapNhat: (AppMoi) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed interface Dong {
        data object CumLich : Dong
        data class Mui(val tram: TramTT) : Dong
        data class ThoiTiet(val trangThai: UiState.TrangThaiThoiTiet) : Dong
        data class KhungLich(val ngay: LocalDate, val homNay: LocalDate) : Dong
        data object LoiKhungLich : Dong
        /** Thẻ báo có bản mới, kèm nút cập nhật và để sau. */
        data class CoBanMoi(val ban: AppMoi) : Dong
        data class Bao(val id: String, val giao: String, val ngay: String, val gio: String) : Dong
        data class TaiGioi(val viec: GiaiMaCaLenh.Viec) : Dong
        data class CoBanQrMoi(val ban: PhienBanQr) : Dong
    }

    private var dong: List<Dong> = emptyList()
    private var sap: DatNhau.ThuTu? = null

    /**
     * Replaces the list outright, so every visible row is rebound.
     */
    fun gan(moi: List<Dong>) {
        dong = moi
        notifyDataSetChanged()
    }

    /**
     * Returns the first match's index, plus kinh.headerCount when kinh is set, so index 2 with
     * headerCount 1 gives 3; returns null if no row matches.
     */
    fun kim(kiemTra: (Dong) -> Boolean): Int? {
        val v = dong.indexOfFirst(kiemTra).takeIf { it >= 0 } ?: return null
        val kinh = kinh ?: return v
        return v + kinh.headerCount
    }

    /**
     * Clears sap first, then refreshes rows from 0 up to its dong size, but only if sap was set.
     */
    fun quayVeNghi() {
        val ds = sap
        sap = null
        if (ds != null) notifyItemRangeChanged(0, ds.dong.size)
    }


}
