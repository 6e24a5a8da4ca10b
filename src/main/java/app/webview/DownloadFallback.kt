/*
 * Shown when the update APK could not be fetched: says the download failed and offers
 * to open the release URL outside the app, where the user can fetch it.
 */
package app.webview

import android.app.AlertDialog
import io.nordera.app.MainActivity
import io.nordera.app.R

class DownloadFallback(val activity: MainActivity) {
    fun show(url: String) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.download_failed)
            .setPositiveButton(R.string.download) { _, _ -> activity.openExternal(url) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
