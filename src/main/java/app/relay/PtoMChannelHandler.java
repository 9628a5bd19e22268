package app.relay;

import E.D_2;
import N.MethodCallHandler;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import app.sms.PtoMUtils;
import kotlin.jvm.internal.Intrinsics;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.galneria.ptom.ptom.ActionActivity;
import com.galneria.ptom.ptom.MainActivity;
import com.galneria.ptom.ptom.PtoMService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two roles, and the type of owner depends on the role: MainActivity for method calls,
 * PtoMChannelHandler for keyboard-event replies.
 */
public final class PtoMChannelHandler implements MethodCallHandler, N.b_2 {
    public final Object owner;

    public PtoMChannelHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(B.a_2 call, M.k_2 result) {
        MainActivity activity = (MainActivity) owner;

        // Handles method calls from the Dart side: service control (start/stop),
        // reading the live PtoMUtils state, acting on a pending call command, paywall clock
        // (setFreezeAt/setPaidUntil/getTrial), theme/locale (getLook/setLook) and opening the
        // system permission screens.

        if (Intrinsics.areEqual(call.c, "start")) {
            activity.startForegroundService(new Intent(activity, PtoMService.class));
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "stop")) {
            activity.stopService(new Intent(activity, PtoMService.class));
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "confirmCall")) {
            // The user confirmed a phone call from the app: launch the call.
            String number = PtoMUtils.pendingCall;
            // An empty pendingCall launches nothing, but the Dart side still gets a null reply.
            if (number.length() > 0) {
                Intent intent = new Intent(activity, ActionActivity.class);
                intent.putExtra("action", "call");
                intent.putExtra("number", number);
                activity.startActivity(intent);
            }
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "setFreezeAt")) {
            // A negative value only reads the stored freeze time.
            Number n = (Number) call.v("at");
            // A missing "at" argument becomes -1, so the stored value is only read.
            long stored = n != null ? n.longValue() : -1;
            SharedPreferences prefs = activity.getSharedPreferences("ptom", Context.MODE_PRIVATE);
            if (stored < 0L) {
                stored = prefs.getLong("freeze_at", 0L);
            } else if (stored != prefs.getLong("freeze_at", 0L)) {
                prefs.edit().putLong("freeze_at", stored).commit();
            }
            result.d(MapsKt.mapOf(new Pair("freezeAt", stored)));
        } else if (Intrinsics.areEqual(call.c, "setPaidUntil")) {
            Number n = (Number) call.v("until");
            // A missing "until" argument is passed as 0. The reply carries what paidUntil
            // returns, not the requested value.
            long stored = PtoMUtils.paidUntil(activity, n != null ? n.longValue() : 0);
            result.d(MapsKt.mapOf(new Pair("paidUntil", stored)));
        } else if (Intrinsics.areEqual(call.c, "getTrial")) {
            // Records the trial start on first use and returns it with the licence state.
            long start = PtoMUtils.ensureTrialStart(activity, 0);
            // Both values default to 0 when they were never stored.
            result.d(MapsKt.mapOf(new Pair("start", start),
                    new Pair("deviceId", PtoMUtils.getAndroidId(activity)),
                    new Pair("paidUntil", activity.getSharedPreferences("ptom", Context.MODE_PRIVATE)
                            .getLong("paid_until", 0L)),
                    new Pair("freezeAt", activity.getSharedPreferences("ptom", Context.MODE_PRIVATE)
                            .getLong("freeze_at", 0L))));
        } else if (Intrinsics.areEqual(call.c, "getLook")) {
            // Returns the saved theme and language.
            SharedPreferences prefs = activity.getSharedPreferences("ptom", Context.MODE_PRIVATE);
            String locale = prefs.getString("look_locale", "fr");
            // Falls back to "fr" both when the key is missing and when getString returns null.
            if (locale == null) {
                locale = "fr";
            }
            result.d(MapsKt.mapOf(new Pair("dark", prefs.getBoolean("look_dark", true)),
                    new Pair("locale", locale)));
        } else if (Intrinsics.areEqual(call.c, "setLook")) {
            // Persist the chosen theme and language.
            boolean dark = !Intrinsics.areEqual(call.v("dark"), Boolean.FALSE);
            String locale = Intrinsics.areEqual(call.v("locale"), "en") ? "en" : "fr";
            // apply writes asynchronously, unlike the commit used for freeze_at.
            activity.getSharedPreferences("ptom", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("look_dark", dark)
                    .putString("look_locale", locale)
                    .apply();
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "openBatterySettings")) {
            // Ask to be exempt from battery optimizations.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "requestPermissions")) {
            // Ask for the missing runtime permissions (shows the system prompt).
            ArrayList<String> missing = new ArrayList<>();
            if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.CALL_PHONE);
            }
            if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.SEND_SMS);
            }
            if (activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.RECEIVE_SMS);
            }
            if (activity.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.READ_SMS);
            }
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.READ_CONTACTS);
            }
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
            // never ask for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            // With nothing missing, the reply is true at once. Otherwise no reply is sent here:
            // the result is kept on the activity under request code 41.
            if (missing.isEmpty()) {
                result.d(Boolean.TRUE);
            } else {
                activity.pendingCallback = result::d;
                activity.requestPermissions(missing.toArray(new String[0]), 41);
            }
        } else if (Intrinsics.areEqual(call.c, "openNotificationSettings")) {
            // Request the notification permission while the system prompt can still be shown;
            // otherwise open the app's notification settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                SharedPreferences prefs = activity.getSharedPreferences("ptom", Context.MODE_PRIVATE);
                // The prompt is requested on the first ask, or while the system still offers a
                // rationale. Otherwise the settings screen is opened instead.
                if (!prefs.getBoolean("asked_notify", false)
                        || activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // The flag is set before the request, so the first-ask branch runs only once.
                    prefs.edit().putBoolean("asked_notify", true).apply();
                    activity.pendingCallback = result::d;
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 42);
                    // No reply is sent here; the result waits on the activity under request code
                    // 42.
                    return;
                }
            }
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            activity.startActivity(intent);
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "openOverlaySettings")) {
            // Open the "Display over other apps" screen for this app.
            activity.startActivity(
                    new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())
                    )
            );
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "openUrl")) {
            // Open an HTTPS page in the browser.
            String url = (String) call.v("url");
            if (url == null) {
                url = "";
            }
            // Only https URLs are opened. Anything else, including a missing url, is ignored but
            // still answered with null.
            if (url.startsWith("https://")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            result.d(null);
        } else if (Intrinsics.areEqual(call.c, "getSnapshot")) {
            PowerManager pm = activity.getSystemService(PowerManager.class);
            NotificationManager nm = activity.getSystemService(NotificationManager.class);
            // A non-empty hostAddress is reported as the host instead of a fresh local IP
            // lookup.
            String host = PtoMUtils.hostAddress.length() > 0
                    ? PtoMUtils.hostAddress
                    : PtoMUtils.getLocalIpAddress();
            // Notifications count as enabled only if the app-level switch is on and, from Android
            // 13, the runtime permission is also granted.
            boolean notif = nm.areNotificationsEnabled()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS));
            result.d(MapsKt.mapOf(
                    new Pair("running", PtoMUtils.isRunning),
                    new Pair("host", host),
                    new Pair("port", PtoMUtils.serverPort),
                    new Pair("token", PtoMUtils.authToken),
                    new Pair("lastEvent", PtoMUtils.statusText),
                    new Pair("canCall", activity.hasPermission(Manifest.permission.CALL_PHONE)),
                    new Pair(
                            "canSms",
                            activity.hasPermission(Manifest.permission.SEND_SMS)
                                    && activity.hasPermission(Manifest.permission.RECEIVE_SMS)
                    ),
                    new Pair("canReadMessages",
                            activity.hasPermission(Manifest.permission.READ_SMS)),
                    new Pair("canReadContacts",
                            activity.hasPermission(Manifest.permission.READ_CONTACTS)),
                    new Pair("canNotify", notif),
                    new Pair("pendingCall", PtoMUtils.pendingCall),
                    new Pair("canOverlay", Settings.canDrawOverlays(activity)),
                    new Pair(
                            "batteryUnrestricted",
                            pm.isIgnoringBatteryOptimizations(activity.getPackageName())
                    )
            ));
        } else {
            result.b();
        }
    }

    /**
     * Receives a reply from the Dart side: whether the keyboard event has been handled.
     */
    @Override
    public void o(Object message) {
        PtoMChannelHandler channel = (PtoMChannelHandler) owner;
        boolean handled = false;
        // A null message or unreadable JSON counts as not handled, and the reply is still
        // delivered.
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((D_2) channel.owner).a(handled);
    }
}
