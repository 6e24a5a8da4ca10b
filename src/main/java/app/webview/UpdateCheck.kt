/*
 * Checks a release endpoint for a newer Android build and, if one is found and not dismissed,
 * posts an update prompt to the UI thread. run drives the sequence: fetchRelease reads a small
 * JSON body, and parseUpdate validates it and compares versions. The shared preferences record
 * when a fetch succeeded and which version the user dismissed.
 */
package app.webview

import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import ui.UpdatePromptTask
import util.isAllowedUpdateUrl
import util.parseVersion

class UpdateCheck(
    val controller: UpdateController,
    val prefs: SharedPreferences,
    val checkedAtMs: Long,
) : Runnable {
    override fun run() {
        if (controller.stopped) return
        val body = fetchRelease() ?: return
        // The timestamp is saved after any successful fetch, even if the body later fails to parse
        // or holds no newer version.
        prefs.edit().putLong("last_check_ms", checkedAtMs).apply()
        val update = parseUpdate(body) ?: return
        // A version the user dismissed is not offered again, but a different newer version still
        // is.
        if (prefs.getString("dismissed_version", null) == update.version) return
        controller.activity.runOnUiThread(UpdatePromptTask(controller, prefs, update, 1))
    }

    private fun fetchRelease(): String? {
        val connection =
            try {
                URL("https://releases.example/api/desktop/release")
                    .openConnection() as HttpsURLConnection
            } catch (e: Exception) {
                return null
            }
        return try {
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below and yields
            // null.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return null
            // Oversize metadata is rejected before reading.
            if (connection.contentLengthLong > 64 * 1024) return null
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                var total = 0
                while (true) {
                    val n = input.read(buffer)
                    if (n == -1) break
                    total += n
                    // contentLengthLong is -1 when the length is unknown, so this running total
                    // also caps the body at 65,536 bytes.
                    if (total > 64 * 1024) return null
                    out.write(buffer, 0, n)
                }
                out.toByteArray().toString(Charsets.UTF_8)
            }
        } catch (e: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun parseUpdate(body: String): UpdateInfo? {
        val android = try {
            JSONObject(body).optJSONObject("android")
        } catch (e: Exception) {
            return null
        } ?: return null

        // The as? String cast makes a non-string field, such as a number, count as missing.
        val version = (android.opt("version") as? String)?.trim() ?: return null
        val url = (android.opt("url") as? String)?.trim() ?: return null
        val sha256 = (android.opt("sha256") as? String)?.trim() ?: return null
        // Only a well-formed digest and an allowed download URL are accepted.
        if (!UpdateController.sha256Pattern.matches(sha256)) return null
        if (!url.isAllowedUpdateUrl()) return null

        val released = version.parseVersion() ?: return null
        val installed = "1.1.1".parseVersion() ?: return null
        // Compares component by component: for "1.2.0" against 1.1.1 the first parts tie (0
        // becomes null), then 2 versus 1 gives 1, so the release counts as newer.
        val newer = released.first.compareTo(installed.first).takeIf { it != 0 }
            ?: released.second.compareTo(installed.second).takeIf { it != 0 }
            ?: released.third.compareTo(installed.third)
        // An equal or older version yields null, so no prompt is shown.
        if (newer <= 0) return null
        return UpdateInfo(version, url, sha256)
    }
}
