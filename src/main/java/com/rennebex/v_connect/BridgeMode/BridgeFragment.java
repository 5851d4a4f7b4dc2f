/*
 * Runs the bridge screen that pairs the phone with a test set over Bluetooth, shows connection and
 * upload progress, and opens the job, server and remote-control screens. onCreateView builds the
 * views, loads saved pair records from a serialized file into a list, registers listeners, and
 * starts a background thread that polls the server check. The connection and server listeners get
 * callbacks from FileTransfer and BLETools, and each one posts its view changes through
 * runOnUiThread. Pairing goes pair tap, then permissions, then a discoverable request, then the QR
 * scanner, then a BLE scan; tapping a saved record goes straight to the scan.
 */
package com.rennebex.v_connect.BridgeMode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.ClientBase.Data.DeviceInfo;
import com.rennebex.ClientBase.Data.st_TestsetAllCheckInfo;
import com.rennebex.ClientBase.Data.st_UpdateVersionInfo;
import com.rennebex.v_connect.AdvancedMode.JobListFragment;
import com.rennebex.v_connect.App;
import com.rennebex.v_connect.BLETools;
import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.ConnectionEventListener;
import com.rennebex.v_connect.Control.ControlActivity;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.PairRecords;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.RServer.RServerFragment;
import com.rennebex.v_connect.RServerEventListener;
import com.rennebex.v_connect.UserSettings;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class BridgeFragment extends BaseFragment {

    /**
     * Adapter over the saved pair records. It is created in initDatas, so initListener must run
     * after initDatas to attach its item click listener.
     */
    private TestsetListViewAdapter testsetListViewAdapter;

    //静态常数
    private final static int REQUEST_CODE_SCAN = 0x02;                                              //扫描二维码结果
    /**
     * Sent by the pair entry once permissions are granted. onActivityResult opens the QR scanner
     * for any result of this request, whether the user accepted or declined.
     */
    private final static int REQUEST_CODE_DISCOVERABLE = 0x05;                                      //请求蓝牙开启，该手机可被搜索，300秒有效
    /**
     * Sent when pairing from a saved record. The BLE scan for that record starts right after the
     * request is sent, without waiting for its result.
     */
    private final static int REQUEST_CODE_DISCOVERABLE2 = 0x06;                                     //请求蓝牙开启，该手机可被搜索，300秒有效

    //UI
    private ImageView controlBtn;
    /**
     * Enabled and shown in blue while a test set is known or connected. It turns gray and disabled
     * on disconnect.
     */
    private TextView unpairItem;                                                                    //取消配对项目
    /**
     * Set on Connected from FileTransfer, and set at once from the record when a saved test set is
     * chosen.
     */
    private TextView testsetTypeTextView;                                                           //显示当前配对测试机的型号和序列号
    private TextView connectionStatusTextView;                                                      //连接状态
    /**
     * Shared by result and job uploads. Whichever callback ran last sets its text and background,
     * and empty text hides it.
     */
    private TextView uploadStatusTextView;                                                          //显示当前上传结果状态
    private LinearLayout pairLayout;                                                                //配对项目
    private LinearLayout jobLayout;                                                                 //Job项目
    private LinearLayout r_serverLayout;                                                            //value link server 项目
    /**
     * Clickable only after a VNCInfo callback reports enabled. It starts unclickable, and a
     * disconnect makes it unclickable again.
     */
    private LinearLayout controlLayout;                                                             //远程控制
    private RecyclerView testsetListView;                                                           //已配对测试机列表


    /**
     * 连接状态发生改变事件监听器
     */
    private ConnectionEventListener connectionEventListener = new ConnectionEventListener() {

        // Each stage callback sets black text with a stage message. Connected turns the text green
        // and SocketDisconnected uses the accent color, so the color alone tells finished, failed
        // or in progress.
        @Override
        public void BLEScanningDevice() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Scanning BLE device");
                }
            });
        }

        @Override
        public void ConnectingDevice() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Connecting BLE device");
                }
            });
        }

        @Override
        public void ScanningService(){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Scanning BLE service");
                }
            });
        }

        @Override
        public void ScanningCharacteristic(){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Scanning BLE characteristic");
                }
            });
        }

        @Override
        public void WritingCharacteristic() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Writing Data to BLE device");
                }
            });
        }

        @Override
        public void DidWritingCharacteristic() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Waiting for pairing");
                }
            });
        }

        @Override
        public void BluetoothPairingPINResultSuccess() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Waiting for connecting");
                }
            });
        }

        @Override
        public void SocketDidConnected() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.black,null));
                    connectionStatusTextView.setText("Waiting for test set Info");
                }
            });
        }

        @Override
        public void Connected() {
            // Shows the paired name and serial number, separated by a tab, as FileTransfer reports
            // them at this moment, and re-enables unpair.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.green,null));
                    connectionStatusTextView.setText("Connected");
                    testsetTypeTextView.setText(FileTransfer.getInstance().getPairedTestsetName() + "\t" + FileTransfer.getInstance().getPairedSN());
                    unpairItem.setEnabled(true);
                    unpairItem.setTextColor(Color.BLUE);

                    // Only a non-empty serial number is stored, so a connection that has no serial
                    // number yet adds no record. saveRecord also changes the adapter, which is one
                    // reason it runs inside this UI-thread runnable.
                    if (FileTransfer.getInstance().getPairedSN().length() > 0) {
                        //保存至本地
                        saveRecord(FileTransfer.getInstance().getPairedTestsetName(), FileTransfer.getInstance().getPairedSN());
                    }
                }
            });
        }

        @Override
        public void VNCInfo(){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Follows vncInfo.enabled on every call, so a later VNCInfo with enabled false
                    // greys the control entry again. The click handler also requires a non-empty
                    // password.
                    if (FileTransfer.getInstance().vncInfo.enabled){
                        controlLayout.setClickable(true);
                        controlBtn.setImageDrawable(getResources().getDrawable(R.drawable.control_white));
                    }else{
                        controlLayout.setClickable(false);
                        controlBtn.setImageDrawable(getResources().getDrawable(R.drawable.control_grey));
                    }
                }
            });
        }

        @Override
        public void SocketDisconnected() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A disconnect disables both unpair and remote control. The type and serial
                    // number text keeps its last value.
                    connectionStatusTextView.setTextColor(getResources().getColor(R.color.colorAccent,null));
                    connectionStatusTextView.setText("Disconnected");
                    unpairItem.setEnabled(false);
                    unpairItem.setTextColor(Color.LTGRAY);

                    controlLayout.setClickable(false);
                    controlBtn.setImageDrawable(getResources().getDrawable(R.drawable.control_grey));
                }
            });
        }
    };

    /**
     * value link-server 返回结果监听器
     */
    private RServerEventListener rServerEventListener = new RServerEventListener() {

        // The text comes from FileTransfer.resultUploadStatusText, and only code chooses the
        // background.
        @Override
        public void ResultUploadStatus(HashMap<String, String> item, int code) {

            //不在UI线程中修改UI
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadStatusTextView.setText(FileTransfer.getInstance().resultUploadStatusText);
                    // Empty text hides the banner, so clearing the status leaves no blank colored
                    // strip.
                    if (uploadStatusTextView.getText().length() == 0){
                        uploadStatusTextView.setVisibility(View.GONE);
                    }else{
                        uploadStatusTextView.setVisibility(View.VISIBLE);
                    }

                    // Mapping: -1 gives yellow, 0, 2, 3 and 4 give the accent color, and 5 gives
                    // green. Any other code, for example 1, changes the text but keeps whatever
                    // background the previous call set.
                    if (code == -1) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.yellow,null));
                    } else if (code == 0){
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    }else if (code == 2) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    } else if (code == 3) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    } else if (code == 4) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    } else if (code == 5) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.green,null));
                    }
                }
            });
        }

        // Same rules as ResultUploadStatus, but the text comes from
        // FileTransfer.jobUploadStatusText. onCreateView also calls it directly with a null item
        // to set up the banner.
        @Override
        public void JobUploadStatus(JSONObject item, int code) {
            //不在UI线程中修改UI
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadStatusTextView.setText(FileTransfer.getInstance().jobUploadStatusText);
                    if (uploadStatusTextView.getText().length() == 0){
                        uploadStatusTextView.setVisibility(View.GONE);
                    }else{
                        uploadStatusTextView.setVisibility(View.VISIBLE);
                    }
                    if (code == -1) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.yellow,null));
                    } else if (code == 0){
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    }else if (code == 2) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    } else if (code == 3) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    } else if (code == 4) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
                    } else if (code == 5) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.green,null));
                    }
                }
            });
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_bridge, container, false);

        //防止息屏
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Order matters. initViews fills the view fields that the other two dereference, and
        // initDatas creates the adapter that initListener hooks.
        initViews(root);
        initDatas(root);
        initListener();

        // Replays the last stored job upload code, so a recreated view shows the earlier status at
        // once instead of a blank banner.
        rServerEventListener.JobUploadStatus(null, FileTransfer.getInstance().jobUploadStatusCode);            //对View初始化，对新返回结果信息进行初始化
        return root;
    }

    //收到权限响应事件，或扫描结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Only the first 14 characters of the scanned text are kept. For example, a
                // 20-character code is cut to characters 0 to 13, and a 10-character code passes
                // unchanged.
                String content = data.getStringExtra(com.yzq.zxinglibrary.common.Constant.CODED_CONTENT);
                if (content.length() > 14) {
                    content = content.substring(0, 14);
                }

                //检查定位权限后再扫描蓝牙
                PackageManager pkgManager= getActivity().getPackageManager();
                // Both coarse and fine location must be granted. If either is missing, a toast is
                // shown and the flow stops, so the user has to grant it and scan again.
                boolean coarseLocationPermission= (PackageManager.PERMISSION_GRANTED==pkgManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getActivity().getPackageName()));
                boolean locationPermission= (PackageManager.PERMISSION_GRANTED==pkgManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity().getPackageName()));
                if (!coarseLocationPermission || !locationPermission) {
                    Toast.makeText(getContext(), "The permission of location is denied, please turn it on", Toast.LENGTH_LONG).show();
                    return;
                }else{
                    // Starts the BLE scan keyed by the truncated text. Progress then comes back
                    // through connectionEventListener, which initListener handed to BLETools.
                    BLETools.getInstance().scanLeDevice(content);
                }
            }
        } else if (requestCode == REQUEST_CODE_DISCOVERABLE) {
            // Opens the QR scanner with beep, vibration, album and flashlight options, and the
            // bottom layout hidden.
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            ZxingConfig config = new ZxingConfig();
            config.setShowbottomLayout(false); // 底部布局（包括闪光灯和相册）
            config.setPlayBeep(true); // 是否播放提示音
            config.setShake(true); // 是否震动
            config.setShowAlbum(true); // 是否显示相册
            config.setShowFlashLight(true); // 是否显示闪光灯
            intent.putExtra(com.yzq.zxinglibrary.common.Constant.INTENT_ZXING_CONFIG, config);
            // The scanned text comes back as REQUEST_CODE_SCAN to the branch above.
            startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    }

    @Override
    public void onDestroy() {
        // Removes this fragment's listeners from FileTransfer and unregisters the mode receiver,
        // matching what initListener and initDatas registered.
        FileTransfer.getInstance().removeConnectionEventListener(connectionEventListener);
        FileTransfer.getInstance().rServerEventListeners.remove(rServerEventListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    private void initListener() {
        // BLETools keeps one listener in a plain field, so this assignment replaces any listener
        // set before. FileTransfer keeps collections, so this listener is added beside others.
        BLETools.getInstance().connectionEventListener = connectionEventListener;
        FileTransfer.getInstance().addConnectionEventListener(connectionEventListener);
        FileTransfer.getInstance().rServerEventListeners.add(rServerEventListener);

        unpairItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation cannot be dismissed by back or outside taps. Only Unpair or
                // Cancel closes it.
                new AlertDialog.Builder(getContext())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)

                        .setTitle("Warning")
                        .setMessage("Are you sure you want to unpair this test set?")
                        .setPositiveButton("Unpair", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The activity is captured while still on the main thread, so the
                                // worker posts back to the same activity it started from.
                                final Activity activity = getActivity();
                                // unpair() runs on a worker thread. The record removal is posted
                                // back to the UI thread afterwards because removeRecord updates
                                // the adapter.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileTransfer.getInstance().unpair();
                                        // the list and its adapter are changed on the UI thread only
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The record removed is keyed by
                                                // deviceInfo.szSerialNum as it stands after unpair()
                                                // has returned.
                                                removeRecord(FileTransfer.getInstance().deviceInfo.szSerialNum);
                                            }
                                        });
                                    }
                                }).start();
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        pairLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera and external storage reads must both be granted before pairing. When they
                // are, the phone is asked to become discoverable for 300 seconds, and that result
                // then opens the scanner.
                AndPermission.with(BridgeFragment.this.getActivity())
                        .runtime()
                        .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(Object data) {
                                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                                startActivityForResult(discoverableIntent, REQUEST_CODE_DISCOVERABLE);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(Object data) {
                                // If permission is denied, the app's own details page in system
                                // settings is opened so the user can grant it there, and a toast
                                // explains why.
                                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                Toast.makeText(getActivity(), "permission denied.", Toast.LENGTH_LONG).show();
                            }
                        }).start();
            }
        });

        jobLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap hands a new JobListFragment to BaseFragment.add.
                BridgeFragment.this.add(new JobListFragment());
            }
        });

        r_serverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap hands a new RServerFragment to BaseFragment.add.
                BridgeFragment.this.add(new RServerFragment());
            }
        });

        controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A connected test set with an empty VNC password is refused with a toast. Only a
                // non-empty password lets ControlActivity open.
                if (FileTransfer.getInstance().vncInfo.pwd.length() == 0) {
                    Toast.makeText(getContext(), "Please set a password on your test set first.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(BridgeFragment.this.getActivity(), ControlActivity.class);
                startActivity(intent);
            }
        });
        // Remote control starts disabled and grey until a VNCInfo callback enables it.
        controlLayout.setClickable(false);
        controlBtn.setImageDrawable(getResources().getDrawable(R.drawable.control_grey));

        //切换
        testsetListViewAdapter.setOnItemClickListener(new TestsetListViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(PairRecords.PairRecord record) {
                // Tapping a saved record asks for confirmation. Pair shows the record's name and
                // serial number at once, asks for discoverability, and scans for the record
                // without waiting for that answer.
                new AlertDialog.Builder(getContext())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)

                        .setTitle("Information")
                        .setMessage("Do you want to pair with the selected test set?")
                        .setPositiveButton("Pair", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                testsetTypeTextView.setText(record.tesetTypeName + "\t" + record.sn);

                                //请求蓝牙开启，该手机可被搜索
                                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                                startActivityForResult(discoverableIntent, REQUEST_CODE_DISCOVERABLE2);

                                //直接对记录进行扫描蓝牙
                                String content = record.sn;
                                // Uses the same 14-character cut as the QR path, so a record scans
                                // with the same key its QR code would give.
                                if (content.length() > 14) {
                                    content = content.substring(0, 14);
                                }
                                BLETools.getInstance().scanLeDevice(content);

                                dialog.dismiss();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    private void initDatas(View root) {
        // The job entry follows the advanced setting. The same rule is applied again when a
        // ModeChanged broadcast arrives.
        if (UserSettings.getInstance().isAdvancedEnable()) {                                        //加载时形成Job按钮列表
            jobLayout.setVisibility(View.VISIBLE);
        } else {
            jobLayout.setVisibility(View.GONE);
        }

        // A non-zero device type counts as a known test set and enables unpair. Zero leaves unpair
        // gray and disabled.
        if (FileTransfer.getInstance().deviceInfo.cDeviceType != 0) {
            unpairItem.setEnabled(true);                                                            //取消配对项目可用
            unpairItem.setTextColor(getResources().getColor(R.color.blue,null));
        } else {
            unpairItem.setEnabled(false);                                                           //取消配对项目不可用
            unpairItem.setTextColor(Color.LTGRAY);
        }

        testsetListView.setHasFixedSize(true);
        // A vertical list that never reverses, so the newest insert shows at whatever position
        // PairRecords reports.
        testsetListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        testsetListViewAdapter = new TestsetListViewAdapter();
        testsetListView.setAdapter(testsetListViewAdapter);

        //加载本地记录
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(App.sharedInstance.getExternalFilesDir(null) + "/PairRecords.data"))) {
            PairRecords pairRecords = (PairRecords) objectInputStream.readObject();
            testsetListViewAdapter.setData(pairRecords.getPairRecords());
            testsetListViewAdapter.notifyDataSetChanged();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }


        /**
         * 模式切换通知
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ModeChanged");
        // Registered on every view creation and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, intentFilter);

        // Polling starts once each time the view is created.
        syncWithR_Server();
    }

    private void syncWithR_Server() {

        // Polling loop. Each pass compares the serial number in the update version info with
        // deviceInfo. Only on a match does it call rServerCheck. RegisterStatus 1 stores the
        // server's DeviceInfo and ends the loop. -1 or 65535 waits 5 seconds and retries. Any
        // other status ends the loop without waiting or storing. A serial number mismatch also
        // waits 5 seconds. The loop also stops once the fragment is no longer added.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This RServerFragment is only used to call rServerCheck. It is never added to the
                // screen here.
                RServerFragment rServerFragment = new RServerFragment();
                // Starting at -1 makes sure the loop body runs at least once while the fragment is
                // added.
                int resCode = -1;
                // ends when the screen is destroyed; a new screen starts its own
                while ((resCode == -1 || resCode == 65535) && isAdded()) {
                    st_UpdateVersionInfo curVersionInfo = FileTransfer.getInstance().getUpdateVersionInfo();
                    DeviceInfo deviceInfo = FileTransfer.getInstance().deviceInfo;
                    // The null check comes first, so a missing serial number in the version info
                    // means wait, not an exception.
                    if (curVersionInfo.serialNum != null && curVersionInfo.serialNum.equals(deviceInfo.szSerialNum)) {
                        st_TestsetAllCheckInfo st_testsetInfos = rServerFragment.rServerCheck(deviceInfo);
                        resCode = st_testsetInfos.RegisterStatus;
                        if (resCode == 1) {
                            FileTransfer.getInstance().setDeviceInfo(st_testsetInfos.DeviceInfo);
                        } else {
                            try {
                                // An interrupted sleep is only logged, and the loop goes on to the
                                // next pass.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }).start();
    }

    private void initViews(View view) {
        // Every lookup is in the inflated activity_bridge layout, and all of them must exist there
        // before the listeners run.
        unpairItem = view.findViewById(R.id.unpairItem);
        testsetTypeTextView = view.findViewById(R.id.testsetTypeTextView);
        connectionStatusTextView = view.findViewById(R.id.connectionStatusTextView);
        uploadStatusTextView = view.findViewById(R.id.uploadStatusTextView);
        pairLayout = view.findViewById(R.id.pairLayout);
        jobLayout = view.findViewById(R.id.jobLayout);
        r_serverLayout = view.findViewById(R.id.r_serverLayout);
        controlLayout = view.findViewById(R.id.controlLayout);
        testsetListView = view.findViewById(R.id.testsetListView);
        controlBtn = view.findViewById(R.id.controlBtn);
    }

    //保存配对记录至本地
    private void saveRecord(String tesetTypeName, String sn) {
        // Re-reads the whole record list from the file, then asks PairRecords to add the record. A
        // non-negative position gives the adapter the new list and animates an insert there. A
        // return of -1 leaves the list untouched.
        PairRecords pairRecords;
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(App.sharedInstance.getExternalFilesDir(null) + "/PairRecords.data"))) {
            pairRecords = (PairRecords) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A missing or unreadable file starts an empty PairRecords, so the first pairing can
            // still add its record.
            pairRecords = new PairRecords();
            e.printStackTrace();
        }
        int position = pairRecords.addRecord(tesetTypeName, sn);
        if (position > -1) {
            testsetListViewAdapter.setData(pairRecords.getPairRecords());
            testsetListViewAdapter.notifyItemInserted(position);
        }
    }

    //从本地删除配对记录
    private void removeRecord(String sn) {
        // Mirrors saveRecord. The list is re-read from the file, and only a non-negative position
        // from removeRecord updates the adapter and animates a removal at that index.
        PairRecords pairRecords;
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(App.sharedInstance.getExternalFilesDir(null) + "/PairRecords.data"))) {
            pairRecords = (PairRecords) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            pairRecords = new PairRecords();
            e.printStackTrace();
        }
        int position = pairRecords.removeRecord(sn);
        if (position > -1) {
            testsetListViewAdapter.setData(pairRecords.getPairRecords());
            testsetListViewAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Listens only for the local ModeChanged action and recomputes job entry visibility from the
     * current settings.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("ModeChanged")) {                                                     //广播模式切换通知
                if (UserSettings.getInstance().isAdvancedEnable()) {                                //判断是否显示Job项目
                    jobLayout.setVisibility(View.VISIBLE);
                } else {
                    jobLayout.setVisibility(View.GONE);
                }
            }
        }
    };
}
