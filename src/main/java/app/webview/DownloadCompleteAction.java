/*
 * Moves a finished temporary file into the target directory under its final name, then registers
 * it with DownloadManager as a completed download. If registration throws, fileName is passed to
 * the store's notifyFinished instead.
 */
package app.webview;

import java.io.File;

import app.storage.DownloadStore;

public final class DownloadCompleteAction implements kotlin.jvm.functions.Function0 {
    public final File directory;
    public final String fileName;
    public final File tempFile;
    public final DownloadStore store;
    public final String mimeType;

    public DownloadCompleteAction(File directory, String fileName, File tempFile, DownloadStore store, String mimeType) {
        this.directory = directory;
        this.fileName = fileName;
        this.tempFile = tempFile;
        this.store = store;
        this.mimeType = mimeType;
    }

    @Override
    public final Object invoke() {
        File file = new File(directory, fileName);
        // Refuses to overwrite an existing file. A rename that fails, for example across
        // filesystems, also throws, and the temporary file stays where it was.
        if (file.exists() || !tempFile.renameTo(file)) {
            throw new IllegalStateException("Check failed.");
        }
        Object result;
        try {
            // Title and description are both fileName; the two true flags make the file visible to
            // the media scanner and show a completion notification.
            result = store.downloadManager.addCompletedDownload(fileName, fileName, true, mimeType, file.getPath(), file.length(), true);
        } catch (Throwable th) {
            // Catches any Throwable and keeps it as the result, so registration errors never
            // escape this method.
            result = th;
        }
        // Registering with the download manager failed
        if (result instanceof Throwable) {
            store.notifyFinished(fileName);
        }
        return kotlin.Unit.INSTANCE;
    }
}
