/*
 * Tests the app's two log files under the logFiles helper. The transfer log is created at start
 * and must contain "Recording...". The crash handler that the app installs as the default
 * uncaught-exception handler must write a crash file that holds the error line and its stack
 * trace, then pass the same exception to the handler it replaced.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class Job23CrashAndTransferLogsTest extends AppTestBase {

    @Test
    public void crashGoesToALogFileAndTheTransferLogIsWritten() throws Exception {
        startApp();

        waitUntil("transfer log", () -> logFiles("fileTransfer_").length == 1
                && new String(Files.readAllBytes(logFiles("fileTransfer_")[0].toPath())).contains("Recording..."));
        // e.g. fileTransfer_12-34_567890.txt: two numbers joined by a dash, then six digits.
        assertTrue(logFiles("fileTransfer_")[0].getName().matches("fileTransfer_\\d+-\\d+_\\d{6}\\.txt"));

        Thread thread = new Thread("worker");
        // The handler is called directly with a thread that never runs, so no real thread dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, new IllegalStateException("boom in worker"));

        File[] crashes = logFiles("crash_");
        assertEquals(1, crashes.length);
        assertTrue(crashes[0].getName().matches("crash_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d_\\d+\\.txt"));
        String text = new String(Files.readAllBytes(crashes[0].toPath()));
        assertTrue(text, text.startsWith("Error: java.lang.IllegalStateException: boom in worker"));
        // The exception is created in this test, so its stack trace includes this class.
        assertTrue(text, text.contains("at com.rennebex.v_connect.Job23CrashAndTransferLogsTest"));

        // the crash then goes on to the handler the app replaced, on a phone the one that ends the process
        Throwable[] handedOn = new Throwable[1];
        // A recording handler is installed before onCreate runs again, so the handler the app
        // installs wraps the recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        App.sharedInstance.onCreate();
        IllegalStateException boom = new IllegalStateException("boom again");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, boom);
        // The exception reaches the recorder as the same object, not a wrapped copy.
        assertSame(boom, handedOn[0]);
    }
}
