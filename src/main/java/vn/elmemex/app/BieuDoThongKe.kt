package vn.elmemex.app

import android.content.Context
import android.graphics.Paint

/**
 * Các biểu đồ màn Thống kê, vẽ bằng [BieuDo].
 * Hình học (toạ độ, quy đổi giá trị → trục, tìm ô Ma trận tại chỗ chạm)
 * nằm ở [QuyTacThongKe]; đây chỉ vẽ + nối listener tap.
 */
object BieuDoThongKe {

    private fun khung(b: BieuDo, trai: Float = 30f, phai: Float = 8f,
                      tren: Float = 8f, duoi: Float = 22f) =
        KhungVe(b.dp(trai), b.dp(tren), b.width - b.dp(trai) - b.dp(phai),
            b.height - b.dp(tren) - b.dp(duoi))

    /** Vào (nhan) + Ra (xong) theo chuỗi + đường việc mở cuối kỳ (ink). */
    fun vaoRa(c: Context, tk: ThongKe): BieuDo = BieuDo(c, 190, { cv ->
        val b = this
        val tuan = tk.chuoi
        val k = khung(b)
        // The peak includes moCuoi so the open-work line fits the scale; an empty series gives 0.
        val dinh = tuan.maxOfOrNull { maxOf(it.vao, it.ra, it.moCuoi ?: 0) } ?: 0
        val td = QuyTacThongKe.thangDo(dinh.toDouble())
        b.trucTrai(cv, td, k)
        val vao = tuan.map { it.vao }
        val ra = tuan.map { it.ra }
        QuyTacThongKe.cotDoi(vao, ra, td, k).forEach { (tv, trv) ->
            b.oChuNhat(cv, tv, b.mau(R.color.nhan))
            b.oChuNhat(cv, trv, b.mau(R.color.xong))
        }
        // Null moCuoi stays null here instead of the 0 used for the peak.
        b.duongGap(cv, QuyTacThongKe.duong(tuan.map { it.moCuoi?.toDouble() }, td, k),
            b.mau(R.color.ink))
        b.nhanDuoi(cv, tuan.map { it.nhan }, k)
    })

    /** PPC theo tuần (%). */
    fun ppc(c: Context, tk: ThongKe): BieuDo = BieuDo(c, 170, { cv ->
        val b = this
        val tuan = tk.ppcTuan
        val k = khung(b, 36f)
        b.trucTrai(cv, QuyTacThongKe.THANG_PPC, k, "%")
        val yMt = QuyTacThongKe.yMucTieuPpc(k)
        b.ke(cv, k.trai, yMt, k.phai, yMt, b.mau(R.color.xong), b.dp(1.4f), true)
        b.chuNhan.color = b.mau(R.color.xong)
        b.chuNhan.textAlign = Paint.Align.RIGHT
        // The text must match the value behind yMucTieuPpc.
        cv.drawText("mục tiêu 80%", k.phai, yMt - b.dp(4f), b.chuNhan)
        b.duongGap(cv, QuyTacThongKe.diemPpc(tuan, k), b.mau(R.color.nhan)) { i ->
            val v = tuan[i.toInt()].ppc ?: 0.0
            // A null ppc counts as 0. The 0.8 threshold matches the target line.
            b.mau(if (v >= QuyTacThongKe.MUC_TIEU_PPC) R.color.xong else if (v >= 0.6) R.color.dang else R.color.tre)
        }
        b.nhanDuoi(cv, tuan.map { it.nhan }, k)
    })

