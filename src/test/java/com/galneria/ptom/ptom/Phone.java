/*
 * Couples MainActivity's channel handler with hand-run Android work. type turns a line into a
 * channel call, or answers a waiting permission dialog, and then always calls android. android
 * applies service stops and starts, sorts started activities into ActionActivity runs, a pending
 * dialog or the opened list, and idles the main looper. reply, opened and the pending dialog in
 * asked are the state that callers read between calls; stop must be called to destroy the service.
 */
package com.galneria.ptom.ptom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.sms.PtoMUtils;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the parts of Android and of the Dart screen around MainActivity: each typed line is one
 * call on the "ptom" channel; started services and activities are run or shown as a phone would.
 */
public final class Phone {
    /** What a reply of "not implemented" is kept as. */
    public static final Object NOT_IMPLEMENTED = new Object();

    public final MainActivity activity;
    public final List<Intent> opened = new ArrayList<>();
    /**
     * Last value given by a channel reply, or NOT_IMPLEMENTED; it is left as it was when a call
     * does not answer.
     */
    public Object reply;
    private final PrintStream out;
    private ServiceController<PtoMService> service;
    private Intent asked;

    public Phone(PrintStream out) {
        this.out = out;
        // setup takes the activity through its start, and the getTrial call below then runs
        // whatever that start asked Android for.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type("getTrial");
    }

    /** One typed line: a method name with its JSON arguments, or allow / deny for a permission request. */
    public void type(String line) {
        line = line.trim();
        // allow and deny count as answers only while a dialog waits; otherwise they are sent as
        // method names like any other line.
        if (asked != null && (line.equals("allow") || line.equals("deny"))) {
            answer(line.equals("allow"));
        } else if (line.startsWith("setPaidUntil")) {
            out.println("setPaidUntil is not offered: no billing here, access stays unpaid");
        } else if (!line.isEmpty()) {
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            try {
                // The text after the first space must be a JSON object; a parse error or an
                // exception from the handler is printed, not thrown.
                JSONObject args = space < 0 ? null : new JSONObject(line.substring(space + 1));
                activity.getFlutterEngine().getMethodCallHandler("ptom").onMethodCall(new B.a_2(method, args), new M.k_2() {
                    @Override
                    public void d(Object value) {
                        reply = value;
                        out.println(method + " -> " + PtoMUtils.toJsonValue(value));
                    }

                    @Override
                    public void b() {
                        reply = NOT_IMPLEMENTED;
                        out.println(method + " -> not implemented");
                    }
                });
            } catch (Exception e) {
                out.println(method + " failed: " + e);
            }
        }
        // Runs even for empty or refused lines, so a call's effects, such as a started service or
        // an opened screen, are in place when type returns.
        android(0);
    }

    /** Answers the permission dialog as Android does, through the activity's result. */
    private void answer(boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Zero-filled, which is PERMISSION_GRANTED, so allowing needs no fill.
        int[] results = new int[permissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent request = asked;
        // The dialog is answered once; a new request made while the result is handled is picked up
        // by the android call that type makes next.
        asked = null;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Android's part: runs what the app started and the main looper, elapsedMs on. */
    public void android(long elapsedMs) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Stops are applied before starts, so when both are queued the service is destroyed first
        // and then built fresh.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (service != null) service.destroy();
            service = null;
            out.println("PtoMService destroyed");
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // One controller is reused, so a repeated start sends the running service another
            // onStartCommand, always with start id 1.
            if (service == null) service = Robolectric.buildService(PtoMService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            out.println("PtoMService started on port " + PtoMUtils.serverPort + ", token " + PtoMUtils.authToken);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (ActionActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                // ActionActivity is only created, not started or resumed.
                Robolectric.buildActivity(ActionActivity.class, intent).create();
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                asked = intent;
                out.println("asks " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                        + ": type allow or deny");
            } else {
                opened.add(intent);
                out.println("opens " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                        + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
            }
        }
        // Runs main-looper tasks that come due within elapsedMs; 0 runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
    }

    public void stop() {
        if (service != null) service.destroy();
        service = null;
    }
}
