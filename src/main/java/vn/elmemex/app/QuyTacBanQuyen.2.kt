package vn.elmemex.app

import org.json.JSONArray
import org.json.JSONObject

/** Số nguyên đúng kiểu (Int/Long) ở khóa [k]; thiếu, null hoặc kiểu khác → null. */
fun JSONObject.soNguyenChat(k: String): Long? {
    if (!has(k) || isNull(k)) return null
    return when (val o = opt(k)) {
        is Int -> o.toLong()
        is Long -> o
        else -> null
    }
}

/**
 * An index out of range or a JSON null also gives null, because neither is an Int or a Long.
 */
fun JSONArray.soNguyenChat(i: Int): Long? =
    when (val o = opt(i)) {
        is Int -> o.toLong()
        is Long -> o
        else -> null
    }
