/*
 * Checks the local job list in advanced mode for one saved job. Selecting its row shows Share.
 * Sharing by e-mail starts a chooser around a send-multiple intent that carries the XML result and
 * a PDF made from it. Delete removes the report, both result files and the job from FileTransfer's
 * list. The job is saved through the shared JobCreator before the list opens, so it is the first
 * row.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.AdvancedMode.JobListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

public class Job13LocalJobReportsTest extends AppTestBase {

    @Test
    public void shareMailsTheXmlAndAPdfAndDeleteRemovesTheReportAndItsFiles() throws Exception {
        // Advanced mode is enabled and saved before startApp so the running app starts with it.
        UserSettings.getInstance().setAdvancedEnable(true);
        UserSettings.getInstance().save();
        startApp();
        connectTestSet();
        // a job saved earlier with the test set's SLM_0001 result
        JobCreator.clean();
        JobCreator.getInstance().jobID = "J13";
        JobCreator.getInstance().resultsArray.add(new JSONObject(
                "{\"displayName\":\"SLM_0001\",\"fileType\":1,\"relatedFileList\":[\"/results/SLM_0001\",\"/results/SLM_0001.html\"]}"));
        HashMap<String, String> saved = JobCreator.getInstance().saveJobReportToJSONFile(true);
        // reportFilePath in the returned map points at the saved report, which Delete must remove
        // later.
        File report = new File(saved.get("reportFilePath"));
        File dir = App.sharedInstance.getExternalFilesDir(null);
        File xml = new File(dir, "results/SLM_0001");
        File html = new File(dir, "results/SLM_0001.html");

        click(R.id.jobLayout);
        assertTrue(top() instanceof JobListFragment);
        RecyclerView rows = view(R.id.resultTable);
        waitUntil("report row", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.shareBtn).getVisibility());

        // Earlier started intents are cleared so that the next one read is the share.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.shareBtn);
        // Item 0 of the share dialog is the choice that leads to the e-mail intent checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent[] mail = new Intent[1];
        // The intent is assigned inside the condition so the wait keeps the first non-null one;
        // the array lets the lambda write it.
        waitUntil("e-mail intent", () -> (mail[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, mail[0].getAction());
        // The chooser wraps the real intent in EXTRA_INTENT, so it is unwrapped before its action
        // and files are checked.
        mail[0] = mail[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail[0].getAction());
        ArrayList<Uri> files = mail[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(files.get(0).getPath().endsWith("/SLM_0001"));
        // The XML comes first and the PDF second, and the PDF is written next to the result under
        // results/.
        assertTrue(files.get(1).getPath().endsWith("/SLM_0001.pdf"));
        byte[] pdf = Files.readAllBytes(new File(dir, "results/SLM_0001.pdf").toPath());
        // A PDF file begins with the ASCII bytes %PDF, so these four bytes show a real PDF was
        // written.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));

        assertTrue(report.exists() && xml.exists() && html.exists());
        // This Delete takes effect without a confirm dialog, unlike the delete on the R-Server
        // upload tab.
        click(R.id.deleteBtn);
        assertFalse(report.exists());
        assertFalse(xml.exists());
        assertFalse(html.exists());
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(FileTransfer.getInstance().localJobsArray.isEmpty());
    }
}
