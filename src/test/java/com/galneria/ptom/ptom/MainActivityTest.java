/*
 * Drives MainActivity's "ptom" channel through Phone, one typed line per call, and checks each
 * reply together with what the app saved or opened. Every test gets a fresh Phone, so the activity
 * is built anew and has already answered getTrial. The static token and pending call in PtoMUtils
 * are cleared first because static fields outlive a single test. reply and lastOpened read Phone's
 * last reply and its newest opened intent, which type fills before it returns.
 */
package com.galneria.ptom.ptom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import app.sms.PtoMUtils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen's jobs, through the "ptom" channel as the start drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] ALL = {Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.POST_NOTIFICATIONS};
    private Application app;
    private Phone phone;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the Phone is built, so the activity's start must load the token from
        // preferences or make one.
        PtoMUtils.authToken = "";
        PtoMUtils.pendingCall = "";
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void close() {
        // Destroys any relay service a test started, so its sockets don't outlast the test.
        phone.stop();
    }

    private Map<?, ?> reply(String line) {
        phone.type(line);
        return (Map<?, ?>) phone.reply;
    }

    private Intent lastOpened() {
        List<Intent> opened = phone.opened;
        return opened.get(opened.size() - 1);
    }

    @Test
    public void makesItsTokenAndKeepsIt() {
        String token = PtoMUtils.authToken;
        // Three groups of four characters from A to Z and 2 to 9, leaving out I, O, 0 and 1.
        assertTrue(token, token.matches("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}"));
        assertEquals(token, app.getSharedPreferences("ptom", 0).getString("token", null));
        // With the static cleared, a second Phone's activity must read the same saved token back
        // instead of making a new one.
        PtoMUtils.authToken = "";
        new Phone(new PrintStream(OutputStream.nullOutputStream()));
        assertEquals(token, PtoMUtils.authToken);
    }

    @Test
    public void startAndStopTheRelay() {
        // type runs Android's part afterwards, so the started PtoMService is already running when
        // the snapshot is asked for.
        phone.type("start");
        assertEquals(true, reply("getSnapshot").get("running"));
        phone.type("stop");
        assertEquals(false, reply("getSnapshot").get("running"));
    }

    @Test
    public void confirmCallPlacesThePendingCall() {
        PtoMUtils.pendingCall = "06 12 34 56 78";
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.type("confirmCall");
        assertEquals(Intent.ACTION_CALL, lastOpened().getAction());
        // The number goes into the tel: URI as typed, with its spaces kept.
        assertEquals("tel:06 12 34 56 78", lastOpened().getDataString());
        assertEquals("", PtoMUtils.pendingCall);

        PtoMUtils.pendingCall = "0612345678";
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // Without CALL_PHONE the app opens ACTION_DIAL instead, which needs no permission.
        phone.type("confirmCall");
        assertEquals(Intent.ACTION_DIAL, lastOpened().getAction());

        // Nothing is pending now, so the third call opens nothing and leaves a null reply.
        phone.opened.clear();
        phone.type("confirmCall");
        assertNull(phone.reply);
        assertTrue(phone.opened.isEmpty());
    }

    @Test
    public void trialFreezeAndPaidDates() {
        Object start = reply("getTrial").get("start");
        assertEquals(start, reply("getTrial").get("start"));
        assertFalse(PtoMUtils.isAccessExpired(phone.activity));

        // A negative time is stored as 0, an object without "at" keeps the last value (123 here),
        // and once freezeAt is 123 access counts as expired.
        assertEquals(0L, reply("setFreezeAt {\"at\":-1}").get("freezeAt"));
        assertEquals(123L, reply("setFreezeAt {\"at\":123}").get("freezeAt"));
        assertEquals(123L, reply("setFreezeAt {}").get("freezeAt"));
        assertTrue(PtoMUtils.isAccessExpired(phone.activity));

        long until = System.currentTimeMillis() + 86_400_000L;
        // Called on the handler directly, with a Map argument, because Phone.type refuses lines
        // starting with setPaidUntil.
        phone.activity.getFlutterEngine().getMethodCallHandler("ptom")
                .onMethodCall(new B.a_2("setPaidUntil", Map.of("until", until)), new M.k_2() {
                    @Override public void d(Object value) { phone.reply = value; }
                    @Override public void b() { }
                });
        assertEquals(until, ((Map<?, ?>) phone.reply).get("paidUntil"));
        assertEquals(until, PtoMUtils.paidUntil(phone.activity, until - 1));
        assertFalse(PtoMUtils.isAccessExpired(phone.activity));
        // Paying clears the freeze back to 0.
        assertEquals(0L, reply("getTrial").get("freezeAt"));
    }

    @Test
    public void lookDefaultsToDarkFrench() {
        assertEquals(Map.of("dark", true, "locale", "fr"), reply("getLook"));
        phone.type("setLook {\"dark\":false,\"locale\":\"en\"}");
        assertEquals(Map.of("dark", false, "locale", "en"), reply("getLook"));
        // With dark not a boolean and locale de, the look returns to the dark French defaults
        // rather than keeping false and en.
        phone.type("setLook {\"dark\":\"no\",\"locale\":\"de\"}");
        assertEquals(Map.of("dark", true, "locale", "fr"), reply("getLook"));
    }

    @Test
    public void permissionRepliesWaitForTheUser() {
        phone.reply = null;
        // The reply waits while Phone holds the permission dialog; allow grants and answers true,
        // and a second request, already granted, answers true at once.
        phone.type("requestPermissions");
        assertNull(phone.reply);
        phone.type("allow");
        assertEquals(true, phone.reply);
        phone.reply = null;
        phone.type("requestPermissions");
        assertEquals(true, phone.reply);

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        phone.reply = null;
        // Notification settings first ask for POST_NOTIFICATIONS; only after deny does the reply
        // come, false, followed by the app's notification settings screen.
        phone.type("openNotificationSettings");
        assertNull(phone.reply);
        assertTrue(phone.opened.isEmpty());
        phone.type("deny");
        assertEquals(false, phone.reply);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", lastOpened().getAction());
    }

    @Test
    public void settingsScreensAndHttpsPages() {
        phone.type("openBatterySettings");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, lastOpened().getAction());
        assertEquals("package:com.galneria.ptom.ptom", lastOpened().getDataString());
        phone.type("openOverlaySettings");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastOpened().getAction());
        phone.type("openUrl {\"url\":\"https://example.org/\"}");
        assertEquals("https://example.org/", lastOpened().getDataString());
        // An http URL opens nothing, so the count stays at the three screens opened above.
        phone.type("openUrl {\"url\":\"http://example.org/\"}");
        assertEquals(3, phone.opened.size());
    }

    @Test
    public void snapshotReportsTheRelayAndPermissions() {
        PtoMUtils.pendingCall = "0612345678";
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        Map<?, ?> snapshot = reply("getSnapshot");
        assertEquals(PtoMUtils.authToken, snapshot.get("token"));
        assertEquals(8765, snapshot.get("port"));
        assertEquals(PtoMUtils.statusText, snapshot.get("lastEvent"));
        assertEquals("0612345678", snapshot.get("pendingCall"));
        // canCall follows CALL_PHONE, while SEND_SMS alone still leaves canSms false; canNotify is
        // false without POST_NOTIFICATIONS.
        assertEquals(true, snapshot.get("canCall"));
        assertEquals(false, snapshot.get("canSms"));
        assertEquals(false, snapshot.get("canNotify"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        phone.type("sendEverything");
        // An unhandled method reaches b of Phone's reply callback, which records the
        // NOT_IMPLEMENTED marker, checked here by identity.
        assertSame(Phone.NOT_IMPLEMENTED, phone.reply);
    }
}
