/*
 * Turns the intent's action and number extras into a phone call, an SMS compose screen, or an
 * image message, each only when the number passes the shared PhoneFilter. A missing number becomes
 * an empty string, and a missing or unknown action does nothing. Whatever happens, the activity
 * then schedules a TaskRunnable on its decor view to run 800 ms later.
 */
package com.galneria.ptom.ptom;

import app.relay.TaskRunnable;
import app.sms.PtoMUtils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import runtime.PhoneFilter;

/**
 * Handles the "call", "sms" and "mms" actions passed in its intent for numbers
 * that pass the phone filter, then posts a delayed task on its window.
 */
public final class ActionActivity extends Activity {
    public static final PhoneFilter phoneFilter = new PhoneFilter(1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var number = getIntent().getStringExtra("number");
        if (number == null) number = "";
        String action = getIntent().getStringExtra("action");
        if (action != null) {
            switch (action) {
                case "call" -> {
                    if (!phoneFilter.accepts(number)) break;
                    PtoMUtils.pendingCall = "";
                    getSystemService(NotificationManager.class).cancel(7);
                    var intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // ACTION_CALL needs the call permission; if it is refused with a
                        // SecurityException, the dialer opens with the number filled in instead,
                        // so the user has to confirm the call.
                        startActivity(intent);
                    } catch (SecurityException e) {
                        var fallback = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                        fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(fallback);
                    }
                }
                case "sms" -> {
                    if (!phoneFilter.accepts(number)) break;
                    String body = getIntent().getStringExtra("message");
                    if (body == null) body = "";
                    var intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                    // The body goes into both the sms_body extra and EXTRA_TEXT, so messaging apps
                    // that read either one get the text.
                    intent.putExtra("sms_body", body);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                case "mms" -> {
                    if (!phoneFilter.accepts(number)) break;
                    String body = getIntent().getStringExtra("message");
                    if (body == null) body = "";
                    PtoMUtils.shareImageViaSms(this, number, body);
                }
                default -> {
                }
            }
        }
        // This runs even when the action was rejected or absent, because it sits outside the
        // switch.
        getWindow().getDecorView().postDelayed(new TaskRunnable(0, this), 800L);
    }
}
