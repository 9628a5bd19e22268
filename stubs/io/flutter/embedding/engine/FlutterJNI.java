// Stand-in for the Flutter engine's native interface: it keeps what the app hands the engine.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    public float width;
    public float height;
    public float density;
    public boolean fontsPrefetched;

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public void prefetchDefaultFontManager() {
        fontsPrefetched = true;
    }

    /** Logs a message from the engine. */
    public static void a(String message) {
        Log.i("flutter", message);
    }
}
