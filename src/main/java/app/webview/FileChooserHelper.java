/*
 * Manages one WebView file-chooser request at a time: the callback waiting for URIs, any capture
 * file and URI being prepared, and the dialog on screen. The constructor registers two result
 * launchers, and their results come back through ChooserResultCallback tagged 0 and 1.
 * processItems runs ChooserLauncher inside runSafely, which marks the helper busy and, if any
 * exception is thrown, deletes the pending capture file, clears the pending URI and cancels the
 * request. deliverResult is the single exit: it clears the dialog and busy flag and hands the
 * result to the callback. Static tables list the MIME types offered and map extensions to
 * candidate types.
 */
package app.webview;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.widget.Toast;

import io.nordera.app.MainActivity;
import io.nordera.app.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class FileChooserHelper {
    public static final Set extraMimeTypes = support.SetFactory.of(new String[]{"audio/x-m4r", "model/gltf-binary", "model/vnd.usdz+zip", "model/stl", "model/obj"});
    public static final List acceptedMimeTypes = collect.ArrayUtils.toList(new String[]{"audio/*", "video/*", "image/*", "text/*", "text/calendar", "application/pdf", "application/epub+zip", "application/json", "application/zip", "model/gltf-binary", "model/vnd.usdz+zip", "model/stl", "model/obj", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel.sheet.macroEnabled.12", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.spreadsheet", "application/vnd.oasis.opendocument.presentation", "application/octet-stream"});
    public static final LinkedHashMap extensionMimeTypes;
    public final result.Launcher filePickerLauncher;
    public final result.Launcher mediaPickerLauncher;
    public final MainActivity activity;
    /**
     * Content provider authority derived from the package name; for example com.example gives
     * com.example.files.
     */
    public final String filesAuthority;
    /**
     * Starts as EmptyItems.INSTANCE rather than null.
     */
    public List items;
    /**
     * The pending capture target; runSafely clears it together with pendingFile and deletes that
     * file when an action fails.
     */
    public Uri pendingUri;
    public File pendingFile;
    /**
     * The WebView's callback for the open request, or null when no request is outstanding.
     * deliverResult nulls it before invoking it, so one request is answered at most once.
     */
    public ValueCallback filePathCallback;
    public AlertDialog dialog;
    /**
     * Set by runSafely before its action runs and reset only by deliverResult, so it stays true
     * from launch until the request is answered or cancelled.
     */
    public boolean busy;
    public boolean awaitingResult;

    static {
        // 49 entries; the count must match the hard-coded loop bound below.
        core.ExtensionMime[] extensionMimeArr = {new core.ExtensionMime("mp3", collect.ArrayUtils.toList(new String[]{"audio/mpeg", "audio/*"})), new core.ExtensionMime("wav", collect.ArrayUtils.toList(new String[]{"audio/wav", "audio/x-wav", "audio/*"})), new core.ExtensionMime("m4a", collect.ArrayUtils.toList(new String[]{"audio/mp4", "audio/x-m4a", "audio/*"})), new core.ExtensionMime("m4r", collect.ArrayUtils.toList(new String[]{"audio/x-m4r", "audio/mp4", "audio/aac", "audio/*", "application/octet-stream"})), new core.ExtensionMime("ogg", collect.ArrayUtils.toList(new String[]{"audio/ogg", "application/ogg", "audio/*"})), new core.ExtensionMime("opus", collect.ArrayUtils.toList(new String[]{"audio/ogg", "audio/opus", "audio/*"})), new core.ExtensionMime("flac", collect.ArrayUtils.toList(new String[]{"audio/flac", "audio/x-flac", "audio/*"})), new core.ExtensionMime("aac", collect.ArrayUtils.toList(new String[]{"audio/aac", "audio/*"})), new core.ExtensionMime("mp4", collect.ArrayUtils.toList(new String[]{"video/mp4", "video/*"})), new core.ExtensionMime("mov", collect.ArrayUtils.toList(new String[]{"video/quicktime", "video/*"})), new core.ExtensionMime("m4v", collect.ArrayUtils.toList(new String[]{"video/x-m4v", "video/*"})), new core.ExtensionMime("webm", collect.ArrayUtils.toList(new String[]{"video/webm", "video/*"})), new core.ExtensionMime("gif", collect.ArrayUtils.toList(new String[]{"image/gif", "image/*"})), new core.ExtensionMime("webp", collect.ArrayUtils.toList(new String[]{"image/webp", "image/*"})), new core.ExtensionMime("png", lists.ListFactory.single("image/png")), new core.ExtensionMime("jpg", lists.ListFactory.single("image/jpeg")), new core.ExtensionMime("jpeg", lists.ListFactory.single("image/jpeg")), new core.ExtensionMime("heic", collect.ArrayUtils.toList(new String[]{"image/heic", "image/*"})), new core.ExtensionMime("heif", collect.ArrayUtils.toList(new String[]{"image/heif", "image/*"})), new core.ExtensionMime("svg", collect.ArrayUtils.toList(new String[]{"image/svg+xml", "image/*"})), new core.ExtensionMime("zip", collect.ArrayUtils.toList(new String[]{"application/zip", "application/x-zip-compressed"})), new core.ExtensionMime("glb", collect.ArrayUtils.toList(new String[]{"model/gltf-binary", "application/octet-stream"})), new core.ExtensionMime("usdz", collect.ArrayUtils.toList(new String[]{"model/vnd.usdz+zip", "application/octet-stream"})), new core.ExtensionMime("stl", collect.ArrayUtils.toList(new String[]{"model/stl", "application/sla", "application/octet-stream"})), new core.ExtensionMime("obj", collect.ArrayUtils.toList(new String[]{"model/obj", "text/plain", "application/octet-stream"})), new core.ExtensionMime("ics", lists.ListFactory.single("text/calendar")), new core.ExtensionMime("pdf", lists.ListFactory.single("application/pdf")), new core.ExtensionMime("epub", lists.ListFactory.single("application/epub+zip")), new core.ExtensionMime("json", collect.ArrayUtils.toList(new String[]{"application/json", "text/plain"})), new core.ExtensionMime("csv", collect.ArrayUtils.toList(new String[]{"text/csv", "text/comma-separated-values", "text/*"})), new core.ExtensionMime("md", collect.ArrayUtils.toList(new String[]{"text/markdown", "text/plain", "text/*"})), new core.ExtensionMime("txt", collect.ArrayUtils.toList(new String[]{"text/plain", "text/*"})), new core.ExtensionMime("xml", collect.ArrayUtils.toList(new String[]{"application/xml", "text/xml", "text/*"})), new core.ExtensionMime("yaml", collect.ArrayUtils.toList(new String[]{"application/yaml", "text/yaml", "text/plain", "text/*"})), new core.ExtensionMime("yml", collect.ArrayUtils.toList(new String[]{"application/yaml", "text/yaml", "text/plain", "text/*"})), new core.ExtensionMime("sql", collect.ArrayUtils.toList(new String[]{"application/sql", "text/plain", "text/*"})), new core.ExtensionMime("py", collect.ArrayUtils.toList(new String[]{"text/x-python", "text/plain", "text/*"})), new core.ExtensionMime("html", collect.ArrayUtils.toList(new String[]{"text/html", "text/*"})), new core.ExtensionMime("htm", collect.ArrayUtils.toList(new String[]{"text/html", "text/*"})), new core.ExtensionMime("doc", lists.ListFactory.single("application/msword")), new core.ExtensionMime("docx", lists.ListFactory.single("application/vnd.openxmlformats-officedocument.wordprocessingml.document")), new core.ExtensionMime("xls", lists.ListFactory.single("application/vnd.ms-excel")), new core.ExtensionMime("xlsx", lists.ListFactory.single("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")), new core.ExtensionMime("xlsm", lists.ListFactory.single("application/vnd.ms-excel.sheet.macroEnabled.12")), new core.ExtensionMime("ppt", lists.ListFactory.single("application/vnd.ms-powerpoint")), new core.ExtensionMime("pptx", lists.ListFactory.single("application/vnd.openxmlformats-officedocument.presentationml.presentation")), new core.ExtensionMime("odt", lists.ListFactory.single("application/vnd.oasis.opendocument.text")), new core.ExtensionMime("ods", lists.ListFactory.single("application/vnd.oasis.opendocument.spreadsheet")), new core.ExtensionMime("odp", lists.ListFactory.single("application/vnd.oasis.opendocument.presentation"))};
        // Capacity is computed from the same hard-coded count of 49.
        LinkedHashMap linkedHashMap = new LinkedHashMap(collect.MapSizing.mapCapacity(49));
        // The bound is not taken from the array. Adding an entry without raising it leaves the
        // extra entry out, and removing one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 49; i++) {
            core.ExtensionMime extensionMime = extensionMimeArr[i];
            // A repeated extension would replace the earlier list but keep its first position,
            // because LinkedHashMap keeps insertion order when a key is put again.
            linkedHashMap.put(extensionMime.extension, extensionMime.mimeTypes);
        }
        extensionMimeTypes = linkedHashMap;
    }

    public FileChooserHelper(final MainActivity activity) {
        this.activity = activity;
        this.filesAuthority = activity.getPackageName() + ".files";
        this.items = collect.EmptyItems.INSTANCE;
        // androidx requires launchers to be registered before the activity reaches STARTED, so
        // this helper must be built while the activity is being created. Both launchers use the
        // same contract; the tag passed to ChooserResultCallback tells their results apart.
        this.filePickerLauncher = activity.registerForActivityResult(new contract.PickContract(1), new ChooserResultCallback(this, 0));
        this.mediaPickerLauncher = activity.registerForActivityResult(new contract.PickContract(1), new ChooserResultCallback(this, 1));
    }

    public final void processItems(final List list) {
        // ChooserLauncher in mode 4 handles the list. Any exception it throws becomes a cancelled
        // request and a toast instead of reaching the caller.
        runSafely(new ChooserLauncher(list, this, 4));
    }

    /**
     * A null array tells the WebView file chooser that the request was cancelled; runSafely passes
     * null after a failure.
     */
    public final void deliverResult(Uri[] uriArr) {
        this.dialog = null;
        this.busy = false;
        ValueCallback valueCallback = this.filePathCallback;
        // Cleared before the call, so a re-entrant or repeated deliverResult finds no callback and
        // cannot answer twice. With no callback, the dialog and busy state are still reset.
        this.filePathCallback = null;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(uriArr);
        }
    }

    public final void runSafely(final functions.ThrowingAction action) {
        this.busy = true;
        try {
            action.invoke();
        } catch (Exception e) {
            // Discard the half-prepared capture and cancel the pending chooser request
            File file = this.pendingFile;
            // The file is deleted before both references are dropped, because nothing refers to it
            // afterwards.
            if (file != null) {
                file.delete();
            }
            this.pendingFile = null;
            this.pendingUri = null;
            // Cancels the request and resets the dialog and busy state.
            deliverResult(null);
            // Duration 0 is Toast.LENGTH_SHORT. Only Exception is caught; an Error propagates.
            Toast.makeText(this.activity, R.string.file_picker_unavailable, 0).show();
        }
    }
}
