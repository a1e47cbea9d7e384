/*
 * Holds one command template and builds a JSONObject from its fields with org.json.
 */
package vn.elmemex.app

import org.json.JSONObject

/**
 * A null loai is written as JSON null under loai_ket_qua, so the key is always present in the
 * output.
 */
data class MauLenh(
    val id: String,
    val nhan: String,
    val cau: String,
    val loai: String?,
    val canViec: Boolean,
    val cuaToi: Boolean = false,
    val chiTrenMay: Boolean = false,
) {
    /** cuaToi và chiTrenMay không được ghi vào JSON. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("nhan", nhan)
        .put("cau", cau)
        .put("loai_ket_qua", loai ?: JSONObject.NULL)
        .put("can_viec", canViec)
}
