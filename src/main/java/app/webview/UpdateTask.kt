/*
 * Carries out small jobs chosen by an integer kind, casting the two constructor values to whatever
 * that kind needs, so one Runnable type can be posted to threads and executors. Kinds 0 and 1 form
 * the update download path: kind 0 downloads and verifies, then posts a prompt, or posts kind 1 to
 * the UI thread to show a fallback link. The other kinds forward to callbacks.
 * A wrong pairing of kind and
 * values fails with ClassCastException when run.
 */
package app.webview

import android.app.job.JobParameters
import android.os.Process
import android.os.StrictMode
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import io.nordera.app.MainActivity
import java.io.File
import java.net.URL
import java.util.Objects
import java.util.concurrent.Callable
import javax.net.ssl.HttpsURLConnection
import ui.UpdatePromptTask
import util.isAllowedUpdateUrl
import util.matchesSha256

/** Runs one of several small jobs on [target] and [argument], selected by [kind]. */
class UpdateTask(
    val target: Any,
    val argument: Any,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 blocks on network and file I/O, and Android rejects network calls made on the
            // main thread.
            0 -> downloadUpdate(target as UpdateController, argument as UpdateInfo)
            1 -> {
                val controller = target as UpdateController
                val url = argument as String
                // When posted through runOnUiThread, as downloadUpdate does, these checks run just
                // before showing, so a finishing or destroyed activity or a stopped controller
                // shows no dialog.
                if (!controller.stopped && !controller.activity.isFinishing && !controller.activity.isDestroyed) {
                    DownloadFallback(controller.activity).show(url)
                }
            }
            2 -> MainActivity.dispatchPushToken(target as MainActivity, argument as String)
            3 -> (target as AppWebView).destroyView(argument as WebView)
            4 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
        }
    }

    private fun downloadUpdate(controller: UpdateController, update: UpdateInfo) {
        if (controller.stopped) return

        // Old .apk files in the updates cache directory are removed first, so only the new
        // download remains there.
        val apk = if (update.url.isAllowedUpdateUrl()) {
            val directory = File(controller.activity.cacheDir, "updates")
            directory.mkdirs()
            directory.listFiles()?.forEach { if (it.isFile && it.name.endsWith(".apk")) it.delete() }
            downloadApk(controller, update, File(directory, "app-update-${update.version}.apk"))
        } else {
            null
        }
        if (apk == null) {
            // Without a downloaded file, offer the download link instead.
            controller.activity.runOnUiThread(UpdateTask(controller, update.url, 1))
            return
        }

        val verified = try {
            // Any failure while hashing, errors included, counts as a mismatch.
            apk.inputStream().use { it.matchesSha256(update.sha256) }
        } catch (e: Throwable) {
            false
        }
        if (verified) {
            controller.activity.runOnUiThread(UpdatePromptTask(controller, apk, update, 2))
        } else {
            // A file whose digest does not match update.sha256 is deleted and nothing is shown.
            apk.delete()
        }
    }

    private fun downloadApk(controller: UpdateController, update: UpdateInfo, target: File): File? {
        val connection =
            try {
                URL(update.url).openConnection() as HttpsURLConnection
            } catch (e: Exception) {
                target.delete()
                return null
            }
        try {
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 45_000
            connection.useCaches = false
            // With redirects off, anything but 200 returns null here, before the target file is
            // opened.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return null
            val declared = connection.contentLengthLong
            // 100L * 1024 * 1024 is 104,857,600 bytes; a declared length of -1, meaning unknown,
            // passes this check.
            if (declared > 100L * 1024 * 1024) return null

            var total = 0L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // controller.stopped is polled before each read, so setting it stops the
                        // download and removes the partial file.
                        if (controller.stopped) {
                            target.delete()
                            return null
                        }
                        val count = input.read(buffer)
                        if (count == -1) break
                        total += count
                        // The size cap is also enforced while streaming.
                        if (total > 100L * 1024 * 1024) {
                            target.delete()
                            return null
                        }
                        output.write(buffer, 0, count)
                    }
                }
            }
            // When the server declared a length, the byte count must match it: declared 5,000,000
            // but 4,999,000 received deletes the file.
            if (declared >= 0 && total != declared) {
                target.delete()
                return null
            }
            return target
        } catch (e: Exception) {
            target.delete()
            return null
        } finally {
            // The connection is released on every path, including the early returns.
            connection.disconnect()
        }
    }
}
