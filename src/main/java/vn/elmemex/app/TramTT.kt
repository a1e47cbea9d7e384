/*
 * Declares five fixed constants; their ordinals and values() follow declaration order.
 */
package vn.elmemex.app

enum class TramTT { XONG, DANG, CHO, LOI, TAT }
