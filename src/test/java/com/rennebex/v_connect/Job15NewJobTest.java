/*
 * Checks a new job entered by hand in advanced mode. Start stays disabled until the fields are
 * filled. It then sends the fields to the test set as job info and posts them to advinfo.cgi, with
 * jobID flagged not enabled and techName enabled. Clear empties the form. A JobInfo broadcast then
 * fills the job ID and account number and starts a second job, which reaches the detail screen
 * again.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.rennebex.v_connect.AdvancedMode.AdvancedDetailFragment;
import com.rennebex.v_connect.AdvancedMode.AdvancedFragment;

import org.json.JSONObject;
import org.junit.Test;

import standins.TestSetStandIn;

public class Job15NewJobTest extends AppTestBase {

    /**
     * Waits up to ten seconds for the next job info message and parses it as JSON after dropping
     * the body's last byte.
     */
    private JSONObject jobInfos() throws Exception {
        byte[] info = testSet.waitFor(TestSetStandIn.eJobInfos, 10000);
        return new JSONObject(new String(info, 0, info.length - 1));
    }

    @Test
    public void withNoTechnicianStartSendsTheFieldsClearEmptiesThemAndAJobInfoBroadcastStartsAJob() throws Exception {
        UserSettings.getInstance().setAdvancedEnable(true);
        UserSettings.getInstance().save();
        startApp();
        connectTestSet();

        click(R.id.jobLayout);
        click(R.id.newBtn);
        assertTrue(top() instanceof AdvancedFragment);
        // Start is disabled while the form is empty.
        assertFalse(view(R.id.startBtn).isEnabled());
        ((EditText) view(R.id.jobIDField)).setText("J15");
        ((EditText) view(R.id.nodeIDField)).setText("N7");
        ((EditText) view(R.id.accountNumberField)).setText("A99");
        ((EditText) view(R.id.addressField)).setText("1 Test Road");
        ((EditText) view(R.id.commentsField)).setText("cabinet");
        click(R.id.startBtn);

        JSONObject job = jobInfos();
        assertEquals("J15", job.getString("jobID"));
        assertEquals("N7", job.getString("nodeID"));
        assertEquals("A99", job.getString("accountNumber"));
        assertEquals("1 Test Road", job.getString("address"));
        assertEquals("cabinet", job.getString("comments"));
        // Besides the job info message, the test set must get one POST to advinfo.cgi whose body
        // nests each field under advancedInfo with a value and an enable flag.
        waitUntil("advinfo.cgi POST", () -> testSet.advInfoBodies().size() == 1);
        JSONObject adv = new JSONObject(testSet.advInfoBodies().get(0)).getJSONObject("advancedInfo");
        assertEquals("J15", adv.getJSONObject("jobID").getString("value"));
        assertFalse(adv.getJSONObject("jobID").getBoolean("enable"));
        // techID is sent empty because no technician was set.
        assertEquals("", adv.getJSONObject("techID").getString("value"));
        assertTrue(adv.getJSONObject("techName").getBoolean("enable"));
        waitUntil("detail screen", () -> top() instanceof AdvancedDetailFragment);

        click(R.id.closeBtn);
        assertTrue(top() instanceof AdvancedFragment);
        click(R.id.clearBtn);
        assertEquals("", text(R.id.jobIDField));
        assertEquals("", text(R.id.addressField));
        assertFalse(view(R.id.startBtn).isEnabled());

        // The form view is taken before the broadcast, because the broadcast moves on to the
        // detail screen and top() would then return another fragment.
        View form = top().getView();
        // workOrderNumber fills the job ID field and soloLocationId fills the account number
        // field.
        activity.sendBroadcast(new Intent("JobInfo").putExtra("workOrderNumber", "WO-5").putExtra("soloLocationId", "L-8"));
        idle();
        assertEquals("WO-5", ((EditText) form.findViewById(R.id.jobIDField)).getText().toString());
        assertEquals("L-8", ((EditText) form.findViewById(R.id.accountNumberField)).getText().toString());
        // The broadcast alone starts the job, since no Start click comes before this second job
        // info message.
        job = jobInfos();
        assertEquals("WO-5", job.getString("jobID"));
        assertEquals("L-8", job.getString("accountNumber"));
        waitUntil("second advinfo.cgi POST", () -> testSet.advInfoBodies().size() == 2);
        waitUntil("detail screen again", () -> top() instanceof AdvancedDetailFragment);
    }
}