    /** Pareto theo nhóm: cột tổng + phần quá hạn (tre) + đường % tích luỹ. */
    fun pareto(c: Context, tk: ThongKe): BieuDo = BieuDo(c, 180, { cv ->
        val b = this
        val nhom = tk.nhom
        // The 34dp right margin leaves room for the percent labels.
        val k = khung(b, phai = 34f)
        val td = QuyTacThongKe.thangDo((nhom.maxOfOrNull { it.tong } ?: 0).toDouble())
        b.trucTrai(cv, td, k)
        val (cot, duong) = QuyTacThongKe.pareto(nhom, k)
        cot.forEachIndexed { i, cot2 ->
            b.oChuNhat(cv, cot2, b.mau(R.color.nhan))
            val qua = nhom[i].quaHan
            // The overdue part is drawn over the total bar, from y(qua) down to the bar's bottom.
            if (qua > 0) b.oChuNhat(cv, HinhCN(cot2.trai, QuyTacThongKe.y(qua.toDouble(), td, k), cot2.phai, cot2.duoi),
                b.mau(R.color.tre))
        }
        // Pareto's percent axis uses THANG_PPC, so the PPC target y also marks 80%
        // cumulative.
        val y80 = QuyTacThongKe.yMucTieuPpc(k) // đường 80% tích luỹ
        b.ke(cv, k.trai, y80, k.phai, y80, b.mau(R.color.muted), b.dp(1.0f), true)
        b.duongGap(cv, duong, b.mau(R.color.ink))
        // nhãn % bên phải (0/50/100)
        b.chuSo.color = b.mau(R.color.muted)
        b.chuSo.textAlign = Paint.Align.LEFT
        listOf(0, 50, 100).forEach { p ->
            val y = QuyTacThongKe.y(p.toDouble(), QuyTacThongKe.THANG_PPC, k)
            // Adding textSize / 3 roughly centres the digits on y.
            cv.drawText("$p%", k.phai + b.dp(4f), y + b.chuSo.textSize / 3, b.chuSo)
        }
        b.nhanDuoi(cv, nhom.map { it.nhom }, k, 28f)
    })

    /** Tuổi việc đang mở; chạm dòng → gọi [mo] với mã việc. */
    fun tuoiMo(c: Context, ds: List<TuoiMoTk>, mo: (String) -> Unit): BieuDo {
        // lateinit lets the tap lambda read bd's dp and size; bd is assigned before any tap can
        // arrive.
        lateinit var bd: BieuDo
        // Height is 28 per row plus 6 for the top and bottom insets, with a floor of 40. For
        // example, 3 rows give 90.
        bd = BieuDo(c, (ds.size * 28f + 6).toInt().coerceAtLeast(40), { cv ->
            val b = this
            val k = KhungVe(b.dp(74f), b.dp(2f), b.width - b.dp(74f) - b.dp(54f), b.height - b.dp(4f))
            val ds0 = QuyTacThongKe.cotNgang(ds.map { it.tuoiNgay }, k, b.dp(22f), b.dp(6f))
            ds0.forEachIndexed { i, cot ->
                val a = ds[i]
                b.oChuNhat(cv, HinhCN(k.trai, cot.tren, k.phai, cot.duoi), b.mau(R.color.surface2), b.dp(3f))
                b.oChuNhat(cv, cot, b.mau(if (a.quaHan) R.color.tre else R.color.nhan), b.dp(3f))
                b.chuSo.color = b.mau(if (a.quaHan) R.color.tre else R.color.ink)
                b.chuSo.textAlign = Paint.Align.RIGHT
                val tam = (cot.tren + cot.duoi) / 2 + b.chuSo.textSize / 3
                // Codes are cut to 10 characters to fit the 74dp left margin.
                cv.drawText(a.ma.take(10), k.trai - b.dp(6f), tam, b.chuSo)
                b.chuSo.textAlign = Paint.Align.LEFT
                b.chuSo.color = b.mau(R.color.muted)
                cv.drawText("${a.tuoiNgay} ngày", k.phai + b.dp(6f), tam, b.chuSo)
            }
        }, { _, y ->
            val vt = (y - bd.dp(2f)) / bd.dp(22f + 6f) // chiều cao dòng cột + khoảng cách
            // Row index is (y − 2dp top inset) / 28dp row pitch, the 22dp bar plus 6dp gap used by
            // cotNgang above. For example, y = 2dp + 60dp gives 2.14, so row 2. getOrNull ignores taps below
            // the last row.
            ds.getOrNull(vt.toInt())?.let { mo(it.ma) }
        })
        return bd.apply {
            // Only the first five rows are read aloud.
            contentDescription = ds.take(5).joinToString("; ") {
                "${it.ma} mở ${it.tuoiNgay} ngày" + if (it.quaHan) ", quá hạn" else ""
            }
        }
    }

