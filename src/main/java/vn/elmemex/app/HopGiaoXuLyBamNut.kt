/*
 * Turns a dialog button click for one command template into a call to HopGiaoXuLy.xuLyBamNut. The
 * listener has no logic of its own. The dialog state is captured once, at construction: the Ref
 * holders, layouts, labels, input field and result map. Because the Ref holders are mutable boxes,
 * each click sees their current contents.
 */
package vn.elmemex.app

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Xử lý bấm nút trong hộp thoại cho một mẫu câu lệnh. */
class HopGiaoXuLyBamNut(
    private val ly: HopGiaoXuLy,
    private val context: Context,
    private val lenh: MauLenh,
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
) : DialogInterface.OnClickListener {
    /**
     * The arguments follow xuLyBamNut's parameter order, not the constructor's, and end with the
     * dialog and the clicked button index.
     */
    override fun onClick(di: DialogInterface, i: Int): Unit = HopGiaoXuLy.xuLyBamNut(ly, context, lenh, daChon, viewRef, layoutChon, layoutKhac, nhan, cuon, dsRef, cauHinh, oNhap, tenRef, loaiRef, nhanPhu, ketQua, di, i)
}
