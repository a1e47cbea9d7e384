/*
 * Immutable value record of three nullable Doubles, so any of them may be null.
 */
package vn.elmemex.app

data class TyLeTk(val dungHan: Double?, val ppc: Double?, val chuyenTuan: Double?)
