/*
 * Static one-line wrappers around platform methods on NotificationManager, Window and
 * WindowInsets.Builder. Each forwards its arguments unchanged and returns the platform result, if
 * any.
 */
package app.webview;

import android.app.NotificationManager;
import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;

public abstract class DisplayCompat {

    public static void clearNotificationDelegate(NotificationManager notificationManager) {
        // Passing null removes any notification delegate set earlier.
        notificationManager.setNotificationDelegate(null);
    }

    public static void disableNavigationBarContrast(Window window) {
        // With enforcement off, the system adds no contrast scrim behind a transparent navigation
        // bar.
        window.setNavigationBarContrastEnforced(false);
    }

    public static void disableStatusBarContrast(Window window) {
        // The status-bar counterpart of the navigation-bar call above.
        window.setStatusBarContrastEnforced(false);
    }

    public static void enableGmsNotificationDelegate(NotificationManager notificationManager) {
        // Allows the package named here to post notifications on this app's behalf.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static WindowInsets.Builder createInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * Starts from every inset value of the given WindowInsets, so the setters below change only
     * what they name.
     */
    public static WindowInsets.Builder createInsetsBuilderFrom(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static void setMandatoryGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void setTappableElementInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setSystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }
}
