package app.relay;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import com.galneria.ptom.ptom.PtoMService;

/**
 * Thin wrappers around platform surface, insets, image reader and foreground
 * service calls.
 */
public abstract class SurfaceHelper {
    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    public static Surface surfaceFrom(SurfaceControl surface) {
        return new Surface(surface);
    }

    public static void applyBufferSize(SurfaceControl.Builder b, int width, int height) {
        b.setBufferSize(width, height);
    }

    public static void noop() { }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void setOverlayLayer(SurfaceControl.Transaction t, SurfaceControl overlay) {
        // Layer 1000 places the overlay above sibling surfaces on lower layers under the same
        // parent.
        t.setLayer(overlay, 1000);
    }

    public static void setRgbaFormat(SurfaceControl.Builder b) {
        b.setFormat(PixelFormat.RGBA_8888);
    }

    public static void setOverlayName(SurfaceControl.Builder b) {
        b.setName("Flutter Overlay Surface");
    }

    public static void setNotOpaque(SurfaceControl.Builder b) {
        b.setOpaque(false);
    }

    public static Insets bottomInsets(int bottom) {
        // Only the bottom edge is inset; the other edges are zero.
        return Insets.of(0, 0, 0, bottom);
    }

    /**
     * Creates an RGBA image reader whose buffers the GPU can sample and render into.
     */
    public static ImageReader newImageReader(int width, int height) {
        // At most three images can be acquired at once. The usage flags let the GPU both render
        // into the buffers and sample them as textures.
        return ImageReader
                .newInstance(
                        width,
                        height,
                        PixelFormat.RGBA_8888,
                        3,
                        HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
                );
    }

    public static ImageReader newYuvImageReader(int width, int height) {
        // With ImageFormat.PRIVATE the buffer layout is left to the producer, so images reach the
        // GPU only as sampled textures and expose no CPU planes. Up to seven images can be
        // acquired at once.
        return ImageReader
                .newInstance(
                    width,
                    height,
                    ImageFormat.PRIVATE,
                    7,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
                );
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder insetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void showSurface(SurfaceControl.Transaction t, SurfaceControl surface) {
        t.setVisibility(surface, true);
    }

    public static void hideSurface(SurfaceControl.Transaction t, SurfaceControl surface) {
        t.setVisibility(surface, false);
    }

    public static void promoteToForeground(PtoMService service, Notification notification) {
        // Uses notification id 1. The special-use type has to be among the types the service
        // declares, or startForeground throws on recent Android versions.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

}
