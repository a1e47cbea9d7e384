package vn.elmemex.app

import java.io.File

/** Tệp có bắt đầu bằng "%PDF" không; đọc lỗi thì coi là không. */
fun batDauBangPdf(f: File): Boolean = try {
    // If read returns fewer than 4 bytes the check is false. ISO-8859-1 maps each byte to
    // exactly one char, so the comparison is byte for byte.
    f.inputStream().use { val b = ByteArray(4); it.read(b) == 4 && String(b, Charsets.ISO_8859_1) == "%PDF" }
} catch (_: Exception) { false }
