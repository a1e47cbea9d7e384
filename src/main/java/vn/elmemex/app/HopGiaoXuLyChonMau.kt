/*
 * Wraps HopGiaoXuLy.xuLyChonMau as a no-argument callback for one template group (NhomMau). The
 * same dialog state is captured at construction. The Ref holders and daChon are read through when
 * invoked, so later changes to them are seen.
 */
package vn.elmemex.app

import android.content.Context
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Chuyển việc xử lý một nhóm mẫu cho HopGiaoXuLy.xuLyChonMau. */
class HopGiaoXuLyChonMau(
    private val viewRef: Ref.ObjectRef<*>,
    private val mau: NhomMau,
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
    private val ketQua: LinkedHashMap<*, *>,
    private val daChon: Ref.BooleanRef
) : () -> Any? {
    /**
     * The call returns xuLyChonMau's result unchanged, declared as non-null Any.
     */
    override fun invoke(): Any = HopGiaoXuLy.xuLyChonMau(viewRef, mau, layoutChon, layoutKhac, ly, nhan, cuon, dsRef, cauHinh, context, oNhap, tenRef, loaiRef, nhanPhu, ketQua, daChon)
}
