package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.AdvancedMode.AdvancedDetailFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

import standins.TestSetStandIn;

public class Job14ExternalJobsTest extends AppTestBase {

    @Test
    public void getListShowsTheJobsForTheSettingsEmailAndStartSendsOneToTheTestSet() throws Exception {
        UserSettings.getInstance().setAdvancedEnable(true);
        UserSettings.getInstance().enabledJobList = true;
        UserSettings.getInstance().email = "tech@example.com";
        // The job list switch and the e-mail are saved before start; the e-mail becomes the query
        // of the list request.
        UserSettings.getInstance().save();
        startApp();
        connectTestSet();
        startJobList();

        click(R.id.jobLayout);
        click(R.id.externalBtn);
        click(R.id.getListBtn);
        RecyclerView rows = view(R.id.externalTable);
        waitUntil("two jobs listed", () -> rows.getAdapter().getItemCount() == 2
                && rows.findViewHolderForAdapterPosition(0) != null);
        // The @ in the e-mail is percent-encoded as %40 in the query.
        assertTrue(jobList.requests().contains("/jobs?email=tech%40example.com"));
        TextView id = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.external_table_item_id);
        assertEquals("J1001", id.getText().toString());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(view(R.id.startBtn).isEnabled());
        click(R.id.startBtn);

        byte[] info = testSet.waitFor(TestSetStandIn.eJobInfos, 10000);
        // The job info body ends with one extra byte, which is dropped before the JSON is parsed.
        JSONObject job = new JSONObject(new String(info, 0, info.length - 1));
        // The test set receives jobID REF-1001 while the row shows J1001, so the listed ID and the
        // sent jobID differ.
        assertEquals("REF-1001", job.getString("jobID"));
        assertEquals("12 Main Street", job.getString("address"));
        assertEquals("Node", job.getString("comments"));
        waitUntil("detail screen", () -> top() instanceof AdvancedDetailFragment);

        // one job's details come back as an error page: the jobs after it are still listed
        jobList.stop();
        jobList = null;
        Object held = new Object();
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 21080), 0);
        service.createContext("/", ex -> {
            // Every request first takes the held monitor, so no reply starts while the test holds
            // it; the block is otherwise empty.
            synchronized (held) {
                // a reply waits while the test holds it back
            }
            // /jobs lists J1 and J2; a details request whose query ends in J1 gets an HTML page,
            // and any other gets J2's JSON.
            byte[] reply = (ex.getRequestURI().getPath().equals("/jobs") ? "[{\"job_id\":\"J1\"},{\"job_id\":\"J2\"}]"
                    : ex.getRequestURI().getQuery().endsWith("J1") ? "<html>Service busy</html>" : "{\"id\":\"J2\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        service.start();
        try {
            click(R.id.closeBtn);
            click(R.id.getListBtn);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Only J2 remains, so the HTML reply for J1 drops that one job alone.
            waitUntil("the other job listed", () -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null);
            id = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.external_table_item_id);
            assertEquals("J2", id.getText().toString());

            // the phone is turned while the list is fetched: the fetch ends without a screen to refresh
            Thread[] fetching = new Thread[1];
            // The monitor is held across the click and the turn, so the fetch is still waiting on
            // the service when the screen is rebuilt.
            synchronized (held) {
                click(R.id.getListBtn);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The thread that waitingIn finds for loadExternalJobs is kept so the test can
                // join it once the reply is released.
                waitUntil("fetch waiting on the service", () -> (fetching[0] = waitingIn("loadExternalJobs")) != null);
                turnPhone();
            }
            // Leaving the synchronized block lets the reply go, and join waits up to 20 seconds
            // for the fetch to finish against the old screen.
            fetching[0].join(20000);
            assertNoCrashFile();
        } finally {
            // The service is stopped in finally so port 21080 is freed even when an assertion
            // fails.
            service.stop(0);
        }
    }
}
