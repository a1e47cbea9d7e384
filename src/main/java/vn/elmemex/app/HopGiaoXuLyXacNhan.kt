/*
 * Adapts HopGiaoXuLy.xuLyXacNhan to a (Boolean) -> Any? callback. The caller supplies only the
 * yes/no value, and the adapter adds the dialog state captured at construction. It carries no
 * template or view.
 */
package vn.elmemex.app

import android.content.Context
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Nhận giá trị Boolean rồi chuyển cho HopGiaoXuLy.xuLyXacNhan cùng các trạng thái của hộp. */
class HopGiaoXuLyXacNhan(
    private val viewRef: Ref.ObjectRef<*>,
    private val daChon: Ref.BooleanRef,
    private val layoutChon: LinearLayout,
    private val layoutKhac: LinearLayout,
    private val ly: HopGiaoXuLy,
    private val nhan: TextView,
    private val cuon: HorizontalScrollView,
    private val dsRef: Ref.ObjectRef<*>,
    private val cauHinh: HopGiaoXuLy.CauHinh,
    private val context: Context,
    private val oNhap: EditText,
    private val tenRef: Ref.ObjectRef<*>,
    private val loaiRef: Ref.ObjectRef<*>,
    private val nhanPhu: TextView,
    private val ketQua: LinkedHashMap<*, *>
) : (Boolean) -> Any? {
    /**
     * The Boolean p1 is passed last, after ketQua, to match xuLyXacNhan's parameter order.
     */
    override fun invoke(p1: Boolean): Any = HopGiaoXuLy.xuLyXacNhan(viewRef, daChon, layoutChon, layoutKhac, ly, nhan, cuon, dsRef, cauHinh, context, oNhap, tenRef, loaiRef, nhanPhu, ketQua, p1)
}
