/*
 * Runs the real PtoMService under Robolectric and talks to it over loopback: TCP port 8765 for
 * one-line JSON commands and UDP port 45876 for discovery. Each test saves a known token, sets up
 * the trial and starts the service, and ask opens a connection, sends lines and returns the last
 * reply line. Effects are checked through PtoMUtils statics, the ptom preferences, notifications
 * and started activities, with Messages standing in for the phone's SMS providers.
 */
package com.galneria.ptom.ptom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.sms.PtoMUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PtoMServiceTest {
    private static final String TOKEN = "ABCD-EFGH-JKLM";
    private Application app;
    private ServiceController<PtoMService> service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        PtoMUtils.authToken = "";
        PtoMUtils.pendingCall = "";
        // commit writes at once, so the service finds TOKEN rather than making a token of its own.
        app.getSharedPreferences("ptom", 0).edit().putString("token", TOKEN).commit();
        PtoMUtils.ensureTrialStart(app, 0);
        service = Robolectric.buildService(PtoMService.class, new Intent(app, PtoMService.class)).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        // Destroying the service closes its sockets, which the next test binds again.
        if (service != null) service.destroy();
    }

    /**
     * Reads one reply line per line sent, all on one connection, so earlier lines show that a bad
     * request leaves the connection open.
     */
    private static String ask(String... lines) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8765)) {
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String reply = null;
            for (String line : lines) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                reply = in.readLine();
            }
            return reply;
        }
    }

    @Test
    public void answersDiscoveryOnLoopback() throws Exception {
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(200);
            byte[] ask = "PTOM_DISCOVER".getBytes(StandardCharsets.UTF_8);
            // The UDP listener may not be ready just after start, so the request is resent up to
            // 25 times, 200 ms each, about 5 seconds.
            for (int attempt = 0; attempt < 25; attempt++) {
                udp.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), 45876));
                DatagramPacket reply = new DatagramPacket(new byte[512], 512);
                try {
                    udp.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String text = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
                assertEquals("PTOM_HERE " + PtoMUtils.hostAddress + " 8765", text);
                return;
            }
            throw new AssertionError("no discovery reply");
        }
    }

    @Test
    public void callWaitsForTheUsersConfirmation() throws Exception {
        // The token is given in lower case without dashes and is still accepted, so ABCD-EFGH-JKLM
        // matches abcdefghjklm.
        assertEquals("{\"ok\":true}", ask("{\"token\":\"abcdefghjklm\",\"cmd\":\"call\",\"number\":\"0612345678\"}"));
        assertEquals("0612345678", PtoMUtils.pendingCall);
        // A call only sets the pending call and posts notification 7; no activity starts until the
        // user confirms.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void smsAndMmsOpenActionActivity() throws Exception {
        assertEquals("{\"ok\":true}", ask("{\"token\":\"" + TOKEN + "\",\"cmd\":\"sms\",\"number\":\"0612345678\",\"message\":\"Salut\"}"));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("sms", sms.getStringExtra("action"));
        assertEquals("Salut", sms.getStringExtra("message"));
        // Each sent number is kept in sent_recents as the number, a U+001F character and a date.
        assertTrue(app.getSharedPreferences("ptom", 0).getString("sent_recents", "").startsWith("0612345678\u001f"));

        assertEquals("{\"ok\":true}", ask("{\"token\":\"" + TOKEN + "\",\"cmd\":\"mms\",\"number\":\"0612345678\",\"message\":\"Photo\",\"image\":\"/9j/AQID\"}"));
        Intent mms = shadowOf(app).getNextStartedActivity();
        assertEquals("mms", mms.getStringExtra("action"));
        assertEquals("0612345678", mms.getStringExtra("number"));
        // The 8 base64 characters of image give 6 bytes, written to the share image file.
        byte[] jpeg = Files.readAllBytes(PtoMUtils.getShareImageFile(app).toPath());
        assertEquals(6, jpeg.length);
        assertEquals((byte) 0xFF, jpeg[0]);
    }

    /** SMS rows, conversations and canonical addresses, as the phone's providers give them. */
    public static final class Messages extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // An sms-authority query gets an address and a date; the test below expects that
            // 1700000000 to come out as 1700000000000, a factor of 1000.
            if (uri.getAuthority().equals("sms")) cursor.addRow(new Object[]{"+33 6 12 34 56 78", 1700000000L});
            else if (uri.getPath().endsWith("conversations")) cursor.addRow(new Object[]{"4 5", 1700000100000L});
            else if (args[0].equals("5")) cursor.addRow(new Object[]{"06 11 11 11 11"});
            else cursor.addRow(new Object[]{"0612345678"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void recentsAreMergedNewestFirst() throws Exception {
        // Both authorities use Messages, whose query tells them apart by authority and path.
        Robolectric.setupContentProvider(Messages.class, "sms");
        Robolectric.setupContentProvider(Messages.class, "mms-sms");
        long now = System.currentTimeMillis();
        // Saved recents: 06 22 22 22 22 sent now and 0612345678 at 1.
        app.getSharedPreferences("ptom", 0).edit().putString("sent_recents", "06 22 22 22 22\u001f" + now + "\n0612345678\u001f1").commit();
        // 0612345678 appears once, with the conversation's newer 1700000100000 instead of its
        // saved 1; +33 6 12 34 56 78 stays a separate number; entries run newest first, and the
        // tie keeps recipient 4 before 5.
        assertEquals("{\"ok\":true,\"recents\":[{\"number\":\"06 22 22 22 22\",\"date\":" + now + "},"
                        + "{\"number\":\"0612345678\",\"date\":1700000100000},"
                        + "{\"number\":\"06 11 11 11 11\",\"date\":1700000100000},"
                        + "{\"number\":\"+33 6 12 34 56 78\",\"date\":1700000000000}]}",
                ask("{\"token\":\"" + TOKEN + "\",\"cmd\":\"recents\"}"));
    }

    @Test
    public void refusesWrongTokenExpiredAccessAndBadRequests() throws Exception {
        assertEquals("{\"ok\":false,\"error\":\"token\"}", ask("{\"token\":\"WXYZ-WXYZ-WXYZ\",\"cmd\":\"call\",\"number\":\"0612345678\"}"));
        assertEquals("", PtoMUtils.pendingCall);
        // On one connection, the reply to the non-JSON line is read and dropped; the last reply,
        // to the unknown cmd push, is the one checked.
        assertEquals("{\"ok\":false,\"error\":\"cmd\"}", ask("not json", "{\"token\":\"" + TOKEN + "\",\"cmd\":\"push\"}"));
        // Valid JSON that is not an object answers json.
        assertEquals("{\"ok\":false,\"error\":\"json\"}", ask("[1]"));
        // A trial_start of 1 makes the same token's recents answer expired.
        app.getSharedPreferences("ptom", 0).edit().putLong("trial_start", 1).commit();
        assertEquals("{\"ok\":false,\"error\":\"expired\"}", ask("{\"token\":\"" + TOKEN + "\",\"cmd\":\"recents\"}"));
    }

    @Test
    public void secondStartStartsNothingAndStopFreesBothPorts() throws Exception {
        // The service runs in the foreground with notification id 1 and the special-use type.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.get().getForegroundServiceType());
        service.startCommand(0, 2);
        // A second start command writes nothing to the PtoMService log and, just below, discovery
        // still answers.
        assertTrue(ShadowLog.getLogsForTag("PtoMService").isEmpty());
        answersDiscoveryOnLoopback();
        service.destroy();
        service = null;
        // Destroying the service resets the status text.
        assertEquals("En attente du PC", PtoMUtils.statusText);
        // A socket closed under a blocked accept or receive lets its port go a moment later.
        for (int attempt = 0; ; attempt++) {
            try (ServerSocket tcp = new ServerSocket(8765); DatagramSocket udp = new DatagramSocket(45876)) {
                return;
            } catch (BindException e) {
                // 51 tries 20 ms apart, about one second, before the bind failure is reported.
                if (attempt == 50) throw e;
                Thread.sleep(20);
            }
        }
    }
}
