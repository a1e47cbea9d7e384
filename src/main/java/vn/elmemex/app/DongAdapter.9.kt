/*
 * Shows a list of Dong rows in a RecyclerView with two row layouts: NhomGap rows use an
 * item_nhom_gap holder and all other rows use an item_viec holder. The rows sit in the private
 * list cac. getItemViewType picks the layout, onCreateViewHolder inflates it and onBindViewHolder
 * hands the row's data to the holder. The companion maps a string key to a drawable resource.
 */
package vn.elmemex.app

import android.content.res.ColorStateList
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class DongAdapter(
    private val moViec: (Viec) -> Unit,
    private val moMoc: (MocThang) -> Unit,
    private val bamNhom: (Dong.NhomGap) -> Unit,
    private val xongViec: (Viec) -> Unit,
    private val hoiViec: (Viec) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows in display order; the item count and every bind read from this list by position.
     */
    private val cac = mutableListOf<Dong>()

    override fun getItemCount() = cac.size
    /**
     * Type 0 marks NhomGap rows, and MucViec and MucMoc rows share type 1, so both are bound into
     * a ViecVH.
     */
    override fun getItemViewType(pos: Int) = if (cac[pos] is Dong.NhomGap) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == 0)
            NhomVH(inf.inflate(R.layout.item_nhom_gap, parent, false))
        else
            ViecVH(inf.inflate(R.layout.item_viec, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val d = cac[pos]
        // For type-1 rows, the safe casts try MucViec first, passing its viec and nut, and then
        // MucMoc, passing its moc.
        if (holder is NhomVH) holder.gan(d as Dong.NhomGap)
        else (d as? Dong.MucViec)?.let { mv ->
            (holder as ViecVH).gan(mv.viec, nut = mv.nut)
        } ?: (d as? Dong.MucMoc)?.let { mm ->
            (holder as ViecVH).ganMoc(mm.moc)
        }
    }


    companion object {
        /**
         * Any key not listed returns bieu_tuong_cai; for example, "da_quen" gives
         * bieu_tuong_nhom_da_quen.
         */
        fun bieuTuongNhom(ma: String): Int = when (ma) {
            "qua_han" -> R.drawable.bieu_tuong_nhom_qua_han
            "hom_nay" -> R.drawable.bieu_tuong_nhom_hom_nay
            "sap_toi" -> R.drawable.bieu_tuong_nhom_sap_toi
            "dang_lam" -> R.drawable.bieu_tuong_nhom_dang_lam
            "hon_lau" -> R.drawable.bieu_tuong_nhom_hon_lau
            "bang_hai_tuan" -> R.drawable.bieu_tuong_nhom_bang_hai
            "da_quen" -> R.drawable.bieu_tuong_nhom_da_quen
            "postit_tam" -> R.drawable.bieu_tuong_viec
            "muc_that_bai" -> R.drawable.bieu_tuong_gio_tam_dung
            else -> R.drawable.bieu_tuong_cai
        }
    }
}
