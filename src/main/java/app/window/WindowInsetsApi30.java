/*
 * Stateless, so one shared instance serves every caller; getCurrentWindowMetrics exists only from
 * API 30, so callers must check the level first.
 */
package app.window;

import android.app.Activity;
import android.view.WindowInsets;

/**
 * Reads an activity's current window insets, from API 30.
 */
public final class WindowInsetsApi30 {
    public static final WindowInsetsApi30 instance = new WindowInsetsApi30();

    public WindowInsets compute(Activity activity) {
        return activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets();
    }
}
