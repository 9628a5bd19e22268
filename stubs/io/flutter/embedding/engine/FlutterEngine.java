// Stand-in for the Flutter engine: its FlutterJNI, and the method handler set on each channel.
package io.flutter.embedding.engine;

import app.display.EngineHolder;

import java.util.HashMap;
import java.util.Map;

import N.MethodCallHandler;

public final class FlutterEngine implements EngineHolder {
    public final FlutterJNI e = new FlutterJNI();
    private final Map<String, MethodCallHandler> handlers = new HashMap<>();

    public FlutterJNI getFlutterJNI() {
        return e;
    }

    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public MethodCallHandler getMethodCallHandler(String channel) {
        return handlers.get(channel);
    }
}
