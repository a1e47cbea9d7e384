/*
 * Holds XuLyDen items grouped into lists under Int keys, plus a separate ungrouped list.
 */
package vn.elmemex.app

data class GhepXuLyDen(val theoVb: Map<Int, List<XuLyDen>>, val le: List<XuLyDen>)
