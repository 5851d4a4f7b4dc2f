/*
 * Drives a new local job through the detail screen: one test-set result is ticked, then a photo
 * and a signature are handed in, and the job is saved; the saved JSON report is then read back.
 * The report's related files are Base64 text, which the test decodes to check the result XML and
 * the HTML summary. A second job is then saved while the phone is turned, to check that the save
 * still completes and the app leaves no crash file.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.ClientBase.Data.DeviceInfo;
import com.rennebex.v_connect.AdvancedMode.AdvancedDetailFragment;
import com.rennebex.v_connect.AdvancedMode.JobListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class Job16JobDetailSaveTest extends AppTestBase {

    /**
     * Reads entry i of relatedFileList, decodes its fileBase64Str with Base64.DEFAULT and turns
     * the bytes into UTF-8 text; the test reads entry 0 as the result XML and entry 1 as the HTML.
     */
    private static String decoded(JSONArray files, int i) throws Exception {
        return new String(Base64.decode(files.getJSONObject(i).getString("fileBase64Str"), Base64.DEFAULT), "UTF-8");
    }

    @Test
    public void saveWritesTheReportWithTaggedResultsPhotoAndSignatureAndListsTheJobLocally() throws Exception {
        DeviceInfo tech = new DeviceInfo();
        tech.szTechID = "T42";
        tech.TechnicianName = "Tess";
        // The technician is saved before the job starts, so the XML written later carries
        // tech_id="T42".
        tech.save();
        startNewJob("J16");

        click(R.id.attachResultsBtn);
        RecyclerView results = view(R.id.resultTable);
        waitUntil("results listed", () -> results.findViewHolderForAdapterPosition(0) != null);
        results.findViewHolderForAdapterPosition(0).itemView.performClick(); // DOCSIS_0002, the newest
        click(R.id.nextBtn);
        click(R.id.addPicBtn);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // No camera runs here: an 8x8 bitmap goes as the "data" extra straight to the top screen's
        // onActivityResult with request code 0x1024.
        top().onActivityResult(0x1024, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        click(R.id.nextBtn);
        click(R.id.addSignBtn);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The signature arrives as PNG bytes under "signatureImageBytes" with result code 1, the
        // code the signature pad itself returns when Done is pressed.
        top().onActivityResult(1, 1, new Intent().putExtra("signatureImageBytes", png.toByteArray()));
        click(R.id.nextBtn);
        // Checking that Done is enabled first makes a disabled button fail here, rather than later
        // as a wait for the job list that times out.
        assertTrue(view(R.id.doneBtn).isEnabled());
        click(R.id.doneBtn);
        waitUntil("back on the job list", () -> top() instanceof JobListFragment);

        // Exactly one entry proves the save added the job once to the local list.
        assertEquals(1, FileTransfer.getInstance().localJobsArray.size());
        HashMap<String, String> entry = FileTransfer.getInstance().localJobsArray.get(0);
        assertEquals("J16", entry.get("reportName"));
        // On the job list the same table id lists jobs, and it shows only the one just saved.
        assertEquals(1, ((RecyclerView) view(R.id.resultTable)).getAdapter().getItemCount());
        JSONObject report = JobCreator.getInstance().getReportByJsonFile(entry.get("reportFilePath"));
        assertEquals("J16", report.getString("jobID"));
        JSONObject result = report.getJSONArray("results").getJSONObject(0);
        assertEquals("DOCSIS_0002", result.getString("displayName"));
        JSONArray files = result.getJSONArray("relatedFileList");
        assertTrue(files.getJSONObject(0).getString("filePath").endsWith("/results/DOCSIS_0002"));
        String xml = decoded(files, 0);
        // The decoded text is the assertion message, so a failure prints the whole XML.
        assertTrue(xml, xml.contains("<v300_advinfo") && xml.contains("job_id=\"J16\"") && xml.contains("tech_id=\"T42\""));
        String html = decoded(files, 1);
        // Photo and signature are embedded in the HTML as inline JPEG data URIs.
        assertTrue(html, html.contains("Signature") && html.contains("Photo") && html.contains("data:image/jpeg;base64,"));
        assertEquals(1, report.getJSONArray("pics").length());
        assertTrue(report.has("signature"));

        // the phone is turned while a new job is saved (the test set holds back its result file):
        // the save ends without a screen to go back to, and the detail screen is made again, still local
        click(R.id.newBtn);
        ((EditText) view(R.id.jobIDField)).setText("J16b");
        click(R.id.startBtn);
        waitUntil("job detail", () -> top() instanceof AdvancedDetailFragment);
        click(R.id.attachResultsBtn);
        RecyclerView more = view(R.id.resultTable);
        waitUntil("results listed", () -> more.findViewHolderForAdapterPosition(0) != null);
        more.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(R.id.nextBtn);
        turnPhoneWhileDownloading(R.id.doneBtn);
        // The second job still reaches the local list, making two, although no screen was left to
        // return to.
        assertEquals(2, FileTransfer.getInstance().localJobsArray.size());
        assertTrue(top() instanceof AdvancedDetailFragment);
        // The recreated detail screen of a local job keeps End hidden.
        assertEquals(View.GONE, view(R.id.endBtn).getVisibility());
        assertNoCrashFile();
    }
}
