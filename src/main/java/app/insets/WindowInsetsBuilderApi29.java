/*
 * Replaces the reflective path with the public builder; RelayTest checks that its default bottom
 * inset is zero.
 */
package app.insets;

import android.view.WindowInsets;

import app.relay.SurfaceHelper;

/**
 * Builds the default window insets with WindowInsets.Builder.
 */
public class WindowInsetsBuilderApi29 extends WindowInsetsBuilderApi20 {
    @Override
    public WindowInsets build() {
        return SurfaceHelper.newInsetsBuilder().build();
    }
}
