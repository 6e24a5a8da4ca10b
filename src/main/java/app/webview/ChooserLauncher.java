/*
 * Deferred file-chooser action whose kind selects what invoke() does: open documents, build
 * and launch a document-picker intent, or delete a content Uri. Kinds 0 and 2 behave the same.
 * Kind 1 hands a kind 3 launcher to runSafely. Every branch returns Unit.INSTANCE.
 */
package app.webview;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ChooserLauncher implements Function0 {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ChooserLauncher(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The argument order differs from the first constructor: the list comes first and becomes
     * argument, and the helper becomes target.
     */
    public ChooserLauncher(List list, FileChooserHelper helper, int kind) {
        this.kind = kind;
        this.argument = list;
        this.target = helper;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((FileChooserHelper) this.target).openDocumentPicker((List) this.argument);
                return Unit.INSTANCE;
            case 1: {
                List mimeTypes = (List) this.argument;
                FileChooserHelper helper = (FileChooserHelper) this.target;
                // runSafely receives the launcher that builds the picker intent, so building and
                // launching both happen inside it.
                helper.runSafely(new ChooserLauncher(mimeTypes, helper, 3));
                return Unit.INSTANCE;
            }
            case 2:
                ((FileChooserHelper) this.target).openDocumentPicker((List) this.argument);
                return Unit.INSTANCE;
            case 3: {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                List mimeTypes = (List) this.argument;
                String type = (String) (mimeTypes.size() == 1 ? mimeTypes.get(0) : null);
                if (type == null) {
                    type = "video/*";
                }
                intent.setType(type);
                if (mimeTypes.size() > 1) {
                    intent.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeTypes.toArray(new String[0]));
                }
                FileChooserHelper helper = (FileChooserHelper) this.target;
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", helper.allowMultiple);
                helper.filePickerLauncher.launch(intent);
                return Unit.INSTANCE;
            }
            case 4: {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                List mimeTypes = (List) this.argument;
                if (mimeTypes.isEmpty() || mimeTypes.contains("*/*")) {
                    intent.setType("*/*");
                } else {
                    String type = (String) (mimeTypes.size() == 1 ? mimeTypes.get(0) : null);
                    if (type == null) {
                        type = "*/*";
                    }
                    intent.setType(type);
                    if (mimeTypes.size() > 1) {
                        intent.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeTypes.toArray(new String[0]));
                    }
                }
                FileChooserHelper helper = (FileChooserHelper) this.target;
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", helper.allowMultiple);
                helper.filePickerLauncher.launch(intent);
                return Unit.INSTANCE;
            }
            default:
                ((ContentResolver) this.target).delete((Uri) this.argument, null, null);
                return Unit.INSTANCE;
        }
    }
}
