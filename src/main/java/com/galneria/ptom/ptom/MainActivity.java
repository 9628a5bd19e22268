/*
 * Hosts the Flutter UI, calls PtoMUtils.ensureToken on start, and registers a PtoMChannelHandler
 * on the ptom channel. Permission requests share a single pendingCallback slot.
 * onRequestPermissionsResult calls that callback once and then clears it, so a later result with
 * no new callback set goes nowhere.
 */
package com.galneria.ptom.ptom;

import base.BaseActivity;

import permissions.PermissionCallback;

import app.relay.PtoMChannelHandler;
import app.sms.PtoMUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.internal.Intrinsics;

/**
 * Launcher activity. Passes permission request results to the pending
 * callback; a denied notification permission opens the app's notification
 * settings.
 */
public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;
    public PermissionCallback pendingCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PtoMUtils.ensureToken(this);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        engine.setMethodCallHandler("ptom", new PtoMChannelHandler(this));
    }

    public final boolean hasPermission(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 42: notification permission, only the first result counts
        if (requestCode == 42) {
            // An empty result array, as when the request is interrupted, counts as denied and also
            // opens the settings screen.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (pendingCallback != null) {
                pendingCallback.onResult(granted);
            }
            // The slot is cleared even when it was already null, so each stored callback hears at
            // most one result.
            pendingCallback = null;
            if (!granted) {
                var intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(intent);
            }
            return;
        }
        // 41: every requested permission must be granted
        if (requestCode != 41) {
            return;
        }
        // This starts false for an empty array, so a cancelled request counts as denied; otherwise
        // a single non-granted entry, as in results [0, -1], turns it false.
        boolean allGranted = grantResults.length != 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (pendingCallback != null) {
            pendingCallback.onResult(allGranted);
        }
        pendingCallback = null;
    }
}
