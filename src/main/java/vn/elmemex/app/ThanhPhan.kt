/*
 * Sets or clears a tinted leading icon on a TextView. A plain-function wrapper offers the same
 * call for callers not using extension syntax.
 */
package vn.elmemex.app

import androidx.core.content.ContextCompat
import android.widget.TextView

fun TextView.bieuTuongDau(icon: Int?, mauId: Int, kich: Int = 18) {
    if (icon == null) {
        setCompoundDrawablesRelative(null, null, null, null)
        return
    }

    // mutate() keeps the tint from reaching other users of the same drawable. If the id resolves
    // to no drawable, the current icon stays.
    val drawable = ContextCompat.getDrawable(context, icon)?.mutate() ?: return
    val kichPx = Ve.dp(context, kich)
    drawable.setBounds(0, 0, kichPx, kichPx)
    drawable.setTint(Ve.mau(context, mauId))
    setCompoundDrawablesRelative(drawable, null, null, null)
    compoundDrawablePadding = Ve.dp(context, 6)
}

/** Dạng gọi thường: bieuTuongDau(tv, icon, mau, kich) = tv.bieuTuongDau(icon, mau, kich). */
@JvmName("bieuTuongDauCho")
fun bieuTuongDau(v: TextView, icon: Int?, mauId: Int, kich: Int = 18) = v.bieuTuongDau(icon, mauId, kich)
