/*
 * Checks that a result received from the test set is forwarded to an authorized R-Server. The
 * server must store both of the result's files with the same bytes, FileTransfer's results list
 * must mark it uploaded, and a green banner must announce it. The R-Server is then switched to the
 * older form, and the next result must still arrive. Exactly one folder-info message may be seen
 * across both uploads.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;

import standins.RServerStandIn;
import standins.TestSetStandIn;

public class Job08UploadResultsTest extends AppTestBase {

    @Test
    public void receivedResultReachesTheRServerAndTheBannerSaysSo() throws Exception {
        startRServer().authorize("VT500A0012345");
        startApp();
        connectTestSet();
        TestSetStandIn.Result r = testSet.addResult("SLM_0201", "SLM", 1, "2024-06-02 10:00:00");

        assertEquals(0, testSet.sendResult("SLM_0201"));

        assertTrue("R-Server got the result", rServer.waitForResult("SLM_0201", 30000));
        // The stored names come back as the .html file, then the .xml file; the file the test set
        // names plainly SLM_0201 is stored with an .xml suffix.
        assertEquals(Arrays.asList("SLM_0201.html", "SLM_0201.xml"), rServer.storedFiles("SLM_0201"));
        // The stored .xml must hold exactly the bytes the test set sent under the bare name.
        assertArrayEquals(r.files.get("SLM_0201"), Files.readAllBytes(rServer.storedFile("SLM_0201", "SLM_0201.xml").toPath()));
        assertArrayEquals(r.files.get("SLM_0201.html"), Files.readAllBytes(rServer.storedFile("SLM_0201", "SLM_0201.html").toPath()));
        waitUntil("banner", () -> text(R.id.uploadStatusTextView).equals("Upload result: SLM_0201 successfully."));
        assertEquals(activity.getColor(R.color.green), ((ColorDrawable) view(R.id.uploadStatusTextView).getBackground()).getColor());
        // The entry is marked in FileTransfer's shared results list, as the string "true".
        assertEquals("true", FileTransfer.getInstance().resultsArray.get(0).get("uploaded"));

        // an older R-Server, which doesn't announce its version, gets the old form
        rServer.newForm = false;
        testSet.addResult("SLM_0202", "SLM", 1, "2024-06-02 11:00:00");
        assertEquals(0, testSet.sendResult("SLM_0202"));
        assertTrue("old R-Server got the result", rServer.waitForResult("SLM_0202", 30000));
        assertEquals(Arrays.asList("SLM_0202.html", "SLM_0202.xml"), rServer.storedFiles("SLM_0202"));
        // Exactly one folder-info message must appear among everything the R-Server received over
        // both uploads, so the two forms differ in that message.
        assertEquals(1, rServer.received().stream().filter(m -> m.type == RServerStandIn.eFolderInfo).count());
    }
}
