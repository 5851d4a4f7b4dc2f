/*
 * Runs a two-tab screen: one tab registers this test device with a remote server and checks or
 * cancels that registration, the other lists saved job reports to upload or delete. Check,
 * register and unregister copy the current device details from FileTransfer and the four text
 * fields into a fresh DeviceInfo. Each then runs a blocking request on a new thread that sends a
 * command over a Client and polls rServerCheckStatus, which the client listener's onReceive writes
 * from the reply; the outcome is posted back to the UI thread. The job list shares its entry maps
 * with FileTransfer's localJobsArray and keeps the selection in each map's "checked" string. Views
 * must be bound before listeners are attached, and the upload-status listener added at the end of
 * initListener is removed in onDestroy.
 */
package com.rennebex.v_connect.RServer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rennebex.ClientBase.Data.DeviceInfo;
import com.rennebex.ClientBase.Data.st_TestsetAllCheckInfo;
import com.rennebex.ClientBase.Data.st_TestsetResultAck;
import com.rennebex.lib.network.Client;
import com.rennebex.lib.network.ClientEventListener;
import com.rennebex.lib.network.DataConst;
import com.rennebex.lib.network.DataPackage;
import com.rennebex.v_connect.AdvancedMode.JobListAdapter;
import com.rennebex.v_connect.App;
import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.RServerEventListener;
import com.rennebex.v_connect.UserSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RServerFragment extends BaseFragment {
    /**
     * Created by whichever of rServerCheck, register or unRegister runs first, then reused. A
     * connection left open by an approving check or by register serves the next request;
     * unRegister and a non-approving check close it.
     */
    private Client rServerClient;
    private KProgressHUD hud;
    /**
     * Holds the same map objects as FileTransfer's localJobsArray, so a "checked" flag set here is
     * also set on the shared entry. The adapter is built over this exact list object.
     */
    private ArrayList<HashMap<String, String>> jobsArray = new ArrayList<>();
    private TextView checkBtn;
    private ImageView closeBtn;
    private LinearLayout registerTabContent;
    private LinearLayout uploadTabContent;
    private EditText serverAddressField;
    private EditText techIDField;
    private EditText techNameField;
    private EditText superviserIDField;
    private TextView statusLabel;
    private RecyclerView recyclerView;
    private JobListAdapter recyclerViewAdapter;
    private TextView regTabBtn;
    private TextView uploadTabBtn;
    //upload
    private TextView uploadBtn;
    private TextView clearAllBtn;
    private TextView deleteBtn;
    private LinearLayout uploadBtnsLayout;
    private TextView uploadStatusTextView;

    //register
    private TextView regBtn;
    private TextView unregBtn;
    private LinearLayout regBtnsLayout;

    /**
     * -1 means no reply yet. A worker thread resets it before sending and polls it, and the
     * client's receive thread overwrites it from each reply or sets it back to -1 when the server
     * closes.
     */
    private int rServerCheckStatus;//通检状态
    private int rServerInfoCheckStatus;
    /**
     * Reset by rServerCheck before each check and replaced wholesale by onReceive when a check
     * reply is loaded, so callers must read it only after the wait ends.
     */
    private st_TestsetAllCheckInfo testsetAllCheckInfo = new st_TestsetAllCheckInfo();

    /**
     * Message types this screen sends itself; the reply types it handles come from FileTransfer.
     */
    public static final int eRegisterTarget = 0x0001002F;//消息号：注册（请求）,s_DeviceInfo
    public static final int eUnRegistTarget = 0x002b;
    public static final int eUpdateVersionInfo = 0x00001038;//消息号：版本信息
    private boolean resultUploading = false;
    private boolean new_RServer = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initViews binds the fields and builds the adapter that initListener
        // attaches to, and initDatas fills both, so neither may run before initViews.
        View view = inflater.inflate(R.layout.activity_rserver, container, false);
        initViews(view);

        initListener();
        initDatas();

        // The listener ignores its object argument and reads FileTransfer's status text. Calling
        // it with null and the current code paints the banner as it already stands, before any new
        // upload event arrives.
        rServerEventListener.JobUploadStatus(null,FileTransfer.getInstance().jobUploadStatusCode);//update the result uploading status
        // Starts a server check as soon as the screen opens, through the same path as a tap, so
        // the status label and the field locking reflect the server's answer.
        checkBtn.performClick();
        return view;
    }

    @Override
    public void onDestroy() {
        // Undoes the add at the end of initListener, so FileTransfer stops calling into this
        // fragment once it is destroyed.
        FileTransfer.getInstance().rServerEventListeners.remove(rServerEventListener);
        super.onDestroy();
    }

    private void initListener() {
        checkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A device type of 0 refuses the request with a dialog before any thread or
                // spinner starts.
                if (FileTransfer.getInstance().deviceInfo.cDeviceType == 0) {//check V-Connect mode
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error");
                    builder.setMessage("Please setup V-Connect connection first.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();

                } else {

                    // If both the stored address and the field are empty, the tap does nothing: no
                    // spinner and no message. The request itself always uses the field's text, not
                    // the stored address.
                    if (FileTransfer.getInstance().deviceInfo.serverAddress.length() > 0 || serverAddressField.getText().length() > 0) {
                        KProgressHUD progressHUD = KProgressHUD.create(getContext())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .show();
                        // The check blocks for up to about 30 seconds, so it runs off the UI
                        // thread; the spinner stays up until the result is posted back.
                        Thread connectRServerThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //check server status
                                DeviceInfo info = new DeviceInfo();
                                info.cDeviceType = FileTransfer.getInstance().deviceInfo.cDeviceType;
                                info.szSerialNum = FileTransfer.getInstance().deviceInfo.szSerialNum;
                                // The indexes run over the source arrays' lengths, so DeviceInfo's
                                // own Mac and CMMac arrays must be at least that long.
                                for (int i = 0; i < FileTransfer.getInstance().deviceInfo.Mac.length; i++) {
                                    info.Mac[i] = FileTransfer.getInstance().deviceInfo.Mac[i];
                                }
                                for (int i = 0; i < FileTransfer.getInstance().deviceInfo.CMMac.length; i++) {
                                    info.CMMac[i] = FileTransfer.getInstance().deviceInfo.CMMac[i];
                                }
                                info.szVersion = FileTransfer.getInstance().deviceInfo.szVersion;
                                info.szTechID = techIDField.getText().toString();
                                info.TechnicianName = techNameField.getText().toString();
                                info.serverAddress= serverAddressField.getText().toString();
                                info.supervisorId=superviserIDField.getText().toString();
                                st_TestsetAllCheckInfo testsetAllCheckInfo = rServerCheck(info);
                                char status = testsetAllCheckInfo.RegisterStatus;
                                // A screen detached while the up-to-30-second wait runs is gone, so
                                // nothing is shown.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressHUD.dismiss();

                                        switch (status) {
                                            case 0:
                                                statusLabel.setText("Not registered.");
                                                break;
                                            case 1:
                                                statusLabel.setText("Registration approved. Currently registered with " + testsetAllCheckInfo.ServerInfo.szServerLocation + " " + testsetAllCheckInfo.ServerInfo.szServerName);
                                                // Yellow marks an approved registration; a completed
                                                // unregister sets the button back to white.
                                                checkBtn.setTextColor(getResources().getColor(R.color.yellow));
                                                break;
                                            case 2:
                                                statusLabel.setText("Registered but not authorized.");
                                                break;
                                            default://失败。
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle("Error");
                                                builder.setMessage("Connect R-Server failed.");
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                builder.create().show();
                                                break;
                                        }

                                    }
                                });


                            }
                        });
                        connectRServerThread.start();

                    }
                }
            }
        });
        // The two tab handlers mirror each other: the active tab turns blue, the other light gray,
        // and each tab's content and button row are shown while the other's are hidden.
        regTabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regTabBtn.setBackgroundColor(getResources().getColor(R.color.blue));
                uploadTabBtn.setBackgroundColor(getResources().getColor(R.color.lightgray));
                registerTabContent.setVisibility(View.VISIBLE);
                regBtnsLayout.setVisibility(View.VISIBLE);
                uploadTabContent.setVisibility(View.GONE);
                uploadBtnsLayout.setVisibility(View.GONE);
            }
        });
        // Same device-type guard and DeviceInfo build as the check. The spinner has no address
        // precondition, so an empty address field still reaches register and its connect attempt.
        regBtn.setOnClickListener(new View.OnClickListener() {//register R-Server
            public void onClick(View v) {
                if (FileTransfer.getInstance().deviceInfo.cDeviceType == 0) {//check V-Connect mode
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error");
                    builder.setMessage("Please setup V-Connect connection first.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();

                } else {
                    KProgressHUD progressHUD = KProgressHUD.create(getContext())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .show();
                    Thread connectRServerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DeviceInfo info = new DeviceInfo();
                            info.cDeviceType = FileTransfer.getInstance().deviceInfo.cDeviceType;
                            info.szSerialNum = FileTransfer.getInstance().deviceInfo.szSerialNum;
                            for (int i = 0; i < FileTransfer.getInstance().deviceInfo.Mac.length; i++) {
                                info.Mac[i] = FileTransfer.getInstance().deviceInfo.Mac[i];
                            }
                            for (int i = 0; i < FileTransfer.getInstance().deviceInfo.CMMac.length; i++) {
                                info.CMMac[i] = FileTransfer.getInstance().deviceInfo.CMMac[i];
                            }
                            info.szVersion = FileTransfer.getInstance().deviceInfo.szVersion;
                            info.szTechID = techIDField.getText().toString();
                            info.TechnicianName = techNameField.getText().toString();
                            info.serverAddress= serverAddressField.getText().toString();
                            info.supervisorId=superviserIDField.getText().toString();
                            int status = register(info);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHUD.dismiss();
                                    // -1 is a timeout and 3 a failed connect; both give the error
                                    // dialog. Only 0 counts as success, and any other reply value
                                    // is reported as a failed registration.
                                    switch (status) {
                                        case -1://没有应答
                                        case 3://没连接上
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle("Error");
                                            builder.setMessage("Connect R-Server failed.");
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                            builder.create().show();
                                            break;
                                        case 0://成功
                                            statusLabel.setText("Registration completed. Waiting for authorization.");
                                            break;
                                        default:
                                            statusLabel.setText("Registration failed. Please contact administrator.");
                                    }
                                }
                            });
                        }
                    });
                    connectRServerThread.start();
                }
            }
        });

        // Same guard and DeviceInfo build as register. unRegister always disconnects afterwards,
        // so the next request opens a new connection.
        unregBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//unregister R-Server
                if (FileTransfer.getInstance().deviceInfo.cDeviceType == 0) {//check V-Connect mode
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error");
                    builder.setMessage("Please setup V-Connect connection first.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();

                } else {
                    KProgressHUD progressHUD = KProgressHUD.create(getContext())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .show();
                    Thread connectRServerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DeviceInfo info = new DeviceInfo();
                            info.cDeviceType = FileTransfer.getInstance().deviceInfo.cDeviceType;
                            info.szSerialNum = FileTransfer.getInstance().deviceInfo.szSerialNum;
                            for (int i = 0; i < FileTransfer.getInstance().deviceInfo.Mac.length; i++) {
                                info.Mac[i] = FileTransfer.getInstance().deviceInfo.Mac[i];
                            }
                            for (int i = 0; i < FileTransfer.getInstance().deviceInfo.CMMac.length; i++) {
                                info.CMMac[i] = FileTransfer.getInstance().deviceInfo.CMMac[i];
                            }
                            info.szVersion = FileTransfer.getInstance().deviceInfo.szVersion;
                            info.szTechID = techIDField.getText().toString();
                            info.TechnicianName = techNameField.getText().toString();
                            info.serverAddress= serverAddressField.getText().toString();
                            info.supervisorId=superviserIDField.getText().toString();
                            int status = unRegister(info);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHUD.dismiss();
                                    // Apart from -1 and 3, every reply value, 0 or not, is treated
                                    // as done: the label is cleared and the check button loses its
                                    // approved colour.
                                    switch (status) {
                                        case -1://没有应答
                                        case 3://没连接上
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle("Error");
                                            builder.setMessage("Connect R-Server failed.");
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                            builder.create().show();
                                            break;
                                        case 0://成功
                                        default:
                                            statusLabel.setText("");
                                            checkBtn.setTextColor(getResources().getColor(R.color.white));
                                    }
                                }
                            });
                        }
                    });
                    connectRServerThread.start();
                }
            }
        });

        uploadTabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTabBtn.setBackgroundColor(getResources().getColor(R.color.blue));
                regTabBtn.setBackgroundColor(getResources().getColor(R.color.lightgray));
                registerTabContent.setVisibility(View.GONE);
                regBtnsLayout.setVisibility(View.GONE);
                uploadTabContent.setVisibility(View.VISIBLE);
                uploadBtnsLayout.setVisibility(View.VISIBLE);
            }
        });
        // Each checked report is uploaded in list order. A file that can't be read or parsed is
        // logged and skipped, and the loop goes on to the next one.
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The worker thread reads a copy of the list, made here on the UI thread, which
                // alone adds and removes entries; the checked flags are read from the shared maps.
                ArrayList<HashMap<String, String>> jobs = new ArrayList<>(jobsArray);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < jobs.size(); i++) {
                            HashMap<String, String> jobInfoMap = jobs.get(i);
                            if (Boolean.parseBoolean(jobInfoMap.get("checked")) == true) {
                                String filePath = jobInfoMap.get("reportFilePath");
                                File f = new File(filePath);
                                StringBuffer sb = new StringBuffer();
                                // readLine drops line endings, so the file's lines are joined with
                                // no separator before parsing. JSON needs no whitespace between
                                // tokens, so a multi-line report still parses.
                                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
                                    JSONObject httpJobReportJsonObject;
                                    String tmp = null;
                                    while ((tmp = reader.readLine()) != null) {
                                        sb.append(tmp);
                                    }
                                    httpJobReportJsonObject = new JSONObject(sb.toString());
                                    // The parsed report is handed to FileTransfer, whose own
                                    // status changes reach this screen through
                                    // rServerEventListener.
                                    FileTransfer.getInstance().uploadJob(httpJobReportJsonObject);
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Runs after every selected report has been handed over, whether or not
                        // each one succeeded.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //refresh the list
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        });


                    }
                });
                thread.start();
            }
        });
        // Unchecks every entry; since the maps are shared, the flags are also cleared on
        // FileTransfer's localJobsArray entries.
        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < jobsArray.size(); i++) {
                    HashMap<String, String> map = jobsArray.get(i);
                    map.put("checked", String.valueOf(false));
                }
                recyclerViewAdapter.notifyDataSetChanged();
                uploadBtn.setEnabled(true);
            }
        });

        // position indexes jobsArray, the list the adapter was built over. Toggling flips the
        // stored "checked" string between "true" and "false"; a missing flag parses as false, so
        // it becomes "true".
        recyclerViewAdapter.setOnItemClickListener(new JobListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {//已选
                HashMap<String, String> map = jobsArray.get(position);
                map.put("checked", String.valueOf(!Boolean.parseBoolean(map.get("checked"))));
                recyclerViewAdapter.notifyItemChanged(position);

                // Upload and delete are enabled only while at least one entry is checked. For
                // example, unchecking the last checked entry disables both.
                boolean delete = false;
                for (int i = 0; i < jobsArray.size(); i++) {
                    HashMap<String, String> map1 = jobsArray.get(i);
                    if (Boolean.parseBoolean(map1.get("checked"))) {
                        delete = true;
                        break;
                    }
                }
                if (delete) {
                    deleteBtn.setEnabled(true);
                    uploadBtn.setEnabled(true);
                } else {
                    uploadBtn.setEnabled(false);
                    deleteBtn.setEnabled(false);
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are saved before the fragment is popped, so values changed on this
                // screen persist.
                UserSettings.getInstance().save();
                pop();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Warning");
                builder.setMessage("Are you sure you want to delete the selected results?");
                // The positive button carries the Cancel label, so the deletion below runs in the
                // negative-button handler labelled Delete.
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // For each checked entry, the related result files listed in its report are
                // deleted, then the report file itself, and the entry is collected for removal
                // after the loop.
                builder.setNegativeButton("Delete", (dialog, which) -> {
                    ArrayList<HashMap<String, String>> deleteArray = new ArrayList<>();

                    for (int i = 0; i < jobsArray.size(); i++) {
                        HashMap<String, String> map = jobsArray.get(i);
                        if (Boolean.parseBoolean(map.get("checked")) == true) {
                            String filePath = map.get("reportFilePath");
                            File f = new File(filePath);
                            //delete all related files
                            try {
                                // A report's "results" array holds objects whose "relatedFileList"
                                // entries each give a "filePath". Every such file is deleted
                                // before its report.
                                JSONObject reportJSONObject = JobCreator.getInstance().getReportByJsonFile(filePath);
                                //delete test result
                                JSONArray resultsJSONArray = reportJSONObject.getJSONArray("results");
                                for (int index = 0; index < resultsJSONArray.length(); index++) {
                                    JSONObject resultJsonObject = resultsJSONArray.getJSONObject(index);
                                    JSONArray relatedFileList = resultJsonObject.getJSONArray("relatedFileList");
                                    for (int j = 0; j < relatedFileList.length(); j++) {
                                        JSONObject relatedFileJSONOBject = relatedFileList.getJSONObject(j);
                                        String relatedFilePath = relatedFileJSONOBject.getString("filePath");
                                        File FileToDelete = new File(relatedFilePath);
                                        FileToDelete.delete();
                                    }
                                }

                            } catch (JSONException e) {
                                // A report that can't be parsed only skips its related files; the
                                // report file is still deleted and its entry still removed.
                                e.printStackTrace();
                            }
                            f.delete();//delete report jSON file
                            deleteArray.add(map);
                        }
                    }
                    // Both lists hold the same map objects, so the collected entries are removed
                    // from this screen's list and from FileTransfer's list alike.
                    jobsArray.removeAll(deleteArray);
                    FileTransfer.getInstance().localJobsArray.removeAll(deleteArray);
                    //save jobsArray to file
                    try {
                        // The remaining localJobsArray is written with Java serialization over the
                        // whole previous file, so the saved list matches what is shown after the
                        // deletion.
                        File mapfile = new File(App.sharedInstance.getExternalFilesDir(null) + "/Saved Job Reports.plist");
                        if (!mapfile.getParentFile().exists()) {
                            mapfile.getParentFile().mkdirs();
                        }

                        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mapfile));
                        out.writeObject(FileTransfer.getInstance().localJobsArray);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recyclerViewAdapter.notifyDataSetChanged();
                });
                builder.create().show();
            }
        });
        FileTransfer.getInstance().rServerEventListeners.add(rServerEventListener);

    }

    /**
     * Locks (false) or unlocks (true) the four registration inputs together. onReceive calls it
     * with false whenever a check reply carries a nonzero status.
     */
    private void changeTestsetInfoFileds(boolean enabled) {
        // Can be called from the client's receive thread, so the enable changes are posted to the
        // UI thread. A fragment that isn't on screen (the background check, registering from the
        // user profile) has no fields to change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serverAddressField.setEnabled(enabled);
                techIDField.setEnabled(enabled);
                techNameField.setEnabled(enabled);
                superviserIDField.setEnabled(enabled);

            }
        });
    }

    /**
     * Rebuilds the job list from FileTransfer and, when a server address is stored, fills the four
     * fields from the stored device details. onReceive also calls it after a nonzero check reply.
     */
    private void initDatas() {
        try {
            // The list is cleared and refilled rather than replaced, because the adapter holds
            // this list object. Every shared entry is reset to unchecked, so a reload clears any
            // selection.
            this.jobsArray.clear();
            for (HashMap<String, String> jobInfo : FileTransfer.getInstance().localJobsArray) {
                jobInfo.put("checked", String.valueOf(false));
                this.jobsArray.add(jobInfo);
            }
        } finally {
            if (this.jobsArray == null) jobsArray = new ArrayList<>();
        }
        // Fields are only overwritten when a server address is stored; otherwise whatever the user
        // typed stays.
        if (FileTransfer.getInstance().deviceInfo.serverAddress.length() > 0) {
            serverAddressField.setText(FileTransfer.getInstance().deviceInfo.serverAddress);
            techIDField.setText(FileTransfer.getInstance().deviceInfo.szTechID);
            techNameField.setText(FileTransfer.getInstance().deviceInfo.TechnicianName);
            superviserIDField.setText(FileTransfer.getInstance().deviceInfo.supervisorId);
        }
        recyclerViewAdapter.notifyDataSetChanged();
    }
    //region<====== Initial View >=====
    private void initViews(View view) {
        checkBtn = view.findViewById(R.id.checkBtn);
        closeBtn = view.findViewById(R.id.closeBtn);
        // view - page
        registerTabContent = view.findViewById(R.id.registerTabContent);
        uploadTabContent = view.findViewById(R.id.uploadTabContent);
        regTabBtn = view.findViewById(R.id.regTabBtn);
        serverAddressField = view.findViewById(R.id.serverAddressField);
        techIDField = view.findViewById(R.id.techIDField);
        techNameField = view.findViewById(R.id.techNameField);
        superviserIDField = view.findViewById(R.id.superviserIDField);
        unregBtn = view.findViewById(R.id.unregisterBtn);
        regBtn = view.findViewById(R.id.registerBtn);
        uploadTabBtn = view.findViewById(R.id.uploadTabBtn);

        recyclerView = view.findViewById(R.id.resultTable);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given jobsArray itself, not a copy, so later changes to the list show
        // after a notify call.
        recyclerViewAdapter = new JobListAdapter(jobsArray);
        recyclerView.setAdapter(recyclerViewAdapter);

        uploadBtn = view.findViewById(R.id.uploadBtn);
        clearAllBtn = view.findViewById(R.id.clearAllBtn);
        statusLabel = view.findViewById(R.id.statusLabel);
        deleteBtn = view.findViewById(R.id.deleteBtn);
        uploadBtnsLayout = view.findViewById(R.id.uploadBtnsLayout);
        regBtnsLayout = view.findViewById(R.id.regBtnsLayout);


        uploadStatusTextView = view.findViewById(R.id.uploadStatusTextView);
    }

    //update the job uploading status view
    private RServerEventListener rServerEventListener = new RServerEventListener() {
        // Called by FileTransfer with an upload status code. The banner text always comes from
        // FileTransfer's jobUploadStatusText, not from the object passed in.
        @Override
        public void JobUploadStatus(JSONObject object, int status) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadStatusTextView.setText(FileTransfer.getInstance().jobUploadStatusText);
                    // An empty status text hides the banner entirely, so no coloured bar is left
                    // on screen.
                    if (uploadStatusTextView.getText().length() == 0) {
                        uploadStatusTextView.setVisibility(View.GONE);
                    } else {
                        uploadStatusTextView.setVisibility(View.VISIBLE);
                    }
                    // -1 paints yellow, 0, 2, 3 and 4 the accent colour, and 5 green. Any other
                    // code, such as 1, leaves the previous background.
                    switch (status) {
                        case -1:
                            uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.yellow, null));
                            break;
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent, null));
                            break;
                        case 5:
                            uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.green, null));
                            break;
                    }
                }
            });
        }

        // Result uploads give this screen no feedback; only job upload status is shown.
        @Override
        public void ResultUploadStatus(HashMap<String, String> map, int status) {
        }
    };

    //region<====== rServer Check/Register/UnRegister >=====
    private ClientEventListener rserverClientListener = new ClientEventListener() {
        // Apart from the last three reply types, every reply type handled here writes
        // rServerCheckStatus. So the first such reply to arrive ends whichever request is polling,
        // even if it answers a different command.
        @Override
        public void onReceive(Client client, DataPackage dp) {        //处理数据回调
            // Check reply. The loaded RegisterStatus drives the fields:
            // any nonzero status locks the input fields and stores the returned DeviceInfo as the
            // current device.
            if (dp.type == FileTransfer.eCheckAll) {                           //接收通检结果
                // The check reply's RegisterStatus is a char; it is widened into
                // rServerCheckStatus, so 1 (approved) becomes 1 and keeps the connection open in
                // rServerCheck.
                testsetAllCheckInfo = st_TestsetAllCheckInfo.load(dp.data);
                rServerCheckStatus = testsetAllCheckInfo.RegisterStatus;
                if (rServerCheckStatus != 0) {
                    changeTestsetInfoFileds(false);
                    //save the serverAddress
                    FileTransfer.getInstance().setDeviceInfo(testsetAllCheckInfo.DeviceInfo);
                    // The address typed in the field overrides the address in the DeviceInfo the
                    // server returned, as long as the field exists and is non-empty.
                    if (serverAddressField != null && serverAddressField.length() > 0)
                        FileTransfer.getInstance().deviceInfo.serverAddress = serverAddressField.getEditableText().toString();

                    // initDatas touches views and the adapter, so it must run on the UI thread;
                    // onReceive runs on the client's thread. Not on screen, there is nothing to update.
                    runOnUiThread(() ->
                    {
                        // update UI
                        initDatas();
                    });
                } else {
                    changeTestsetInfoFileds(true);
                }
            } else if (dp.type == FileTransfer.eVerifyResult) {                           //接收校准结果
                // dp.data[0] is a signed byte, so a first byte of 0xFF becomes -1, the same value
                // as no reply, and the polling loop keeps waiting.
                rServerCheckStatus = dp.data[0];
                if (rServerCheckStatus != 0)
                    changeTestsetInfoFileds(false);
                else
                    changeTestsetInfoFileds(true);
            } else if (dp.type == FileTransfer.eRegistResult) {                           //反馈授权状态
                // The locking is the reverse of the verify reply: a status of 0 locks the fields
                // and any other value unlocks them.
                rServerCheckStatus = dp.data[0];
                if (rServerCheckStatus == 0)
                    changeTestsetInfoFileds(false);
                else
                    changeTestsetInfoFileds(true);
            } else if (dp.type == FileTransfer.eUnRegistResult) {                           //反馈register结果
                // Any unregister reply, whatever its status, unlocks the fields.
                rServerCheckStatus = dp.data[0];
                changeTestsetInfoFileds(true);
            } else if (dp.type == FileTransfer.MSG_GET_SERVER_VERSION) {
                new_RServer = true;
            } else if (dp.type == FileTransfer.MSG_GET_SERVER_INFO)//反馈校准结果
            {
                rServerInfoCheckStatus = 1;
            } else if (dp.type == FileTransfer.MSG_RESULT_INFO2_ACK) { //result reply
                // The acknowledgement is only logged; a Status of 0 means the named result was
                // accepted.
                st_TestsetResultAck resultAck = st_TestsetResultAck.load(dp.data);
                if (resultAck.Status == 0)//success
                {
                    App.fileTransferLooger.info("upload result " + resultAck.ResultName + " successfully");
                } else {
                    App.fileTransferLooger.info("upload result " + resultAck.ResultName + " failed");
                }

                resultUploading = false;
            }
        }

        @Override
        public void onServerClosed(Client client) {                   //服务端关闭时回调函数
            // Setting -1 makes a closed connection look like no reply, so a polling request keeps
            // waiting until its 30 tries run out.
            rServerCheckStatus = -1;
        }
    };

    /**
     * Runs on a worker thread and blocks. It returns the shared testsetAllCheckInfo field, which
     * onReceive replaces when a check reply arrives, so the caller sees either the newly loaded
     * object or the one reset before sending.
     */
    public st_TestsetAllCheckInfo rServerCheck(DeviceInfo info) {
        if (rServerClient == null)
            rServerClient = new Client(rserverClientListener);
        int retry = 0;
        boolean isOK = true;
        rServerCheckStatus = -1;
        testsetAllCheckInfo.RegisterStatus = '\uffff';
        if (!rServerClient.isConnected()) {
            // The server port is fixed at 33001; only the address comes from the field.
            isOK = rServerClient.connect(info.serverAddress, 33001);//参数1：服务端IP，参数2：服务端端口

            // Returns without sending, so the status stays at the reset value.
            if (!isOK)
                return testsetAllCheckInfo;
        }

        isOK = rServerClient.send(FileTransfer.eCheckAll, info.getRServer_DeviceInfoToByte(), DataConst.NORMAL_TIME_OUT);//通检命令

        // Wait for the reply to the check command: rServerCheckStatus is reset to -1 before each
        // check, also on a connection left open by register, and onReceive overwrites it when a
        // reply arrives. The loop polls once a second for at most 30 tries, so the worker thread
        // can block for about 30 seconds.
        while (isOK && rServerCheckStatus == -1 && retry++ < 30) {//-1 表示未应答
            try {
                Thread.sleep(1000);//等待1秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The version info is sent after the wait whatever the check returned, before the
        // connection may be closed below.
        isOK = rServerClient.send(eUpdateVersionInfo, FileTransfer.getInstance().getUpdateVersionInfo().get_st_UpdateVersionInfoToByte(), DataConst.NORMAL_TIME_OUT);//发送版本信息
        // Only an approved device (status 1) keeps the connection open for a later register or
        // unregister. For example, status 2 (registered but not authorized) disconnects here.
        if (rServerCheckStatus != 1)
            rServerClient.disconnect();

        return testsetAllCheckInfo;
    }

    //region<==== registry testset >=======
    public int register(DeviceInfo info) {
        if (rServerClient == null)
            rServerClient = new Client(rserverClientListener);
        int retry = 0;
        boolean isOK = true;
        rServerCheckStatus = -1;
        // An open connection is reused without reconnecting, so the address field is only used
        // when a new connection has to be made.
        if (!rServerClient.isConnected()) {
            isOK = rServerClient.connect(info.serverAddress, 33001);//参数1：服务端IP，参数2：服务端端口
            if (!isOK)
                return 3;//没连接上
        }
        // Sends the same DeviceInfo encoding as the check, getRServer_DeviceInfoToByte.
        isOK = rServerClient.send(eRegisterTarget, info.getRServer_DeviceInfoToByte(), DataConst.NORMAL_TIME_OUT);//注册命令

        // Unlike the check, the loop doesn't stop on a failed send, so a failed send waits the
        // full 30 seconds and returns -1 unless another reply arrives.
        while (rServerCheckStatus == -1 && retry++ < 30)//-1 表示未应答
        {
            try {
                Thread.sleep(1000);//等待1秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The returned code is whatever the last reply stored. That can be 0, the value onReceive
        // stores from message 45 or 46, another reply type, or -1 on timeout. The status is reset
        // before sending, also on a connection left open by an approving check, so the wait ends on
        // a reply to this command. The value 3 is only returned for a failed connect. The
        // connection stays open after registering.
        return rServerCheckStatus;
    }

    //unregister R-Server
    public int unRegister(DeviceInfo info) {
        if (rServerClient == null)
            rServerClient = new Client(rserverClientListener);
        int retry = 0;
        boolean isOK = true;
        rServerCheckStatus = -1;
        if (!rServerClient.isConnected()) {
            isOK = rServerClient.connect(info.serverAddress, 33001);//参数1：服务端IP，参数2：服务端端口
            if (!isOK)
                return 3;//没连接上
        }
        // Encodes the device with getDeviceInfoToByte, not the getRServer_DeviceInfoToByte
        // encoding used by check and register.
        isOK = rServerClient.send(eUnRegistTarget, info.getDeviceInfoToByte(), DataConst.NORMAL_TIME_OUT);//反注册命令

        // As in register, a failed send still waits up to 30 seconds for a reply.
        while (rServerCheckStatus == -1 && retry++ < 30)//-1 表示未应答
        {
            try {
                Thread.sleep(1000);//等待1秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The connection is always closed after unregistering, whether or not a reply came. The
        // status is read first: closing makes onServerClosed set it to -1 on the reader thread.
        int status = rServerCheckStatus;
        rServerClient.disconnect();
        return status;
    }
}
