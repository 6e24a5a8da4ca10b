/*
 * The app's download store. On Android 10 and later a file is written into a pending MediaStore
 * Downloads item that becomes visible only when it is committed; before Android 10 it is written to
 * a temporary file in the public Downloads folder that is renamed and registered with
 * DownloadManager when committed. Plain downloads without cookies are handed to DownloadManager.
 */
package app.storage;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Set;

import app.webview.CameraCaptureTask;
import app.webview.ChooserLauncher;
import app.webview.ClearPendingFlagAction;
import app.webview.DownloadCompleteAction;
import io.nordera.app.R;

public final class DownloadStore {
    private static final String CHANNEL_ID = "downloads";

    public Context context;
    public DownloadManager downloadManager;
    public NotificationManager notificationManager;
    /** The names already handed out by reserveName. */
    public Set<String> reservedNames;

    /** Hands a download that needs no cookies to DownloadManager, saved in Downloads as name. */
    public void enqueue(String url, String userAgent, String name, String mimeType) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        if (!userAgent.isEmpty()) request.addRequestHeader("User-Agent", userAgent);
        downloadManager.enqueue(request);
    }

    /** Posts the finished-download notification for name; tapping it opens the downloads list. */
    public void notifyFinished(String name) {
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.download), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.download))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        notificationManager.notify(name.hashCode(), notification);
    }

    /** Opens a new file called name in Downloads; nothing is visible until its commit runs. */
    public OutputHandle openOutput(String name, String mimeType) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = Objects.requireNonNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values));
            OutputStream output;
            try {
                output = Objects.requireNonNull(resolver.openOutputStream(uri));
            } catch (IOException | RuntimeException error) {
                resolver.delete(uri, null, null);
                throw error;
            }
            return new OutputHandle(output, new ClearPendingFlagAction(resolver, uri, this, name), new ChooserLauncher(resolver, uri, 5));
        }
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        directory.mkdirs();
        File temp = File.createTempFile("download-", ".part", directory);
        return new OutputHandle(new FileOutputStream(temp), new DownloadCompleteAction(directory, name, temp, this, mimeType), new CameraCaptureTask(1, temp));
    }

    /**
     * Makes name safe as a file name (no path separators or reserved characters) and returns it, or
     * "name (1).ext", "name (2).ext" and so on, whichever is neither in Downloads nor handed out
     * before.
     */
    public synchronized String reserveName(String name) {
        String safe = name.replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_").trim().replaceAll("^\\.+|\\.+$", "");
        if (safe.isEmpty()) safe = context.getString(R.string.download);
        int dot = safe.lastIndexOf('.');
        String base = dot > 0 ? safe.substring(0, dot) : safe;
        String extension = dot > 0 ? safe.substring(dot) : "";
        if (base.length() > 120) base = base.substring(0, 120);
        String candidate = base + extension;
        for (int n = 1; reservedNames.contains(candidate) || exists(candidate); n++) {
            candidate = base + " (" + n + ")" + extension;
        }
        reservedNames.add(candidate);
        return candidate;
    }

    private boolean exists(String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).exists();
        }
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            return cursor != null && cursor.getCount() > 0;
        }
    }
}
