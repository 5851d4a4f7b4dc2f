/*
 * Checks the upload tab of the R-Server screen against two jobs saved locally. After the automatic
 * check approves the serial, the first row is selected and uploaded. Only its result may reach the
 * server, and its saved entry is marked uploaded. After Clear All, the second row is selected and
 * deleted. Its report file, both its result files and its list entry are removed, while the first
 * job's files stay. saveJob fills the shared JobCreator and saves through it, calling clean first.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Job11UploadAndDeleteSavedJobsTest extends AppTestBase {

    /** A job saved locally as the job detail screen saves it, with one result of the test set. */
    private HashMap<String, String> saveJob(String jobID, String result) throws Exception {
        JobCreator.clean();
        JobCreator.getInstance().jobID = jobID;
        JobCreator.getInstance().resultsArray.add(new JSONObject().put("displayName", result).put("fileType", 1)
                .put("relatedFileList", new JSONArray().put("/results/" + result).put("/results/" + result + ".html")));
        // The returned map is the saved job's entry, which the test keeps to read rServerUploaded
        // and reportFilePath later.
        return JobCreator.getInstance().saveJobReportToJSONFile(true);
    }

    private void tapRow(int position) throws Exception {
        RecyclerView rows = view(R.id.resultTable);
        // A row's view holder exists only after the RecyclerView has laid it out, so the wait
        // comes before the click.
        waitUntil("row " + position, () -> rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void selectedJobReachesTheRServerAndDeleteRemovesFilesAndEntry() throws Exception {
        startApp();
        startRServer();
        connectTestSet();
        rServer.authorize(testSet.serial);
        HashMap<String, String> uploaded = saveJob("J-1101", "SLM_0001");
        HashMap<String, String> deleted = saveJob("J-1102", "DOCSIS_0002");
        File dir = App.sharedInstance.getExternalFilesDir(null);

        click(R.id.r_serverLayout);
        waitUntil("check done", () -> text(R.id.statusLabel).startsWith("Registration approved."));
        click(R.id.uploadTabBtn);
        assertEquals(2, ((RecyclerView) view(R.id.resultTable)).getAdapter().getItemCount());

        tapRow(0);
        click(R.id.uploadBtn);
        assertTrue("R-Server got J-1101's result", rServer.waitForResult("SLM_0001", 40000));
        assertEquals(Arrays.asList("SLM_0001.html", "SLM_0001.xml"), rServer.storedFiles("SLM_0001"));
        assertTrue(rServer.storedFiles("DOCSIS_0002").isEmpty());
        waitUntil("upload banner", () -> text(R.id.uploadStatusTextView).equals("Upload job: J-1101 successfully."));
        // The map returned by saveJob is updated in place, so it shows the upload without the
        // saved list being reread.
        assertEquals("true", uploaded.get("rServerUploaded"));

        click(R.id.clearAllBtn);
        tapRow(1);
        click(R.id.deleteBtn);
        // The delete goes ahead once the dialog's negative button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(deleted.get("reportFilePath")).exists());
        // Result files live under results/ in the external files directory, as named in
        // relatedFileList, while the remaining job's SLM result must survive.
        assertFalse(new File(dir, "results/DOCSIS_0002").exists());
        assertFalse(new File(dir, "results/DOCSIS_0002.html").exists());
        assertTrue(new File(dir, "results/SLM_0001").exists());
        assertEquals(1, ((RecyclerView) view(R.id.resultTable)).getAdapter().getItemCount());
        // The saved-jobs list is also a Java-serialized list despite its .plist name, keyed by
        // reportName per entry.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "Saved Job Reports.plist")))) {
            ArrayList<HashMap<String, String>> saved = (ArrayList<HashMap<String, String>>) in.readObject();
            assertEquals(1, saved.size());
            assertEquals("J-1101", saved.get(0).get("reportName"));
        }
    }
}
