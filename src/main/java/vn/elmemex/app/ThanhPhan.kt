package vn.elmemex.app

import androidx.core.content.ContextCompat
import android.widget.TextView

fun TextView.bieuTuongDau(icon: Int?, mauId: Int, kich: Int = 18) {
    // Null clears every compound drawable, not only the start one.
    if (icon == null) {
        setCompoundDrawablesRelative(null, null, null, null)
        return
    }

    // mutate() keeps the tint off other users of this icon.
    val drawable = ContextCompat.getDrawable(context, icon)?.mutate() ?: return
    val kichPx = Ve.dp(context, kich)
    drawable.setBounds(0, 0, kichPx, kichPx)
    drawable.setTint(Ve.mau(context, mauId))
    setCompoundDrawablesRelative(drawable, null, null, null)
    compoundDrawablePadding = Ve.dp(context, 6)
}
