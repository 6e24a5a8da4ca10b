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

    public ChooserResultCallback(FileChooserHelper fileChooserHelper, int kind) {
        this.kind = kind;
        this.owner = fileChooserHelper;
    }

    @Override
    public final void onActivityResult(Object obj) {
        Uri[] parsed;
        switch (this.kind) {
            default:
                ActivityResult result = (ActivityResult) obj;
                FileChooserHelper fileChooserHelper = this.owner;
                Uri uri = fileChooserHelper.pendingUri;
                if (uri != null) {
                    // Flag 3 revokes both the read and write grants on the capture Uri; this runs
                    // before the result is examined, so it happens on every outcome.
                    fileChooserHelper.activity.revokeUriPermission(uri, 3);
                }
                FileChooserHelper helper = this.owner;
                boolean captured = false;
                // The photo counts only when the result code is -1 (Activity.RESULT_OK) and the
                // file is non-empty; e.g. OK with a 0-byte file is treated as a cancel and the
                // file is deleted.
                if (result.getResultCode() == -1) {
                    File file = helper.pendingFile;
                    if ((file == null ? 0 : file.length()) > 0) {
                        captured = true;
                    }
                }
                if (!captured) {
                    File file2 = helper.pendingFile;
                    if (file2 != null) {
                        file2.delete();
                    }
                }
                // Pending state is cleared before delivery; uri was read earlier, so it still
                // supplies the single-item result.
                helper.pendingFile = null;
                helper.pendingUri = null;
                Uri uri2 = captured && uri != null ? uri : null;
                helper.deliverResult(uri2 != null ? new Uri[]{uri2} : null);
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
                            String authority2 = candidate.getAuthority();
                            // Content served by this app's own provider, also under a user-prefixed authority, is skipped.
                            if (!Intrinsics.areEqual(authority2, chooser.filesAuthority)) {
                                String authority3 = candidate.getAuthority();
                                if (authority3 == null || !authority3.endsWith("@" + chooser.filesAuthority)) {
                                    foreign = true;
                                }
                                // Mode 1 is read access and 0 is PERMISSION_GRANTED, so only URIs
                                // this process can already read are kept; non-content schemes and
                                // empty authorities were dropped above.
                                if (foreign && chooser.activity.checkUriPermission(candidate, Process.myPid(), Process.myUid(), 1) == 0) {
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
                    // awaitingResult decides between every accepted Uri and only the first; e.g.
                    // three picks with it false deliver just the first.
                    if (this.owner.awaitingResult) {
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
