/*
 * Turns a view's root window insets into an InsetsCompat, or returns null when getRootWindowInsets
 * gives null.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
    public static InsetsCompat computeWindowInsets(View view) {
        WindowInsets viewRootInsets = view.getRootWindowInsets();
        if (viewRootInsets == null) {
            return null;
        }
        InsetsCompat viewRootInsetsCompat = InsetsCompat.toWindowInsetsCompat(null, viewRootInsets);

        // The impl is given its own InsetsCompat and the view's root view before the InsetsCompat
        // is returned.
        InsetsImpl result = viewRootInsetsCompat.impl;
        result.setWindowInsets(viewRootInsetsCompat);
        result.setRootView(view.getRootView());
        return viewRootInsetsCompat;
    }
}
