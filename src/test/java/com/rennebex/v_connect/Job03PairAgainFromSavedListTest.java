/*
 * Checks that tapping a saved test set row and confirming Pair starts pairing with that row's
 * serial. The row's type and serial are shown, a discoverable request is made, and a GATT
 * connection is opened only to the scanned device whose name matches that serial.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// a phone screen tall enough to show the saved list under the Bridge items
@Config(qualifiers = "h800dp")
public class Job03PairAgainFromSavedListTest extends AppTestBase {

    @Test
    public void tappingASavedTestSetAndPairScansForItsSerial() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A second advertiser with another serial and a stronger signal, listed first, so a
        // connection made to the first or strongest result would show up in the checks below.
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:11");
        shadowOf(other).setName("VT500A0099999");
        BluetoothDevice testSetBle = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(testSetBle).setName("VT500A0012345");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -40, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(testSetBle, null, -50, 0));
        // Added before startApp so that the Bridge list shows them; row 1 is the V-Test 500 record
        // the test taps.
        PairRecords saved = new PairRecords();
        saved.addRecord("V-Test 300", "VT300B0000001");
        saved.addRecord("V-Test 500", "VT500A0012345");
        startApp();

        RecyclerView rows = view(R.id.testsetListView);
        // Rows bind only after layout, so the test waits for a holder at position 1 before
        // clicking it.
        waitUntil("saved rows", () -> rows.findViewHolderForAdapterPosition(1) != null);
        // Cleared so that getNextStartedActivity() below returns the activity the confirm starts.
        shadowOf(activity).clearNextStartedActivities();
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pair", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The type and serial are shown with a tab between them.
        assertEquals("V-Test 500\tVT500A0012345", text(R.id.testsetTypeTextView));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, shadowOf(other).getBluetoothGatts().size());
        assertEquals(1, shadowOf(testSetBle).getBluetoothGatts().size());
        assertEquals("Connecting BLE device", text(R.id.connectionStatusTextView));
    }
}
