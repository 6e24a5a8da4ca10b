/*
 * Deferred file-chooser action whose kind selects what a() does: process a list of items, build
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
    public ChooserLauncher(List list, FileChooserHelper fileChooserHelper, int kind) {
        this.kind = kind;
        this.argument = list;
        this.target = fileChooserHelper;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((FileChooserHelper) this.target).processItems((List) this.argument);
                return Unit.INSTANCE;
            case 1:
                List itemsToProcess = (List) this.argument;
                FileChooserHelper fileChooserHelper = (FileChooserHelper) this.target;
                // runSafely receives the launcher that builds the picker intent, so building and
                // launching both happen inside it.
                fileChooserHelper.runSafely(new ChooserLauncher(itemsToProcess, fileChooserHelper, 3));
                return Unit.INSTANCE;
            case 2:
                ((FileChooserHelper) this.target).processItems((List) this.argument);
                return Unit.INSTANCE;
            case 3:
                Intent addFlags = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").addFlags(1);
                List mimeTypes = (List) this.argument;
                String str = (String) (mimeTypes.size() == 1 ? mimeTypes.get(0) : null);
                if (str == null) {
                    str = "video/*";
                }
                addFlags.setType(str);
                if (mimeTypes.size() > 1) {
                    addFlags.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeTypes.toArray(new String[0]));
                }
                FileChooserHelper fileChooserHelper2 = (FileChooserHelper) this.target;
                // awaitingResult doubles as the picker's allow-multiple switch.
                addFlags.putExtra("android.intent.extra.ALLOW_MULTIPLE", fileChooserHelper2.awaitingResult);
                fileChooserHelper2.filePickerLauncher.launch(addFlags);
                return Unit.INSTANCE;
            case 4:
                Intent addFlags2 = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").addFlags(1);
                List mimeTypes2 = (List) this.argument;
                if (mimeTypes2.isEmpty() || mimeTypes2.contains("*/*")) {
                    addFlags2.setType("*/*");
                } else {
                    String str2 = (String) (mimeTypes2.size() == 1 ? mimeTypes2.get(0) : null);
                    if (str2 == null) {
                        str2 = "*/*";
                    }
                    addFlags2.setType(str2);
                    if (mimeTypes2.size() > 1) {
                        addFlags2.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeTypes2.toArray(new String[0]));
                    }
                }
                FileChooserHelper fileChooserHelper3 = (FileChooserHelper) this.target;
                addFlags2.putExtra("android.intent.extra.ALLOW_MULTIPLE", fileChooserHelper3.awaitingResult);
                fileChooserHelper3.filePickerLauncher.launch(addFlags2);
                return Unit.INSTANCE;
            default:
                ((ContentResolver) this.target).delete((Uri) this.argument, null, null);
                return Unit.INSTANCE;
        }
    }
}
