package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import standins.TestSetStandIn;

// a phone screen tall enough to show the saved list under the Bridge items
@Config(qualifiers = "h800dp")
public class Job05UnpairTest extends AppTestBase {

    @Test
    public void unpairTellsTheTestSetWhichEndsTheLinkAndForgetsItsRecord() throws Exception {
        startApp();
        connectTestSet();
        RecyclerView rows = view(R.id.testsetListView);
        waitUntil("record listed", () -> rows.getChildCount() == 1);
        // An array, so the observer, an inner class, can store the thread it was called on.
        Thread[] removedOn = new Thread[1];
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removedOn[0] = Thread.currentThread();
            }
        });

        click(R.id.unpairItem);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unpair", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The unpair message reaches the test set within 5 s.
        assertNotNull(testSet.waitFor(TestSetStandIn.eUnpair, 5000));
        waitUntil("row removed", () -> rows.getAdapter().getItemCount() == 0 && rows.getChildCount() == 0);
        // the list's views are told on the UI thread, the only one that may touch them
        assertEquals(Looper.getMainLooper().getThread(), removedOn[0]);
        // the test set ends the link, so no device info reply brings the record back
        waitUntil("Disconnected", () -> text(R.id.connectionStatusTextView).equals("Disconnected"));
        // The list is still empty after the disconnect, so nothing brought the record back.
        assertEquals(0, rows.getAdapter().getItemCount());
        // The saved file holds no records either, so the record stays forgotten after a restart.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                App.sharedInstance.getExternalFilesDir(null) + "/PairRecords.data"))) {
            assertEquals(0, ((PairRecords) in.readObject()).getPairRecords().size());
        }
    }
}