    /** Ma trận Eisenhower — ô số to (có màu khi > 0); chạm ô → [bam] với chỉ số ô. */
    fun eisenhower(c: Context, tk: ThongKe, bam: (Int) -> Unit): BieuDo {
        // Colours pair with O_EISENHOWER by index, so both lists must keep the same order.
        val mauO = listOf(R.color.tre, R.color.nhan, R.color.dang, R.color.cho)
        lateinit var bd: BieuDo
        bd = BieuDo(c, 200, { cv ->
            val b = this
            val k = KhungVe(b.dp(18f), b.dp(4f), b.width - b.dp(22f), b.height - b.dp(8f))
            val os = QuyTacThongKe.oEisenhower(k, b.dp(6f))
            QuyTacThongKe.O_EISENHOWER.forEachIndexed { i, (key, nhan, sub) ->
                val o = os[i]
                var mauNen = b.mau(mauO[i])
                b.oChuNhat(cv, o, Ve.mo(mauNen, 34), b.dp(8f))
                val so = tk.eisenhower[key]?.size ?: 0
                b.chuSo.textAlign = Paint.Align.LEFT
                b.chuSo.color = if (so > 0) mauNen else b.mau(R.color.muted)
                // Shared paints keep their size, typeface and colour between draws, so each change
                // is put back afterward.
                val s2 = b.chuSo.textSize
                b.chuSo.textSize = b.dp(26f)
                cv.drawText("$so", o.trai + b.dp(10f), o.tren + b.dp(32f), b.chuSo)
                b.chuSo.textSize = s2
                b.chuNhan.textAlign = Paint.Align.LEFT
                b.chuNhan.color = b.mau(R.color.ink)
                val n0 = b.chuNhan.textSize
                b.chuNhan.textSize = b.dp(13.5f)
                b.chuNhan.typeface = Ve.phong(b.context, Ve.Phong.NHAN)
                cv.drawText(nhan, o.trai + b.dp(10f), o.tren + b.dp(52f), b.chuNhan)
                b.chuNhan.textSize = n0
                b.chuNhan.typeface = Ve.phong(b.context, Ve.Phong.THAN)
                b.chuNhan.color = b.mau(R.color.muted)
                cv.drawText(sub, o.trai + b.dp(10f), o.tren + b.dp(68f), b.chuNhan)
            }
            // nhãn trục dọc (quan trọng), vẽ xoay đứng
            cv.save()
            cv.rotate(-90f, b.dp(9f), b.height / 2f)
            b.chuNhan.textAlign = Paint.Align.CENTER
            b.chuNhan.color = b.mau(R.color.faint)
            cv.drawText("quan trọng ↑", b.dp(9f), b.height / 2f + b.dp(4f), b.chuNhan)
            cv.restore()
        }, { x, y ->
            val k = KhungVe(bd.dp(18f), bd.dp(4f), bd.width - bd.dp(22f), bd.height - bd.dp(8f))
            // oTai gives a negative value when no cell is hit; takeIf drops it so bam only gets a
            // valid index.
            QuyTacThongKe.oTai(x, y, QuyTacThongKe.oEisenhower(k, bd.dp(6f)))
                .takeIf { it >= 0 }?.let(bam)
        })
        return bd.apply {
            contentDescription = QuyTacThongKe.O_EISENHOWER.joinToString(". ") { (key, nhan, _) ->
                "$nhan: ${tk.eisenhower[key]?.size ?: 0} việc"
            } + ". Chạm ô để xem danh sách"
        }
    }

