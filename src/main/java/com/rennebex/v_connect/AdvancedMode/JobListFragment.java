/*
 * Shows two job lists and acts on them. The local tab holds saved job reports from
 * FileTransfer.getInstance().localJobsArray; they can be multi-selected, then deleted along with
 * their related files or sent by e-mail. The external tab holds jobs fetched from configured web
 * services through loadExternalJobs and stored by saveExternalJobs into
 * FileTransfer.getInstance().externalJobsArray. One external job can be selected and started,
 * which fills the JobCreator singleton and pushes its fields to the test set. The fragment's own
 * lists hold the same HashMap objects as those shared lists, and a "checked" string key in each
 * map carries the selection. onCreateView must run initViews, initDatas and initListener in that
 * order, because the listeners use the adapters built by initDatas.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rennebex.v_connect.App;
import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.RServerEventListener;
import com.rennebex.v_connect.UserSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload status arrives through rServerEventListener, which initListener registers with
 * FileTransfer and onDestroy removes, and is shown in uploadStatusTextView.
 */
public class JobListFragment extends BaseFragment {
    private RecyclerView localRecyclerView;
    private JobListAdapter localRecyclerViewAdapter;
    /**
     * Holds references to the maps in FileTransfer.getInstance().localJobsArray, not copies, so
     * writing "checked" here also writes it into the shared maps that get serialized on delete.
     */
    private ArrayList<HashMap<String, String>> localJobsArray = new ArrayList<>();
    /**
     * Built the same way from FileTransfer.getInstance().externalJobsArray; the shared maps also
     * gain the "checked" key.
     */
    private ArrayList<HashMap<String, String>> externalJobsArray = new ArrayList<>();

    private TextView shareBtn;
    private TextView deleteBtn;
    private TextView newBtn;
    private ImageView closeBtn;
    private Button localBtn;
    private Button externalBtn;
    private ConstraintLayout localLayout;
    private ConstraintLayout externalLayout;

    private TextView startBtn;
    private TextView getListBtn;

    private LinearLayout type_btns_layout;
    private TextView uploadStatusTextView;

    private ExternalJobListAdapter externalRecyclerViewAdapter;
    private RecyclerView externalRecyclerView;
    /**
     * Set by the get-list handlers before the loader thread starts; loadExternalJobs posts
     * progress to it, so it must be assigned before that method runs.
     */
    private KProgressHUD progressHUD;

