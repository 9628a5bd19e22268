/*
 * Runs a Phone interactively: main runs this class through JUnit so that Robolectric sets up
 * Android, and run feeds lines from standard input to Phone.type while calling android with the
 * real time elapsed since the last round. The exit status is 0 only when the run passed.
 */
package com.galneria.ptom.ptom;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity under Robolectric, driven by the lines typed on standard input
 * (see README). Ends at end of input or "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class PtoMStart {
    private static final String END = "quit";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PtoMStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Phone phone = new Phone(System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading happens on its own thread so the loop keeps idling the looper while input waits;
        // END is queued at end of input or on a read error.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // Input closed.
            }
            lines.add(END);
        });
        // A daemon thread blocked on standard input does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        long last = System.currentTimeMillis();
        while (true) {
            // The 200 ms poll lets delayed main-looper work run even when nothing is typed.
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            if (END.equals(line == null ? null : line.trim())) break;
            if (line != null) phone.type(line);
            long now = System.currentTimeMillis();
            phone.android(now - last);
            last = now;
        }
        phone.stop();
    }
}
