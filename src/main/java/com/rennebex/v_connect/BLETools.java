/*
 * Drives a one-shot Bluetooth LE exchange with a named peripheral and reports each step through
 * connectionEventListener. initManager must run first: it keeps the context, registers a receiver
 * for pairing and bond broadcasts, checks for LE support and enables the adapter. scanLeDevice
 * then scans for a device whose name equals the target. The scan callback connects to it, and the
 * GATT callback discovers services, writes the phone's Bluetooth name into one characteristic and
 * disconnects once the write succeeds. A pairing request from that same device is answered with a
 * PIN taken from the target name.
 */
package com.rennebex.v_connect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

public class BLETools {
    /**
     * Created when the class loads; every caller shares one instance and so one adapter,
     * connection and target name.
     */
    static final private BLETools _instance = new BLETools();

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * currentPeripheral is the device the scan matched by name; bluetoothDevice is the one from
     * the latest pairing or bond broadcast.
     */
    private BluetoothDevice currentPeripheral,bluetoothDevice;

    private Context mContext;
    private boolean running = false;
    private String targetName;
    /**
     * Counts failed connection attempts since the last scanLeDevice, which resets it to zero.
     */
    private int failedConnections;
    /**
     * Must be set before scanLeDevice runs or any scan, GATT or bond event arrives, since each
     * calls it without a null check.
     */
    public ConnectionEventListener connectionEventListener;

    public static BLETools getInstance() {
        return _instance;
    }

    //自动输入配对码
    private BroadcastReceiver BTReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Log.d("BT DEBUG:ACTION:",action);
            Log.d("BT DEBUG:BondState:", String.valueOf(bluetoothDevice.getBondState()));

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                try {
                    // Pairing is answered only after scanLeDevice has set targetName, and only for
                    // the peripheral the scan found by that name.
                    if (targetName!=null && bluetoothDevice.equals(currentPeripheral)){
                        //终止有序广播
                        abortBroadcast();
                        // The PIN is the last four characters of the target name, e.g. a target of
                        // "VC-AB1234" gives "1234"; a name shorter than four characters throws,
                        // and the catch below prints it.
                        String pin = targetName.substring(targetName.length()-4);
                        bluetoothDevice.setPin(pin.getBytes());
                        Toast.makeText(mContext, bluetoothDevice.getName(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Any device reaching the bonded state fires the success event, not only
                // currentPeripheral; other bond states are ignored.
                if ( bluetoothDevice.getBondState()== BluetoothDevice.BOND_BONDED){
                    connectionEventListener.BluetoothPairingPINResultSuccess();
                }
            }
        }
    };


    public boolean initManager(Context context){
        this.mContext = context;

        //注册蓝牙配对相关广播，监听PIN码输入
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Priority 1000 puts this receiver ahead of lower-priority ones for the ordered pairing
        // broadcast, so abortBroadcast can keep the request from them.
        intent.setPriority(1000);
        // Registered on the application context so it keeps receiving after the passed context
        // goes away.
        this.mContext.getApplicationContext().registerReceiver(BTReceive, intent);

        if (!this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager mBluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // enable only asks for the adapter to turn on and returns at once; if it isn't on yet
            // when scanLeDevice runs, no scan starts.
            mBluetoothAdapter.enable();
        }

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        this.mContext.startActivity(discoverableIntent);

        openBlueTethering();
        return  true;
    }

    //验证蓝牙共享是否开启
    private void openBlueTethering(){
        // Showing a dialog needs an Activity, so initManager's context must be one; the dialog
        // can't be dismissed without choosing NO, which opens wireless settings, or YES.
        new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Info")
                .setMessage("Have you turned on the Bluetooth tethering service?")
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg0) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);  //进入系统无线网络设置界面
                        mContext.startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String mLocalName = result.getDevice().getName();
            if (mLocalName == null ){
                return ;
            }
            Log.d("BLE DEVICE", mLocalName);
            // Only an exact, case-sensitive match with the name given to scanLeDevice counts;
            // results without a name are dropped above.
            if(mLocalName.equals(targetName)) {
                connectionEventListener.ConnectingDevice();
                // Stopping the scan first keeps later results with the same name from starting a
                // second connection.
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                currentPeripheral = result.getDevice();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the LE transport is requested explicitly; autoConnect false makes
                // one direct attempt, and failures are retried in the GATT callback.
                mBluetoothGatt = currentPeripheral.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                mBluetoothGatt = currentPeripheral.connectGatt(mContext, false, mGattCallback);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        // Scan failures and batch results reach no listener event.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    public void scanLeDevice(String targetName) {
        // Requires initManager to have returned true, since mBluetoothAdapter is read below; a
        // link still open from an earlier run is dropped first.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        connectionEventListener.BLEScanningDevice();
        this.targetName = targetName;
        failedConnections = 0;

        // If the adapter is off, the listener has already been told scanning began, but no scan
        // starts.
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS){
                // state updates on succesful requests
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectionEventListener.ScanningService();

                    Log.i("GATT_>>>", "Connected to GATT server.");
                    // discoverServices is called inside the log message, so this line is what
                    // starts discovery; removing the log would stop the flow at this step.
                    Log.i("GATT_>>>", "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    Log.i("GATT_>>>", "Disconnected from GATT server.");
                }
            }else{
                Log.d("GATT_>>>", "onConnectionStateChange received: " + status);
                gatt.close();
                // A link let go after the write is not opened again; a failing one is tried 3 more times
                if (gatt != mBluetoothGatt || ++failedConnections > 3) {
                    return;
                }
                // The device is fetched again from the adapter by its address before reconnecting.
                currentPeripheral = mBluetoothAdapter.getRemoteDevice(currentPeripheral.getAddress());
                if (android.os.Build.VERSION.
                        SDK_INT >= 23) {
                    mBluetoothGatt = currentPeripheral.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else{
                    mBluetoothGatt = currentPeripheral.connectGatt(mContext, false, mGattCallback);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS){
                // If either the service or the characteristic isn't found, nothing is written, and
                // this class neither disconnects nor reports further.
                BluetoothGattService testSetService = gatt.getService(UUID.fromString("00001900-0000-1000-8000-00805f9b34fb"));
                if (testSetService!=null){
                    connectionEventListener.ScanningCharacteristic();
                    BluetoothGattCharacteristic serialCharacteristic = testSetService.getCharacteristic(UUID.fromString("00002a40-0000-1000-8000-00805f9b34fb"));
                    if ( serialCharacteristic !=null){
                        connectionEventListener.WritingCharacteristic();

                        try {
                            String phoneName = BluetoothAdapter.getDefaultAdapter().getName();
                            // In the format %% becomes a single %, so a phone named "Phone" sends
                            // "!@#%0;Phone%#@!".
                            serialCharacteristic.setValue(String.format("!@#%%0;%s%%#@!",phoneName));
                            serialCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt.writeCharacteristic(serialCharacteristic);
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS){
                connectionEventListener.DidWritingCharacteristic();
                Log.e("GATT>>>", "写入成功"+characteristic.getValue());

                //写入后主动关闭蓝牙GATT连接
                mBluetoothGatt.disconnect();
                // With the field null, the disconnect event that follows has a gatt unequal to it
                // and isn't retried, and the next scanLeDevice has nothing to disconnect.
                mBluetoothGatt = null;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }
    };

}
