package vn.elmemex.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class DongAdapter(
    private val traLoiHoi: (CauHoiThuKy, LuaChonHoi) -> Unit,
    private val moHetHoi: () -> Unit,
    private val moMaViec: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private inner class KhungVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item view must be a LinearLayout, or creating the holder throws ClassCastException.
         */
        private val goc = itemView as LinearLayout

        fun ganThuKyHoi(d: Dong.ThuKyHoi) {
            // Holders are recycled, so every bind clears the old children and rebuilds the card
            // from scratch.
            goc.removeAllViews()
            goc.gravity = Gravity.NO_GRAVITY
            goc.setPadding(0, dp(14), 0, 0)
            Ve.hang(c).apply {
                minimumHeight = dp(32)
                addView(Ve.bieuTuong(c, R.drawable.ic_hoi, R.color.nhan_chu, 20))
                addView(
                    Ve.chu(c, "Thư ký hỏi", 15f, R.color.ink, Ve.Phong.NHAN, soDong = 1).apply {
                        isAccessibilityHeading = true
                    },
                    Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8)
                )
                addView(
                    Ve.vienThuoc(c, d.ds.size.toString(), Ve.mau(c, R.color.nhan_chu)),
                    Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8)
                )
            }.also { nhan ->
                goc.addView(nhan, Ve.lp(c))
            }
            val hien = if (d.moHet) d.ds else d.ds.take(2)
            for (cau in hien) {
                goc.addView(theHoi(cau), Ve.lp(c, tren = 8))
            }
            // Counts the collapsed questions. For example, 5 questions not expanded show 2, and
            // the button reads "Xem thêm 3 câu".
            val an = d.ds.size - hien.size
            if (an > 0) {
                goc.addView(
                    Ve.nut(c, "Xem thêm $an câu", false, R.drawable.ic_mo) { moHetHoi() },
                    Ve.lp(c, tren = 8)
                )
            }
        }

        private fun theHoi(q: CauHoiThuKy): View {
            val khan = QuyTacThuKy.laKhan(q)
            return Ve.the(c).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12))
                if (khan) background = Ve.nen(c, R.color.surface, R.color.tre, 12, 2)
                addView(Ve.hang(c).apply {
                    // The label takes the late color when the type is "qua_han" or the question is
                    // urgent. Otherwise it uses the normal label color.
                    addView(Ve.vienThuoc(c, QuyTacThuKy.nhanLoai(q.loai), Ve.mau(c, if (q.loai == "qua_han" || khan) R.color.tre else R.color.nhan_chu), 12f).also { nhan ->
                        if (khan) {
                            bieuTuongDau(nhan, R.drawable.ic_khan, R.color.tre, 13)
                            nhan.compoundDrawablePadding = dp(3)
                        }
                    })
                    // This weighted empty view pushes the code label to the right edge of the row.
                    addView(View(c), Ve.lp(c, 0, 1, trongSo = 1f))
                    if (q.ma.isNotBlank()) addView(
                        Ve.chu(c, q.ma, 12.5f, R.color.muted, Ve.Phong.SO, soDong = 1),
                        Ve.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 8)
                    )
                }, Ve.lp(c))
                addView(Ve.chu(c, q.cau, 15.5f, R.color.ink, soDong = 6).apply {
                    minimumHeight = dp(48)
                    gravity = Gravity.CENTER_VERTICAL
                    if (q.ma.isNotBlank()) {
                        background = Ve.gon(c, null)
                        isClickable = true
                        isFocusable = true
                        contentDescription = "${q.cau}. Chạm để mở việc ${q.ma}"
                        setOnClickListener { moMaViec(q.ma) }
                    }
                }, Ve.lp(c, tren = 4))
                val thuMuc = q.thuMuc
                // The folder line is shown only for questions with no code, because a code makes
                // the question itself tappable.
                if (q.ma.isBlank() && !thuMuc.isNullOrBlank()) {
                    Ve.hang(c).apply {
                        addView(Ve.bieuTuong(c, R.drawable.ic_tai_lieu, R.color.muted, 14))
                        addView(
                            Ve.chu(c, thuMuc, 12.5f, R.color.muted, Ve.Phong.SO, soDong = 2),
                            Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, trai = 6, trongSo = 1f)
                        )
                        contentDescription = "Thư mục $thuMuc"
                    }.also { nhan -> addView(nhan, Ve.lp(c, tren = 2)) }
                }
                // The configuration is read on every bind, so width and font scale changes apply
                // on the next rebind.
                val co = c.resources.configuration
                // One button per row only when the screen is narrow or the font is large and some label is long
                val motCot = (co.screenWidthDp < 400 || co.fontScale >= 1.15f) &&
                    q.luaChon.any { it.nhan.length > 10 }
                // With two columns, 5 choices become rows of 2, 2 and 1, and the first row gets a
                // larger top gap.
                q.luaChon.chunked(if (motCot) 1 else 2).forEachIndexed { viTri, dong ->
                    Ve.hang(c).apply {
                        // Only buttons after the first in a row get a 6dp left gap, so the row
                        // starts flush.
                        dong.forEachIndexed { i, chon ->
                            addView(Ve.nut(
                                c,
                                chon.nhan,
                                viTri == 0 && i == 0,
                                when (chon.ma) {
                                    "xong" -> R.drawable.ic_xong
                                    "them_viec" -> R.drawable.ic_them
                                    "dang_lam" -> R.drawable.ic_tien_do
                                    "gop" -> R.drawable.ic_dong
                                    "tao_hop" -> R.drawable.ic_su_kien
                                    "soan" -> R.drawable.ic_but
                                    "huy", "khong_lien_quan" -> R.drawable.ic_dong
                                    "doi_han" -> R.drawable.ic_su_kien
                                    else -> R.drawable.ic_dong_ho
                                }
                            ) { traLoiHoi(q, chon) }.also { nhan ->
                                nhan.textSize = 14f
                                nhan.contentDescription = QuyTacThuKy.moTaLuaChon(q, chon)
                            }, Ve.lp(c, 0, ViewGroup.LayoutParams.WRAP_CONTENT, trai = if (i > 0) 6 else 0, trongSo = 1f))
                        }
                        // Keeps a lone last button at half width in the two-column layout
                        if (dong.size == 1 && !motCot && q.luaChon.size > 1) addView(View(c), Ve.lp(c, 0, 1, trai = 6, trongSo = 1f))
                    }.also { nhan -> addView(nhan, Ve.lp(c, tren = if (viTri == 0) 10 else 6)) }
                }
            }
        }
    }

}
