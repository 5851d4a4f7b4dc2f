/*
 * Checks that results the test set pushes in two forms are written to the app's external files
 * directory and listed in ResultsArray.plist. The newer form returns an ack status; the older one
 * does not. The app rewrites that list at each upload try, so the test rereads it on every poll
 * through saved. saved turns a missing or half-written file into null. Only after the list holds
 * two entries does the test compare file bytes and list fields.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standins.TestSetStandIn;

public class Job07ReceiveResultsTest extends AppTestBase {

    @Test
    public void resultsInBothFormsAreStoredListedAndAcked() throws Exception {
        startApp();
        connectTestSet();
        TestSetStandIn.Result newForm = testSet.addResult("SLM_0101", "SLM", 1, "2024-06-01 10:00:00");
        TestSetStandIn.Result oldForm = testSet.addResult("DOCSIS_0102", "DOCSIS", 2, "2024-06-01 11:00:00");

        // The newer form answers with a status, 0 here; the older one only reports whether it was
        // sent.
        assertEquals("ack status", 0, testSet.sendResult("SLM_0101"));
        assertTrue(testSet.sendResultOld("DOCSIS_0102"));

        File dir = App.sharedInstance.getExternalFilesDir(null);
        // read once a check: the app rewrites the file at each upload try
        AtomicReference<List<HashMap<String, String>>> listed = new AtomicReference<>();
        // updateAndGet stores each fresh read, so when the wait ends listed holds the very list
        // that had two entries, not a later rewrite.
        waitUntil("both results listed in ResultsArray.plist", () -> listed.updateAndGet(l -> saved(dir)) != null && listed.get().size() == 2);
        for (TestSetStandIn.Result r : new TestSetStandIn.Result[] { newForm, oldForm }) {
            for (String f : r.files.keySet()) {
                // Each result's files are stored under a folder named after the result, so file f
                // of SLM_0101 is read from SLM_0101/f.
                assertArrayEquals(f, r.files.get(f), Files.readAllBytes(new File(dir, r.name + "/" + f).toPath()));
            }
        }
        List<HashMap<String, String>> list = listed.get();
        // Entry 0 is the DOCSIS result although it was sent second, so the list is not in send
        // order; its test field reads Signal Level, not the DOCSIS type given.
        assertEquals("DOCSIS_0102", list.get(0).get("name"));
        assertEquals("Signal Level", list.get(0).get("test"));
        assertEquals("SLM_0101", list.get(1).get("name"));
        assertEquals("SLM_0101", list.get(1).get("path"));
        assertEquals("1", list.get(1).get("type"));
        // fileCount and type are kept as strings, and uploaded stays false because no R-Server was
        // started in this test.
        assertEquals("2", list.get(1).get("fileCount"));
        assertEquals("false", list.get(1).get("uploaded"));
    }

    /** The results list as saved, or null while it is missing or being written. */
    @SuppressWarnings("unchecked")
    private static List<HashMap<String, String>> saved(File dir) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "ResultsArray.plist")))) {
            // The list is a Java-serialized object despite the .plist name, hence the unchecked
            // cast.
            return (List<HashMap<String, String>>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
