package vn.elmemex.app

/** Việc đang làm, kèm [tienDo] và [viecCon]. */
data class TkDangLam(val ma: String, val ten: String, val tienDo: Int?, val viecCon: String)
