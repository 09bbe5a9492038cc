/*
 * Tests tag filtering, the session file, appending and the ten-megabyte restart, the multipart
 * upload and the upload address built from the log.master property. Before each test, reflection
 * resets Log's private statics, so the tests can run in any order.
 */
package com.lorsavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private final MockWebServer server = new MockWebServer();
    private final File logsDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");

    /**
     * Static state outlives a test, so the singleton is dropped and file logging is switched off
     * before each test.
     */
    @Before
    public void reset() throws Exception {
        setStatic("instance", null);
        setStatic("enableLogFile", false);
        System.clearProperty("log.master");
        ShadowLog.clear();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * With file logging off, only PUSH and LOCAL_DB reach logcat. OTHER, a null tag and the
     * one-argument form are dropped.
     */
    @Test
    public void filterPassesOnlyPushAndLocalTagsWhenFileLoggingIsOff() {
        Log.log("PUSH", "a");
        Log.log("LOCAL_DB", "b");
        Log.log("OTHER", "c");
        Log.log(null, "d");
        Log.log("generic");

        String[] tags = ShadowLog.getLogs().stream().map(item -> item.tag).toArray(String[]::new);
        assertArrayEquals(new String[]{"PUSH", "LOCAL_DB"}, tags);
    }

    /**
     * The leftover file must be removed and exactly one file created. Its name is native_, then
     * eight, six and three digits, then the model with its spaces turned into underscores.
     */
    @Test
    public void sessionClearsTheLogsFolderAndCreatesOneFile() throws Exception {
        logsDir.mkdirs();
        new File(logsDir, "old.txt").createNewFile();

        startSession();

        String[] names = logsDir.list();
        assertEquals(1, names.length);
        String model = Build.MODEL.replaceAll(" ", "_");
        assertTrue(names[0], names[0].matches("native_\\d{8}_\\d{6}_\\d{3}_" + model + "\\.txt"));
        assertTrue(Log.isLogFileEnabled());
    }

    /**
     * Each line is written as tag, arrow, message and newline, and the one-argument form uses
     * LOG_GENERIC. At 10485759 bytes (9 whole megabytes) the line is appended. At 10485760 bytes
     * (exactly 10 megabytes) the file is emptied first.
     */
    @Test
    public void linesGoToTheFileWhichStartsOverAtTenMegabytes() throws Exception {
        File file = startSession();

        Log.log("OTHER", "first");
        Log.log("second");
        assertEquals("OTHER -> first\nLOG_GENERIC -> second\n", Files.readString(file.toPath()));
        // With file logging on, other tags also reach logcat.
        assertEquals("OTHER", ShadowLog.getLogs().get(0).tag);

        setLength(file, 10 * 1024 * 1024 - 1);
        Log.log("PUSH", "appended");
        assertEquals(10 * 1024 * 1024 - 1 + "PUSH -> appended\n".length(), file.length());

        setLength(file, 10 * 1024 * 1024);
        Log.log("PUSH", "after");
        assertEquals("PUSH -> after\n".length(), file.length());
        assertEquals("PUSH -> after\n", Files.readString(file.toPath()));
    }

    /**
     * One successful answer is queued. The callback must report true, and the body must carry the
     * file part and the logged line.
     */
    @Test
    public void sendLogFileUploadsTheSessionFile() throws Exception {
        server.enqueue(new MockResponse().setBody("saved"));
        System.setProperty("log.master", "http://localhost:" + server.getPort());
        File file = startSession();
        Log.log("PUSH", "uploaded line");

        assertEquals(Boolean.TRUE, send());
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getPath(), request.getPath().endsWith("/upload_log"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body, body.contains("PUSH -> uploaded line\n"));
    }

    /**
     * A 500 answer must end in a false callback, not in no callback at all.
     */
    @Test
    public void sendLogFileCallsBackFalseOnServerError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        System.setProperty("log.master", "http://localhost:" + server.getPort());
        startSession();

        assertEquals(Boolean.FALSE, send());
    }

    /**
     * Without a session, nothing may be sent, the callback must not run and no logs folder may
     * exist.
     */
    @Test
    public void sendLogFileSendsNothingWhenFileLoggingIsOff() throws Exception {
        server.start();
        System.setProperty("log.master", "http://localhost:" + server.getPort());
        Log.initInstance(RuntimeEnvironment.getApplication());

        Boolean[] result = {null};
        Log.getInstance().sendLogFile(r -> result[0] = r);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(result[0]);
        assertEquals(0, server.getRequestCount());
        assertFalse(logsDir.exists());
    }

    /**
     * The expected address has the master/android/appId/action shape, with upload_log as the
     * action.
     */
    @Test
    public void hostWithSubdomainMapsToTheAdminServer() throws Exception {
        System.setProperty("log.master", "https://a.app.reader.example");
        Log.initInstance(RuntimeEnvironment.getApplication());

        Field api = Log.class.getDeclaredField("api");
        api.setAccessible(true);
        assertEquals("https://server.admin.reader.example/android/APP_ID_PLACEHOLDER/upload_log",
                api.get(Log.getInstance()));
    }

    /**
     * File logging must be on before initInstance, which creates the session file. The method
     * returns the single file that the folder then holds.
     */
    private File startSession() throws Exception {
        setStatic("enableLogFile", true);
        Log.initInstance(RuntimeEnvironment.getApplication());
        return new File(logsDir, logsDir.list()[0]);
    }

    /**
     * Polls up to 1000 times at 10 ms each, idling the main looper every round. It returns null if
     * no callback arrives.
     */
    private Boolean send() throws InterruptedException {
        Boolean[] result = {null};
        Log.getInstance().sendLogFile(r -> result[0] = r);
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private static void setLength(File file, long length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
    }

    /**
     * A null target suffices because the field is static.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = Log.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
