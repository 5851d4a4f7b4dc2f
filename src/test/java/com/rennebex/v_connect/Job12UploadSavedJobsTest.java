/*
 * Checks automatic upload of locally saved jobs with R-Server upload turned on in the settings. A
 * saved job reaches the authorized server, is marked uploaded and turns the banner green. A second
 * job has its HTML result file deleted right after saving. It must fail with the retry banner,
 * stay unmarked and leave no crash file. The test then polls for eight seconds and counts this
 * process's open descriptors on the report file, so retries must not keep it open.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Stream;

public class Job12UploadSavedJobsTest extends AppTestBase {

    @Test
    public void savedJobIsUploadedMarkedAndTheBannerTurnsGreen() throws Exception {
        // The setting is saved before startApp so it is in place when the app starts.
        UserSettings.getInstance().setRserverUpload(true);
        UserSettings.getInstance().save();
        startRServer().authorize("VT500A0012345");
        startApp();
        connectTestSet();

        // a job saved locally as the job detail screen saves it, with one result from the test set
        JobCreator.clean();
        JobCreator job = JobCreator.getInstance();
        job.jobID = "J-1201";
        job.resultsArray.add(new JSONObject().put("displayName", "SLM_0001").put("fileType", 1)
                .put("relatedFileList", new JSONArray().put("/results/SLM_0001").put("/results/SLM_0001.html")));
        FileTransfer fileTransfer = FileTransfer.getInstance();
        fileTransfer.autoUploadLock.lock(); // not while the job uploading thread walks the list
        try {
            assertNotNull(job.saveJobReportToJSONFile(true));
        } finally {
            fileTransfer.autoUploadLock.unlock();
        }

        assertTrue("R-Server got the job's result", rServer.waitForResult("SLM_0001", 30000));
        assertEquals(Arrays.asList("SLM_0001.html", "SLM_0001.xml"), rServer.storedFiles("SLM_0001"));
        waitUntil("banner", () -> text(R.id.uploadStatusTextView).equals("Upload job: J-1201 successfully."));
        assertEquals(activity.getColor(R.color.green), ((ColorDrawable) view(R.id.uploadStatusTextView).getBackground()).getColor());
        assertEquals("true", fileTransfer.localJobsArray.get(0).get("rServerUploaded"));

        // a job whose result file is gone by the time it is uploaded fails and waits; no thread dies
        job.jobID = "J-1202";
        HashMap<String, String> saved;
        fileTransfer.autoUploadLock.lock();
        try {
            saved = job.saveJobReportToJSONFile(true);
            // The file is deleted while the lock is still held, so the upload thread finds it
            // missing on its first try at this job.
            assertTrue(new File(App.sharedInstance.getExternalFilesDir(null), "results/SLM_0001.html").delete());
        } finally {
            fileTransfer.autoUploadLock.unlock();
        }
        String failed = "Connecting to R-Server failed, we will auto upload the results later.";
        waitUntil("banner", () -> text(R.id.uploadStatusTextView).equals(failed));
        // saved is the entry returned by the save, and it must still read false after the failed
        // try.
        assertEquals("false", saved.get("rServerUploaded"));
        assertNoCrashFile();
        // its report, read again at each try, is closed each time
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        long open;
        // /proc/self/fd holds one symbolic link per open descriptor of this process, so counting
        // links to the report counts its open handles; this needs Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            open = fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(saved.get("reportFilePath"));
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
        // One handle is allowed, for a read that may be under way at the moment of counting.
        assertTrue("report opened " + open + " times", open <= 1);
    }
}
