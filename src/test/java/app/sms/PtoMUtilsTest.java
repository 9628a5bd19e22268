/*
 * Robolectric tests for PtoMUtils's helpers: window metrics and manifest flags, JSON conversion,
 * plugin registration, image metadata and orientation, reflection checks, failure handling, daemon
 * threads, coroutine contexts and interception. Several tests build their own fixtures: a shadow
 * that makes plugin registration throw, a sneaky-throw helper for checked exceptions, and a
 * two-argument lambda class whose resumeWith records results.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.WindowManager;

import app.functional.FunctionLambda;
import app.intercept.InterceptedContinuation;
import app.media.MediaMetadataHolder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.ExecutorsKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PtoMUtilsTest {
    @Test
    public void updateWindowMetricsOnlyFromAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine();
        // An application context is not an activity, so the engine's width is expected to stay 0.
        PtoMUtils.updateWindowMetrics(RuntimeEnvironment.getApplication(), engine);
        assertEquals(0f, engine.getFlutterJNI().width, 0f);
        PtoMUtils.updateWindowMetrics(activity, engine);
        // Width and height must match the activity's maximum window bounds, and density its
        // display metrics.
        Rect bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        assertEquals(bounds.width(), engine.getFlutterJNI().width, 0f);
        assertEquals(bounds.height(), engine.getFlutterJNI().height, 0f);
        assertEquals(activity.getResources().getDisplayMetrics().density, engine.getFlutterJNI().density, 0f);
    }

    @Test
    public void contentSizingFollowsTheManifestMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the meta-data entry the flag reads false.
        assertFalse(PtoMUtils.isContentSizingEnabled(app));
        Bundle metaData = new Bundle();
        metaData.putBoolean("io.flutter.embedding.android.EnableContentSizing", true);
        // Writes the meta-data straight into the package info held by the shadow package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertTrue(PtoMUtils.isContentSizingEnabled(app));
    }

    @Test
    public void toJsonValue() throws Exception {
        JSONObject json = new JSONObject();
        // null maps to JSONObject.NULL, and a JSONObject comes back as the same instance.
        assertSame(JSONObject.NULL, PtoMUtils.toJsonValue(null));
        assertSame(json, PtoMUtils.toJsonValue(json));
        // Lists and primitive arrays become arrays, with a null element written as null; maps with
        // string keys become objects, recursively.
        assertEquals("[1,\"a\",null]", PtoMUtils.toJsonValue(java.util.Arrays.asList(1, "a", null)).toString());
        assertEquals("[true,false]", PtoMUtils.toJsonValue(new boolean[]{true, false}).toString());
        assertEquals("{\"k\":[2]}", PtoMUtils.toJsonValue(Map.of("k", new int[]{2})).toString());
        // A map with a non-string key, or an unsupported type such as Rect, gives null rather than
        // an exception.
        assertNull(PtoMUtils.toJsonValue(Map.of(1, "a")));
        assertEquals(7L, PtoMUtils.toJsonValue(7L));
        // A character sequence comes back as a String, even when its text looks like a class name.
        assertEquals("java.lang.Object", PtoMUtils.toJsonValue(new StringBuilder("java.lang.Object")));
        assertNull(PtoMUtils.toJsonValue(new Rect()));
    }

    @Test
    public void registerGeneratedPluginsCallsTheRegistrant() {
        PtoMUtils.registerGeneratedPlugins(new FlutterEngine());
        // Success is expected to leave exactly one log entry under the registrant's tag.
        assertEquals(1, ShadowLog.getLogsForTag("GeneratedPluginRegistrant").size());
    }

    /** A plugin whose registration fails. */
    @Implements(GeneratedPluginRegistrant.class)
    public static final class FailingRegistrant {
        /**
         * Replaces the real registerWith while this shadow is active, throwing to simulate a
         * failed plugin.
         */
        @Implementation
        public static void registerWith(FlutterEngine engine) {
            throw new IllegalStateException("plugin failed");
        }
    }

    /**
     * Loads FailingRegistrant as a shadow and instruments io.flutter.plugins so the shadow
     * applies.
     */
    @Test
    @Config(shadows = FailingRegistrant.class, instrumentedPackages = "io.flutter.plugins")
    public void registerGeneratedPluginsLogsAFailure() {
        PtoMUtils.registerGeneratedPlugins(new FlutterEngine());
        // The failure is expected to be caught and logged twice under GeneratedPluginsRegister,
        // not thrown.
        assertEquals(2, ShadowLog.getLogsForTag("GeneratedPluginsRegister").size());
    }

    @Test
    public void readImageTrackSize() throws Exception {
        DataSource source = DataSource.toDataSource("image.heic");
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        MediaFormat image = new MediaFormat();
        image.setString(MediaFormat.KEY_MIME, "image/heic");
        image.setInteger("rotation-degrees", 90);
        // An audio track comes first, so the image track is not at index 0.
        ShadowMediaExtractor.addTrack(source, audio, new byte[0]);
        ShadowMediaExtractor.addTrack(source, image, new byte[0]);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("image.heic");
        MediaMetadataHolder holder = new MediaMetadataHolder();
        holder.rawWidth = 4;
        holder.rawHeight = 3;
        PtoMUtils.readImageTrackSize(holder, extractor);
        // Rotation 90 swaps the raw 4x3 into width 3, height 4.
        assertEquals(List.of(3, 4, 90), List.of(holder.width, holder.height, holder.rotation));

        // A string where an integer rotation is expected makes reading fail; the holder must then
        // keep width 0.
        image.setString("rotation-degrees", "sideways");
        DataSource broken = DataSource.toDataSource("broken.heic");
        ShadowMediaExtractor.addTrack(broken, image, new byte[0]);
        MediaExtractor failing = new MediaExtractor();
        failing.setDataSource("broken.heic");
        MediaMetadataHolder untouched = new MediaMetadataHolder();
        untouched.rawWidth = 4;
        PtoMUtils.readImageTrackSize(untouched, failing);
        assertEquals(0, untouched.width);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void applyExifOrientationMirrorsOnly() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        bitmap.setPixel(1, 0, Color.BLUE);
        assertNull(PtoMUtils.applyExifOrientation(null, ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        // A rotation or an unknown value returns the same bitmap: only mirroring orientations
        // change it, and null input gives null.
        assertSame(bitmap, PtoMUtils.applyExifOrientation(bitmap, ExifInterface.ORIENTATION_ROTATE_90));
        assertSame(bitmap, PtoMUtils.applyExifOrientation(bitmap, 99));
        // Mirroring a red-blue 2x1 bitmap puts blue at (0,0), and the source bitmap is recycled.
        Bitmap mirrored = PtoMUtils.applyExifOrientation(bitmap, ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
        assertEquals(Color.BLUE, mirrored.getPixel(0, 0));
        assertTrue(bitmap.isRecycled());
    }

    /**
     * T is inferred as RuntimeException at the call sites, so no handling is demanded, and the
     * erased cast lets a checked exception escape.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> Boolean sneakyThrow(Throwable failure) throws T {
        throw (T) failure;
    }

    @Test
    public void checkReflectionTurnsMissingNamesIntoFalse() {
        // The lambda's boolean is returned as is.
        assertTrue(PtoMUtils.checkReflection("m", () -> true));
        assertFalse(PtoMUtils.checkReflection("m", () -> false));
        // ClassNotFoundException and NoSuchMethodException turn into false; any other exception,
        // like IllegalStateException below, propagates.
        assertFalse(PtoMUtils.checkReflection(null, () -> PtoMUtilsTest.<RuntimeException>sneakyThrow(new ClassNotFoundException())));
        assertFalse(PtoMUtils.checkReflection(null, () -> PtoMUtilsTest.<RuntimeException>sneakyThrow(new NoSuchMethodException())));
        assertThrows(IllegalStateException.class, () -> PtoMUtils.checkReflection(null, () -> { throw new IllegalStateException(); }));
    }

    @Test
    public void returnTypesAndBoxedClasses() throws Exception {
        // returnsType compares exactly: String.length returns primitive int, which does not match
        // Integer.
        assertTrue(PtoMUtils.returnsType(String.class.getMethod("length"), JvmClassMappingKt.getKotlinClass(int.class)));
        assertFalse(PtoMUtils.returnsType(String.class.getMethod("length"), JvmClassMappingKt.getKotlinClass(Integer.class)));
        // toBoxedClass maps primitives to their wrappers, void to Void, and leaves reference types
        // as they are.
        assertEquals(Integer.class, PtoMUtils.toBoxedClass(JvmClassMappingKt.getKotlinClass(int.class)));
        assertEquals(Void.class, PtoMUtils.toBoxedClass(JvmClassMappingKt.getKotlinClass(void.class)));
        assertEquals(String.class, PtoMUtils.toBoxedClass(JvmClassMappingKt.getKotlinClass(String.class)));
    }

    @Test
    public void failuresAndSuppressedErrors() throws Exception {
        IOException failure = new IOException("x");
        // The exception wrapped by wrapFailure is rethrown as the same instance; null and plain
        // values pass through.
        assertSame(failure, assertThrows(IOException.class, () -> PtoMUtils.throwIfFailed(PtoMUtils.wrapFailure(failure))));
        PtoMUtils.throwIfFailed(null);
        PtoMUtils.throwIfFailed("value");

        // Adding an exception to itself is expected to add nothing and not throw.
        PtoMUtils.addSuppressedCompat(failure, failure);
        assertEquals(0, failure.getSuppressed().length);
        IOException closing = new IOException("close");
        Closeable stream = () -> { throw closing; };
        PtoMUtils.closeWithSuppressed(null, failure);
        // A close failure is attached to the existing failure as suppressed, while with no
        // existing failure it is thrown instead; a null closeable is ignored.
        PtoMUtils.closeWithSuppressed(stream, failure);
        assertSame(closing, failure.getSuppressed()[0]);
        assertSame(closing, assertThrows(IOException.class, () -> PtoMUtils.closeWithSuppressed(stream, null)));
    }

    @Test
    public void startDaemonThreadNamesUnlessMasked() throws Exception {
        BlockingQueue<Thread> ran = new ArrayBlockingQueue<>(2);
        PtoMUtils.startDaemonThread("relay", () -> { ran.add(Thread.currentThread()); return kotlin.Unit.INSTANCE; }, 0);
        // With a last argument of 8 the thread is expected to keep its default Thread- name.
        PtoMUtils.startDaemonThread("relay", () -> { ran.add(Thread.currentThread()); return kotlin.Unit.INSTANCE; }, 8);
        Thread named = ran.poll(5, TimeUnit.SECONDS);
        Thread unnamed = ran.poll(5, TimeUnit.SECONDS);
        // The two threads may run in either order, so they are swapped by name before checking.
        if (!named.getName().equals("relay")) { Thread swap = named; named = unnamed; unnamed = swap; }
        // Both threads must be daemons, whatever the last argument.
        assertTrue(named.isDaemon() && unnamed.isDaemon());
        assertEquals("relay", named.getName());
        assertTrue(unnamed.getName().startsWith("Thread-"));
    }

    @Test
    public void coroutineContexts() {
        CoroutineName first = new CoroutineName("first");
        CoroutineName second = new CoroutineName("second");
        // with the empty context gives first back as the same instance; with a second
        // CoroutineName, second replaces first.
        assertSame(first, PtoMUtils.with(first, EmptyCoroutineContext.INSTANCE));
        assertEquals(second, PtoMUtils.with(first, second));
        assertEquals(second, PtoMUtils.plus(first, second).get(CoroutineName.Key));
        // Removing the element's own key leaves the empty context; removing an absent key returns
        // the element unchanged.
        assertSame(EmptyCoroutineContext.INSTANCE, PtoMUtils.shouldRemove(first, CoroutineName.Key));
        assertSame(first, PtoMUtils.shouldRemove(first, kotlinx.coroutines.Job.Key));
    }

    /** A lambda of arity two, as Kotlin generates them. */
    static final class Resumed extends FunctionLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
        /**
         * Records each result passed to resumeWith, in order.
         */
        final List<Object> results = new ArrayList<>();

        Resumed(Continuation completion) {
            super(completion);
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }

        @Override
        public Object invoke(Object a, Object b) {
            // The body is irrelevant here; implementing Function2 is what gives arity 2.
            return null;
        }
    }

    /**
     * A bare continuation with a chosen context that ignores results, for use as a completion.
     */
    private static Continuation<Object> completion(CoroutineContext context) {
        return new Continuation<>() {
            @Override public CoroutineContext getContext() { return context; }
            @Override public void resumeWith(Object result) { }
        };
    }

    @Test
    public void interceptThroughTheContextsDispatcher() {
        List<Runnable> dispatched = new ArrayList<>();
        // The Executor only queues runnables, so dispatched work runs when the test says.
        Resumed lambda = new Resumed(completion(ExecutorsKt.from(dispatched::add)));
        Continuation<Object> intercepted = PtoMUtils.intercept(lambda);
        assertTrue(intercepted instanceof InterceptedContinuation);
        // A second intercept returns the cached wrapper rather than making a new one.
        assertSame(intercepted, PtoMUtils.intercept(lambda));
        intercepted.resumeWith("done");
        // Resuming only dispatches; the lambda sees the result after the queued runnable runs.
        assertTrue(lambda.results.isEmpty());
        dispatched.get(0).run();
        assertEquals(List.of("done"), lambda.results);

        Resumed plain = new Resumed(completion(EmptyCoroutineContext.INSTANCE));
        // Without a dispatcher in the context, and for a continuation that is not a
        // FunctionLambda, intercept returns its argument.
        assertSame(plain, PtoMUtils.intercept(plain));
        Continuation<Object> other = completion(EmptyCoroutineContext.INSTANCE);
        assertSame(other, PtoMUtils.intercept(other));
        assertEquals(List.of("a"), PtoMUtils.singletonListOf("a"));
    }

    @Test
    public void functionLambdaArityAndName() {
        Resumed lambda = new Resumed(null);
        assertEquals(2, lambda.getArity());
        // With a null completion, toString renders the Function2 type with its arguments; with a
        // completion it falls back to Object's default.
        assertEquals("Function2<java.lang.Object, java.lang.Object, java.lang.Object>", lambda.toString());
        assertTrue(new Resumed(completion(EmptyCoroutineContext.INSTANCE)).toString().startsWith(Resumed.class.getName() + "@"));
    }
}
