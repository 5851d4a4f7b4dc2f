/*
 * Follows one test set connection from start to end: the Bridge screen shows its type and serial,
 * the phone's name is sent to it, its record is listed and saved in PairRecords.data, and Remote
 * Control becomes clickable. After the test set stops, the status reads Disconnected while
 * FileTransfer keeps its vncInfo. After the phone is turned, the new screen shows a fresh
 * connection and no crash file is written.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import standins.TestSetStandIn;

public class Job04TestSetConnectsTest extends AppTestBase {

    @Test
    public void connectedShowsTypeAndSerialSavesTheRecordAndDisconnects() throws Exception {
        startApp();
        connectTestSet();

        assertEquals("V-Test 500\tVT500A0012345", text(R.id.testsetTypeTextView));
        assertEquals("Phone 7", new String(testSet.waitFor(TestSetStandIn.ePhoneName, 5000)));
        waitUntil("record listed", () -> ((RecyclerView) view(R.id.testsetListView)).getAdapter().getItemCount() == 1);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                App.sharedInstance.getExternalFilesDir(null) + "/PairRecords.data"))) {
            assertEquals("VT500A0012345", ((PairRecords) in.readObject()).getPairRecords().get(0).sn);
        }
        waitUntil("Remote Control enabled", () -> view(R.id.controlLayout).isClickable());

        testSet.stop();
        waitUntil("Disconnected", () -> text(R.id.connectionStatusTextView).equals("Disconnected"));
        assertNotNull(FileTransfer.getInstance().vncInfo);

        // the phone is turned: MainActivity and its Bridge screen are made again, and the new one shows the test set
        turnPhone();
        connectTestSet();
        assertNoCrashFile();
    }
}
