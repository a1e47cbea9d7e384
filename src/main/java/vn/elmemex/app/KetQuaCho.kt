package vn.elmemex.app

/** Kết quả một lần hỏi "/cho" của kênh: mốc, các tin, máy chủ đang bận, và số ms nên chờ lại. */
data class KetQuaCho(val moc: Long, val tin: List<TinKenh>, val ban: Boolean, val choLai: Long)
