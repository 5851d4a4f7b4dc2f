package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standins.RServerStandIn;

/** The result uploading thread's failure codes as the Bridge banner shows them: 3, 0, 2, and 4 when no ack comes. */
public class ResultUploadStatusTest extends AppTestBase {

    @Test
    public void bannerTellsWhyAnUploadFailed() throws Exception {
        startApp();
        connectTestSet();
        // With no R-Server running, the phone still acks the result with status 0, and the banner
        // gives the connection failure.
        assertEquals(0, testSet.sendResult("SLM_0001"));
        banner("Connecting to R-Server Failed.");

        startRServer();
        banner("The testset is not registered.");

        rServer.stop();
        rServer = new RServerStandIn();
        rServer.bindAddress = "127.0.0.1";
        rServer.registryFile = File.createTempFile("registry", ".properties");
        Files.write(rServer.registryFile.toPath(), "VT500A0012345=2\n".getBytes());
        rServer.start();
        banner("The testset is registered but authorize failed.");

        // a file gone from the result: the R-Server waits for it and never acks
        new File(App.sharedInstance.getExternalFilesDir(null), "SLM_0001/SLM_0001.html").delete();
        rServer.authorize("VT500A0012345");
        banner("Connecting to R-Server failed, we will auto upload the results later.");
        // A failed try leaves the result marked as not uploaded, so it is tried again later.
        assertEquals("false", FileTransfer.getInstance().resultsArray.get(0).get("uploaded"));

        // the result's folder gone too: each try fails the same way, and the upload thread goes on
        List<String> shown = textsShown(R.id.uploadStatusTextView);
        File folder = new File(App.sharedInstance.getExternalFilesDir(null), "SLM_0001");
        for (File f : folder.listFiles()) {
            f.delete();
        }
        assertTrue(folder.delete());
        String failed = "Connecting to R-Server failed, we will auto upload the results later.";
        // "Failed, uploading, failed" in that order proves that a whole retry ran without the
        // folder.
        waitUntil("a whole try without the folder", () -> String.join("|", shown).contains(failed + "|Uploading SLM_0001...|" + failed));
        assertNoCrashFile();
    }

    /** The banner shows the reason, and at each retry over 5 s only the upload or that reason again. */
    private void banner(String text) throws Exception {
        waitUntil(text, () -> text(R.id.uploadStatusTextView).equals(text));
        assertEquals(activity.getColor(R.color.colorAccent), ((ColorDrawable) view(R.id.uploadStatusTextView).getBackground()).getColor());
        // The banner is polled every 50 ms for 5 s, and any other text fails the test.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String shown = text(R.id.uploadStatusTextView);
            assertTrue(shown, shown.equals(text) || shown.equals("Uploading SLM_0001..."));
        }
    }
}
