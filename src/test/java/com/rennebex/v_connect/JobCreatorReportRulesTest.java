/*
 * Drives the singleton JobCreator's report code on files written into the app's external files
 * folder. The two tagging tests read a result file and check the string that comes back. The two
 * save tests check the returned row, FileTransfer's shared job lists and the saved JSON.
 * JobCreator and FileTransfer are shared by every test, so @Before resets the job fields each test
 * reads. The shared lists are cleared only where a test depends on their contents; elsewhere their
 * sizes are compared before and after.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/** JobCreator's job report: the tagging of result files and how a report is saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class JobCreatorReportRulesTest {
    private final JobCreator job = JobCreator.getInstance();

    @Before
    public void aJob() {
        // Marks external storage as mounted so the code under test sees it as available for its
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JobCreator.clean();
        job.jobID = "J9";
        job.nodeID = "N1";
        job.accountNumber = "A2";
        job.address = "3 Road";
        job.comments = "note";
        FileTransfer.getInstance().deviceInfo.szTechID = "T42";
        FileTransfer.getInstance().deviceInfo.TechnicianName = "Tess";
        // Each test starts with no position; only the XML test sets one, to check the GPS element.
        FileTransfer.getInstance().currentLocation = null;
    }

    /**
     * Writes into the same external files folder the save treats as the app's own, so paths made
     * here count as inside it.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(App.sharedInstance.getExternalFilesDir(null), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void xmlTaggingReplacesTheOldAdvInfoAndAddsThePosition() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(51.5);
        here.setLongitude(-0.25);
        FileTransfer.getInstance().currentLocation = here;
        // The input already carries a v300_advinfo with job_id OLD, which the tagging must
        // replace.
        String xml = job.tagAdvancedInfoToXML(file("R1", "<Result><v300_advinfo job_id=\"OLD\"/><Value>1</Value></Result>"));

        // Splitting on the tag gives one more piece than there are tags, so exactly one tag means
        // the old element was replaced rather than kept beside the new one.
        assertEquals(xml, 1, xml.split("<v300_advinfo").length - 1);
        assertFalse(xml.contains("OLD"));
        assertTrue(xml, xml.contains("job_id=\"J9\"") && xml.contains("node_id=\"N1\"") && xml.contains("account_id=\"A2\"")
                && xml.contains("location=\"3 Road\"") && xml.contains("tech_name=\"Tess\""));
        // The coordinates come from currentLocation as set above, printed as their double values,
        // e.g. 51.5 and -0.25.
        assertTrue(xml, xml.contains("<v300_gpsData") && xml.contains("Latitude=\"51.5\"") && xml.contains("Longitude=\"-0.25\""));
        assertTrue(xml.contains("<Value>1</Value>"));
    }

    @Test
    public void htmlTaggingReplacesTheAdvancedOrElseTheJobInformationTableAndLeavesOtherPages() throws Exception {
        // The anchor text "Advanced Information" selects this page's table. The table after the
        // anchor is rebuilt with the job and tech rows, and the text after that table stays.
        String advanced = job.tagAdvancedInfoToHTML(file("a.html", "<html><body><a id=\"v300adv\">Advanced Information</a>\n"
                + "<table><tr><td>old</td></tr></table><p>rest</p></body></html>"));
        assertTrue(advanced, advanced.contains("Advanced Information</a> </font><br/><table border=\"1\"><tbody>"));
        assertTrue(advanced.contains("<td> Job ID </td> <td>J9</td>") && advanced.contains("<td> Tech ID </td> <td>T42</td>"));
        assertFalse(advanced.contains("old"));
        assertTrue(advanced.contains("<p>rest</p>"));

        // Without "Advanced Information", the "Job Information" anchor is used instead, and its
        // rebuilt table includes the comments row.
        String jobInfo = job.tagAdvancedInfoToHTML(file("j.html", "<html><body><a id=\"v300adv\">Job Information</a>"
                + "<table><tr><td>old</td></tr></table></body></html>"));
        assertTrue(jobInfo, jobInfo.contains("Job Information</a> </font>") && jobInfo.contains("<td> Comments </td> <td>note</td>"));
        assertFalse(jobInfo.contains("old"));

        // A page with neither anchor comes back with no table added, and the line break in the
        // input is gone from the returned text.
        assertEquals("<html><body><p>x</p></body></html>", job.tagAdvancedInfoToHTML(file("p.html", "<html><body>\n<p>x</p></body></html>")));
    }

    @Test
    public void anExternalJobsReportReplacesItsRowInTheExternalList() throws Exception {
        // The row's id matches job.id below, which makes this an external job; its empty
        // reportFilePath is expected to be replaced by the saved file's path.
        HashMap<String, String> row = new HashMap<>();
        row.put("id", "77");
        row.put("reportFilePath", "");
        FileTransfer.getInstance().externalJobsArray.clear();
        FileTransfer.getInstance().externalJobsArray.add(row);
        int local = FileTransfer.getInstance().localJobsArray.size();
        job.id = "77";
        job.resultsArray.add(new JSONObject("{\"displayName\":\"R\",\"relatedFileList\":[]}"));

        // The returned row is the one stored. For an external job it takes the old row's place, so
        // the external list stays at one entry and the local list keeps its size.
        HashMap<String, String> saved = job.saveJobReportToJSONFile(false);

        assertEquals(1, FileTransfer.getInstance().externalJobsArray.size());
        assertEquals(saved, FileTransfer.getInstance().externalJobsArray.get(0));
        assertEquals("true", saved.get("done"));
        assertEquals(local, FileTransfer.getInstance().localJobsArray.size());
        // The saved report is read back from the row's path; with no pictures or signature set,
        // pics is an empty array and the signature key is absent.
        JSONObject report = job.getReportByJsonFile(saved.get("reportFilePath"));
        assertEquals("J9", report.getString("jobID"));
        assertEquals("R", report.getJSONArray("results").getJSONObject(0).getString("displayName"));
        assertEquals(0, report.getJSONArray("pics").length());
        assertFalse(report.has("signature"));
    }

    @Test
    public void aResultFileOutsideTheAppFolderFailsTheSave() throws Exception {
        // A related file path that climbs out with ".." must fail the whole save, even though the
        // result itself is otherwise valid.
        job.resultsArray.add(new JSONObject("{\"displayName\":\"R\",\"relatedFileList\":[\"/../../escape.html\"]}"));
        int local = FileTransfer.getInstance().localJobsArray.size();

        // A failed save returns null, shows the toast and adds nothing to localJobsArray.
        assertNull(job.saveJobReportToJSONFile(true));
        assertEquals("Save failed,Invalid Result.", ShadowToast.getTextOfLatestToast());
        assertEquals(local, FileTransfer.getInstance().localJobsArray.size());
    }
}
