/*
 * Once started, runs a discovery listener, a TCP accept thread and one daemon thread per PC
 * connection; the accept and read loops stop on the shared running flag or when their socket
 * closes. Each connection reads one request per line and writes one JSON reply; answer checks the
 * token, then access expiry, then acts on cmd. A call becomes a confirmation notification, SMS and
 * MMS start ActionActivity, and recents merges recently used numbers. onDestroy clears the flags
 * and closes both sockets.
 */
package com.galneria.ptom.ptom;

import app.relay.DiscoveryListener;
import app.relay.SurfaceHelper;
import app.sms.PtoMUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Foreground relay for the PC: answers discovery on UDP and serves the PC's requests, one JSON
 * object a line, on TCP.
 */
public final class PtoMService extends Service {
    public volatile DatagramSocket discoverySocket;
    /**
     * Set before any worker thread starts and cleared first in onDestroy; the accept and read
     * loops check it before each step.
     */
    public volatile boolean running;
    private volatile ServerSocket serverSocket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start returns here, so the port is not bound twice and no second discovery
        // thread starts.
        if (running) return START_STICKY;
        PtoMUtils.ensureToken(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("ptom", "PtoM", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "ptom")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("PtoM")
                .setContentText(PtoMUtils.statusText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        SurfaceHelper.promoteToForeground(this, notification);
        running = true;
        PtoMUtils.isRunning = true;
        PtoMUtils.hostAddress = PtoMUtils.getLocalIpAddress();
        PtoMUtils.startDaemonThread("ptom-discovery", new DiscoveryListener(this), 0);
        try {
            ServerSocket server = new ServerSocket();
            // Address reuse must be set before bind; it lets a restarted service bind the port
            // again while old connections linger.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PtoMUtils.serverPort));
            serverSocket = server;
            // accept blocks, so it runs on its own daemon thread and onStartCommand returns at
            // once.
            PtoMUtils.startDaemonThread("ptom-server", () -> {
                accept(server);
                return Unit.INSTANCE;
            }, 0);
        } catch (IOException e) {
            // A bind failure is only logged: discovery keeps running and START_STICKY is still
            // returned, but no requests are served.
            Log.e("PtoMService", "Could not listen on port " + PtoMUtils.serverPort, e);
        }
        return START_STICKY;
    }

    private void accept(ServerSocket server) {
        try {
            // running is checked only between accepts; a blocked accept ends when onDestroy closes
            // the socket and accept throws.
            while (running) {
                Socket client = server.accept();
                PtoMUtils.startDaemonThread("ptom-client", () -> {
                    serve(client);
                    return Unit.INSTANCE;
                }, 0);
            }
        } catch (IOException ignored) {
            // Closing the server socket on destroy ends the loop.
        }
    }

    private void serve(Socket client) {
        PtoMUtils.statusText = "PC connecté depuis " + client.getInetAddress().getHostAddress();
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while (running && (line = in.readLine()) != null) {
                // Each reply is flushed before the next read, so the PC gets its answers in
                // request order, one line each.
                out.write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // The PC went away.
        }
    }

    /** One request line, answered by one JSON line. */
    private String answer(String line) {
        JSONObject request;
        try {
            request = new JSONObject(line);
        } catch (JSONException e) {
            return error("json");
        }
        // Once the line parses, the token is checked before expiry and before cmd, so a wrong or
        // missing token always gets the token error.
        if (!PtoMUtils.digestEquals(request.optString("token"), PtoMUtils.authToken)) {
            PtoMUtils.statusText = "Jeton refusé";
            return error("token");
        }
        if (PtoMUtils.isAccessExpired(this)) return error("expired");
        // optString gives an empty string for a missing key, so number and message are never null
        // and a missing cmd reaches default.
        String number = request.optString("number");
        String message = request.optString("message");
        switch (request.optString("cmd")) {
            case "call" -> {
                // The call is not placed here: the number is stored and tapping the notification
                // opens ActionActivity with action call.
                PtoMUtils.pendingCall = number;
                Intent confirm = new Intent(this, ActionActivity.class)
                        .putExtra("action", "call")
                        .putExtra("number", number);
                // Reusing id 7 replaces an earlier call notification, and FLAG_UPDATE_CURRENT
                // makes the PendingIntent with request code 7 carry the newest number.
                getSystemService(NotificationManager.class).notify(7, new Notification.Builder(this, "ptom")
                        .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                        .setContentTitle("Appel demandé par le PC")
                        .setContentText(number)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, 7, confirm,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .build());
                PtoMUtils.statusText = "Appel demandé : " + number;
            }
            case "sms" -> {
                startAction("sms", number, message);
                PtoMUtils.statusText = "SMS vers " + number;
            }
            case "mms" -> {
                // FileOutputStream overwrites any earlier image, and it is written before
                // startAction so the file is complete when the activity is launched.
                try (FileOutputStream file = new FileOutputStream(PtoMUtils.getShareImageFile(this))) {
                    file.write(Base64.decode(request.optString("image"), Base64.DEFAULT));
                } catch (IOException | IllegalArgumentException e) {
                    return error("image");
                }
                startAction("mms", number, message);
                PtoMUtils.statusText = "MMS vers " + number;
            }
            case "recents" -> {
                // Returns here with the list, skipping the plain ok reply that call, sms and mms
                // reach below.
                return toJson(MapsKt.mapOf(new Pair<>("ok", true), new Pair<>("recents", recents())));
            }
            default -> {
                return error("cmd");
            }
        }
        return toJson(MapsKt.mapOf(new Pair<>("ok", true)));
    }

    private void startAction(String action, String number, String message) {
        startActivity(new Intent(this, ActionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("action", action)
                .putExtra("number", number)
                .putExtra("message", message));
        PtoMUtils.saveSentRecent(this, number);
    }

    /** The numbers used lately, newest first: SMS, conversations' recipients, then those sent through the PC. */
    private List<Map<String, Object>> recents() {
        // Filled in three passes, SMS, conversations, then sent numbers; values are (date, number)
        // pairs, and the final order comes from the sort below.
        LinkedHashMap<String, Pair<Long, String>> addresses = new LinkedHashMap<>();
        PtoMUtils.loadRecentAddresses(this, Uri.parse("content://sms"), addresses);
        // A RuntimeException here, such as a SecurityException from the provider, leaves out only
        // the conversations; SMS and sent numbers still come back.
        try (Cursor c = getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
                new String[]{"recipient_ids", "date"}, null, null, "date DESC")) {
            // query may return null, so the loop also ends on a null cursor; try-with-resources
            // skips close for a null resource.
            while (c != null && c.moveToNext()) {
                String ids = c.getString(0);
                // recipient_ids holds space-separated ids: " 3  5 " gives 3 and 5, while a null or
                // empty value gives one empty id, skipped below.
                for (String id : (ids == null ? "" : ids).trim().split(" +")) {
                    if (!id.isEmpty()) PtoMUtils.putRecentAddress(addresses, PtoMUtils.getCanonicalAddress(this, id), c.getLong(1));
                }
            }
        } catch (RuntimeException e) {
            // No access to the conversations: they are left out.
        }
        // sent_recents defaults to an empty string when nothing was saved; its pairs are (number,
        // date), the reverse of the map values.
        for (Pair<String, Long> sent : PtoMUtils.parseRecents(
                getSharedPreferences("ptom", MODE_PRIVATE).getString("sent_recents", ""))) {
            PtoMUtils.putRecentAddress(addresses, sent.getFirst(), sent.getSecond());
        }
        List<Pair<Long, String>> entries = new ArrayList<>(addresses.values());
        // b is compared before a, so dates run descending: 200 and 100 come out as 200 then 100.
        entries.sort((a, b) -> Long.compare(b.getFirst(), a.getFirst()));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Pair<Long, String> entry : entries) {
            list.add(MapsKt.mapOf(new Pair<>("number", entry.getSecond()), new Pair<>("date", entry.getFirst())));
        }
        return list;
    }

    private static String error(String word) {
        return toJson(MapsKt.mapOf(new Pair<>("ok", false), new Pair<>("error", word)));
    }

    private static String toJson(Object value) {
        // String.valueOf turns a null from toJsonValue, which it returns for unsupported values,
        // into the text null.
        return String.valueOf(PtoMUtils.toJsonValue(value));
    }

    @Override
    public void onDestroy() {
        running = false;
        PtoMUtils.isRunning = false;
        DatagramSocket udp = discoverySocket;
        if (udp != null) udp.close();
        ServerSocket server = serverSocket;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        PtoMUtils.statusText = "En attente du PC";
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