    /**
     * Lịch nhiệt — lưới ô theo tuần ([QuyTacThongKe.luoiNhiet]). Độ đậm theo số việc
     * xong trong ngày, ngày có hạn được viền, ngày tương lai tô mờ.
     */
    fun lichNhiet(c: Context, tk: ThongKe): BieuDo? {
        // Unparsable dates give no chart at all.
        val d1 = TgVN.ngay(tk.tu) ?: return null
        val d2 = TgVN.ngay(tk.den) ?: return null
        val luoi = QuyTacThongKe.luoiNhiet(d1, d2)
        val soCot = QuyTacThongKe.soCotNhiet(luoi)
        val trucNgay = tk.lichNhiet.associateBy { it.ngay }
        val dinh = tk.lichNhiet.maxOfOrNull { it.xong } ?: 0
        val homNay = TgVN.homNay()
        return BieuDo(c, 120, { cv ->
            val b = this
            val k = KhungVe(b.dp(16f), b.dp(14f), b.width - b.dp(20f), b.height - b.dp(18f))
            // cạnh ô tính từ khung và số cột tuần
            val khe = b.dp(1.5f)
            val canh = QuyTacThongKe.canhONhiet(soCot, k.rong, k.cao, khe)
            val mau = b.mau(R.color.xong)
            // A month is labelled only if its first-week cells (day ≤ 7) fall in the grid, so a
            // range starting mid-month leaves that month unlabelled.
            var daTenThang = -1
            b.chuNhan.textAlign = Paint.Align.LEFT
            b.chuNhan.color = b.mau(R.color.muted)
            val cNhan0 = b.chuNhan.textSize
            b.chuNhan.textSize = b.dp(9.5f)
            // Nhãn tháng ghi một lần, ở ô của tuần đầu tháng (ngày ≤ 7), phía trên lưới.
            for (nhiet in luoi) {
                val o = QuyTacThongKe.hinhONhiet(nhiet, k, canh, khe)
                if (nhiet.ngay.monthValue != daTenThang &&
                    nhiet.ngay.dayOfMonth <= 7) {
                    daTenThang = nhiet.ngay.monthValue
                    cv.drawText("T${nhiet.ngay.monthValue}", o.trai, k.tren - b.dp(3f), b.chuNhan)
                }
                val ngay = trucNgay[nhiet.ngay]
                val muc = QuyTacThongKe.mucNhiet(ngay?.xong ?: 0, dinh)
                // Future days are faded whatever their data.
                val tuongLai = nhiet.ngay.isAfter(homNay)
                b.oChuNhat(cv, o,
                    if (tuongLai) Ve.mo(b.mau(R.color.surface2), 128)
                    else if (muc == 0) b.mau(R.color.surface2)
                    else Ve.mo(mau, listOf(0, 85, 136, 187, 255)[muc]),
                    b.dp(1.5f))
                // Viền mảnh (không tô) cho ngày có hạn; bỏ khi ô nhỏ hơn 4dp.
                if ((ngay?.han ?: 0) > 0 && canh >= b.dp(4f)) {
                    // Stroke only, so the heat fill drawn just before stays visible.
                    b.but.style = Paint.Style.STROKE
                    b.but.strokeWidth = b.dp(1f)
                    b.but.color = b.mau(R.color.nhan)
                    b.hcn.set(o.trai, o.tren, o.phai, o.duoi)
                    cv.drawRoundRect(b.hcn, b.dp(1.5f), b.dp(1.5f), b.but)
                }
            }
            b.chuNhan.textSize = cNhan0
            // Nhãn TRỤC DỌC: T2 T4 T6
            b.chuNhan.textAlign = Paint.Align.LEFT
            // Only rows 0, 2 and 4 get labels. y sits at 80% of the cell height, so with canh = 10
            // and khe = 1.5, row 2 is at tren + 31.
            listOf(0 to "T2", 2 to "T4", 4 to "T6").forEach { (hang, ten) ->
                val y = k.tren + hang * (canh + khe) + canh * 0.8f
                b.chuNhan.textSize = b.dp(9f)
                cv.drawText(ten, 0f, y, b.chuNhan)
            }
            b.chuNhan.textSize = cNhan0
        }).apply {
            contentDescription = "Lịch nhiệt ${tk.nhan}: ngày nhiều việc xong nhất $dinh việc"
        }
    }
}
