/*
 * Holds one row with a nullable id and a non-null ten; as a data class it compares and copies by
 * value.
 */
package vn.elmemex.app

data class DongDuyet(val id: String?, val ten: String)
