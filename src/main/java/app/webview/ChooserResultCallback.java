/*
 * Receives activity results for the file chooser and turns each into a Uri array, or null, passed
 * to the owning helper's deliverResult. Kind 0 handles a document-picker result and keeps only
 * readable URIs from other providers. Any other kind handles a camera capture, using the pending
 * file and Uri set up before launch.
 */
package app.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.webkit.WebChromeClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ChooserResultCallback implements ActivityResultCallback {
    public final int kind;
    public final FileChooserHelper owner;

    public ChooserResultCallback(FileChooserHelper helper, int kind) {
        this.kind = kind;
        this.owner = helper;
    }

    @Override
    public final void onActivityResult(Object obj) {
        Uri[] parsed;
        switch (this.kind) {
            default:
                ActivityResult result = (ActivityResult) obj;
                FileChooserHelper helper = this.owner;
                Uri uri = helper.pendingUri;
                if (uri != null) {
                    // Flag 3 revokes both the read and write grants on the capture Uri; this runs
                    // before the result is examined, so it happens on every outcome.
                    helper.activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                boolean captured = false;
                // The photo counts only when the result code is -1 (Activity.RESULT_OK) and the
                // file is non-empty; e.g. OK with a 0-byte file is treated as a cancel and the
                // file is deleted.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    File file = helper.pendingFile;
                    if ((file == null ? 0 : file.length()) > 0) {
                        captured = true;
                    }
                }
                if (!captured) {
                    File file = helper.pendingFile;
                    if (file != null) {
                        file.delete();
                    }
                }
                // Pending state is cleared before delivery; uri was read earlier, so it still
                // supplies the single-item result.
                helper.pendingFile = null;
                helper.pendingUri = null;
                Uri photo = captured && uri != null ? uri : null;
                helper.deliverResult(photo != null ? new Uri[]{photo} : null);
                return;
            case 0:
                ActivityResult chooserResult = (ActivityResult) obj;
                parsed = pickedUris(chooserResult.getResultCode(), chooserResult.getData());
                if (parsed == null) {
                    // A null parse becomes an empty array, so the loop runs zero times and null is
                    // delivered.
                    parsed = new Uri[0];
                }
                ArrayList accepted = new ArrayList();
                for (Uri candidate : parsed) {
                    FileChooserHelper chooser = this.owner;
                    if (Intrinsics.areEqual(candidate.getScheme(), "content")) {
                        String authority = candidate.getAuthority();
                        boolean foreign = false;
                        if (!(authority == null || authority.length() == 0)) {
                            // Content served by this app's own provider, also under a user-prefixed authority, is skipped.
                            if (!Intrinsics.areEqual(authority, chooser.filesAuthority)) {
                                if (authority == null || !authority.endsWith("@" + chooser.filesAuthority)) {
                                    foreign = true;
                                }
                                // Mode 1 is read access and 0 is PERMISSION_GRANTED, so only URIs
                                // this process can already read are kept; non-content schemes and
                                // empty authorities were dropped above.
                                if (foreign && chooser.activity.checkUriPermission(candidate, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                                    accepted.add(candidate);
                                }
                            }
                        }
                    }
                }
                List filtered = CollectionsKt.toList(accepted);
                Uri[] selected = null;
                if (filtered.isEmpty()) {
                    filtered = null;
                }
                if (filtered != null) {
                    // allowMultiple decides between every accepted Uri and only the first; e.g.
                    // three picks with it false deliver just the first.
                    if (this.owner.allowMultiple) {
                        selected = (Uri[]) filtered.toArray(new Uri[0]);
                    } else {
                        if (filtered.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        selected = new Uri[]{(Uri) filtered.get(0)};
                    }
                }
                this.owner.deliverResult(selected);
                return;
        }
    }

    /**
     * The picked URIs of an OK result, or null. WebChromeClient.FileChooserParams.parseResult reads
     * only getData(), so a multiple pick, which the picker returns as ClipData, would lose all but
     * one URI.
     */
    private static Uri[] pickedUris(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        if (clip == null) {
            return data.getData() == null ? null : new Uri[]{data.getData()};
        }
        ArrayList uris = new ArrayList();
        for (int i = 0; i < clip.getItemCount(); i++) {
            if (clip.getItemAt(i).getUri() != null) {
                uris.add(clip.getItemAt(i).getUri());
            }
        }
        return (Uri[]) uris.toArray(new Uri[0]);
    }
}
