/*
 * Read once at class load; a level of zero or below, or a read that throws, as on a JVM without
 * the Android framework, gives null.
 */
package app.platform;

import android.os.Build;

/**
 * The Android SDK level, or null where it is unknown.
 */
public final class SdkVersion {
    public static final Integer value = read();

    private static Integer read() {
        try {
            return Build.VERSION.SDK_INT > 0 ? Build.VERSION.SDK_INT : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
