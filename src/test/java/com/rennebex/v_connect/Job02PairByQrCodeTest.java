/*
 * Pairs a test set found by QR code, with Robolectric shadows playing its BLE side and the
 * scanner. The app requests discoverability, opens the scanner, scans for the scanned name,
 * connects over GATT and writes the phone's name to the pairing characteristic, then answers only
 * that device's bond request with a PIN. Recorded status texts check the order of the steps, and
 * the GATT connection count checks how dropped links are retried.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.UUID;

public class Job02PairByQrCodeTest extends AppTestBase {

    @Test
    public void qrCodeNameIsScannedWrittenOverGattAndAnsweredWithItsPin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the test set's BLE side: advertises its serial, offers the pairing characteristic
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice testSetBle = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(testSetBle).setName("VT500A0012345");
        BluetoothGattCharacteristic pairing = new BluetoothGattCharacteristic(UUID.fromString("00002a40-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001900-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(pairing);
        // Every GATT client opened on this device gets the service, so discovery can find the
        // pairing characteristic.
        shadowOf(testSetBle).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        // Lets an LE scan report the test set under its name.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(testSetBle, null, -50, 0));
        startApp();
        // Registered after startApp, so only texts set from here on are recorded.
        List<String> statuses = textsShown(R.id.connectionStatusTextView);

        ShadowActivity main = shadowOf(activity);
        // Cleared so that the next started activity is the one the pair click causes.
        main.clearNextStartedActivities();
        click(R.id.pairLayout);
        Intent[] started = new Intent[1];
        waitUntil("discoverable request", () -> (started[0] = main.getNextStartedActivity()) != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started[0].getAction());
        // For a discoverable request the result code is the granted duration in seconds, so 300 is
        // an accepted request; the scanner is started after it.
        main.receiveResult(started[0], 300, null);
        Intent scan = main.getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // the scanner stand-in: the code is typed in and confirmed
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // In the scanner activity's layout, the first content child holds the text field at index
        // 0 and the confirm button at index 1.
        LinearLayout fields = (LinearLayout) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("VT500A0012345");
        fields.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        main.receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        idle();

        // the test set accepts the GATT connection; the app discovers and writes the phone's name
        BluetoothGatt gatt = shadowOf(testSetBle).getBluetoothGatts().get(0);
        shadowOf(testSetBle).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        idle();
        // The written bytes carry the adapter name "Phone 7" set in startApp, between fixed
        // markers.
        assertEquals("!@#%0;Phone 7%#@!", new String(shadowOf(gatt).getLatestWrittenBytes()));

        // another device asking to bond meanwhile gets no PIN
        BluetoothDevice stranger = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, stranger), null);
        idle();
        assertNull(shadowOf(stranger).getPin());

        // it then asks to bond: the app answers with the last four characters of the name
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, testSetBle), null);
        idle();
        // VT500A0012345 ends in 2345.
        assertArrayEquals("2345".getBytes(), shadowOf(testSetBle).getPin());
        shadowOf(testSetBle).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, testSetBle));
        idle();
        // Seven statuses in this order, one per step from scan to bond; the last follows the
        // BOND_BONDED broadcast.
        assertEquals(List.of("Scanning BLE device", "Connecting BLE device", "Scanning BLE service",
                "Scanning BLE characteristic", "Writing Data to BLE device", "Waiting for pairing",
                "Waiting for connecting"), statuses);

        // the test set drops the link with an error after the write: it is not opened and written again
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothGatt.STATE_DISCONNECTED);
        List<BluetoothGatt> gatts = shadowOf(testSetBle).getBluetoothGatts();
        // This is still the single connection from the pairing above: the drop opens no new GATT
        // client.
        assertEquals(1, gatts.size());
        // pairing again, a link that keeps failing is tried three more times, not for ever
        BLETools.getInstance().scanLeDevice("VT500A0012345");
        idle();
        // Five failures in a row, each on the newest connection; the first three each open another
        // connection, and the last two open none.
        for (int i = 0; i < 5; i++) {
            BluetoothGatt last = gatts.get(gatts.size() - 1);
            shadowOf(last).getGattCallback().onConnectionStateChange(last, 133, BluetoothGatt.STATE_DISCONNECTED);
        }
        // 5 = the first pairing's connection + the new scan's + three retries.
        assertEquals(5, gatts.size());
    }
}
