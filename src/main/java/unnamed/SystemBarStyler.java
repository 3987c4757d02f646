/*
 * Makes both system bars of a window transparent and sets their contrast enforcement. The bar
 * appearance flags are then derived from the two dark flags through a controller built for the
 * window and view.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public final class SystemBarStyler {
    public SystemBarStyler() {
    }

    public void applyStyle(androidx.activity.c statusStyle, androidx.activity.c navigationStyle, Window window, View view, boolean statusBarIsDark, boolean navigationBarIsDark) {
        // Calling getClass on a null argument throws NullPointerException, so no window change
        // happens if any argument is null.
        if (statusStyle == null) {
            statusStyle.getClass();
        }

        if (navigationStyle == null) {
            navigationStyle.getClass();
        }

        if (window == null) {
            window.getClass();
        }

        if (view == null) {
            view.getClass();
        }
        androidx.core.view.a.b(window, false);
        // Color 0 is fully transparent in ARGB.
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        // Contrast enforcement is off for the status bar but on for the navigation bar.
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(true);
        final androidx.core.view.b windowInsetsControllerCompat = new androidx.core.view.b(window, view);
        // The dark flags are negated, so a dark bar passes false.
        windowInsetsControllerCompat.b(!statusBarIsDark);
        windowInsetsControllerCompat.a(!navigationBarIsDark);
    }
}
