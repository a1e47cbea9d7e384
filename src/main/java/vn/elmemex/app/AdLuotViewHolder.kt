/*
 * Wraps a LinearLayout as a RecyclerView item view, holding no other state.
 */
package vn.elmemex.app

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

internal class AdLuotViewHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
