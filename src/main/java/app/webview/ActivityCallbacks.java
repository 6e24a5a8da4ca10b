/*
 * Adapter that exposes MainActivity's static hasMicrophonePermission and answerMicrophoneRequest
 * through the supplier, consumer and result listener interfaces, all bound to one activity.
 */
package app.webview;

import io.nordera.app.MainActivity;

public final class ActivityCallbacks implements supplier.BooleanSupplier, consumer.ValueConsumer, result.Listener {
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isEnabled() {
        return MainActivity.hasMicrophonePermission(activity);
    }

    @Override
    public void setEnabled(Object obj) {
        // Unboxes the value: a non-Boolean throws ClassCastException and null throws
        // NullPointerException.
        boolean granted = (Boolean) obj;
        MainActivity.answerMicrophoneRequest(activity, granted);
    }
}
