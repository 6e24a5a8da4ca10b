/*
 * Click handler for the update dialog that drops the controller's dialog reference and records the
 * offered version in shared preferences under "dismissed_version".
 */
package app.webview;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DismissUpdateListener implements android.content.DialogInterface.OnClickListener {
    public final UpdateController controller;
    public final SharedPreferences prefs;
    public final UpdateInfo info;

    public DismissUpdateListener(UpdateController updateController, SharedPreferences sharedPreferences, UpdateInfo updateInfo) {
        this.controller = updateController;
        this.prefs = sharedPreferences;
        this.info = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.controller.dialog = null;
        // apply() writes asynchronously; a later dismissal overwrites the stored version.
        this.prefs.edit().putString("dismissed_version", this.info.version).apply();
    }
}
