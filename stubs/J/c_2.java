// Stand-in for the Flutter embedding's loader: b is the engine whose e is its FlutterJNI.
package J;

import io.flutter.embedding.engine.FlutterEngine;

public final class c_2 {
    public final FlutterEngine b;

    public c_2(FlutterEngine b) {
        this.b = b;
    }
}
