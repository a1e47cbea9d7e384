package vn.elmemex.app

/** Kế hoạch đồng bộ lịch: các việc phải làm trên máy và ánh xạ khoá → ghi nhận mới. */
data class KeHoachLich(val viec: List<ViecLich>, val anhXa: Map<String, GhiNhanLich>)
