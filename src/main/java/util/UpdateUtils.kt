/*
 * Checks used by the in-app update: which download URLs are accepted, how a release version
 * string reads, and whether a downloaded file has the published SHA-256 digest.
 */
package util

import java.io.InputStream
import java.net.URI
import java.security.MessageDigest

/** True for an https URL on the release host, the only place update files come from. */
fun String.isAllowedUpdateUrl(): Boolean {
    val uri = try {
        URI(this)
    } catch (e: Exception) {
        return false
    }
    return uri.scheme == "https" && uri.host.equals("releases.example", ignoreCase = true)
}

/** "1.2.0" -> (1, 2, 0); anything but three dot-separated numbers gives null. */
fun String.parseVersion(): Triple<Int, Int, Int>? {
    val parts = Regex("""(\d+)\.(\d+)\.(\d+)""").matchEntire(this)?.groupValues ?: return null
    val major = parts[1].toIntOrNull() ?: return null
    val minor = parts[2].toIntOrNull() ?: return null
    val patch = parts[3].toIntOrNull() ?: return null
    return Triple(major, minor, patch)
}

/** Reads the stream to its end and compares its SHA-256 with [hex] (lowercase hex). */
fun InputStream.matchesSha256(hex: String): Boolean {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(8192)
    while (true) {
        val n = read(buffer)
        if (n == -1) break
        digest.update(buffer, 0, n)
    }
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    return actual == hex
}
