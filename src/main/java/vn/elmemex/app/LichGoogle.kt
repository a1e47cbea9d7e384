/*
 * Reads and writes the device calendar provider for Google-account calendars where the user has at
 * least contributor access. Callers check `coQuyen` first, pick a calendar from `dsLich` or
 * `lich`, and fetch its allowed event color keys with `maMau`. `tao` and `sua` then build event
 * values through `giaTri` and replace reminders through `ghiNhac`. `docSuKien` finds the app's own
 * events by searching descriptions for the `#TKAW:` marker. The object keeps no mutable state;
 * every call queries the provider again.
 */
package vn.elmemex.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat

/** Thao tác lịch máy (CalendarContract) — chỉ lịch Google có quyền GHI. */
object LichGoogle {

    /**
     * One calendar row from `dsLich`; `ten` falls back to the account name when the display name
     * is blank, and `chinh` is true only when `IS_PRIMARY` is non-null and equals 1.
     */
    data class Lich(
        val id: Long,
        val ten: String,
        val taiKhoan: String,      // email tài khoản Google
        val loaiTaiKhoan: String,  // "com.google"
        val mau: Int,
        val chinh: Boolean,
    )

    private val QUYEN = arrayOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
    )

    /**
     * Returns a copy so callers cannot change the shared `QUYEN` array.
     */
    val DS_QUYEN: Array<String> get() = QUYEN.copyOf()

    /**
     * Both read and write permission must be granted; if either is missing, the result is false.
     */
    fun coQuyen(c: Context): Boolean =
        QUYEN.all { ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED }

    fun dsLich(c: Context): List<Lich> {
        // Without permission it returns an empty list instead of running the query.
        if (!coQuyen(c)) return emptyList()
        val ds = mutableListOf<Lich>()
        val cols = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        )
        try {
            // The selection keeps rows whose account type is "com.google" and whose access level
            // is at least contributor, so read-only calendars are left out.
            c.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI, cols,
                "${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND " +
                    "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=?",
                arrayOf("com.google", CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                null,
            )?.use { cur ->
                while (cur.moveToNext()) {
                    // Column indexes 0 to 5 follow the order of `cols`.
                    ds.add(Lich(
                        id = cur.getLong(0),
                        ten = cur.getString(1).orEmpty().ifBlank { cur.getString(2).orEmpty() },
                        taiKhoan = cur.getString(2).orEmpty(),
                        loaiTaiKhoan = cur.getString(3).orEmpty(),
                        mau = cur.getInt(4),
                        chinh = !cur.isNull(5) && cur.getInt(5) == 1,
                    ))
                }
            }
        } catch (e: Exception) {
            // On failure the error is logged and any rows already read are still returned.
            NhatKy.w("lich", "đọc danh sách lịch lỗi", e)
        }
        // Primary calendars come first because false (`!chinh`) sorts before true; ties are
        // ordered by name.
        return ds.sortedWith(compareBy({ !it.chinh }, { it.ten }))
    }

    /**
     * Runs the full calendar query each time; gives null when the id is absent or permission is
     * missing.
     */
    fun lich(c: Context, id: Long): Lich? = dsLich(c).firstOrNull { it.id == id }

    /** Bảng màu (color_index) lịch Google cho phép → dùng để map màu ứng dụng sang màu lịch. */
    fun maMau(c: Context, l: Lich): Set<String> {
        val ds = mutableSetOf<String>()
        try {
            // Asks for event-type color keys of this calendar's account; if the query fails, the
            // set stays empty and `giaTri` then clears the color.
            c.contentResolver.query(
                CalendarContract.Colors.CONTENT_URI,
                arrayOf(CalendarContract.Colors.COLOR_KEY),
                "${CalendarContract.Colors.ACCOUNT_NAME}=? AND " +
                    "${CalendarContract.Colors.ACCOUNT_TYPE}=? AND " +
                    "${CalendarContract.Colors.COLOR_TYPE}=?",
                arrayOf(l.taiKhoan, l.loaiTaiKhoan,
                    CalendarContract.Colors.TYPE_EVENT.toString()),
                null,
            )?.use { cur -> while (cur.moveToNext()) cur.getString(0)?.let { ds.add(it) } }
        } catch (e: Exception) {
            NhatKy.d("lich", "đọc bảng màu lỗi: ${e.message}")
        }
        return ds
    }

    /** Các sự kiện ứng dụng đã tạo trên lịch (dò bằng #TKAW: trong mô tả). */
    fun docSuKien(c: Context, idLich: Long): List<SuKienTrenMay> {
        val ds = mutableListOf<SuKienTrenMay>()
        val cols = arrayOf(
            CalendarContract.Events._ID, CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY, CalendarContract.Events.TITLE,
            CalendarContract.Events.RRULE,
        )
        // There is no try here, so provider exceptions reach the caller. `ORIGINAL_ID IS NULL`
        // skips exception instances of recurring events, and `DELETED=0` skips rows pending
        // deletion.
        c.contentResolver.query(
            CalendarContract.Events.CONTENT_URI, cols,
            "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events.DELETED}=0 AND " +
                "${CalendarContract.Events.DESCRIPTION} LIKE ? AND " +
                "${CalendarContract.Events.ORIGINAL_ID} IS NULL",
            arrayOf(idLich.toString(), "%#TKAW:%"),
            null,
        )?.use { cur ->
            while (cur.moveToNext()) {
                // Rows whose description yields no key are dropped.
                val khoa = DoiChieuLich.khoaTrongMoTa(cur.getString(1)) ?: continue
                // End time is null when the row has no `DTEND`, as with recurring events stored
                // with `DURATION`; a blank `RRULE` becomes null.
                ds.add(SuKienTrenMay(
                    cur.getLong(0), khoa, cur.getLong(2),
                    if (cur.isNull(3)) null else cur.getLong(3),
                    cur.getInt(4) == 1, cur.getString(5).orEmpty(),
                    cur.getString(6)?.takeIf { it.isNotBlank() },
                ))
            }
        }
        return ds
    }

    private fun giaTri(idLich: Long, sk: SuKienLich, mauCo: Set<String>): ContentValues =
        ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, idLich)
            put(CalendarContract.Events.TITLE, sk.tieuDe)
            put(CalendarContract.Events.DESCRIPTION, sk.moTa)
            put(CalendarContract.Events.DTSTART, sk.batDauMs)
            put(CalendarContract.Events.ALL_DAY, if (sk.caNgay) 1 else 0)
            // All-day events are stored in UTC; timed events use a fixed zone.
            put(CalendarContract.Events.EVENT_TIMEZONE,
                if (sk.caNgay) "UTC" else "Asia/Ho_Chi_Minh")
            val quyTac = sk.rrule
            if (quyTac != null) {
                put(CalendarContract.Events.RRULE, quyTac)
                // Recurring events use `DURATION` instead of `DTEND`.
                putNull(CalendarContract.Events.DTEND)
                // thời lượng mỗi lượt lấy từ khoảng đầu-cuối
                val phut = ((sk.ketThucMs - sk.batDauMs) / 60_000L).coerceAtLeast(1)
                put(CalendarContract.Events.DURATION,
                    if (sk.caNgay) "P${(phut / 1440).coerceAtLeast(1)}D" else "PT${phut}M")
            } else {
                // The explicit nulls let an update from recurring to single clear the old rule and
                // duration.
                putNull(CalendarContract.Events.RRULE)
                putNull(CalendarContract.Events.DURATION)
                put(CalendarContract.Events.DTEND, sk.ketThucMs)
            }
            put(CalendarContract.Events.AVAILABILITY,
                if (sk.ban) CalendarContract.Events.AVAILABILITY_BUSY
                else CalendarContract.Events.AVAILABILITY_FREE)
            put(CalendarContract.Events.HAS_ALARM, if (sk.nhac.isNotEmpty()) 1 else 0)
            // màu chỉ gán khi lịch đó hỗ trợ
            val mau = sk.mau
            // The color key is set only if the calendar allows it; otherwise it is set to null,
            // which also clears a previous color on update.
            if (mau != null && mau in mauCo) put(CalendarContract.Events.EVENT_COLOR_KEY, mau)
            else putNull(CalendarContract.Events.EVENT_COLOR_KEY)
        }

    private fun ghiNhac(c: Context, id: Long, ds: List<NhacLich>) {
        // Existing reminders are deleted first, so repeated calls replace them rather than add
        // duplicates.
        c.contentResolver.delete(CalendarContract.Reminders.CONTENT_URI,
            "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(id.toString()))
        // The method is email when `cach` is exactly "email"; any other value becomes an alert.
        for (n in ds.take(DoiChieuLich.TOI_DA_NHAC)) {  // tối đa 5 lời nhắc/sự kiện
            c.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, id)
                put(CalendarContract.Reminders.MINUTES, n.phut)
                put(CalendarContract.Reminders.METHOD,
                    if (n.cach == "email") CalendarContract.Reminders.METHOD_EMAIL
                    else CalendarContract.Reminders.METHOD_ALERT)
            })
        }
    }

    /** Tạo sự kiện; trả về id sự kiện, null nếu lỗi. */
    fun tao(c: Context, idLich: Long, sk: SuKienLich, mauCo: Set<String>): Long? {
        // If insert returns no URI, the method returns null; otherwise the new id is parsed from
        // the URI.
        val uri = c.contentResolver.insert(
            CalendarContract.Events.CONTENT_URI, giaTri(idLich, sk, mauCo)) ?: return null
        val id = ContentUris.parseId(uri)
        // A new event has no reminders, so the call is skipped for an empty list.
        if (sk.nhac.isNotEmpty()) ghiNhac(c, id, sk.nhac)
        return id
    }

    fun sua(c: Context, idLich: Long, id: Long, sk: SuKienLich, mauCo: Set<String>): Boolean {
        // `CALENDAR_ID` is removed so the update never moves the event to another calendar.
        val values = giaTri(idLich, sk, mauCo).apply { remove(CalendarContract.Events.CALENDAR_ID) }
        val u = c.contentResolver.update(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null)
        // Reminders are rewritten even when `sk.nhac` is empty, which removes all existing ones.
        if (u > 0) ghiNhac(c, id, sk.nhac)
        return u > 0
    }

    /**
     * Returns true if at least one row was deleted.
     */
    fun xoa(c: Context, id: Long): Boolean =
        c.contentResolver.delete(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null) > 0
}
