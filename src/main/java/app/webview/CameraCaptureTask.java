/*
 * Deferred camera-capture actions chosen by kind: kind 0 prepares a fresh photo file in the cache
 * camera folder and launches the capture intent, and any other kind deletes the given file. Kind 0
 * stores pendingFile and pendingUri on the helper, which the capture result handler later reads,
 * revokes and clears.
 */
package app.webview;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CameraCaptureTask implements Function0 {
    public final int kind;
    public final Object target;

    public CameraCaptureTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                FileChooserHelper fileChooserHelper = (FileChooserHelper) this.target;
                File file = new File(fileChooserHelper.activity.getCacheDir(), "camera");
                file.mkdirs();
                // Photos older than a day are removed before a new one is taken.
                long cutoff = System.currentTimeMillis() - 86400000;
                // listFiles returns null when the folder is missing or unreadable, for instance if
                // mkdirs failed, and pruning is then skipped.
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    ArrayList stale = new ArrayList();
                    for (File old : listFiles) {
                        if (old.lastModified() < cutoff) {
                            stale.add(old);
                        }
                    }
                    Iterator it = stale.iterator();
                    while (it.hasNext()) {
                        ((File) it.next()).delete();
                    }
                }
                File photo;
                try {
                    photo = File.createTempFile("photo-", ".jpg", file);
                } catch (IOException e) {
                    // sneakyThrow always throws, so the IOException propagates unchecked; the
                    // throw keyword lets the compiler see that this path ends, so photo is
                    // definitely assigned below.
                    throw sneakyThrow(e);
                }
                fileChooserHelper.pendingFile = photo;
                Uri uri = FileProvider.getUriForFile(fileChooserHelper.activity, fileChooserHelper.filesAuthority, photo);
                fileChooserHelper.pendingUri = uri;
                // Flag 3 grants read and write on the output Uri, and the ClipData carries the
                // same Uri so the grant reaches the camera activity.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("", uri));
                fileChooserHelper.cameraLauncher.launch(intent);
                return Unit.INSTANCE;
            default:
                ((File) this.target).delete();
                return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
