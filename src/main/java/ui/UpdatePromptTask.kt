/*
 * Shows one of the two update prompts on the UI thread, chosen by kind: 1 offers a newer release
 * (argument: the preferences DismissUpdateListener records into), 2 offers to install the
 * downloaded and verified APK (argument: the file) through DirectUpdateFileProvider. Either
 * dialog is kept in controller.dialog; nothing is shown once the controller is stopped or the
 * activity is going away.
 */
package ui

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.FileProvider
import app.webview.ChooserDialogCancelListener
import app.webview.ChooserDialogClickListener
import app.webview.DismissUpdateListener
import app.webview.UpdateController
import app.webview.UpdateInfo
import java.io.File

class UpdatePromptTask(
    val controller: UpdateController,
    val argument: Any,
    val update: UpdateInfo,
    val kind: Int,
) : Runnable {
    override fun run() {
        val activity = controller.activity
        if (controller.stopped || activity.isFinishing || activity.isDestroyed) return
        if (kind == 1) {
            controller.dialog = AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("Version ${update.version} is available.")
                .setPositiveButton("Update", ChooserDialogClickListener(controller, update, 1))
                .setNegativeButton("Later", DismissUpdateListener(controller, argument as SharedPreferences, update))
                .setOnCancelListener(ChooserDialogCancelListener(1, controller))
                .show()
            return
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", argument as File)
        controller.dialog = AlertDialog.Builder(activity)
            .setTitle("Update ready")
            .setMessage("Version ${update.version} has been downloaded.")
            .setPositiveButton("Install") { _, _ ->
                controller.dialog = null
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> controller.dialog = null }
            .setOnCancelListener(ChooserDialogCancelListener(1, controller))
            .show()
    }
}
