/*
 * Acts as one shared hub for test-set traffic in both directions. One listening server (myServer)
 * pairs with a test set, and its messages update deviceInfo and vncInfo before
 * ConnectionEventListeners are notified. A second listening server (rServer) takes result files
 * that arrive block by block, writes them under the app's external files directory and queues each
 * finished result in resultsArray. Two background loops later send queued results and job reports
 * out through rServerClient: a check handshake first, then the files in 60 KiB blocks. Those loops
 * share autoUploadLock and status fields that the reader thread sets while the loops poll them.
 * The lists are kept on disk with Java serialization.
 */
package com.rennebex.v_connect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.rennebex.ClientBase.Data.DeviceInfo;
import com.rennebex.ClientBase.Data.st_GPSInfo;
import com.rennebex.ClientBase.Data.st_ResultDirectory;
import com.rennebex.ClientBase.Data.st_ResultFile;
import com.rennebex.ClientBase.Data.st_RserverDeviceInfoExt;
import com.rennebex.ClientBase.Data.st_TestsetAllCheckInfo;
import com.rennebex.ClientBase.Data.st_TestsetFile2;
import com.rennebex.ClientBase.Data.st_TestsetResultAck;
import com.rennebex.ClientBase.Data.st_TestsetResultInfoMin2;
import com.rennebex.ClientBase.Data.st_UpdateVersionInfo;
import com.rennebex.ClientBase.Data.st_VNCInfo;
import com.rennebex.ClientBase.Service.MyServer;
import com.rennebex.lib.common.DataConverter;
import com.rennebex.lib.network.Client;
import com.rennebex.lib.network.ClientEventListener;
import com.rennebex.lib.network.DataConst;
import com.rennebex.lib.network.DataPackage;
import com.rennebex.v_connect.RServer.RServerFragment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * getInstance creates one shared instance on its first call and fills it. Every other caller in
 * this class reaches the state below through that instance.
 */
public class FileTransfer {
    /**
     * Stays null until the first getInstance call. That call assigns it before loading any list,
     * so the polling thread started inside getInstance gets this same object back.
     */
    private static FileTransfer _instance = null;

    /**
     * Loaded once when the instance is built. Messages change it through updateDeviceInfo, which
     * changes memory only. Only setDeviceInfo writes it back with save().
     */
    public DeviceInfo deviceInfo = DeviceInfo.load();
    /**
     * Loaded when the instance is built. updateUpdateVersionInfo overwrites and saves it. Each
     * upload sends its bytes to the R-Server right after the handshake.
     */
    private st_UpdateVersionInfo updateVersionInfo = st_UpdateVersionInfo.load();
    MyServer myServer;
    /**
     * Message types. The listeners compare them with dp.type on incoming packages, and the send
     * methods pass them as the type of outgoing ones. The same number always means the same
     * message in both directions.
     */
    public static final int eDeviceInfo = 32;
    public static final int eFolderInfo = 33;
    public static final int eFileBlock = 34;
    public static final int eFileFinish = 35;
    public static final int eGPSInfo = 36;
    public static final int eVerifyResult = 37;
    public static final int eInternetInfo = 39;
    public static final int eUnpair = 40;
    public static final int ePhoneName = 41;
    public static final int eJobInfos = 42;
    public static final int eCheckTarget = 44;
    public static final int eRegistResult = 45;
    public static final int eUnRegistResult = 46;
    public static final int eDeviceInfoNew = 49;
    public static final int eVNCInfo = 50;
    public static final int eSaveResult = 51;
    public static final int eCheckAll = 65580;

    /**
     * Types for the second transfer scheme. When a MSG_GET_SERVER_VERSION package arrives during
     * the handshake, new_RServer is set, and the upload methods then use MSG_RESULT_INFO2 /
     * MSG_SEND_FILE2 / MSG_SEND_FILE_END2 instead of eFolderInfo / eFileBlock / eFileFinish.
     */
    public static final int MSG_GET_SERVER_INFO = 57;
    public static final int MSG_GET_SERVER_VERSION = 73728;
    public static final int MSG_RESULT_INFO2 = 4129;
    public static final int MSG_SEND_FILE2 = 4130;
    public static final int MSG_SEND_FILE_END2 = 4131;
    public static final int MSG_RESULT_INFO2_ACK = 4132;

    /**
     * Both arrive on rServer as UTF-8 JSON text rather than a binary struct.
     */
    public static final int eUpdateVConnectInfo = 60960;
    public static final int eUpdateVersionsInfo = 60961;

    /**
     * Set by each eFolderInfo. At every eFileFinish its nFileCount is compared with
     * currentResultFileCount to decide whether the whole result has arrived, so an eFolderInfo
     * must come before the first finish.
     */
    st_ResultDirectory currentResultDirecotry = null;
    /**
     * The file being received and its stream. They stay open from the first block of a file until
     * its finish message, and both transfer schemes share them because one rServer listener
     * handles both.
     */
    private FileOutputStream fileOS;
    /**
     * A non-null value means a file is open. Each finish message, and each failed create, open or
     * write, sets it back to null, so the next block or finish opens a fresh file.
     */
    private File currentFile;
    /**
     * Counts the files finished since the last eFolderInfo or MSG_RESULT_INFO2. Both of those set
     * it back to 0.
     */
    int currentResultFileCount;
    /**
     * Cleared each time rServerClient is replaced by a new connection. It only becomes true if the
     * R-Server sends MSG_GET_SERVER_VERSION.
     */
    private boolean new_RServer = false;
    /**
     * The result header of the second scheme. MSG_SEND_FILE_END2 compares its FileCount with
     * currentResultFileCount.
     */
    st_TestsetResultInfoMin2 currentTestsetResultInfoMin2 = null;
    /**
     * uploadJob sets it to true before sending a result. The MSG_RESULT_INFO2_ACK handler on the
     * reader thread sets it back to false, which ends uploadJob's wait.
     */
    private boolean resultUploading = false;

    /**
     * startLocationUpdating assigns it on its own thread.
     */
    private LocationManager locationManager;
    /**
     * Replaced by every location fix and seeded from the last known location. sendGPSInfo sends
     * nothing while it is null.
     */
    public Location currentLocation;
    /**
     * Must be set before startLocationUpdating, startNetworkStatusUpdating or getTypeName is
     * called, and before a failed acknowledgement shows its toast. All of them use it without a
     * null check.
     */
    public Context mContext;

    /**
     * Called from the myServer and rServer receive callbacks. Listeners added or removed elsewhere
     * change this same list.
     */
    private ArrayList<ConnectionEventListener> connectionEventListeners = new ArrayList<ConnectionEventListener>();

    /**
     * sendInternetInfo reads its currentStatus. startNetworkStatusUpdating registers it for
     * connectivity broadcasts.
     */
    private NetWorkReceiver netWorkReceiver = new NetWorkReceiver();

    /**
     * Replaced by each eCheckAll reply. rserverClientListener.onServerClosed overwrites its
     * RegisterStatus when the R-Server connection closes.
     */
    public st_TestsetAllCheckInfo testsetAllCheckInfo = new st_TestsetAllCheckInfo();

    /**
     * Replaced by each eVNCInfo package before the listeners' VNCInfo() is called, so the
     * listeners read the new values.
     */
    public st_VNCInfo vncInfo = new st_VNCInfo();

    /**
     * Copies the identity and technician fields from an R-Server record and saves at once. The
     * (byte) cast keeps only the low eight bits, so a device type of 200 is stored as -56.
     */
    public void setDeviceInfo(st_RserverDeviceInfoExt deviceInfo) {
        this.deviceInfo.cDeviceType = (byte) deviceInfo.cDeviceType;
        this.deviceInfo.szSerialNum= deviceInfo.szSerialNum;
        this.deviceInfo.Mac = deviceInfo.Mac;
        this.deviceInfo.CMMac = deviceInfo.CMMac;
        this.deviceInfo.szVersion = deviceInfo.szVersion;

        this.deviceInfo.szTechID = deviceInfo.szTechID;
        this.deviceInfo.TechnicianName = deviceInfo.TechnicianName;
        this.deviceInfo.szCompany = deviceInfo.szCompany;
        this.deviceInfo.supervisorId = deviceInfo.szSupervisorID;

        // Persisting here is what separates this path from updateDeviceInfo, whose changes live
        // only in memory.
        this.deviceInfo.save();
    }

    /**
     * uploadResult clears it to null at its start. The reader thread sets it when
     * MSG_RESULT_INFO2_ACK arrives, and uploadResult polls it to learn whether the R-Server took
     * the result.
     */
    private st_TestsetResultAck testsetResultAck;

