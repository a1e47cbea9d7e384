package vn.elmemex.app

/** Loại lỗi khi lấy gợi ý tuần. */
enum class LoiGoiYTuan { CHUA_CO, MAY_CHU_CU, KHAC }
