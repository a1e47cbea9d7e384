package vn.elmemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Các luồng quan sát trạng thái ghi và tín hiệu làm mới. */
fun HopActivity.collectOnCreate(scope: CoroutineScope) {
    scope.launch {
        // Redraws only while cheDo is "dang_hop"; nothing happens if veDangHop is null.
        DichVuGhiHop.trangThai.collect { if (cheDo == "dang_hop") veDangHop?.invoke() }
    }
    // Tín hiệu → tải lại danh sách khi đang ở màn danh sách.
    scope.launch {
        TinHieu.luong.collect { if (cheDo == "ds") veDanhSach() }
    }
}