    /**
     * On the first call, builds the instance and fills four lists from serialized files in the
     * external files directory. A missing or unreadable file is only logged, and the finally
     * blocks replace any list still null with an empty one. It then starts a never-ending thread
     * that asks the paired test set for its device info every 30 seconds, and creates
     * rServerEventListeners last. Later calls just return the instance.
     */
    public static FileTransfer getInstance() {
        if (_instance == null) {
            _instance = new FileTransfer();
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(App.sharedInstance.getExternalFilesDir(null) + "/ResultsArray.plist"));
                Object object = objectInputStream.readObject();
                // The stored object may be an ArrayList or a Vector, and both end up in a Vector.
                // Any other class leaves resultsArray null, which the finally block turns into an
                // empty Vector.
                if (object.getClass().equals(ArrayList.class)) {
                    _instance.resultsArray = new Vector<HashMap<String, String>>();
                    _instance.resultsArray.addAll ((ArrayList<HashMap<String, String>>) object);
                } else if (object.getClass().equals(Vector.class)) {
                    _instance.resultsArray = (Vector<HashMap<String, String>>) object;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Runs after success and failure alike, so resultsArray is never null once
                // getInstance returns.
                if (_instance.resultsArray == null) {
                    _instance.resultsArray = new Vector<HashMap<String, String>>();
                }
            }
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(App.sharedInstance.getExternalFilesDir(null) + "/Saved Job Reports.plist"));
                // Read back as the list that saveArrayToDisk("/Saved Job Reports.plist", …) wrote.
                _instance.localJobsArray = (ArrayList<HashMap<String, String>>) objectInputStream.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            finally {
                if (_instance.localJobsArray == null) {
                    _instance.localJobsArray = new ArrayList<HashMap<String, String>>();
                }
            }
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(App.sharedInstance.getExternalFilesDir(null) + "/External Job Reports.plist"));
                // Read back as the list that saveArrayToDisk("/External Job Reports.plist", …)
                // wrote.
                _instance.externalJobsArray = (ArrayList<HashMap<String, String>>) objectInputStream.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            finally {
                if (_instance.externalJobsArray == null) {
                    _instance.externalJobsArray = new ArrayList<HashMap<String, String>>();
                }
            }
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(App.sharedInstance.getExternalFilesDir(null) + "/Attached Results.plist"));
                // The list is created before parsing, so if one stored text is not valid JSON, the
                // objects parsed before it stay and the rest are dropped. Each entry is a JSON
                // text, as written by saveJSONArrayToDisk.
                _instance.attachedResultArray = new ArrayList<JSONObject>();
                for (String text : (ArrayList<String>) objectInputStream.readObject()) {
                    _instance.attachedResultArray.add(new JSONObject(text));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                if (_instance.attachedResultArray == null) {
                    _instance.attachedResultArray = new ArrayList<JSONObject>();
                }
            }
            // The loop never ends. While no test set is connected, getDeviceInfo just returns
            // false, so each turn costs one check and a 30-second sleep.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // _instance is already assigned by now, so this getInstance call returns
                        // it rather than building another.
                        FileTransfer.getInstance().getDeviceInfo();
                        try {
                            Thread.sleep(30 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            // Assigned after the polling thread has started. uploadResult and uploadJob iterate it
            // without a null check, so it must exist before any upload runs.
            _instance.rServerEventListeners = new ArrayList<RServerEventListener>();
        }
        return _instance;
    }

    /**
     * Creates and starts myServer only on the first call. Later calls, even with another port, do
     * nothing. Its listener handles eDeviceInfoNew and eVNCInfo and ignores every other type.
     */
    public void startService(int localPort) {
        if (myServer == null) {
            myServer = new MyServer();
            myServer.m_listener = new ClientEventListener() {
                @Override
                public void onReceive(Client client, DataPackage dp) {
                    Log.d("21001_onReceive", String.format("%x", dp.type));

                    if (dp.type == eDeviceInfoNew) {
                        // The payload length picks the parser: DeviceInfo.oldVerSionLen bytes use
                        // load, newVersionLen bytes use new_load. Any other length uses the fields
                        // of a fresh default DeviceInfo and is logged. Listeners hear Connected()
                        // in all three cases.
                        if (dp.data.length == DeviceInfo.oldVerSionLen) {
                            DeviceInfo deviceInfo = DeviceInfo.load(dp.data);
                            updateDeviceInfo(deviceInfo.cDeviceType, deviceInfo.serverAddress, deviceInfo.newSerialNum,
                                    deviceInfo.deviceName);
                        }
                        else if (dp.data.length == DeviceInfo.newVersionLen) {
                            DeviceInfo deviceInfo = DeviceInfo.new_load(dp.data);
                            updateDeviceInfo(deviceInfo.cDeviceType, deviceInfo.serverAddress, deviceInfo.newSerialNum,
                                    deviceInfo.deviceName);
                        } else {
                            DeviceInfo deviceInfo = new DeviceInfo();
                            updateDeviceInfo(deviceInfo.cDeviceType, deviceInfo.serverAddress, deviceInfo.szSerialNum);
                            App.fileTransferLooger.info("Received eDeviceInfo with unknown device info");
                        }

                        // Runs after deviceInfo has been updated, so listeners see the new serial
                        // number and name.
                        for (ConnectionEventListener each : connectionEventListeners) {
                            each.Connected();
                        }
                    } else if (dp.type == eVNCInfo) {
                        vncInfo = st_VNCInfo.load(dp.data);
                        for (ConnectionEventListener each : connectionEventListeners) {
                            each.VNCInfo();
                        }
                    }
                }

                @Override
                public void onServerClosed(Client client) {
                    for (ConnectionEventListener each : connectionEventListeners) {
                        each.SocketDisconnected();
                    }
                }
            };
            myServer.startService(localPort);
        }

    }

    /**
     * Starts the server that receives results sent to this device, once only. One listener handles
     * both transfer schemes. For each, a header message starts a result, block messages append to
     * the open file, and a finish message closes it. When the count of finished files reaches the
     * header's count, the result is queued in resultsArray for the upload loop.
     */
    public void startRServerService(int localPort) {
        if (rServer == null) {
            rServer = new MyServer();
            rServer.beRserver = true;
            rServer.m_listener = new ClientEventListener() {
                @Override
                public void onReceive(Client client, DataPackage dp) {
                    // Starts an old-scheme result. Its file count is matched against
                    // currentResultFileCount at each eFileFinish.
                    if (dp.type == eFolderInfo) {
                        currentResultDirecotry = st_ResultDirectory.load(dp.data);
                        currentResultFileCount = 0;
                    } else if (dp.type == eFileBlock) {
                        st_ResultFile resultFile = st_ResultFile.load(dp.data);
                        Log.d("Receive_eCxFileBlock>>", resultFile.szFileName);
                        // No file is open, so this block is the first of a new file.
                        if (currentFile == null) {
                            String filePath = App.sharedInstance.getExternalFilesDir(null) + "/" + resultFile.szFolderName;
                            // Both the folder and the full path are resolved canonically and must
                            // lie under the external files directory. A folder name such as "../x"
                            // fails the check, and the package is dropped without any reply.
                            if (!isInsideFilesDir(new File(filePath)) || !isInsideFilesDir(new File(filePath + "/" + resultFile.szFileName))) {
                                return;
                            }
                            //新建文件目录
                            File dir = new File(filePath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            filePath += "/" + resultFile.szFileName;
                            currentFile = new File(filePath);
                            try {
                                // createNewFile only reports that the file already exists. The
                                // FileOutputStream opened next truncates an existing file, so a
                                // resent file starts empty.
                                currentFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                            try {
                                fileOS = new FileOutputStream(currentFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                        }
                        try {
                            // Writes only what follows the header.
                            fileOS.write(dp.data, st_ResultFile.size, dp.data.length - st_ResultFile.size);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The next package of this file then opens the file again as if new.
                            currentFile = null;
                        }
                    } else if (dp.type == eFileFinish) {
                        st_ResultFile resultFile = st_ResultFile.load(dp.data);
                        Log.d("Receive_eFileFinish>>", resultFile.szFileName);
                        if (currentFile == null) {
                            String filePath = App.sharedInstance.getExternalFilesDir(null) + "/" + resultFile.szFolderName;
                            if (!isInsideFilesDir(new File(filePath)) || !isInsideFilesDir(new File(filePath + "/" + resultFile.szFileName))) {
                                return;
                            }
                            //新建文件目录
                            File dir = new File(filePath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            filePath += "/" + resultFile.szFileName;
                            currentFile = new File(filePath);
                            try {
                                currentFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                            try {
                                fileOS = new FileOutputStream(currentFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                        }
                        try {
                            fileOS.write(dp.data, st_ResultFile.size, dp.data.length - st_ResultFile.size);
                            fileOS.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentFile = null;
                        }
                        // Ends the file even after a failed write, so the next block opens a new
                        // one.
                        currentFile = null;
                        currentResultFileCount++;
                        // Needs the eFolderInfo of this result to have arrived. With nFileCount 3,
                        // the third eFileFinish queues the result.
                        if (currentResultFileCount == currentResultDirecotry.nFileCount) {
                            // upload complete
                            HashMap<String, String> currentResultItem = new HashMap<String, String>();
                            currentResultItem.put("name", currentResultDirecotry.szDirName);
                            currentResultItem.put("type", String.valueOf(currentResultDirecotry.nResultType));
                            currentResultItem.put("path", currentResultDirecotry.szDirName);
                            currentResultItem.put("uploaded", String.valueOf(false));
                            currentResultItem.put("fileCount", String.valueOf(currentResultDirecotry.nFileCount));
                            currentResultItem.put("test", getTypeName(currentResultDirecotry.nResultType));
                            addResultsArrayObject(currentResultItem);
                        }
                    }

                    // test set connect to R-Server
                    if (dp.type == MSG_RESULT_INFO2) {
                        // Starts a second-scheme result and resets the file count.
                        currentTestsetResultInfoMin2 = st_TestsetResultInfoMin2.load(dp.data);
                        currentResultFileCount = 0;
                        Log.d("", "Start_Result:" + currentTestsetResultInfoMin2.ResultName);
                    } else if (dp.type == MSG_SEND_FILE2) {
                        // Same block handling as eFileBlock, but with an st_TestsetFile2 header of
                        // st_TestsetFile2.size bytes.
                        st_TestsetFile2 testsetFile2 = st_TestsetFile2.load(dp.data);
                        Log.d("Receive_MSG_SEND_FILE2:", testsetFile2.Name);
                        if (currentFile == null) {
                            String filePath = App.sharedInstance.getExternalFilesDir(null) + "/" + testsetFile2.Folder;
                            if (!isInsideFilesDir(new File(filePath)) || !isInsideFilesDir(new File(filePath + "/" + testsetFile2.Name))) {
                                return;
                            }
                            //新建文件目录
                            File dir = new File(filePath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            filePath += "/" + testsetFile2.Name;
                            currentFile = new File(filePath);
                            try {
                                currentFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                            try {
                                fileOS = new FileOutputStream(currentFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                        }
                        try {
                            fileOS.write(dp.data, st_TestsetFile2.size, dp.data.length - st_TestsetFile2.size);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentFile = null;
                        }
                    } else if (dp.type == MSG_SEND_FILE_END2) {
                        // Same finish handling as eFileFinish, with st_TestsetFile2 headers.
                        st_TestsetFile2 testsetFile2 = st_TestsetFile2.load(dp.data);
                        Log.d("", "Receive_MSG_SEND_FILE_END2:" + testsetFile2.Name);
                        if (currentFile == null) {
                            String filePath = App.sharedInstance.getExternalFilesDir(null) + "/" + testsetFile2.Folder;
                            if (!isInsideFilesDir(new File(filePath)) || !isInsideFilesDir(new File(filePath + "/" + testsetFile2.Name))) {
                                return;
                            }
                            //新建文件目录
                            File dir = new File(filePath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            filePath += "/" + testsetFile2.Name;
                            currentFile = new File(filePath);
                            try {
                                currentFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                            try {
                                fileOS = new FileOutputStream(currentFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                currentFile = null;
                                return;
                            }
                        }
                        try {
                            fileOS.write(dp.data, st_TestsetFile2.size, dp.data.length - st_TestsetFile2.size);
                            fileOS.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentFile = null;
                        }
                        currentFile = null;
                        currentResultFileCount++;
                        // When the last file arrives, an acknowledgement with Status 0 goes back
                        // to the sender over rServer's current client before the result is queued.
                        // The result is queued even if that send fails.
                        if (currentResultFileCount == currentTestsetResultInfoMin2.FileCount) {
                            st_TestsetResultAck resultAckInfo = new st_TestsetResultAck();
                            resultAckInfo.ResultName = currentTestsetResultInfoMin2.ResultName;
                            resultAckInfo.nResultType = currentTestsetResultInfoMin2.ResultType;
                            resultAckInfo.Status = 0;
                            if (send_MSG_RESULT_INFO2_ACK(resultAckInfo)) {
                                Log.d("", "Receive_Result:" + currentTestsetResultInfoMin2.ResultName + " finished and told the test set successfully");
                            } else {
                                Log.d("", "Receive_Result:" + currentTestsetResultInfoMin2.ResultName + " finished but told the test set failed");
                            }
                            // upload complete
                            HashMap<String, String> currentResultItem = new HashMap<String, String>();
                            currentResultItem.put("name", currentTestsetResultInfoMin2.ResultName);
                            currentResultItem.put("type", String.valueOf(currentTestsetResultInfoMin2.ResultType));
                            currentResultItem.put("path", currentTestsetResultInfoMin2.ResultName);
                            currentResultItem.put("uploaded", String.valueOf(false));
                            currentResultItem.put("fileCount", String.valueOf(currentTestsetResultInfoMin2.FileCount));
                            currentResultItem.put("test", getTypeName(currentTestsetResultInfoMin2.ResultType));
                            addResultsArrayObject(currentResultItem);
                            Log.d("", "Receive_Result:" + currentTestsetResultInfoMin2.ResultName + " finished and put into auto upload array");
                        }
                    } else if (dp.type == eUpdateVConnectInfo) {
                        String messageText = null;
                        try {
                            messageText = new String(dp.data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        JSONObject messageJSONObject;
                        try {
                            messageJSONObject = new JSONObject(messageText);
                            // Narrowed to a byte like setDeviceInfo: 200 becomes -56.
                            byte deviceType= (byte) messageJSONObject.getInt("deviceType");
                            String serverAddress = messageJSONObject.getString("serverUrl");
                            String newSerialNum = messageJSONObject.getString("newSerialNumber");
                            String deviceName = "Unknown";
                            try {
                                deviceName = messageJSONObject.getString("deviceName");
                            } catch (JSONException jx) {
                                jx.printStackTrace();
                            }
                            updateDeviceInfo(deviceType, serverAddress, newSerialNum, deviceName);

                            for (ConnectionEventListener each : connectionEventListeners) {
                                each.Connected();
                            }

                            // Replies with eUpdateVConnectInfo on another thread, so this callback
                            // returns without waiting for the send.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendeUpdateVConnectInfo();
                                }
                            }).start();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (dp.type == eUpdateVersionsInfo) {
                        String messageText = null;
                        try {
                            messageText = new String(dp.data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        JSONObject messageJSONObject;
                        try {
                            messageJSONObject = new JSONObject(messageText);
                            String serialNum = messageJSONObject.optString("serialNum", "");
                            String version = messageJSONObject.optString("version", "");
                            updateUpdateVersionInfo(serialNum, version);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onServerClosed(Client client) {

                }
            };
            rServer.startService(localPort);
        }
    }

    /**
     * Used when a package carries no name, so the name becomes "Unknown".
     */
    private void updateDeviceInfo(byte cDeviceType, String serverAddress, String newSerialNum) {
        updateDeviceInfo(cDeviceType, serverAddress, newSerialNum, "Unknown");
    }

    /**
     * Changes memory only and never calls save(). An empty serverAddress keeps the old one, so a
     * message without a URL does not wipe the R-Server address used by the upload methods.
     */
    private void updateDeviceInfo(byte cDeviceType, String serverAddress, String newSerialNum, String deviceName) {
        deviceInfo.cDeviceType = cDeviceType;
        if (serverAddress.length() > 0) deviceInfo.serverAddress = serverAddress;
        deviceInfo.szSerialNum = newSerialNum;
        deviceInfo.deviceName = deviceName;
    }

    /**
     * Saved at once, unlike updateDeviceInfo.
     */
    private void updateUpdateVersionInfo(String serialNum, String version) {
        updateVersionInfo.serialNum = serialNum;
        updateVersionInfo.version = version;
        updateVersionInfo.save();
    }

    public st_UpdateVersionInfo getUpdateVersionInfo() {
        return updateVersionInfo;
    }

    /**
     * Sets the field to null after stopping, so a later startRServerService builds a new server.
     */
    public void stopRServerService() {
        if (rServer != null) {
            rServer.stopService();
        }
        rServer = null;
    }

    /**
     * The result-upload loop's thread. Non-null means a loop was started, and startResultUploading
     * does nothing while it is set.
     */
    private Thread ResultUploadingThread;
    private boolean resultUploadingEnabled = false;
    /**
     * A fair lock, so waiting threads take it in arrival order. Both upload loops hold it for a
     * whole pass, so results and jobs never share rServerClient at the same moment.
     */
    public final Lock autoUploadLock = new ReentrantLock(true);
    /**
     * Starts at most one loop. Every 2 seconds, under autoUploadLock, and only when a device type
     * is known (cDeviceType not 0), it uploads each queued result not yet marked uploaded. It then
     * saves the list if any upload was tried.
     */
    public void startResultUploading() {
        if (ResultUploadingThread == null) {
            resultUploadingEnabled = true;
            ResultUploadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (resultUploadingEnabled) {
                        autoUploadLock.lock();
                        try {
                            if (resultsArray != null) {
                                if (deviceInfo.cDeviceType != 0) {
                                    ArrayList<HashMap<String, String>> resultsLeftArray = new ArrayList<HashMap<String, String>>();
                                    // a copy: a result that arrives meanwhile changes resultsArray
                                    for (HashMap<String, String> each : new ArrayList<HashMap<String, String>>(resultsArray)) {
                                        // A missing "uploaded" key parses as false, so such an
                                        // entry counts as not yet uploaded.
                                        if (!Boolean.parseBoolean(each.get("uploaded"))) {
                                            resultsLeftArray.add(each);
                                        }
                                    }
                                    for (HashMap<String, String> eachResult : resultsLeftArray) {
                                        uploadResult(eachResult);
                                    }
                                    // Saved even when uploads failed, since uploadResult may have
                                    // changed "uploaded" flags in these same maps.
                                    if (resultsLeftArray.size() > 0) {
                                        saveVectorToDisk("/ResultsArray.plist", resultsArray);
                                    }
                                }
                            }
                        } finally {
                            autoUploadLock.unlock();
                        }
                        try {
                            // The sleep is outside the lock, so the job loop can take it in
                            // between.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            ResultUploadingThread.start();
        }
    }

    /**
     * The loop ends at its next check of the flag, after its current pass and sleep. Nulling the
     * field lets startResultUploading create a new thread.
     */
    public void stopResultUploading() {
        resultUploadingEnabled = false;
        ResultUploadingThread = null;
    }

    private Thread jobUploadingThread;
    private boolean jobUploadingEnabled = false;
    /**
     * Starts at most one loop that every 2 seconds, under autoUploadLock, reads the JSON report
     * file of each job not yet sent and passes it to uploadJob. Local jobs qualify when
     * "rServerUploaded" is not true. External jobs also need "done" to be true and a non-empty
     * "results" array.
     */
    public void startJobUploading() {
        if (jobUploadingThread == null) {
            jobUploadingEnabled = true;
            jobUploadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (jobUploadingEnabled) {
                        autoUploadLock.lock();
                        try {
                            if (localJobsArray != null) {
                                if (deviceInfo.cDeviceType != 0) {
                                    ArrayList<JSONObject> jobsLeftArray = new ArrayList<JSONObject>();
                                    for (HashMap<String, String> each : localJobsArray) {
                                        try {
                                            if (!Boolean.parseBoolean(each.get("rServerUploaded"))) {
                                                String resultFilePath = each.get("reportFilePath");
                                                File resultFile = new File(resultFilePath);
                                                StringBuilder resultStringBuilder = new StringBuilder();
                                                // Lines are joined without newlines, which does not
                                                // change how the JSON text parses.
                                                BufferedReader resultBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile)));
                                                String resultInfoText;
                                                while ((resultInfoText = resultBufferedReader.readLine()) != null) {
                                                    resultStringBuilder.append(resultInfoText);
                                                }
                                                resultBufferedReader.close();
                                                JSONObject itemObject = new JSONObject(resultStringBuilder.toString());
                                                jobsLeftArray.add(itemObject);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (jobsLeftArray.size() > 0) {
                                        App.fileTransferLooger.info("start auto upload job " + jobsLeftArray.size() + " results");
                                        for (JSONObject eachResult : jobsLeftArray) {
                                            uploadJob(eachResult);
                                        }
                                        App.fileTransferLooger.info("end auto upload job");
                                    }
                                }
                            }

                            if (externalJobsArray != null) {
                                if (deviceInfo.cDeviceType != 0) {
                                    ArrayList<JSONObject> jobsLeftArray = new ArrayList<JSONObject>();
                                    for (HashMap<String, String> each : externalJobsArray) {
                                        try {
                                            if (!Boolean.parseBoolean(each.get("rServerUploaded")) && Boolean.parseBoolean(each.get("done"))) {
                                                String resultFilePath = each.get("reportFilePath");
                                                File resultFile = new File(resultFilePath);
                                                StringBuilder resultStringBuilder = new StringBuilder();
                                                BufferedReader resultBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile)));
                                                String resultInfoText;
                                                while ((resultInfoText = resultBufferedReader.readLine()) != null) {
                                                    resultStringBuilder.append(resultInfoText);
                                                }
                                                resultBufferedReader.close();
                                                JSONObject itemObject = new JSONObject(resultStringBuilder.toString());
                                                // getJSONArray throws when "results" is absent, and
                                                // the job is skipped through the catch below.
                                                if (itemObject.getJSONArray("results").length() > 0) {
                                                    jobsLeftArray.add(itemObject);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (jobsLeftArray.size() > 0) {
                                        for (JSONObject eachResult : jobsLeftArray) {
                                            uploadJob(eachResult);
                                        }
                                    }
                                }
                            }
                        } finally {
                            autoUploadLock.unlock();
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            jobUploadingThread.start();
        }
    }

    /**
     * The loop stops after its current pass and sleep. startJobUploading can then create a new
     * thread.
     */
    public void stopJobUploading() {
        jobUploadingEnabled = false;
        jobUploadingThread = null;
    }

    /**
     * The outgoing connection to the R-Server at deviceInfo.serverAddress. It is replaced by a new
     * Client whenever it is found not connected.
     */
    Client rServerClient;
    /**
     * -1 means no answer yet. 1 means registered, 0 not registered and 2 registered but not
     * authorized, as the status texts show. The reader thread writes it and the upload methods
     * poll it.
     */
    private int rServerCheckStatus;
    /**
     * -1 until a MSG_GET_SERVER_INFO reply arrives, then 1.
     */
    private int rServerInfoCheckStatus;
    /**
     * -1 while uploading, 3 when the connection failed, 0 or 2 for registration answers, 4 when
     * sending failed and 5 on success. The same numbers go to the listeners.
     */
    public int resultUploadStatusCode;
    public String resultUploadStatusText;

    /**
     * Sends one queued result and returns the status it reports. It reconnects and runs the
     * handshake if needed: eCheckTarget, wait for the check status, optionally ask for server
     * info, send the version info. Then it sends the result's files in the scheme chosen by
     * new_RServer and marks the entry uploaded. The second scheme only marks it after the
     * R-Server's acknowledgement.
     */
    public int uploadResult(HashMap<String, String> resultInfo) {
        testsetResultAck = null;
        resultUploadStatusText = String.format("Uploading %s...", resultInfo.get("name"));
        resultUploadStatusCode = -1;
        for (RServerEventListener rServerEventListener : rServerEventListeners) {
            if (rServerEventListener != null) {
                rServerEventListener.ResultUploadStatus(resultInfo, -1);
            }
        }

        if (rServerClient == null) {
            rServerClient = new Client(rserverClientListener);
        }

        // A fresh connection clears all handshake state, so stale answers from an earlier
        // connection are not reused.
        if (!rServerClient.isConnected()) {
            // A new Client for each connection: the old one's reader thread may still be closing
            // its socket and would close the new one.
            rServerClient.close();
            rServerClient = new Client(rserverClientListener);
            rServerCheckStatus = -1;
            rServerInfoCheckStatus = -1;
            new_RServer = false;
            // connect is tried before the empty-address test. Either a failed connect or an empty
            // address ends the call with status 3.
            if (!rServerClient.connect(deviceInfo.serverAddress, 33001) || deviceInfo.serverAddress.length() == 0) {
                resultUploadStatusText = "Connecting to R-Server Failed.";
                resultUploadStatusCode = 3;
                for (RServerEventListener rServerEventListener : rServerEventListeners) {
                    if (rServerEventListener != null) {
                        rServerEventListener.ResultUploadStatus(resultInfo, 3);
                    }
                }
                return 3;
            } else {
                // Sent only on a new connection. The reply arrives on the reader thread as
                // eCheckAll, eVerifyResult, eRegistResult or eUnRegistResult and sets
                // rServerCheckStatus.
                rServerClient.send(eCheckTarget, deviceInfo.getDeviceInfoToByte(), DataConst.NORMAL_TIME_OUT);
            }
        }
        // Polls once a second for up to 15 seconds. On a connection that is still open, the status
        // from its earlier handshake is already set and the loop ends at once.
        int timeCount = 0;
        while (rServerCheckStatus == -1 && timeCount < 15) {
            timeCount++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (rServerCheckStatus == 1) {
            // registed
            if (rServerInfoCheckStatus == -1) {
                // Upload goes on after this wait whether or not the reply came.
                rServerClient.send(MSG_GET_SERVER_INFO);
                timeCount = 0;
                while (rServerInfoCheckStatus == -1 && timeCount < 15) {
                    timeCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Read before closing: onServerClosed resets rServerCheckStatus on the reader thread.
            int status = rServerCheckStatus;
            rServerClient.disconnect();
            // -1 here means no check answer arrived within 15 seconds, or the connection closed
            // meanwhile.
            if (status == -1) {
                resultUploadStatusText = "Connecting to R-Server Failed.";
                resultUploadStatusCode = 3;
                for (RServerEventListener rServerEventListener : rServerEventListeners) {
                    if (rServerEventListener != null) {
                        rServerEventListener.ResultUploadStatus(resultInfo, 3);
                    }
                }
            } else {
                if (status == 0) {
                    resultUploadStatusText = "The testset is not registered.";
                    resultUploadStatusCode = 0;
                } else if (status == 2) {
                    resultUploadStatusText = "The testset is registered but authorize failed.";
                    resultUploadStatusCode = 2;
                } else {
                    resultUploadStatusText = "Invalid check status.";
                    resultUploadStatusCode = 0;
                }
                for (RServerEventListener rServerEventListener : rServerEventListeners) {
                    if (rServerEventListener != null) {
                        rServerEventListener.ResultUploadStatus(resultInfo, status);
                    }
                }
            }
            return status;
        }

        // Sent on every upload, before any result data.
        rServerClient.send(RServerFragment.eUpdateVersionInfo, getInstance().getUpdateVersionInfo().get_st_UpdateVersionInfoToByte(), DataConst.NORMAL_TIME_OUT);

        // new_RServer can only have become true during this connection's handshake.
        if (new_RServer) {
            Log.d("", "Upload_result:" + resultInfo.get("name") + "start");
            st_TestsetResultInfoMin2 resultInfoMin2 = new st_TestsetResultInfoMin2();
            resultInfoMin2.FileCount = Integer.parseInt(resultInfo.get("fileCount"));
            resultInfoMin2.ResultType = Integer.parseInt(resultInfo.get("type"));
            resultInfoMin2.ResultName = resultInfo.get("name");
            // The header must go first. The receiving side counts finished files against its
            // FileCount.
            rServerClient.send(MSG_RESULT_INFO2, resultInfoMin2.getBytes(), DataConst.NORMAL_TIME_OUT);
            String resultDirPath = App.sharedInstance.getExternalFilesDir(null) + "/" + resultInfo.get("path");
            File resultFolder = new File(resultDirPath);
            // null when the result's folder is gone
            File[] resultFiles = resultFolder.listFiles();
            if (resultFiles == null) {
                return resultUploadFailed(resultInfo);
            }
            // Subfolders are skipped. The first file that fails ends the upload with status 4, and
            // the entry stays not uploaded.
            for (File each : resultFiles) {
                if (!each.isDirectory()) {
                    if (!uploadResultFileNew(each, resultInfo.get("name"))) {
                        Log.d("", "Upload_result:" + resultInfo.get("name") + " file name:" + each.getName() + " failed");
                        return resultUploadFailed(resultInfo);
                    } else {
                        Log.d("", "Upload_result:" + resultInfo.get("name") + " file name:" + each.getName() + " successfully");
                    }
                }
            }
            // Polls every 500 ms, up to 30 times, or about 15 seconds, for the
            // MSG_RESULT_INFO2_ACK that the reader thread stores.
            int waitingTime = 1000 * 15;
            while (testsetResultAck == null && waitingTime > 0) {
                try {
                    Thread.sleep(500);
                    waitingTime = waitingTime - 500;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (testsetResultAck == null) {
                rServerClient.disconnect();
                return resultUploadFailed(resultInfo);
            }
            // The entry named in the acknowledgement is the one updated. The loop runs over a
            // copy, so a result queued meanwhile cannot disturb it.
            for (HashMap<String, String> each : new ArrayList<HashMap<String, String>>(resultsArray)) {
                if (each.get("name").equals(testsetResultAck.ResultName)) {
                    if (testsetResultAck.Status == 0) {
                        each.put("uploaded", String.valueOf(true));
                    } else {
                        final String errMsg = "Error code: " + testsetResultAck.Status;
                        // this is the upload thread, which has no looper to show a toast
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                        each.put("uploaded", String.valueOf(false));
                    }
                    break;
                }
            }
            // A non-zero Status has already marked the entry not uploaded, so the loop retries it
            // later.
            if (testsetResultAck.Status != 0) {
                rServerClient.disconnect();
                return resultUploadFailed(resultInfo);
            }
            Log.d("", "Finished_Upload_result:" + resultInfo.get("name"));
        } else {
            // The old scheme sends no acknowledgement. A result counts as uploaded once every file
            // send succeeds.
            st_ResultDirectory directory = new st_ResultDirectory();
            directory.nFileCount = Integer.parseInt(resultInfo.get("fileCount"));
            directory.nResultType = Integer.parseInt(resultInfo.get("type"));
            directory.szDirName = resultInfo.get("name");
            rServerClient.send(eFolderInfo, directory.getBytes(), DataConst.NORMAL_TIME_OUT);
            String resultDirPath = App.sharedInstance.getExternalFilesDir(null) + "/" + resultInfo.get("path");
            File resultFolder = new File(resultDirPath);
            // null when the result's folder is gone
            File[] resultFiles = resultFolder.listFiles();
            if (resultFiles == null) {
                return resultUploadFailed(resultInfo);
            }
            for (File each : resultFiles) {
                if (!each.isDirectory()) {
                    if (!uploadResultFile(each, resultInfo.get("name"))) {
                        return resultUploadFailed(resultInfo);
                    }
                }
            }
            for (HashMap<String, String> eachResultInfo : new ArrayList<HashMap<String, String>>(resultsArray)) {
                if (eachResultInfo.get("name").equals(resultInfo.get("name"))) {
                    eachResultInfo.put("uploaded", String.valueOf(true));
                    break;
                }
            }
        }

        resultUploadStatusText = String.format("Upload result: %s successfully.", resultInfo.get("name"));
        resultUploadStatusCode = 5;
        for (RServerEventListener rServerEventListener : rServerEventListeners) {
            if (rServerEventListener != null) {
                rServerEventListener.ResultUploadStatus(resultInfo, 5);
            }
        }
        // Each upload ends by disconnecting, so the next one reconnects and runs the full
        // handshake again.
        rServerClient.disconnect();
        return 5;
    }

    /**
     * A result that fails on its way to the R-Server stays not uploaded, for the next try; the
     * listeners are told with status 4.
     */
    private int resultUploadFailed(HashMap<String, String> resultInfo) {
        resultUploadStatusText = "Connecting to R-Server failed, we will auto upload the results later.";
        resultUploadStatusCode = 4;
        for (RServerEventListener rServerEventListener : rServerEventListeners) {
            if (rServerEventListener != null) {
                rServerEventListener.ResultUploadStatus(resultInfo, 4);
            }
        }
        return 4;
    }

    /**
     * Reads the whole file into memory, then sends it as eFileBlock packages of 61440 data bytes,
     * each after an st_ResultFile header, and ends with one eFileFinish holding the rest. A
     * 150000-byte file goes out as blocks 0 and 1 of 61440 bytes and a finish with index 2 and
     * 27120 bytes. A file of exactly 61440 bytes, or an empty one, is sent only as the finish.
     */
    private boolean uploadResultFile(File file, String resultName) {
        byte[] fileBuffer;
        int preBlockSize = 60 * 1024;
        int fileSize = (int) file.length();
        fileBuffer = new byte[fileSize];

        FileInputStream fileIS = null;
        try {
            fileIS = new FileInputStream(file);

            new DataInputStream(fileIS).readFully(fileBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fileIS != null) {
                    fileIS.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int nBlockIndex = 0;
        int fileLeft = fileSize;
        while (fileLeft > preBlockSize) {
            st_ResultFile resultFile = new st_ResultFile();
            resultFile.nBlockIndex = nBlockIndex;
            resultFile.nBlockLength = preBlockSize;
            // A file named exactly like the result is sent under the result name plus ".xml". Any
            // other file keeps its own name.
            if (file.getName().equals(resultName)) {
                resultFile.szFileName = resultName + ".xml";
            } else {
                resultFile.szFileName = file.getName();
            }
            resultFile.szFolderName = resultName;
            byte[] sendData = new byte[st_ResultFile.size + preBlockSize];
            byte[] structData = resultFile.getBytes();
            System.arraycopy(structData, 0, sendData, 0, st_ResultFile.size);
            // The source offset is nBlockIndex × 61440, so block 1 copies file bytes 61440 to
            // 122879.
            System.arraycopy(fileBuffer, nBlockIndex * preBlockSize, sendData, st_ResultFile.size, sendData.length - st_ResultFile.size);
            App.fileTransferLooger.info("start upload result file index " + nBlockIndex + " of result file " + resultFile.szFileName + " for result " + resultName);

            int count = 0;
            // Each block gets up to three tries, 100 ms apart. The third failure ends the file
            // with false.
            while (!rServerClient.send(eFileBlock, sendData, DataConst.LONG_TIME_OUT)) {
                count++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    App.fileTransferLooger.warning(getStackMsg(e));
                    e.printStackTrace();
                }
                App.fileTransferLooger.info("start upload result file index " + nBlockIndex + " of result file " + resultFile.szFileName + " for result " + resultName + " ERROR");
                if (count >= 3)
                    return false;
            }
            App.fileTransferLooger.info("end upload result file index " + nBlockIndex + " of result file " + resultFile.szFileName + " for result " + resultName);
            nBlockIndex++;
            fileLeft -= preBlockSize;
        }
        // the last block, no larger than preBlockSize, is sent with eFileFinish
        st_ResultFile resultFile = new st_ResultFile();
        resultFile.nBlockIndex = nBlockIndex;
        resultFile.nBlockLength = fileLeft;
        if (file.getName().equals(resultName)) {
            resultFile.szFileName = resultName + ".xml";
        } else {
            resultFile.szFileName = file.getName();
        }
        resultFile.szFolderName = resultName;
        byte[] sendData = new byte[st_ResultFile.size + fileLeft];
        byte[] structData = resultFile.getBytes();
        System.arraycopy(structData, 0, sendData, 0, st_ResultFile.size);
        System.arraycopy(fileBuffer, nBlockIndex * preBlockSize, sendData, st_ResultFile.size, sendData.length - st_ResultFile.size);

        // The finish package is sent once, without retries, and its result is the method's result.
        return rServerClient.send(eFileFinish, sendData, DataConst.LONG_TIME_OUT);

    }

    /**
     * Same block splitting as uploadResultFile, but with st_TestsetFile2 headers and the
     * MSG_SEND_FILE2 / MSG_SEND_FILE_END2 types of the second scheme. The R-Server's
     * acknowledgement for the whole result comes later through rserverClientListener.
     */
    private boolean uploadResultFileNew(File file, String resultName) {
        byte[] fileBuffer;
        int preBlockSize = 60 * 1024;
        int fileSize = (int) file.length();
        fileBuffer = new byte[fileSize];

        FileInputStream fileIS = null;
        try {
            fileIS = new FileInputStream(file);

            new DataInputStream(fileIS).readFully(fileBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fileIS != null) {
                    fileIS.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int nBlockIndex = 0;
        int fileLeft = fileSize;
        while (fileLeft > preBlockSize) {
            st_TestsetFile2 resultFile = new st_TestsetFile2();
            resultFile.Index = nBlockIndex;
            resultFile.Length = preBlockSize;
            if (file.getName().equals(resultName)) {
                resultFile.Name = resultName + ".xml";
            } else {
                resultFile.Name = file.getName();
            }
            resultFile.Folder = resultName;
            byte[] sendData = new byte[st_TestsetFile2.size + preBlockSize];
            byte[] structData = resultFile.getBytes();
            System.arraycopy(structData, 0, sendData, 0, st_TestsetFile2.size);
            System.arraycopy(fileBuffer, nBlockIndex * preBlockSize, sendData, st_TestsetFile2.size, sendData.length - st_TestsetFile2.size);
            App.fileTransferLooger.info("start upload result file_NEW index " + nBlockIndex + " of result file " + resultFile.Name + " for result " + resultName);

            int count = 0;
            while (!rServerClient.send(MSG_SEND_FILE2, sendData, DataConst.LONG_TIME_OUT)) {
                count++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    App.fileTransferLooger.warning(getStackMsg(e));
                    e.printStackTrace();
                }
                App.fileTransferLooger.warning("start upload result file index " + nBlockIndex + " of result file " + resultFile.Name + " for result " + resultName + " ERROR");
                if (count >= 3)
                    return false;
            }
            App.fileTransferLooger.info("end upload result file_NEW index " + nBlockIndex + " of result file " + resultFile.Name + " for result " + resultName);
            nBlockIndex++;
            fileLeft -= preBlockSize;
        }
        // the last block, no larger than preBlockSize, is sent with MSG_SEND_FILE_END2
        st_TestsetFile2 resultFile = new st_TestsetFile2();
        resultFile.Index = nBlockIndex;
        resultFile.Length = fileLeft;
        if (file.getName().equals(resultName)) {
            resultFile.Name = resultName + ".xml";
        } else {
            resultFile.Name = file.getName();
        }
        resultFile.Folder = resultName;
        byte[] sendData = new byte[st_TestsetFile2.size + fileLeft];
        byte[] structData = resultFile.getBytes();
        System.arraycopy(structData, 0, sendData, 0, st_TestsetFile2.size);
        System.arraycopy(fileBuffer, nBlockIndex * preBlockSize, sendData, st_TestsetFile2.size, sendData.length - st_TestsetFile2.size);

        return rServerClient.send(MSG_SEND_FILE_END2, sendData, DataConst.LONG_TIME_OUT);
    }

    /**
     * Runs on rServerClient's reader thread and only writes fields that the upload methods are
     * polling: the check status, new_RServer, the server-info flag and the result acknowledgement.
     */
    private ClientEventListener rserverClientListener = new ClientEventListener() {
        @Override
        public void onReceive(Client client, DataPackage dp) {
            if (dp.type == eCheckAll) {
                testsetAllCheckInfo = st_TestsetAllCheckInfo.load(dp.data);
                rServerCheckStatus = testsetAllCheckInfo.RegisterStatus;
            } else if (dp.type == eVerifyResult) {
                // The first payload byte is taken as the status, for example a payload starting
                // with 1 means registered.
                rServerCheckStatus = dp.data[0];
            } else if (dp.type == eRegistResult) {
                rServerCheckStatus = dp.data[0];
            } else if (dp.type == eUnRegistResult) {
                rServerCheckStatus = dp.data[0];
            } else if (dp.type == MSG_GET_SERVER_VERSION) {
                // Only the arrival of this type matters. Its payload is not read.
                new_RServer = true;
            } else if (dp.type == MSG_GET_SERVER_INFO) {
                rServerInfoCheckStatus = 1;
            } else if (dp.type == MSG_RESULT_INFO2_ACK) {
                testsetResultAck = st_TestsetResultAck.load(dp.data);
                if (testsetResultAck.Status == 0) {
                    App.fileTransferLooger.info("upload result " + testsetResultAck.ResultName + " successfully");
                } else {
                    App.fileTransferLooger.info("upload result " + testsetResultAck.ResultName + " failed");
                }
                // Ends uploadJob's wait for the current result.
                resultUploading = false;
            }
        }

        @Override
        public void onServerClosed(Client client) {
            rServerCheckStatus = -1;
            testsetAllCheckInfo.RegisterStatus = '\uffff';
        }
    };

    /**
     * Keyed by "reportName" and saved to "/Saved Job Reports.plist".
     */
    public ArrayList<HashMap<String, String>> localJobsArray;
    /**
     * Keyed by "name", newest first, saved to "/ResultsArray.plist". A Vector, so single calls are
     * synchronized.
     */
    public Vector<HashMap<String, String>> resultsArray;
    /**
     * Keyed by "id" and saved to "/External Job Reports.plist".
     */
    public ArrayList<HashMap<String, String>> externalJobsArray;
    /**
     * Saved as JSON texts by saveJSONArrayToDisk, since JSONObject cannot be written with Java
     * serialization.
     */
    public ArrayList<JSONObject> attachedResultArray;

    /**
     * fileName is appended to the external files directory path, so it must start with "/". The
     * whole file is overwritten each time. synchronized keeps saves from different threads from
     * interleaving. A failure is only printed, and the in-memory list stays as it is.
     */
    public synchronized void saveArrayToDisk(String fileName, ArrayList<HashMap<String, String>> array) {
        try {
            File file = new File(App.sharedInstance.getExternalFilesDir(null) + fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objectOutputStream.writeObject(array);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the format that getInstance reads back into attachedResultArray, one JSON text per
     * entry.
     */
    public synchronized void saveJSONArrayToDisk(String fileName, ArrayList<JSONObject> array) {
        try {
            File file = new File(App.sharedInstance.getExternalFilesDir(null) + fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // JSONObject isn't Serializable: each object is written as its JSON text.
            ArrayList<String> texts = new ArrayList<String>();
            for (JSONObject object : array) {
                texts.add(object.toString());
            }
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objectOutputStream.writeObject(texts);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the Vector itself, so getInstance's Vector branch reloads it.
     */
    public synchronized void saveVectorToDisk(String fileName, Vector<HashMap<String, String>> array) {
        try {
            File file = new File(App.sharedInstance.getExternalFilesDir(null) + fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objectOutputStream.writeObject(array);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null entries are skipped at every notification. Created at the end of the first getInstance.
     */
    public ArrayList<RServerEventListener> rServerEventListeners;
    public String getPairedTestsetName() {
            return deviceInfo.deviceName;
    }
    public String getPairedSN() {
            return deviceInfo.szSerialNum;
    }

    /**
     * Sends the eDeviceInfo request to the paired test set and reports only whether the send
     * succeeded. Any reply is handled by startService's listener.
     */
    public boolean getDeviceInfo() {
        if (myServer != null && myServer.getCurrentClient() != null) {
            return myServer.getCurrentClient().send(eDeviceInfo, 1000);
        }
        return false;
    }

    /**
     * Needs a connected test set and a known location. It sends the position in two ways: a JSON
     * POST to the test set's web interface on a new thread, and an eGPSInfo binary package over
     * the socket. Only the socket send decides the return value.
     */
    public boolean sendGPSInfo() {
        if (myServer != null && myServer.getCurrentClient() != null && currentLocation != null) {
            if (myServer != null && myServer.getCurrentClient() != null) {
                st_GPSInfo gpsInfo = new st_GPSInfo();
                gpsInfo.latitude = currentLocation.getLatitude();
                gpsInfo.longitude = currentLocation.getLongitude();
                gpsInfo.altitude = currentLocation.getAltitude();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The address of the socket the test set connected from.
                            String IP = getInstance().getTestSetIP();
                            URL url = new URL("http://" + IP + "/cgi-bin/advinfo.cgi?partialUpdate=true");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("POST");
                            JSONObject jsonObject = new JSONObject();
                            JSONObject advancedInfoJSONObject = new JSONObject();
                            // Checked again because currentLocation may have changed since the
                            // caller tested it.
                            if (FileTransfer.getInstance().currentLocation != null) {

                                JSONObject gpsLatitudeValueJsonObject = new JSONObject();
                                gpsLatitudeValueJsonObject.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getLatitude()));
                                gpsLatitudeValueJsonObject.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getLatitude()).isEmpty());
                                advancedInfoJSONObject.put("gpsLatitude", gpsLatitudeValueJsonObject);
                                JSONObject gpsLongitudeValueJsonObject = new JSONObject();
                                gpsLongitudeValueJsonObject.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getLongitude()));
                                gpsLongitudeValueJsonObject.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getLongitude()).isEmpty());
                                advancedInfoJSONObject.put("gpsLongitude", gpsLongitudeValueJsonObject);
                                JSONObject gpsAltitudeValueJsonObject = new JSONObject();
                                gpsAltitudeValueJsonObject.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getAltitude()));
                                gpsAltitudeValueJsonObject.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getAltitude()).isEmpty());
                                advancedInfoJSONObject.put("gpsAltitude", gpsAltitudeValueJsonObject);
                            } else {
                                JSONObject gpsLatitudeValueJsonObject = new JSONObject();
                                gpsLatitudeValueJsonObject.put("enable", true);
                                advancedInfoJSONObject.put("gpsLatitude", gpsLatitudeValueJsonObject);
                                JSONObject gpsLongitudeValueJsonObject = new JSONObject();
                                gpsLongitudeValueJsonObject.put("enable", true);
                                advancedInfoJSONObject.put("gpsLongitude", gpsLongitudeValueJsonObject);
                                JSONObject gpsAltitudeValueJsonObject = new JSONObject();
                                gpsAltitudeValueJsonObject.put("enable", true);
                                advancedInfoJSONObject.put("gpsAltitude", gpsAltitudeValueJsonObject);
                            }
                            jsonObject.put("advancedInfo", advancedInfoJSONObject);
                            String jsonString = jsonObject.toString();
                            // The length is in characters. That equals the byte count here,
                            // because the JSON holds only ASCII keys and numbers.
                            connection.setRequestProperty("Content-Length", String.valueOf(jsonString.length()));
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setDoOutput(true);
                            connection.getOutputStream().write(jsonString.getBytes());

                            // Reading the response code makes the request complete. The code
                            // itself is ignored, and any failure is only printed.
                            connection.getResponseCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return myServer.getCurrentClient().send(eGPSInfo, gpsInfo.getBytes());
            }
        }
        return false;
    }

    /**
     * On its own thread, waits for a location permission, checking every 500 ms and forever if
     * none is granted. It then asks for updates at most every 60000 ms with no distance limit,
     * delivered on the main looper, and seeds currentLocation with the last known fix. Each new
     * fix starts a thread that calls sendGPSInfo.
     */
    public void startLocationUpdating() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Acquire a reference to the system Location Manager
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                // Define the criteria how to select the location provider
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);

                // wait until a location permission has been granted
                while (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Looper.loop below keeps this thread alive indefinitely. The updates themselves
                // are delivered to the main looper passed to requestLocationUpdates.
                Looper.prepare();

                locationManager.requestLocationUpdates(60000, 0, criteria, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Called when a new location is found.
                        currentLocation = location;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendGPSInfo();
                            }
                        }).start();
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                }, Looper.getMainLooper());
                // getBestProvider with true picks only among enabled providers.
                currentLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
                Looper.loop();
            }
        }).start();

    }

    /**
     * The long status is narrowed to an int and sent as its bytes from DataConverter.intToBytes.
     */
    public boolean sendInternetInfo() {
        long status = netWorkReceiver.currentStatus;

        if (myServer != null && myServer.getCurrentClient() != null) {
            return myServer.getCurrentClient().send(eInternetInfo, DataConverter.intToBytes((int)status));
        }
        return false;
    }

    /**
     * Registers netWorkReceiver for connectivity changes on mContext. Nothing here unregisters it.
     */
    public void startNetworkStatusUpdating() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(netWorkReceiver, filter);
    }

    /**
     * Sends eUnpair with no payload to the paired test set. false means no test set is connected
     * or the send failed.
     */
    public boolean unpair() {
        if (myServer != null && myServer.getCurrentClient() != null) {
            return myServer.getCurrentClient().send(eUnpair);
        }
        return false;
    }

    /**
     * Asks the test set for its VNC details. The eVNCInfo reply arrives in startService's
     * listener, which stores it in vncInfo.
     */
    public boolean getVNCInfo() {
        if (myServer != null && myServer.getCurrentClient() != null) {
            return myServer.getCurrentClient().send(eVNCInfo);
        }
        return false;
    }

    /**
     * Sends eSaveResult with no payload to the paired test set.
     */
    public boolean sendVNCSaveResult() {
        if (myServer != null && myServer.getCurrentClient() != null) {
            return myServer.getCurrentClient().send(eSaveResult);
        }
        return false;
    }

    /**
     * Sends the phone's Bluetooth adapter name as bytes in the default charset, with a 1000
     * timeout.
     */
    public boolean sendPhoneName() {
        if (myServer != null && myServer.getCurrentClient() != null) {
            String name = BluetoothAdapter.getDefaultAdapter().getName();
            return myServer.getCurrentClient().send(ePhoneName, name.getBytes(), 1000);
        }
        return false;
    }

    public boolean sendJobInfos(String jobInfosText) {
        if (myServer != null && myServer.getCurrentClient() != null) {
            // null-terminated
            byte[] temp = Arrays.copyOf(jobInfosText.getBytes(),jobInfosText.getBytes().length+1);

            // Arrays.copyOf pads with a zero byte, so "ab" goes out as the three bytes 97, 98, 0.
            return myServer.getCurrentClient().send(eJobInfos, temp, 1000);
        }
        return false;
    }

    /**
     * Returns null when no test set is connected. myServer itself must already exist, because it
     * is used without a check.
     */
    public String getTestSetIP() {
        String ip = null;
        if (myServer.getCurrentClient() != null) {
            ip = myServer.getCurrentClient().getSocket().getInetAddress().getHostAddress();
        }
        return ip;
    }

    /**
     * The reply to an eUpdateVConnectInfo message, sent back on rServer's current client.
     */
    public boolean sendeUpdateVConnectInfo() {
        if (rServer != null && rServer.getCurrentClient() != null) {
            return rServer.getCurrentClient().send(eUpdateVConnectInfo, DataConst.MINI_TIME_OUT);
        }
        return false;
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        this.connectionEventListeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        this.connectionEventListeners.remove(listener);
    }

    /**
     * Parses the raw resource resulttype on each call and returns the Name attribute of the first
     * Type element whose Value equals typeValue in decimal. For 7, it matches Value="7". It
     * returns "" when nothing matches or the parse fails.
     */
    public String getTypeName(int typeValue) {
        String typeName = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(mContext.getResources().openRawResource(R.raw.resulttype), "utf-8");
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlPullParser.getName();
                    if (tagName.equals("Type")) {
                        String value = xmlPullParser.getAttributeValue(null, "Value");
                        String name = xmlPullParser.getAttributeValue(null, "Name");
                        if (value.equals(String.valueOf(typeValue))) {
                            typeName = name;
                            // Leaves the while loop only. The parser is not advanced any further.
                            break;
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return typeName;
    }

    /**
     * One stack frame per line. The exception's own message is not included.
     */
    private static String getStackMsg(Exception e) {
        StackTraceElement[] stackElements = e.getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < stackElements.length; i++) {
            sb.append(stackElements[i].toString() + "\n");
        }
        return sb.toString();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
     * keeps a sibling with a longer name from passing. With base /a/files, /a/files/r/x passes but
     * /a/files2/x does not. An IOException counts as outside.
     */
    private static boolean isInsideFilesDir(File target) {
        try {
            String basePath = new File(App.sharedInstance.getExternalFilesDir(null) + "").getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The listening server for devices that send results. startRServerService creates it and
     * stopRServerService drops it.
     */
    MyServer rServer;
    /**
     * Same code scheme as resultUploadStatusCode, for jobs.
     */
    public int jobUploadStatusCode;
    public String jobUploadStatusText;
    /**
     * Sends every result of one job report. It runs the same handshake as uploadResult but waits
     * up to 30 seconds for the check status. For each entry of "results", it sends a header and
     * every file in its "relatedFileList" in the chosen scheme. It then marks the job uploaded in
     * both job lists and saves them. A failed file or a missing acknowledgement disconnects and
     * returns 4, leaving the job for a later pass.
     */
    public int uploadJob(JSONObject resultsJSONObject) {
        try {
            App.fileTransferLooger.info("Starting to upload job: " + resultsJSONObject.getString("jobID"));

            jobUploadStatusText = String.format("Uploading %s...", resultsJSONObject.get("jobID"));
            jobUploadStatusCode = -1;
            for (RServerEventListener rServerEventListener : rServerEventListeners) {
                if (rServerEventListener != null) {
                    rServerEventListener.JobUploadStatus(resultsJSONObject, -1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            App.fileTransferLooger.warning(getStackMsg(e));
        }

        if (rServerClient == null) {
            rServerClient = new Client(rserverClientListener);
        }

        if (!rServerClient.isConnected()) {
            // A new Client for each connection: the old one's reader thread may still be closing
            // its socket and would close the new one.
            rServerClient.close();
            rServerClient = new Client(rserverClientListener);
            rServerCheckStatus = -1;
            rServerInfoCheckStatus = -1;
            new_RServer = false;
            if (!rServerClient.connect(deviceInfo.serverAddress, 33001)) {
                jobUploadStatusText = "Connecting to R-Server Failed.";
                jobUploadStatusCode = 3;
                for (RServerEventListener rServerEventListener : rServerEventListeners) {
                    if (rServerEventListener != null) {
                        rServerEventListener.JobUploadStatus(resultsJSONObject, 3);
                    }
                }
                return 3;
            } else {
                rServerClient.send(eCheckTarget, deviceInfo.getDeviceInfoToByte(), DataConst.NORMAL_TIME_OUT);
            }
        }
        int timeCount = 0;
        // Up to 30 one-second polls, twice as long as uploadResult waits.
        while (rServerCheckStatus == -1 && timeCount < 30) {
            timeCount++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (rServerCheckStatus == 1) {
            // registed
            if (rServerInfoCheckStatus == -1) {
                rServerClient.send(MSG_GET_SERVER_INFO);
                timeCount = 0;
                while (rServerInfoCheckStatus == -1 && timeCount < 15) {
                    timeCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Read before closing: onServerClosed resets rServerCheckStatus on the reader thread.
            int status = rServerCheckStatus;
            rServerClient.disconnect();
            if (status == -1) {
                jobUploadStatusText = "Connecting to R-Server Failed.";
                jobUploadStatusCode = 3;
                for (RServerEventListener rServerEventListener : rServerEventListeners) {
                    if (rServerEventListener != null) {
                        rServerEventListener.JobUploadStatus(resultsJSONObject, 3);
                    }
                }
            } else {
                if (status == 0) {
                    jobUploadStatusText = "The testset is not registered.";
                    jobUploadStatusCode = 0;
                } else if (status == 2) {
                    jobUploadStatusText = "The testset is registered but authorize failed.";
                    jobUploadStatusCode = 2;
                } else {
                    jobUploadStatusText = "Invalid check status.";
                    jobUploadStatusCode = 0;
                }
                for (RServerEventListener rServerEventListener : rServerEventListeners) {
                    if (rServerEventListener != null) {
                        rServerEventListener.JobUploadStatus(resultsJSONObject, status);
                    }
                }
            }
            return status;
        }
        rServerClient.send(RServerFragment.eUpdateVersionInfo, getInstance().getUpdateVersionInfo().get_st_UpdateVersionInfoToByte(), DataConst.NORMAL_TIME_OUT);

        try {
            JSONArray jsonArray = resultsJSONObject.getJSONArray("results");
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject j = jsonArray.getJSONObject(i);
                App.fileTransferLooger.info("Starting to result: " + j.getString("displayName") + " of Job: " + resultsJSONObject.getString("jobID"));

                JSONArray relatedFileList = j.getJSONArray("relatedFileList");
                if (new_RServer) {
                    // Set before the header is sent, so an acknowledgement that arrives while the
                    // files are still going out is not lost.
                    resultUploading = true;
                    st_TestsetResultInfoMin2 resultInfoMin2 = new st_TestsetResultInfoMin2();
                    resultInfoMin2.FileCount = relatedFileList.length();
                    resultInfoMin2.ResultType = j.getInt("fileType");
                    resultInfoMin2.ResultName = j.getString("displayName");
                    rServerClient.send(MSG_RESULT_INFO2, resultInfoMin2.getBytes(), DataConst.NORMAL_TIME_OUT);

                    for (int fileIndex=0; fileIndex<relatedFileList.length(); fileIndex++) {
                        JSONObject fileJSONObject = relatedFileList.getJSONObject(fileIndex);
                        String filePath = fileJSONObject.getString("filePath");
                        File file = new File(filePath);
                        App.fileTransferLooger.info("Starting to upload file_new: " + file.getName() + " of result: " + j.getString("displayName"));
                        if (!uploadResultFileNew(file, j.getString("displayName"))) {
                            rServerClient.disconnect();
                            return jobUploadFailed(resultsJSONObject);
                        }
                        App.fileTransferLooger.info("end to upload file_new: " + file.getName() + " of result: " + j.getString("displayName"));
                    }
                    // Waits up to 15 seconds for any MSG_RESULT_INFO2_ACK. Only its arrival is
                    // checked here. The listener logs its Status.
                    int waitingTime = 0;
                    while (resultUploading && waitingTime < 15) {
                        waitingTime++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (resultUploading) {
                        // Cleared so the next result starts its wait from true again.
                        resultUploading = false;
                        App.fileTransferLooger.info("upload result " + j.getString("displayName") + " failed, beause no response from r-server.");
                        rServerClient.disconnect();
                        return jobUploadFailed(resultsJSONObject);
                    }
                } else {
                    // The old scheme sends no acknowledgement, so the next result follows right
                    // after the last file.
                    st_ResultDirectory directory = new st_ResultDirectory();
                    directory.nFileCount = relatedFileList.length();
                    directory.nResultType = j.getInt("fileType");
                    directory.szDirName = j.getString("displayName");
                    rServerClient.send(eFolderInfo, directory.getBytes(), DataConst.NORMAL_TIME_OUT);

                    for (int fileIndex=0; fileIndex<relatedFileList.length(); fileIndex++) {
                        JSONObject fileJSONObject = relatedFileList.getJSONObject(fileIndex);
                        String filePath = fileJSONObject.getString("filePath");
                        File file = new File(filePath);
                        App.fileTransferLooger.info("Starting to upload file: " + file.getName() + " of result: " + j.getString("displayName"));
                        if (!uploadResultFile(file, j.getString("displayName"))) {
                            rServerClient.disconnect();
                            return jobUploadFailed(resultsJSONObject);
                        }
                        App.fileTransferLooger.info("end to upload file: " + file.getName() + " of result: " + j.getString("displayName"));
                    }
                }
                App.fileTransferLooger.info("End to result: " + j.getString("displayName") + " of Job: " + resultsJSONObject.getString("jobID"));
            }
            // A job is marked in whichever list holds it: by reportName equal to jobID in the
            // local list, and by id in the external list. Both lists are saved either way.
            for (HashMap<String, String> each : localJobsArray) {
                if (each.get("reportName").equals(resultsJSONObject.getString("jobID"))) {
                    each.put("rServerUploaded", String.valueOf(true));
                    break;
                }
            }
            saveArrayToDisk("/Saved Job Reports.plist", localJobsArray);

            for (HashMap<String, String> each : externalJobsArray) {
                if (each.get("id").equals(resultsJSONObject.getString("id"))) {
                    each.put("rServerUploaded", String.valueOf(true));
                    break;
                }
            }
            saveArrayToDisk("/External Job Reports.plist", externalJobsArray);

            App.fileTransferLooger.info("End to upload job: " + resultsJSONObject.getString("jobID"));
        } catch (JSONException e) {
            e.printStackTrace();
            App.fileTransferLooger.warning(getStackMsg(e));
        }


        // Every job that gets past the handshake ends with a disconnect, so the next upload
        // reconnects.
        rServerClient.disconnect();

        try {
            jobUploadStatusText = String.format("Upload job: %s successfully.", resultsJSONObject.getString("jobID"));
            jobUploadStatusCode = 5;
            for (RServerEventListener rServerEventListener : rServerEventListeners) {
                if (rServerEventListener != null) {
                    rServerEventListener.JobUploadStatus(resultsJSONObject, 5);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 5;
    }

    /**
     * A job that fails on its way to the R-Server stays not uploaded, for the next try; the
     * listeners are told with status 4.
     */
    private int jobUploadFailed(JSONObject resultsJSONObject) {
        jobUploadStatusText = "Connecting to R-Server failed, we will auto upload the results later.";
        jobUploadStatusCode = 4;
        for (RServerEventListener rServerEventListener : rServerEventListeners) {
            if (rServerEventListener != null) {
                rServerEventListener.JobUploadStatus(resultsJSONObject, 4);
            }
        }
        return 4;
    }

    /**
     * Replaces the job with the same reportName at its old position, or appends a new one at the
     * end, then saves the list. Adding "J1" again to [J1, J2] gives [J1', J2].
     */
    public void addLocalJobsArrayObject(HashMap<String, String> job) {
        boolean isInArray = false;
        for (int i=0; i<localJobsArray.size(); i++) {
            if (localJobsArray.get(i).get("reportName").equals(job.get("reportName"))) {
                localJobsArray.remove(i);
                localJobsArray.add(i, job);
                isInArray = true;
                break;
            }
        }
        if (!isInArray) {
            localJobsArray.add(job);
        }
        saveArrayToDisk("/Saved Job Reports.plist", localJobsArray);
    }

    /**
     * Same replace-or-append rule as addLocalJobsArrayObject, keyed by "id".
     */
    public void addExternalJobsArrayObject(HashMap<String, String> job) {
        boolean isInArray = false;
        for (int i=0; i<externalJobsArray.size(); i++) {
            if (externalJobsArray.get(i).get("id").equals(job.get("id"))) {
                externalJobsArray.remove(i);
                externalJobsArray.add(i, job);
                isInArray = true;
                break;
            }
        }
        if (!isInArray) {
            externalJobsArray.add(job);
        }
        saveArrayToDisk("/External Job Reports.plist", externalJobsArray);
    }

    /**
     * false when no device is connected to rServer or the send fails within MINI_TIME_OUT.
     */
    public boolean send_MSG_RESULT_INFO2_ACK(st_TestsetResultAck ack) {
        if (rServer != null && rServer.getCurrentClient() != null) {
            return rServer.getCurrentClient().send(MSG_RESULT_INFO2_ACK, ack.getBytes(), DataConst.MINI_TIME_OUT);
        }
        return false;
    }

    /**
     * synchronized, so two finished results do not interleave their search and save. An entry with
     * the same name is replaced in place. A new one goes to the front, so [B, A] plus C gives [C,
     * B, A], and a new B gives [C, B', A]. The list is saved after every call.
     */
    private synchronized void addResultsArrayObject(HashMap<String, String> resultInfo) {
        boolean hasObject = false;
        for (int index = 0; index < resultsArray.size(); index++) {
            HashMap<String, String> eachResult = resultsArray.get(index);
            if (eachResult.get("name").equals(resultInfo.get("name"))) {
                resultsArray.remove(index);
                resultsArray.add(index, resultInfo);
                hasObject = true;
                break;
            }
        }
        if (!hasObject) {
            resultsArray.add(0, resultInfo);
        }
        saveVectorToDisk("/ResultsArray.plist", resultsArray);
    }

    /**
     * Tells every connection listener that a socket has connected, through the shared instance's
     * list.
     */
    public void notifySocketConnected() {
        for (ConnectionEventListener each : FileTransfer.getInstance().connectionEventListeners) {
            each.SocketDidConnected();
        }

    }
}
