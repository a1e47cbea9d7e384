/*
 * Turns a long press on one command template into a call to HopGiaoXuLy.xuLyGiuLau. It passes on
 * the template, the captured dialog state and the pressed view.
 */
package vn.elmemex.app

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Xử lý nhấn giữ trên một mẫu câu lệnh. */
class HopGiaoXuLyGiuLau(
    private val ly: HopGiaoXuLy,
    private val lenh: MauLenh,
    private val context: Context,
    private val daChon: Ref.BooleanRef,
    private val viewRef: Ref.ObjectRef<*>,
    private val layoutChon: LinearLayout,
    private val layoutKhac: LinearLayout,
    private val nhan: TextView,
    private val cuon: HorizontalScrollView,
    private val dsRef: Ref.ObjectRef<*>,
    private val cauHinh: HopGiaoXuLy.CauHinh,
    private val oNhap: EditText,
    private val tenRef: Ref.ObjectRef<*>,
    private val loaiRef: Ref.ObjectRef<*>,
    private val nhanPhu: TextView,
    private val ketQua: LinkedHashMap<*, *>
) : View.OnLongClickListener {
    /**
     * The Boolean from xuLyGiuLau goes straight back to Android. If it is true, the long press
     * counts as handled and no ordinary click follows.
     */
    override fun onLongClick(view: View): Boolean = HopGiaoXuLy.xuLyGiuLau(ly, lenh, context, daChon, viewRef, layoutChon, layoutKhac, nhan, cuon, dsRef, cauHinh, oNhap, tenRef, loaiRef, nhanPhu, ketQua, view)
}
