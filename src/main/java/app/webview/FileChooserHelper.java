/*
 * Manages one WebView file-chooser request at a time: the callback waiting for URIs, any capture
 * file and URI being prepared, and the dialog on screen. The constructor registers two result
 * launchers, and their results come back through ChooserResultCallback tagged 0 and 1.
 * openDocumentPicker runs ChooserLauncher inside runSafely, which marks the helper busy and, if any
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import io.nordera.app.MainActivity;
import io.nordera.app.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class FileChooserHelper {
    public static final Set extraMimeTypes = SetsKt.setOf(new String[]{"audio/x-m4r", "model/gltf-binary", "model/vnd.usdz+zip", "model/stl", "model/obj"});
    public static final List acceptedMimeTypes = CollectionsKt.listOf(new String[]{"audio/*", "video/*", "image/*", "text/*", "text/calendar", "application/pdf", "application/epub+zip", "application/json", "application/zip", "model/gltf-binary", "model/vnd.usdz+zip", "model/stl", "model/obj", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel.sheet.macroEnabled.12", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.spreadsheet", "application/vnd.oasis.opendocument.presentation", "application/octet-stream"});
    public static final LinkedHashMap extensionMimeTypes;
    public final ActivityResultLauncher filePickerLauncher;
    public final ActivityResultLauncher cameraLauncher;
    public final MainActivity activity;
    /**
     * Content provider authority derived from the package name; for example com.example gives
     * com.example.files.
     */
    public final String filesAuthority;
    /**
     * Starts as emptyList() rather than null.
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
    public boolean allowMultiple;

    static {
        Pair[] extensionMimePairs = {new Pair("mp3", CollectionsKt.listOf(new String[]{"audio/mpeg", "audio/*"})), new Pair("wav", CollectionsKt.listOf(new String[]{"audio/wav", "audio/x-wav", "audio/*"})), new Pair("m4a", CollectionsKt.listOf(new String[]{"audio/mp4", "audio/x-m4a", "audio/*"})), new Pair("m4r", CollectionsKt.listOf(new String[]{"audio/x-m4r", "audio/mp4", "audio/aac", "audio/*", "application/octet-stream"})), new Pair("ogg", CollectionsKt.listOf(new String[]{"audio/ogg", "application/ogg", "audio/*"})), new Pair("opus", CollectionsKt.listOf(new String[]{"audio/ogg", "audio/opus", "audio/*"})), new Pair("flac", CollectionsKt.listOf(new String[]{"audio/flac", "audio/x-flac", "audio/*"})), new Pair("aac", CollectionsKt.listOf(new String[]{"audio/aac", "audio/*"})), new Pair("mp4", CollectionsKt.listOf(new String[]{"video/mp4", "video/*"})), new Pair("mov", CollectionsKt.listOf(new String[]{"video/quicktime", "video/*"})), new Pair("m4v", CollectionsKt.listOf(new String[]{"video/x-m4v", "video/*"})), new Pair("webm", CollectionsKt.listOf(new String[]{"video/webm", "video/*"})), new Pair("gif", CollectionsKt.listOf(new String[]{"image/gif", "image/*"})), new Pair("webp", CollectionsKt.listOf(new String[]{"image/webp", "image/*"})), new Pair("png", CollectionsKt.listOf("image/png")), new Pair("jpg", CollectionsKt.listOf("image/jpeg")), new Pair("jpeg", CollectionsKt.listOf("image/jpeg")), new Pair("heic", CollectionsKt.listOf(new String[]{"image/heic", "image/*"})), new Pair("heif", CollectionsKt.listOf(new String[]{"image/heif", "image/*"})), new Pair("svg", CollectionsKt.listOf(new String[]{"image/svg+xml", "image/*"})), new Pair("zip", CollectionsKt.listOf(new String[]{"application/zip", "application/x-zip-compressed"})), new Pair("glb", CollectionsKt.listOf(new String[]{"model/gltf-binary", "application/octet-stream"})), new Pair("usdz", CollectionsKt.listOf(new String[]{"model/vnd.usdz+zip", "application/octet-stream"})), new Pair("stl", CollectionsKt.listOf(new String[]{"model/stl", "application/sla", "application/octet-stream"})), new Pair("obj", CollectionsKt.listOf(new String[]{"model/obj", "text/plain", "application/octet-stream"})), new Pair("ics", CollectionsKt.listOf("text/calendar")), new Pair("pdf", CollectionsKt.listOf("application/pdf")), new Pair("epub", CollectionsKt.listOf("application/epub+zip")), new Pair("json", CollectionsKt.listOf(new String[]{"application/json", "text/plain"})), new Pair("csv", CollectionsKt.listOf(new String[]{"text/csv", "text/comma-separated-values", "text/*"})), new Pair("md", CollectionsKt.listOf(new String[]{"text/markdown", "text/plain", "text/*"})), new Pair("txt", CollectionsKt.listOf(new String[]{"text/plain", "text/*"})), new Pair("xml", CollectionsKt.listOf(new String[]{"application/xml", "text/xml", "text/*"})), new Pair("yaml", CollectionsKt.listOf(new String[]{"application/yaml", "text/yaml", "text/plain", "text/*"})), new Pair("yml", CollectionsKt.listOf(new String[]{"application/yaml", "text/yaml", "text/plain", "text/*"})), new Pair("sql", CollectionsKt.listOf(new String[]{"application/sql", "text/plain", "text/*"})), new Pair("py", CollectionsKt.listOf(new String[]{"text/x-python", "text/plain", "text/*"})), new Pair("html", CollectionsKt.listOf(new String[]{"text/html", "text/*"})), new Pair("htm", CollectionsKt.listOf(new String[]{"text/html", "text/*"})), new Pair("doc", CollectionsKt.listOf("application/msword")), new Pair("docx", CollectionsKt.listOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document")), new Pair("xls", CollectionsKt.listOf("application/vnd.ms-excel")), new Pair("xlsx", CollectionsKt.listOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")), new Pair("xlsm", CollectionsKt.listOf("application/vnd.ms-excel.sheet.macroEnabled.12")), new Pair("ppt", CollectionsKt.listOf("application/vnd.ms-powerpoint")), new Pair("pptx", CollectionsKt.listOf("application/vnd.openxmlformats-officedocument.presentationml.presentation")), new Pair("odt", CollectionsKt.listOf("application/vnd.oasis.opendocument.text")), new Pair("ods", CollectionsKt.listOf("application/vnd.oasis.opendocument.spreadsheet")), new Pair("odp", CollectionsKt.listOf("application/vnd.oasis.opendocument.presentation"))};
        LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(extensionMimePairs.length));
        for (int i = 0; i < extensionMimePairs.length; i++) {
            Pair pair = extensionMimePairs[i];
            // A repeated extension would replace the earlier list but keep its first position,
            // because LinkedHashMap keeps insertion order when a key is put again.
            map.put(pair.getFirst(), pair.getSecond());
        }
        extensionMimeTypes = map;
    }

    public FileChooserHelper(final MainActivity activity) {
        this.activity = activity;
        this.filesAuthority = activity.getPackageName() + ".files";
        this.items = CollectionsKt.emptyList();
        // androidx requires launchers to be registered before the activity reaches STARTED, so
        // this helper must be built while the activity is being created. Both launchers use the
        // same contract; the tag passed to ChooserResultCallback tells their results apart.
        this.filePickerLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ChooserResultCallback(this, 0));
        this.cameraLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ChooserResultCallback(this, 1));
    }

    public final void openDocumentPicker(final List list) {
        // ChooserLauncher in mode 4 handles the list. Any exception it throws becomes a cancelled
        // request and a toast instead of reaching the caller.
        runSafely(new ChooserLauncher(list, this, 4));
    }

    /**
     * A null array tells the WebView file chooser that the request was cancelled; runSafely passes
     * null after a failure.
     */
    public final void deliverResult(Uri[] uris) {
        this.dialog = null;
        this.busy = false;
        ValueCallback valueCallback = this.filePathCallback;
        // Cleared before the call, so a re-entrant or repeated deliverResult finds no callback and
        // cannot answer twice. With no callback, the dialog and busy state are still reset.
        this.filePathCallback = null;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(uris);
        }
    }

    public final void runSafely(final Function0 action) {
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
            Toast.makeText(this.activity, R.string.file_picker_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
}
