/*
 * Display entry holding a code, label and count, with drawable icon and colour resource IDs.
 */
package vn.elmemex.app

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

data class TramDL(val ma: String, @param:DrawableRes val icon: Int, val nhan: String, val so: Int, @param:ColorRes val mauId: Int)
