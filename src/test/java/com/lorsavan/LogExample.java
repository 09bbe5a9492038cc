/*
 * Runs the logger end to end under Robolectric and prints the results instead of asserting them.
 * It sets up the singleton, writes tagged and untagged lines, and prints what reached logcat. Only
 * when file logging is on does it upload the log file and wait for the callback.
 */
package com.lorsavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library as a caller uses it: mvn -q test -Dtest=LogExample
 */
@RunWith(RobolectricTestRunner.class)
public class LogExample {

    @Test
    public void run() throws InterruptedException {
        // Clears captured logcat so the printout holds only this run's lines.
        ShadowLog.clear();
        Log.initInstance(RuntimeEnvironment.getApplication());

        Log.log("PUSH", "push token received");
        Log.log("LOCAL_DB", "3 rows saved");
        Log.log("NETWORK", "request sent");
        Log.log("started");

        System.out.println("File logging on: " + Log.isLogFileEnabled());
        System.out.println("Logcat:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println("  " + item.tag + ": " + item.msg);

        if (!Log.isLogFileEnabled()) {
            System.out.println("No log file to upload.");
            return;
        }
        // The lambda cannot reassign a captured local, so the flag lives in a one-element array.
        boolean[] done = {false};
        Log.getInstance().sendLogFile(result -> {
            System.out.println("Upload result: " + result);
            done[0] = true;
        });
        // Waits at most about ten seconds, idling the main looper each round so anything queued
        // there runs.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
