package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennebex.v_connect.AdvancedMode.JobListFragment;
import com.rennebex.v_connect.AdvancedMode.ResultListFragment;
import com.rennebex.v_connect.AdvancedMode.ResultviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

public class Job17AttachResultsTest extends AppTestBase {

    /** The list, after a frame has laid out what it was last told. */
    private RecyclerView table(int id) {
        // Idling 50 ms lets the list lay out; without it, findViewHolderForAdapterPosition can
        // return null for rows the adapter already has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return view(id);
    }

    private RecyclerView table() {
        return table(R.id.resultTable);
    }

    private View row(int position) {
        return table().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The name shown in the row, or null while the row is not laid out. */
    private String name(int position) {
        RecyclerView.ViewHolder holder = table().findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.result_table_item_name)).getText().toString();
    }

    /** What a pull past the refresh distance does: the spinner shows and the layout's listener runs. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = view(R.id.refreshLayout);
        // SwipeRefreshLayout has no public call that runs its listener, so the private mListener
        // field is read; if the library renames that field, getDeclaredField throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first, as a real pull does before the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Pulls the list down while the test set holds back its reply; returns the loading thread. */
    private Thread pullToRefreshHeldBack() throws Exception {
        Thread[] loading = new Thread[1];
        // The test set's reply waits while this monitor is held; leaving the block lets it
        // through.
        synchronized (testSet) {
            pullToRefresh();
            // The reload's thread is found waiting in getData before the lock is let go.
            waitUntil("reload waiting on the test set", () -> (loading[0] = waitingIn("getData")) != null);
        }
        return loading[0];
    }

    @Test
    public void listNewestFirstViewRefreshSaveAndEnd() throws Exception {
        UserSettings.getInstance().setAdvancedEnable(true);
        UserSettings.getInstance().uploadResultsOnly = true;
        UserSettings.getInstance().enabledJobList = true;
        UserSettings.getInstance().email = "tech@example.com";
        UserSettings.getInstance().save();
        startApp();
        connectTestSet();
        startJobList();

        // a new (local) job: Start opens the result list, which the test set fills newest first
        click(R.id.jobLayout);
        click(R.id.newBtn);
        ((EditText) view(R.id.jobIDField)).setText("J-17");
        click(R.id.startBtn);
        // Both the count and a laid-out last row are waited for; newest first puts DOCSIS_0002
        // above SLM_0001.
        waitUntil("result list", () -> top() instanceof ResultListFragment && table().getAdapter().getItemCount() == 2 && name(1) != null);
        assertEquals("DOCSIS_0002", name(0));
        assertEquals("SLM_0001", name(1));
        // End is hidden on a local job.
        assertEquals(View.GONE, view(R.id.endBtn).getVisibility());

        // View opens the downloaded HTML of the ticked result
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the permission request made at start
        }
        row(0).performClick();
        click(R.id.viewBtn);
        // Peek first, so the wait does not consume the intent read next.
        waitUntil("result view", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultviewActivity.class.getName(), intent.getComponent().getClassName());
        String html = App.sharedInstance.getExternalFilesDir(null) + "/results/DOCSIS_0002.html";
        assertEquals(html, intent.getStringExtra("url"));
        assertTrue(new String(Files.readAllBytes(new File(html).toPath())).contains("<h1>DOCSIS DOCSIS_0002</h1>"));
        ResultviewActivity viewer = Robolectric.buildActivity(ResultviewActivity.class, intent).setup().get();
        assertEquals("file://" + html, shadowOf((WebView) viewer.findViewById(R.id.resultWebView)).getLastLoadedUrl());

        // pulling the list down reloads it from the test set; a tap on a row while it reloads
        // reaches the row shown, not the new row that will take its place
        testSet.addResult("SLM_0003", "SLM", 1, "2024-05-03 08:00:00");
        // The row's view is taken before the reload; tapping it afterwards must not tick the new
        // row that takes its place.
        View shown = row(0);
        pullToRefreshHeldBack().join(20000);
        shown.performClick();
        waitUntil("reloaded list", () -> table().getAdapter().getItemCount() == 3 && "SLM_0003".equals(name(0)));
        // The tap on the old row left the new top row unticked.
        assertFalse(((CheckBox) row(0).findViewById(R.id.checkBox)).isChecked());
        // A second of idle lets the spinner turn off after the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((SwipeRefreshLayout) view(R.id.refreshLayout)).isRefreshing());

        // Next (Save) saves the job with the ticked results and goes back to the job list
        row(0).performClick();
        row(1).performClick();
        // Next is labelled Save on this list.
        assertEquals("Save", text(R.id.nextBtn));
        click(R.id.nextBtn);
        waitUntil("job list", () -> top() instanceof JobListFragment);
        HashMap<String, String> saved = FileTransfer.getInstance().localJobsArray.get(0);
        assertEquals("J-17", saved.get("jobID"));
        JSONObject report = JobCreator.getInstance().getReportByJsonFile(saved.get("reportFilePath"));
        // Both ticked results are saved, newest first.
        assertEquals(2, report.getJSONArray("results").length());
        assertEquals("SLM_0003", report.getJSONArray("results").getJSONObject(0).getString("displayName"));

        // End on an external job saves it with no results and leaves the result list
        click(R.id.externalBtn);
        click(R.id.getListBtn);
        waitUntil("external jobs", () -> table(R.id.externalTable).getAdapter().getItemCount() == 2
                && table(R.id.externalTable).findViewHolderForAdapterPosition(0) != null);
        table(R.id.externalTable).findViewHolderForAdapterPosition(0).itemView.performClick();
        click(R.id.startBtn);
        waitUntil("result list", () -> top() instanceof ResultListFragment && table().getAdapter().getItemCount() == 3 && name(0) != null);
        assertEquals(View.VISIBLE, view(R.id.endBtn).getVisibility());
        row(0).performClick();
        click(R.id.endBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("job list", () -> top() instanceof JobListFragment);
        // End marks the external job done with the string "true" and saves it with no results,
        // even though a row was ticked.
        HashMap<String, String> ended = FileTransfer.getInstance().externalJobsArray.get(0);
        assertEquals("true", ended.get("done"));
        report = JobCreator.getInstance().getReportByJsonFile(ended.get("reportFilePath"));
        assertEquals("REF-1001", report.getString("jobID"));
        assertEquals(0, report.getJSONArray("results").length());

        // started again, the result list of a new job still marks the attached result
        startAppAgain();
        click(R.id.jobLayout);
        click(R.id.newBtn);
        ((EditText) view(R.id.jobIDField)).setText("J-17b");
        click(R.id.startBtn);
        waitUntil("result list", () -> top() instanceof ResultListFragment && table().getAdapter().getItemCount() == 2 && name(1) != null);
        assertEquals("DOCSIS_0002", name(0));
        // DOCSIS_0002 was saved on J-17 and is shaded light green; SLM_0001, never saved, stays
        // white. The mark survives the restart.
        assertEquals(activity.getColor(R.color.lightgreen), ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(1).getBackground()).getColor());

        // leaving the list while a reload waits on the test set
        Thread loading;
        // Monitors are reentrant: leaving the inner block in pullToRefreshHeldBack keeps this
        // outer hold, so the reply still waits while Close is pressed.
        synchronized (testSet) {
            loading = pullToRefreshHeldBack();
            click(R.id.closeBtn);
        }
        // The reload then ends after its screen is gone, and no crash file may be left.
        loading.join(20000);
        assertNoCrashFile();

        // the phone is turned while View waits on the test set: the list is made again and the
        // download ends without a screen to show
        click(R.id.startBtn);
        waitUntil("result list", () -> top() instanceof ResultListFragment && name(0) != null);
        row(0).performClick();
        turnPhoneWhileDownloading(R.id.viewBtn);
        assertTrue(top() instanceof ResultListFragment);
        assertNoCrashFile();
    }

    /** A new start: the old run's servers are gone, and FileTransfer reads its files again. */
    private void startAppAgain() throws Exception {
        testSet.stop();
        // The singleton is reached through its private field so it can be reset.
        Field instance = FileTransfer.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        ((FileTransfer) instance.get(null)).myServer.stopService();
        // This runs before _instance is cleared, so it stops the old instance's server, not that
        // of a new instance.
        FileTransfer.getInstance().stopRServerService();
        // With the field null, the next getInstance builds an instance that reads its files again.
        instance.set(null, null);
        startApp();
        connectTestSet();
    }
}
