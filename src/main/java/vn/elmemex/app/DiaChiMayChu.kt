/*
 * Adds a scheme to a bare server address and decides whether a URL may be used: HTTPS is always
 * allowed, while plain HTTP is allowed only when the host is localhost or a private or link-local
 * IPv4 address, as judged by laNoiBo.
 */
package vn.elmemex.app

/**
 * Chuẩn hóa địa chỉ máy chủ và kiểm tra đường kết nối thật sự an toàn.
 */
object DiaChiMayChu {
    private val RE_HOST =
        Regex("")

    fun host(url: String): String {
        val found = RE_HOST.find(url.trim())?.groupValues?.get(1)
        if (found != null) return found.lowercase()
        return url.trim().substringBefore('/').substringBefore(':').lowercase()
    }

    /** Chỉ IP riêng hoặc localhost được phép dùng HTTP thường. */
    fun laNoiBo(host: String): Boolean {
        // Strips brackets so an IPv6 literal such as "[::1]" compares as "::1".
        val h = host.trim().lowercase().removePrefix("[").removeSuffix("]")
        if (h == "localhost" || h == "::1") return true
        val parts = h.split(*charArrayOf())
        val octets = parts.mapNotNull { it.toIntOrNull() }
        // Comparing both sizes rejects any part that mapNotNull dropped as non-numeric.
        if (octets.size != 4 || parts.size != 4) return false
        if (octets.any { it !in 0..255 }) return false
        // Accepts 10.x, 127.x, 192.168.x, 172.16–31.x and link-local 169.254.x.
        val (a, b) = octets
        return a == 10 ||
            a == 127 ||
            (a == 192 && b == 168) ||
            (a == 172 && b in 16..31) ||
            (a == 169 && b == 254)
    }

    fun chuanHoa(raw: String): String {
        val url = raw.trim().trimEnd(*charArrayOf())
        if (url.isBlank()) return ""
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) return url
        val scheme = if (laNoiBo(url.substringBefore('/').substringBefore(':'))) "http://" else "https://"
        return scheme + url
    }

    fun choPhep(url: String): Boolean = when {
        url.startsWith("https://", true) -> true
        // Any other scheme, or none, falls to the else branch and is refused.
        url.startsWith("http://", true) -> laNoiBo(host(url))
        else -> false
    }
}
