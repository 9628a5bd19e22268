/*
 * Checks only ACTION_CALL starts: when the starting context lacks CALL_PHONE the start throws
 * before reaching Robolectric, and every other intent takes the normal shadow path unchanged.
 */
package com.galneria.ptom.ptom;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Android's part that Robolectric leaves out: starting ACTION_CALL without CALL_PHONE throws
 * SecurityException, as a phone's activity manager does.
 */
@Implements(Instrumentation.class)
public class CallPermission extends ShadowInstrumentation {
    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        if (Intent.ACTION_CALL.equals(intent.getAction())
                && who.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The message names both the refused intent and the missing permission.
            throw new SecurityException("Permission Denial: " + intent + " requires " + Manifest.permission.CALL_PHONE);
        }
        // Granted calls and all other intents keep Robolectric's recording, so
        // getNextStartedActivity still sees them.
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }
}
