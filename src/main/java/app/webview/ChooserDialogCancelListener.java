/*
 * Cancel handler chosen by kind: for the file chooser it calls deliverResult with null, the same
 * value delivered when nothing was picked; otherwise it only clears the update dialog field.
 */
package app.webview;

import android.content.DialogInterface;

public final class ChooserDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public ChooserDialogCancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                ((FileChooserHelper) this.target).deliverResult(null);
                return;
            default:
                ((UpdateController) this.target).dialog = null;
                return;
        }
    }
}
