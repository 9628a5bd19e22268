/*
 * The empty Rect yields all-zero insets; subclasses replace build for newer SDK levels.
 */
package app.insets;

import android.graphics.Rect;
import android.view.WindowInsets;

/**
 * Builds the default window insets where the SDK has no WindowInsets.Builder: through the
 * framework's WindowInsets(Rect) constructor, or null where it cannot be reached.
 */
public class WindowInsetsBuilderApi20 {
    public WindowInsets build() {
        try {
            return WindowInsets.class.getConstructor(Rect.class).newInstance(new Rect());
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, a missing public constructor included, gives null, which
            // callers must handle.
            return null;
        }
    }
}
