// Nhà cung cấp lịch giả thay CalendarContract trong Robolectric: Calendars, Events, Reminders, Colors trong SQLite bộ nhớ.
package vn.elmemex.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Colors
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

/**
 * NHÀ CUNG CẤP LỊCH GIẢ — đứng thay nhà cung cấp lịch của máy (CalendarContract), mà Robolectric
 * không có. Dùng: `Robolectric.buildContentProvider(LichGia::class.java).create(CalendarContract.AUTHORITY)`.
 *
 * Làm: một lịch Google ("Thư ký", tài khoản [TAI_KHOAN], quyền chủ sở hữu) với bảng màu sự
 * kiện "1".."11"; truy vấn/thêm/sửa/xoá trên calendars, events, reminders (và đọc colors) đúng
 * như LichGoogle dùng, lọc bằng chính câu chọn của app, trong một SQLite bộ nhớ.
 * Không làm: đồng bộ với Google, Instances, Attendees, quyền của bên gọi, cờ sync adapter.
 */
class LichGia : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.ACCOUNT_NAME} TEXT, " +
            "${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.CALENDAR_COLOR} INTEGER, ${Calendars.IS_PRIMARY} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, " +
            "${Calendars.OWNER_ACCOUNT} TEXT, ${Calendars.VISIBLE} INTEGER DEFAULT 1, ${Calendars.SYNC_EVENTS} INTEGER DEFAULT 1)")
        db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, " +
            "${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, ${Events.DURATION} TEXT, ${Events.ALL_DAY} INTEGER DEFAULT 0, ${Events.EVENT_TIMEZONE} TEXT, " +
            "${Events.RRULE} TEXT, ${Events.AVAILABILITY} INTEGER, ${Events.HAS_ALARM} INTEGER DEFAULT 0, ${Events.EVENT_COLOR_KEY} TEXT, " +
            "${Events.DELETED} INTEGER DEFAULT 0, ${Events.ORIGINAL_ID} INTEGER, ${Events.DIRTY} INTEGER DEFAULT 1)")
        db.execSQL("CREATE TABLE reminders(_id INTEGER PRIMARY KEY, ${Reminders.EVENT_ID} INTEGER, ${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)")
        db.execSQL("CREATE TABLE colors(_id INTEGER PRIMARY KEY, ${Colors.ACCOUNT_NAME} TEXT, ${Colors.ACCOUNT_TYPE} TEXT, ${Colors.COLOR_TYPE} INTEGER, " +
            "${Colors.COLOR_KEY} TEXT, ${Colors.COLOR} INTEGER)")
        db.insert("calendars", null, ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, "Thư ký"); put(Calendars.ACCOUNT_NAME, TAI_KHOAN); put(Calendars.ACCOUNT_TYPE, "com.google")
            put(Calendars.CALENDAR_COLOR, 0xFF1565C0.toInt()); put(Calendars.IS_PRIMARY, 1); put(Calendars.OWNER_ACCOUNT, TAI_KHOAN)
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
        })
        for (i in 1..11) db.insert("colors", null, ContentValues().apply {
            put(Colors.ACCOUNT_NAME, TAI_KHOAN); put(Colors.ACCOUNT_TYPE, "com.google"); put(Colors.COLOR_TYPE, Colors.TYPE_EVENT)
            put(Colors.COLOR_KEY, "$i"); put(Colors.COLOR, 0xFF000000.toInt() or (i * 0x151515))
        })
        return true
    }

    /** (bảng, câu chọn, tham số) của một uri; uri có id thì thêm điều kiện _id. */
    private fun chon(uri: Uri, sel: String?, args: Array<String>?): Triple<String, String?, Array<String>?> {
        val bang = uri.pathSegments.firstOrNull()?.lowercase()?.takeIf { it in BANG } ?: throw IllegalArgumentException("Lịch giả không có $uri")
        val id = uri.pathSegments.getOrNull(1) ?: return Triple(bang, sel, args)
        return Triple(bang, listOfNotNull("_id=?", sel?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND "), arrayOf(id) + (args ?: emptyArray()))
    }

    override fun query(uri: Uri, cot: Array<String>?, sel: String?, args: Array<String>?, sapXep: String?): Cursor {
        val (bang, s, a) = chon(uri, sel, args)
        return db.query(bang, cot, s, a, null, null, sapXep)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val (bang) = chon(uri, null, null)
        val id = db.insert(bang, null, values ?: ContentValues())
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?): Int {
        val (bang, s, a) = chon(uri, sel, args)
        return db.update(bang, values ?: ContentValues(), s, a)
    }

    override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int {
        val (bang, s, a) = chon(uri, sel, args)
        if (bang == "events") db.query(bang, arrayOf("_id"), s, a, null, null, null).use { c ->
            while (c.moveToNext()) db.delete("reminders", "${Reminders.EVENT_ID}=?", arrayOf(c.getLong(0).toString()))
        }
        return db.delete(bang, s, a)
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        const val TAI_KHOAN = "thu.ky@example.com"
        private val BANG = setOf("calendars", "events", "reminders", "colors")
    }
}
