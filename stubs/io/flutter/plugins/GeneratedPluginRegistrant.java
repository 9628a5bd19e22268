// Stand-in for the registrant that Flutter's tool generates: this app has no plugin code to register.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        Log.i("GeneratedPluginRegistrant", "No plugins to register with " + flutterEngine.getFlutterJNI());
    }
}
