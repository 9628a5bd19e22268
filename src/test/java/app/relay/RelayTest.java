/*
 * Runs under Robolectric and checks PtoMChannelHandler's reply handling, each TaskRunnable kind,
 * and SurfaceHelper's wrappers against what the framework returns.
 */
package app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.SurfaceControl;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.m_2;

import com.galneria.ptom.ptom.ActionActivity;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Test
    public void keyEventReplyReportsHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // Two PtoMChannelHandler layers sit between the replies and handled::add.
        PtoMChannelHandler reply = new PtoMChannelHandler(new PtoMChannelHandler((E.D_2) handled::add));
        reply.o(new JSONObject("{\"handled\":true}"));
        reply.o(null);
        reply.o(new JSONObject("{\"handled\":\"maybe\"}"));
        // Only the reply with handled set to boolean true records true; the null reply and the
        // string value both record false.
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void taskRunnableKinds() {
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class).create().get();
        new TaskRunnable(0, activity).run();
        // Running kind 0 twice must still leave the activity finishing.
        new TaskRunnable(0, activity).run();
        assertTrue(activity.isFinishing());

        FlutterEngine engine = new FlutterEngine();
        new TaskRunnable(1, new J.c_2(engine)).run();
        // Kind 1 is expected to have prefetched fonts on the engine's FlutterJNI.
        assertTrue(engine.getFlutterJNI().fontsPrefetched);

        m_2 idle = new m_2();
        // Kind 2 outcomes depend on a and b: with both zero, c and d end true and f stays at
        // CREATED.
        new TaskRunnable(2, idle).run();
        assertTrue(idle.c && idle.d);
        assertEquals(Lifecycle.State.CREATED, idle.f.state);
        m_2 started = new m_2();
        started.a = 1;
        // With a set to 1, only c ends true and the state reaches STARTED.
        new TaskRunnable(2, started).run();
        assertTrue(started.c);
        assertFalse(started.d);
        assertEquals(Lifecycle.State.STARTED, started.f.state);
        m_2 resumed = new m_2();
        resumed.b = 1;
        // With b set to 1, neither c nor d is set and the state reaches RESUMED.
        new TaskRunnable(2, resumed).run();
        assertFalse(resumed.c || resumed.d);
        assertEquals(Lifecycle.State.RESUMED, resumed.f.state);

        List<Boolean> flags = new ArrayList<>();
        new TaskRunnable(3, (io.flutter.plugin.platform.k_2) flags::add).run();
        // Kind 3 is expected to pass false exactly once to the given callback.
        assertEquals(List.of(false), flags);
    }

    @Test
    public void surfaceWrappersGiveWhatThePlatformGives() {
        // Only the bottom inset is set from the argument.
        assertEquals(Insets.of(0, 0, 0, 24), SurfaceHelper.bottomInsets(24));
        ImageReader rgba = SurfaceHelper.newImageReader(4, 3);
        assertEquals(4, rgba.getWidth());
        assertEquals(3, rgba.getHeight());
        assertEquals(PixelFormat.RGBA_8888, rgba.getImageFormat());
        assertEquals(3, rgba.getMaxImages());
        ImageReader yuv = SurfaceHelper.newYuvImageReader(8, 6);
        // Despite its name, newYuvImageReader is expected to give ImageFormat.PRIVATE with up to 7
        // images.
        assertEquals(ImageFormat.PRIVATE, yuv.getImageFormat());
        assertEquals(7, yuv.getMaxImages());
        assertEquals(0, SurfaceHelper.newInsetsBuilder().build().getSystemWindowInsetBottom());
        SurfaceControl.Builder builder = SurfaceHelper.newSurfaceBuilder();
        SurfaceHelper.setOverlayName(builder);
        SurfaceHelper.setRgbaFormat(builder);
        SurfaceControl overlay = builder.build();
        // The name set through setOverlayName shows up in the surface's toString.
        assertTrue(overlay.toString().contains("Flutter Overlay Surface"));
        assertTrue(SurfaceHelper.surfaceFrom(overlay).isValid());
    }
}
