package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.AdvancedMode.AdvancedDetailFragment;

import org.json.JSONObject;
import org.junit.Test;

import standins.TestSetStandIn;

public class Job14ExternalJobsTest extends AppTestBase {

    @Test
    public void getListShowsTheJobsForTheSettingsEmailAndStartSendsOneToTheTestSet() throws Exception {
        UserSettings.getInstance().setAdvancedEnable(true);
        UserSettings.getInstance().enabledJobList = true;
        UserSettings.getInstance().email = "tech@example.com";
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
        assertTrue(jobList.requests().contains("/jobs?email=tech%40example.com"));
        TextView id = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.external_table_item_id);
        assertEquals("J1001", id.getText().toString());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(view(R.id.startBtn).isEnabled());
        click(R.id.startBtn);

        byte[] info = testSet.waitFor(TestSetStandIn.eJobInfos, 10000);
        JSONObject job = new JSONObject(new String(info, 0, info.length - 1));
        assertEquals("REF-1001", job.getString("jobID"));
        assertEquals("12 Main Street", job.getString("address"));
        assertEquals("Node", job.getString("comments"));
        waitUntil("detail screen", () -> top() instanceof AdvancedDetailFragment);
    }
}