    /**
     * FileTransfer calls back into this listener; only JobUploadStatus does anything here.
     */
    private RServerEventListener rServerEventListener = new RServerEventListener() {
        @Override
        public void ResultUploadStatus(HashMap<String, String> item, int code) {

        }

        // infoObj is never read, because the text comes from FileTransfer.jobUploadStatusText, so
        // callers may pass null. The UI work is posted with runOnUiThread because the callback may
        // arrive on a background thread.
        @Override
        public void JobUploadStatus(JSONObject infoObj, int jobUploadStatus) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadStatusTextView.setText(FileTransfer.getInstance().jobUploadStatusText);
                    // An empty status text hides the bar entirely, whatever the status code is.
                    if (uploadStatusTextView.getText().length() == 0) {
                        uploadStatusTextView.setVisibility(View.GONE);
                    } else {
                        uploadStatusTextView.setVisibility(View.VISIBLE);
                    }
                    // Status -1 gives yellow; 0, 2, 3 and 4 give colorAccent; 5 gives green. Any
                    // other code, such as 1, leaves the previous background color.
                    if (jobUploadStatus == -1) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.yellow, null));
                    } else if (jobUploadStatus == 0) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent, null));
                    }
                    else if (jobUploadStatus == 2) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent, null));
                    }
                    else if (jobUploadStatus == 3) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent, null));
                    }
                    else if (jobUploadStatus == 4) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent, null));
                    }
                    else if (jobUploadStatus == 5) {
                        uploadStatusTextView.setBackgroundColor(getResources().getColor(R.color.green, null));
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout holds both tabs, the tab buttons and the status bar.
        View view = inflater.inflate(R.layout.activity_job_list, container, false);
        // initListener dereferences localRecyclerViewAdapter and externalRecyclerViewAdapter,
        // which exist only after initDatas, so these three calls must stay in this order.
        initViews(view);
        initDatas(view);
        initListener();

        // Replays the last known status code so the bar is correct before any new callback
        // arrives; null is fine because infoObj is ignored.
        rServerEventListener.JobUploadStatus(null, FileTransfer.getInstance().jobUploadStatusCode);
        return view;
    }

    @Override
    public void onDestroy() {
        // FileTransfer is a singleton and would otherwise keep calling this listener, which calls
        // getActivity() on a fragment that is gone.
        FileTransfer.getInstance().rServerEventListeners.remove(rServerEventListener);
        super.onDestroy();
    }

    /**
     * Wires every button and adapter click for both tabs. It registers the upload status listener
     * last, after all views and adapters are in place.
     */
    private void initListener() {
        //local tab
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected maps are collected first and removed after the loop, so indices don't
                // shift while localJobsArray is being walked.
                ArrayList<HashMap<String, String>> array = new ArrayList<>();
                for (int i = 0; i < localJobsArray.size(); ++i) {
                    HashMap<String, String> map = localJobsArray.get(i);
                    // "checked" is stored as a string; Boolean.parseBoolean returns false for
                    // null, so a map without the key counts as unselected.
                    if (Boolean.parseBoolean(map.get("checked")) == true) {
                        String reportFilePath = map.get("reportFilePath");
                        File reportFile = new File(reportFilePath);
                        try {
                            // Each report's JSON lists related files under
                            // results[].relatedFileList[].filePath, and each one is deleted. A
                            // JSONException stops deleting the rest of that report's files, but
                            // the report file itself is still deleted and the entry is still
                            // removed below.
                            JSONObject jsonReportObj = JobCreator.getInstance().getReportByJsonFile(reportFilePath);
                            JSONArray jsonReportArray = jsonReportObj.getJSONArray("results");
                            for (int j = 0; j < jsonReportArray.length(); ++j) {
                                JSONArray jsonFileObj = jsonReportArray.getJSONObject(j).getJSONArray("relatedFileList");
                                for (int k = 0; k < jsonFileObj.length(); ++k) {
                                    String jsonFile = jsonFileObj.getJSONObject(k).getString("filePath");
                                    new File(jsonFile).delete();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // File.delete returns false on failure and the result is ignored, so the
                        // entry is dropped from the list even if the file stays on disk.
                        reportFile.delete(); //remove JSON file
                        array.add(map);
                    }
                }

                // removeAll matches maps with HashMap.equals, that is by equal entries. Any other
                // map with identical keys and values is removed too, from both this list and the
                // shared one on the next line.
                localJobsArray.removeAll(array);

                //save localJobsArray to file
                FileTransfer.getInstance().localJobsArray.removeAll(array);

                try {
                    // The ".plist" name notwithstanding, the content is the shared ArrayList
                    // written with Java object serialization, so any reader must use
                    // ObjectInputStream to load it.
                    File reportFile = new File(App.sharedInstance.getExternalFilesDir(null) +
                                               "/Saved Job Reports.plist");

                    //Make sure directories are created for this file.
                    if (!reportFile.getParentFile().exists()) {
                        reportFile.getParentFile().mkdirs();
                    }

                    // FileOutputStream truncates the file, so the whole remaining list is
                    // rewritten each time, not appended.
                    FileOutputStream fos = new FileOutputStream(reportFile);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(FileTransfer.getInstance().localJobsArray);
                    oos.flush();
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Nothing stays selected after a delete, so the selection-only buttons are hidden
                // again.
                deleteBtn.setVisibility(View.GONE);
                shareBtn.setVisibility(View.GONE);
                localRecyclerViewAdapter.notifyDataSetChanged();
            }
        });

        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the JobCreator singleton so the new job does not inherit fields from a
                // previous or started external job.
                JobCreator.clean();
                add(new AdvancedFragment());
            }
        });

        localRecyclerViewAdapter.setOnItemClickListener(new JobListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // Flips the "checked" string of the tapped row; several rows may be checked at
                // once on this tab.
                HashMap<String, String> map = localJobsArray.get(position);
                boolean checked = Boolean.parseBoolean(map.get("checked"));
                map.put("checked", String.valueOf(!checked));
                localRecyclerViewAdapter.notifyItemChanged(position);

                //update delete button visibility
                boolean isDeletable = false;
                // Stops at the first checked row. Share and delete are shown together when at
                // least one row is checked and hidden when none is.
                for (int i = 0; i < localJobsArray.size(); ++i) {
                    HashMap<String, String> deleteMap = localJobsArray.get(i);
                    if (Boolean.parseBoolean(deleteMap.get("checked")) == true) {
                        isDeletable = true;
                        break;
                    }
                }
                if (isDeletable) {
                    deleteBtn.setVisibility(View.VISIBLE);
                    shareBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.GONE);
                    shareBtn.setVisibility(View.GONE);
                }
                localRecyclerViewAdapter.notifyItemChanged(position);
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only index 0 ("E-mail") is handled below; tapping "Cancel" (index 1) builds the
                // selection arrays and then does nothing.
                CharSequence options[] = new CharSequence[] {"E-mail", "Cancel"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Share to");
                builder.setIcon(R.drawable.ic_launcher);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is read when an option is tapped, not when the dialog
                        // opened.
                        ArrayList<HashMap<String, String>> array = new ArrayList<>();
                        ArrayList<String> reportPathArray = new ArrayList<>();

                        for (int i = 0; i < localJobsArray.size(); ++i) {
                            HashMap<String, String> map = localJobsArray.get(i);
                            if (Boolean.parseBoolean(map.get("checked")) == true) {
                                array.add(map);
                            }
                        }

                        for (HashMap<String, String> map : array) {
                            reportPathArray.add(map.get("reportFilePath"));
                        }

                        if (which == 0) { //email
                            // The spinner is indeterminate because the number of files to convert
                            // is not known up front.
                            KProgressHUD hud = KProgressHUD.create(getContext())
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .show();

                            // Reading reports and converting HTML to PDF run off the UI thread.
                            // The spinner is dismissed on the UI thread afterwards, unless the
                            // screen has gone meanwhile, e.g. when the phone is turned.
                            Activity activity = getActivity();
                            // One report can yield several attachments: every related file whose
                            // name matches the result's displayName.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String reportSubject = "V-Connect Job Report";

                                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, reportSubject);
                                    // EXTRA_EMAIL holds a single empty address, so the mail client
                                    // opens with no recipient filled in.
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});

                                    ArrayList<Uri> uriArray = new ArrayList<>();
                                    for (String reportPath : reportPathArray) {
                                        // Each selected report's JSON is read again here so the
                                        // attachments come from its relatedFileList entries.
                                        JSONObject jsonReportObj = JobCreator.getInstance().getReportByJsonFile(reportPath);

                                        try {
                                            JSONArray jsonReportArray = jsonReportObj.getJSONArray("results");
                                            for (int i = 0; i < jsonReportArray.length(); ++i) {
                                                JSONObject jsonFileObj = jsonReportArray.getJSONObject(i);
                                                JSONArray jsonFileArray = jsonFileObj.getJSONArray("relatedFileList");
                                                for (int j = 0; j < jsonFileArray.length(); ++j) {
                                                    String filepath = jsonFileArray.getJSONObject(j).getString("filePath");
                                                    File file = new File(filepath);
                                                    // Files are matched by exact name. With displayName
                                                    // "Test1", a file named "Test1" is attached as is,
                                                    // "Test1.html" is converted to "Test1.pdf" in the
                                                    // same folder and that PDF is attached, and any
                                                    // other file is skipped.
                                                    if (file.getName().equals(jsonFileObj.getString("displayName"))) {
                                                        // The authority must equal the FileProvider
                                                        // authority the app declares, or getUriForFile
                                                        // throws IllegalArgumentException, which the
                                                        // JSONException catch does not handle.
                                                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                                                        uriArray.add(uri);
                                                    } else if (file.getName().equals(jsonFileObj.getString("displayName") + ".html")) {
                                                        String pdfPath = file.getParent() + "/" + jsonFileObj.getString("displayName") + ".pdf";
                                                        // When the conversion returns false, no attachment
                                                        // is added for that file and the mail is still sent
                                                        // with the rest.
                                                        boolean ret = JobCreator.getInstance().ConvertHtmlToPdf(file.getPath(), pdfPath, activity);
                                                        if (ret == true) {
                                                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(pdfPath));
                                                            uriArray.add(uri);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The type "message/rfc822" limits the chooser to apps that
                                    // handle e-mail.
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
                                    intent.setType("message/rfc822");
                                    Intent emailIntent = Intent.createChooser(intent, "Choose\u00a0Email\u00a0Client");

                                    // getActivity() is checked to see whether the fragment is
                                    // still attached, but the activity captured before the thread
                                    // started is the one used to post.
                                    if (getActivity() != null) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hud.dismiss();
                                            startActivity(emailIntent);
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
                // The dialog's item handler runs on the UI thread; only the e-mail branch moves
                // its work to a background thread.
                builder.create().show();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists user settings before leaving this screen.
                UserSettings.getInstance().save();
                pop();
            }
        });

        //tab buttons and external tab
        localBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab buttons only swap which layout is visible; both lists stay loaded.
                localBtn.setSelected(true);
                externalBtn.setSelected(false);
                localLayout.setVisibility(View.VISIBLE);
                externalLayout.setVisibility(View.GONE);
            }
        });

        // The external tab offers single selection, getting the job list and starting a job.
        externalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localBtn.setSelected(false);
                externalBtn.setSelected(true);
                localLayout.setVisibility(View.GONE);
                externalLayout.setVisibility(View.VISIBLE);
            }
        });

        // Unlike the local tab, at most one external row stays checked.
        externalRecyclerViewAdapter.setOnItemClickListener(new ExternalJobListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                HashMap<String, String> map = externalJobsArray.get(position);
                boolean checked = Boolean.parseBoolean(map.get("checked"));
                map.put("checked", String.valueOf(!checked));
                externalRecyclerViewAdapter.notifyItemChanged(position);
                // Only a newly checked row clears the others, and the loop stops after one because
                // at most one other could have been checked. For example, with row 2 checked,
                // tapping row 5 sets row 5 to true and row 2 to false.
                if (checked == false) {
                    for (int i = 0; i < externalJobsArray.size(); ++i) {
                        HashMap<String, String> selectedMap = externalJobsArray.get(i);
                        if (Boolean.parseBoolean(selectedMap.get("checked")) == true &&
                            i != position) {
                            selectedMap.put("checked", String.valueOf(false));
                            externalRecyclerViewAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }

                //update start button enabled state
                boolean isSelected = false;
                // Start is enabled exactly when a row is checked, so tapping the checked row again
                // disables it.
                for (int i = 0; i < externalJobsArray.size(); ++i) {
                    HashMap<String, String> selectedMap = externalJobsArray.get(i);
                    if (Boolean.parseBoolean(selectedMap.get("checked")) == true) {
                        isSelected = true;
                        break;
                    }
                }
                if (isSelected == true) {
                    startBtn.setEnabled(true);
                } else {
                    startBtn.setEnabled(false);
                }
                externalRecyclerViewAdapter.notifyItemChanged(position);
            }
        });

        // Starts the selected external job: it fills JobCreator, sends the job info, posts the
        // details to the test set, then navigates or warns.
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show progress bar
                KProgressHUD hud = KProgressHUD.create(getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                       .show();

                // Takes the first checked row; the single-selection handler keeps that to one.
                HashMap<String, String> jobMap = null;
                for (int i = 0; i < externalJobsArray.size(); ++i) {
                    HashMap<String, String> map = externalJobsArray.get(i);
                    boolean checked = Boolean.parseBoolean(map.get("checked"));
                    if (checked) {
                        jobMap = map;
                        break;
                    }
                }
                if (jobMap == null) {
                    //dismiss progress bar
                    hud.dismiss();
                    return;
                }
                // clean() resets the singleton before the copy. nodeID and accountNumber are
                // forced to "", so their "enable" flags below come out true.
                JobCreator.clean();
                JobCreator.getInstance().jobID = jobMap.get("jobID");
                JobCreator.getInstance().nodeID = "";
                JobCreator.getInstance().accountNumber = "";
                JobCreator.getInstance().address = jobMap.get("address");
                JobCreator.getInstance().comments = jobMap.get("comments");
                JobCreator.getInstance().id = jobMap.get("id");
                JobCreator.getInstance().jobOwner = jobMap.get("jobOwner");
                JobCreator.getInstance().job_ref = jobMap.get("job_ref");
                JobCreator.getInstance().service_description = jobMap.get("service_description");

                // Missing map keys give null values; org.json's put with a null value removes the
                // key, so such fields are left out of infoObj.
                JSONObject infoObj = new JSONObject();
                try {
                    infoObj.put("jobID", JobCreator.getInstance().jobID);
                    infoObj.put("nodeID", JobCreator.getInstance().nodeID);
                    infoObj.put("accountNumber", JobCreator.getInstance().accountNumber);
                    infoObj.put("address", JobCreator.getInstance().address);
                    infoObj.put("comments", JobCreator.getInstance().comments);

                    // sendJobInfos blocks, so it runs off the UI thread; its boolean result alone
                    // decides whether to navigate on or show the warning.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String jobInfo = infoObj.toString();
                            boolean sent = FileTransfer.getInstance().sendJobInfos(jobInfo);
                            // The advancedInfo POST runs on its own thread and is never awaited;
                            // its outcome does not affect navigation, and failures are only
                            // printed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String ip = FileTransfer.getInstance().getTestSetIP();
                                        // The test set's address comes from FileTransfer;
                                        // partialUpdate=false is passed on the query string.
                                        URL url = new URL("http://" + ip + "/cgi-bin/advinfo.cgi?partialUpdate=false");
                                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                                        urlConnection.setRequestMethod("POST");

                                        JSONObject jsonObject = new JSONObject();

                                        JSONObject jsonAdvancedInfo = new JSONObject();
                                        JSONObject jsonField;

                                        jsonField = new JSONObject();
                                        jsonField.put("value", JobCreator.getInstance().jobID);
                                        // Each field is sent as a value with an "enable" flag that
                                        // is true exactly when the value is empty. For example,
                                        // jobID "J42" gives enable false and nodeID "" gives
                                        // enable true. A null field throws NullPointerException
                                        // here, and the catch below then skips the whole POST.
                                        jsonField.put("enable", JobCreator.getInstance().jobID.isEmpty());
                                        jsonAdvancedInfo.put("jobID", jsonField);

                                        jsonField = new JSONObject();
                                        jsonField.put("value", JobCreator.getInstance().nodeID);
                                        jsonField.put("enable", JobCreator.getInstance().nodeID.isEmpty());
                                        jsonAdvancedInfo.put("nodeID", jsonField);

                                        jsonField = new JSONObject();
                                        jsonField.put("value", JobCreator.getInstance().accountNumber);
                                        jsonField.put("enable", JobCreator.getInstance().accountNumber.isEmpty());
                                        jsonAdvancedInfo.put("accountNumber", jsonField);

                                        jsonField = new JSONObject();
                                        jsonField.put("value", JobCreator.getInstance().address);
                                        jsonField.put("enable", JobCreator.getInstance().address.isEmpty());
                                        jsonAdvancedInfo.put("address", jsonField);

                                        jsonField = new JSONObject();
                                        jsonField.put("value", JobCreator.getInstance().comments);
                                        jsonField.put("enable", JobCreator.getInstance().comments.isEmpty());
                                        jsonAdvancedInfo.put("comments", jsonField);

                                        // autofill technician ID and name
                                        jsonField = new JSONObject();
                                        // The technician ID and name come from FileTransfer's
                                        // deviceInfo, not from the selected job.
                                        jsonField.put("value", FileTransfer.getInstance().deviceInfo.szTechID);
                                        jsonField.put("enable", FileTransfer.getInstance().deviceInfo.szTechID.isEmpty());
                                        jsonAdvancedInfo.put("techID", jsonField);

                                        jsonField = new JSONObject();
                                        jsonField.put("value", FileTransfer.getInstance().deviceInfo.TechnicianName);
                                        jsonField.put("enable", FileTransfer.getInstance().deviceInfo.TechnicianName.isEmpty());
                                        jsonAdvancedInfo.put("techName", jsonField);

                                        // Without a known location, the three GPS fields are sent
                                        // with "enable" true and no "value".
                                        if (FileTransfer.getInstance().currentLocation != null) {
                                            jsonField = new JSONObject();
                                            jsonField.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getLatitude()));
                                            // String.valueOf(double) is never empty, so with a
                                            // known location every GPS "enable" flag is false.
                                            jsonField.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getLatitude()).isEmpty());
                                            jsonAdvancedInfo.put("gpsLatitude", jsonField);

                                            jsonField = new JSONObject();
                                            jsonField.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getLongitude()));
                                            jsonField.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getLongitude()).isEmpty());
                                            jsonAdvancedInfo.put("gpsLongitude", jsonField);

                                            jsonField = new JSONObject();
                                            jsonField.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getAltitude()));
                                            jsonField.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getAltitude()).isEmpty());
                                            jsonAdvancedInfo.put("gpsAltitude", jsonField);
                                        } else {
                                            jsonField = new JSONObject();
                                            jsonField.put("enable", true);
                                            jsonAdvancedInfo.put("gpsLatitude", jsonField);

                                            jsonField = new JSONObject();
                                            jsonField.put("enable", true);
                                            jsonAdvancedInfo.put("gpsLongitude", jsonField);

                                            jsonField = new JSONObject();
                                            jsonField.put("enable", true);
                                            jsonAdvancedInfo.put("gpsAltitude", jsonField);
                                        }

                                        // The body is a single object whose only key is
                                        // "advancedInfo".
                                        jsonObject.put("advancedInfo", jsonAdvancedInfo);

                                        String params = jsonObject.toString();
                                        // getBytes() uses the platform default charset, UTF-8 on
                                        // Android. Content-Length is the byte count, not the
                                        // character count, which matters for non-ASCII addresses
                                        // or comments.
                                        byte[] body = params.getBytes();
                                        urlConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
                                        urlConnection.setRequestProperty("Content-Type", "application/json");

                                        urlConnection.setDoOutput(true);

                                        OutputStream os = urlConnection.getOutputStream();
                                        os.write(body);

                                        // Reading the response code makes the request actually
                                        // complete; the code itself is ignored.
                                        urlConnection.getResponseCode();
                                        urlConnection.disconnect();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            // A screen detached by now has nothing left to open or show.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the next screen depends on uploadResultsOnly:
                                    // ResultListFragment when it is set, AdvancedDetailFragment
                                    // otherwise. Both get false as their argument.
                                    if (sent) {
                                        if (UserSettings.getInstance().uploadResultsOnly) {
                                            add(new ResultListFragment(false));
                                        } else {
                                            add(new AdvancedDetailFragment(false));
                                        }
                                    } else {
                                        // Shown when sendJobInfos reported failure; the user has
                                        // to reconnect and restart the job by hand.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Warning");
                                        builder.setMessage("Please reconnect test set to V-Connect and use V-Connect app to manually restart new job.");

                                        builder.setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }

                                    //dismiss progress bar
                                    hud.dismiss();
                                }
                            });
                        }
                    }).start();
                } catch (JSONException e) {
                    // If building infoObj fails, no thread is started, so the spinner has to be
                    // dismissed here.
                    e.printStackTrace();

                    //dismiss progress bar
                    hud.dismiss();
                }
            }
        });

        // The job list is keyed by the user's e-mail, which loadExternalJobs sends as the first
        // query parameter of the first URL.
        getListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an e-mail there is nothing to query, so the user is sent to Settings
                // instead.
                if (UserSettings.getInstance().email.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Warning");
                    builder.setMessage("Please enter your email address in Settings page to retrieve Job List.");

                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                // An existing list is overwritten only after confirmation, because
                // saveExternalJobs clears the shared list before refilling it.
                if (FileTransfer.getInstance().externalJobsArray.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Notice");
                    builder.setMessage("The current Jobs List will be overwritten, press Overwrite to continue.");

                    builder.setPositiveButton("Overwrite",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A determinate pie from 0 to 100, which loadExternalJobs
                                    // advances per row; it must be assigned before the thread
                                    // starts.
                                    progressHUD = KProgressHUD.create(getContext()).
                                            setStyle(KProgressHUD.Style.PIE_DETERMINATE).
                                            setMaxProgress(100).
                                            setLabel("Loading...").
                                            show();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Fetching and storing both run on the worker thread;
                                            // the UI is touched only through the runOnUiThread
                                            // post that follows.
                                            JSONArray jobs = loadExternalJobs(UserSettings.getInstance().email);
                                            saveExternalJobs(jobs);
                                            // A screen left while the list was fetched has nothing to refresh.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Calling onResume directly re-copies both shared
                                                    // lists into the adapters and resets all selections
                                                    // and the Start button.
                                                    onResume();
                                                    progressHUD.dismiss();
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            });

                    // A null listener just closes the dialog and leaves the current list alone.
                    builder.setNegativeButton("Cancel", null);

                    AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }
                // Same fetch as the overwrite path, reached when there is no list yet to confirm
                // overwriting.
                progressHUD = KProgressHUD.create(getContext()).
                        setStyle(KProgressHUD.Style.PIE_DETERMINATE).
                        setMaxProgress(100).
                        setLabel("Loading...").
                        show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray jobs = loadExternalJobs(UserSettings.getInstance().email);
                        saveExternalJobs(jobs);
                        // Posts the refresh and dismissal back to the UI thread once the fetch and
                        // store are done.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onResume();
                                progressHUD.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });

        // Registered only after every view and adapter is set up, so early callbacks find the
        // views they update.
        FileTransfer.getInstance().rServerEventListeners.add(rServerEventListener);
    }

    /**
     * Converts the fetched rows into the string maps the external adapter shows and replaces
     * FileTransfer's external list with them. Rows without "id" are skipped, and a row that fails
     * to read is skipped with its exception printed. "reference" fills both reportName and jobID,
     * "end" fills address and "site_type" fills comments.
     */
    private void saveExternalJobs(JSONArray jobs) {
        FileTransfer.getInstance().externalJobsArray.clear();
        for (int i = 0; i < jobs.length(); ++i) {
            try {
                JSONObject rowObj = jobs.getJSONObject(i);
                if (rowObj.has("id")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("reportName", rowObj.optString("reference", ""));
                    map.put("rServerUploaded", String.valueOf(false));
                    map.put("reportFilePath", "");

                    map.put("jobID", rowObj.optString("reference", ""));
                    map.put("job_ref", rowObj.optString("job_ref", ""));
                    map.put("service_description", rowObj.optString("service_description", ""));
                    map.put("address", rowObj.optString("end", ""));
                    map.put("comments", rowObj.optString("site_type", ""));
                    map.put("id", rowObj.optString("id", ""));
                    // isNull is true for a missing key or a JSON null, and both give an empty
                    // owner.
                    if (rowObj.isNull("JOB_OWNER_s")) {
                        map.put("jobOwner", "");
                    } else {
                        map.put("jobOwner", rowObj.optString("JOB_OWNER_s", ""));
                    }

                    FileTransfer.getInstance().addExternalJobsArrayObject(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows a chain of URLs from the selected job list type and returns the final job objects.
     * The first URL gets keyStr as its first parameter and sends Basic authentication. Each later
     * URL is called once per row of the previous reply, with query parameters copied from that
     * row. buf carries the text of one stage into the next; for a middle stage, the replies of all
     * rows are appended one after another. A failure in the configuration or the first request
     * ends the method and returns whatever has been collected.
     */
    private JSONArray loadExternalJobs(String keyStr) {
        JSONArray jsonArray = new JSONArray();
        StringBuffer buf = new StringBuffer();
        try {
            // Authenticator.setDefault is process-wide, so these credentials also answer
            // challenges from any other connection the app makes.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication("USERNAME", "PASSWORD".toCharArray());
                }
            });

            // selectedJobListIndex picks an entry of the "jobListTypes" array; an index out of
            // range throws JSONException and yields an empty result.
            JSONArray jobListTypes = UserSettings.getInstance().jobListType.getJSONArray("jobListTypes");
            JSONObject currentObj = jobListTypes.getJSONObject(UserSettings.getInstance().selectedJobListIndex);

            JSONArray urlArray;
            // productionEnvironment chooses between "productionURLs" and "testURLs" of that entry.
            if (UserSettings.getInstance().productionEnvironment) { //production
                urlArray = currentObj.getJSONArray("productionURLs");
            } else {
                urlArray = currentObj.getJSONArray("testURLs");
            }
            String masterURL = "";
            for (int i = 0; i < urlArray.length(); ++i) {
                JSONObject urlObj = urlArray.getJSONObject(i);
                String urlStr = urlObj.getString("URL");
                JSONArray paramArray = urlObj.getJSONArray("params");
                if (i == 0) {
                    Uri uriParams = Uri.parse(urlStr).buildUpon()
                            .appendQueryParameter(paramArray.getString(0), keyStr).build();
                    masterURL = uriParams.toString();
                    urlStr = masterURL;

                    URL url = new URL(urlStr);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Read and connect timeouts are 10 seconds each; a timeout throws an
                    // IOException and ends the whole load.
                    urlConnection.setReadTimeout(10000 /*milliseconds*/);
                    urlConnection.setConnectTimeout(10000 /* milliseconds */);

                    // NO_WRAP keeps Base64 from adding a line break, which would corrupt the
                    // header value.
                    urlConnection.setRequestProperty ("Authorization",
                            String.format("Basic %s",
                                    Base64.encodeToString("USERNAME:PASSWORD".getBytes("UTF-8"),
                                            Base64.NO_WRAP))
                    );

                    urlConnection.setDoInput(true);

                    InputStream in = urlConnection.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                    }
                    urlConnection.disconnect();
                    // With a one-URL chain, the first reply is the result: it is parsed as one
                    // JSONObject and becomes the only element returned.
                    if (i == urlArray.length() - 1) {
                        JSONObject jsonObject = new JSONObject(buf.toString());
                        buf.setLength(0);
                        jsonArray.put(jsonObject);
                    }
                    // Otherwise buf keeps the first reply as the row list for the next URL.
                    continue;
                }
                JSONArray rows;
                try {
                    // The previous stage's text must be a JSON array of rows. If parsing fails,
                    // buf is not cleared and the next URL tries the same text.
                    rows = new JSONArray(buf.toString());
                    buf.setLength(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                for (int j = 0; j < rows.length(); ++j) {
                    final int progressIndex = j;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is row index over row count. Row 5 of 20 shows 25, and the
                            // last row shows 95 because the index never reaches the count.
                            progressHUD.setProgress((int)((float)progressIndex / rows.length() * 100));
                        }
                    });

                    JSONObject jObj;
                    try {
                        // A row that is not an object ends this URL's loop; the remaining rows are
                        // not requested.
                        jObj = rows.getJSONObject(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                    try {
                        Uri uri = Uri.parse(urlStr);
                        for (int k = 0; k < paramArray.length(); ++k) {
                            // Each parameter value comes from the row field of the same name; a
                            // missing field throws and skips this row through the outer catch.
                            String paramVal = jObj.getString(paramArray.getString(k));
                            uri = uri.buildUpon().appendQueryParameter(paramArray.getString(k), paramVal).build();
                        }
                        URL url = new URL(uri.toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        try {
                            // These later requests set no Authorization header themselves.
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setReadTimeout(10000 /*milliseconds*/);
                            urlConnection.setConnectTimeout(10000 /* milliseconds */);

                            InputStream in = urlConnection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                            String line;

                            // Each last-stage reply is read on its own, so one that failed to read
                            // or parse leaves nothing behind for the next job.
                            if (i == urlArray.length() - 1)
                                buf.setLength(0);
                            while ((line = reader.readLine()) != null) {
                                buf.append(line);
                            }
                            // Only the last URL's replies become results, each parsed as one
                            // object and given job_ref and service_description from its row;
                            // saveExternalJobs reads those two keys.
                            if (i == urlArray.length() - 1) {
                                JSONObject job = new JSONObject(buf.toString());
                                job.put("job_ref", jObj.optString("job_ref", ""));
                                job.put("service_description", jObj.optString("service_description", ""));
                                buf.setLength(0);
                                jsonArray.put(job);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Runs even when the read failed with an IOException, because that catch
                        // sits inside.
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        // a missing parameter or any other failure skips this job
                        Log.d("COLT STEP 1", "NO job_id!!!");
                    }
                }
            }
        } catch (IOException e) {
            // An IOException or JSONException outside the per-row handling ends the whole load;
            // saveExternalJobs still runs with the partial array.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Copies the shared lists into this fragment's lists, resetting every "checked" to false, and
     * builds both adapters on those list instances. onResume later refills the same instances, so
     * notifyDataSetChanged reaches these adapters.
     */
    private void initDatas(View view) {
        try {
            localJobsArray.clear();
            for (int i = 0; i < FileTransfer.getInstance().localJobsArray.size(); ++i) {
                HashMap<String, String> map = FileTransfer.getInstance().localJobsArray.get(i);
                map.put("checked", String.valueOf(false));
                localJobsArray.add(map);
            }
        } finally {
            if (localJobsArray == null) {
                localJobsArray = new ArrayList<>();
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                        RecyclerView.VERTICAL, false);
        localRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this ArrayList instance, so the field must be cleared and refilled in
        // place, never replaced, or the adapter would show a stale list.
        localRecyclerViewAdapter = new JobListAdapter(localJobsArray);
        localRecyclerView.setAdapter(localRecyclerViewAdapter);

        try {
            externalJobsArray.clear();
            for (int i = 0; i < FileTransfer.getInstance().externalJobsArray.size(); ++i) {
                HashMap<String, String> map = FileTransfer.getInstance().externalJobsArray.get(i);
                map.put("checked", String.valueOf(false));
                externalJobsArray.add(map);
            }
        } finally {
            if (externalJobsArray == null) {
                externalJobsArray = new ArrayList<>();
            }
        }

        LinearLayoutManager externalLayoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        externalRecyclerView.setLayoutManager(externalLayoutManager);
        // Same rule for the external list: it is refilled in place, never reassigned.
        externalRecyclerViewAdapter = new ExternalJobListAdapter(externalJobsArray);
        externalRecyclerView.setAdapter(externalRecyclerViewAdapter);
    }

    /**
     * Looks up every view the listeners use and starts with the local tab button selected.
     */
    private void initViews(View view) {
        localRecyclerView = view.findViewById(R.id.resultTable);
        shareBtn = view.findViewById(R.id.shareBtn);
        deleteBtn = view.findViewById(R.id.deleteBtn);
        newBtn = view.findViewById(R.id.newBtn);
        closeBtn = view.findViewById(R.id.closeBtn);
        localBtn = view.findViewById(R.id.localBtn);
        localBtn.setSelected(true);
        externalBtn = view.findViewById(R.id.externalBtn);
        externalBtn.setSelected(false);
        localLayout = view.findViewById(R.id.localLayout);
        externalLayout = view.findViewById(R.id.externalLayout);

        startBtn = view.findViewById(R.id.startBtn);
        getListBtn = view.findViewById(R.id.getListBtn);
        externalRecyclerView = view.findViewById(R.id.externalTable);
        type_btns_layout = view.findViewById(R.id.type_btns_layout);
        uploadStatusTextView = view.findViewById(R.id.uploadStatusTextView);
    }

    /**
     * Refreshes both lists from FileTransfer each time the screen resumes, and also when the
     * get-list handlers call it after a fetch. All selections are cleared in the shared maps too.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            localJobsArray.clear();
            for (int i = 0; i < FileTransfer.getInstance().localJobsArray.size(); ++i) {
                HashMap<String, String> map = FileTransfer.getInstance().localJobsArray.get(i);
                map.put("checked", String.valueOf(false));
                localJobsArray.add(map);
            }
        } finally {
            if (localJobsArray == null) {
                localJobsArray = new ArrayList<>();
            }
        }
        // Selections are cleared, but the share and delete buttons keep their visibility; only a
        // delete or a row tap changes them.
        localRecyclerViewAdapter.notifyDataSetChanged();

        try {
            externalJobsArray.clear();
            for (int i = 0; i < FileTransfer.getInstance().externalJobsArray.size(); ++i) {
                HashMap<String, String> map = FileTransfer.getInstance().externalJobsArray.get(i);
                map.put("checked", String.valueOf(false));
                externalJobsArray.add(map);
            }
        } finally {
            if (externalJobsArray == null) {
                externalJobsArray = new ArrayList<>();
            }
        }
        externalRecyclerViewAdapter.notifyDataSetChanged();

        // All external rows are unchecked now, so Start must be disabled until one is tapped
        // again.
        startBtn.setEnabled(false);

        if (UserSettings.getInstance().enabledJobList == false) {
            type_btns_layout.setVisibility(View.GONE);
            // With job lists turned off, performClick runs the local tab handler, hiding the
            // external layout behind the now-hidden tab buttons.
            localBtn.performClick();
        } else {
            type_btns_layout.setVisibility(View.VISIBLE);
        }
    }
}
