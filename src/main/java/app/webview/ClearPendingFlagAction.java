/*
 * Publishes an item inserted with the pending flag by setting is_pending to 0, then passes
 * name to the store's notifyFinished. It is meant to run as a Function0, so a failure
 * surfaces as an exception.
 */
package app.webview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import app.storage.DownloadStore;

public final class ClearPendingFlagAction implements kotlin.jvm.functions.Function0 {
    public final ContentResolver resolver;
    public final Uri uri;
    public final DownloadStore store;
    public final String name;

    public ClearPendingFlagAction(ContentResolver resolver, Uri uri, DownloadStore store, String name) {
        this.resolver = resolver;
        this.uri = uri;
        this.store = store;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        ContentValues values = new ContentValues();
        // is_pending is the MediaStore column; while it is 1, the item is hidden from other apps.
        values.put("is_pending", 0);
        // Exactly one row must change. If the URI matches no row, or more than one, the action
        // throws and the notification is skipped.
        if (resolver.update(uri, values, null, null) != 1) {
            throw new IllegalStateException("Check failed.");
        }
        store.notifyFinished(name);
        return kotlin.Unit.INSTANCE;
    }
}
