/*
 * Declares the three fixed CachDuyet values; no behavior is attached to them.
 */
package vn.elmemex.app

enum class CachDuyet { TRONG_APP, CHUA_DANG_NHAP, KHAC_MAY_CHU }
