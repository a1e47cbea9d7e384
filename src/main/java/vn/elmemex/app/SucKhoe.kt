/*
 * Declares a three-value status enum whose constants are OK, CANH and LOI.
 */
package vn.elmemex.app

enum class SucKhoe { OK, CANH, LOI }
