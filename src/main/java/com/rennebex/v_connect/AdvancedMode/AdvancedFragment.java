/*
 * Collects the job fields, starts a new job in the shared JobCreator, and sends the job info both
 * through FileTransfer and by HTTP POST to the test set. It then opens the next screen. The inputs
 * are reloaded from JobCreator on every resume, and Start is enabled while the job ID or the
 * account number is non-empty. A JobInfo broadcast from outside the app fills the fields and
 * presses Start. Start's network work runs on a worker thread. That thread calls FileTransfer,
 * starts a second thread for the POST, and posts the screen change to the main thread without
 * waiting for the POST.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rennebex.lib.common.SoftKeyBoardListener;
import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.UserSettings;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedFragment extends BaseFragment {

    /**
     * Fills the job ID and account number from the intent extras and blanks the other three
     * fields. It then calls performClick, so the same Start path runs as for a user tap.
     */
    public class JobInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String workOrderNumber = intent.getStringExtra("workOrderNumber");
            String soloLocationId = intent.getStringExtra("soloLocationId");

            jobIDField.setText(workOrderNumber);
            nodeIDField.setText("");
            accountNumberField.setText(soloLocationId);
            addressField.setText("");
            commentsField.setText("");

            startBtn.performClick();
        }
    }

    private Button startBtn, clearBtn;
    private EditText jobIDField, nodeIDField, accountNumberField, addressField, commentsField;
    private ImageView closeBtn;
    private JobInfoReceiver jobInfoReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_advanced, container, false);

        // The flag is set on the activity's window, not on this fragment's view, and nothing here
        // clears it.
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews(rootView);
        initListener();

        // Nothing in this app sends JobInfo: it comes from another app, so the receiver is
        // registered on the context (exported), not with LocalBroadcastManager.
        jobInfoReceiver = new JobInfoReceiver();
        // From Android 13 (TIRAMISU) on, a context-registered receiver needs an explicit export
        // flag; older releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(jobInfoReceiver, new IntentFilter("JobInfo"), Context.RECEIVER_EXPORTED);
        else
            getActivity().registerReceiver(jobInfoReceiver, new IntentFilter("JobInfo"));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        initDatas();
    }

    /**
     * Copies the five JobCreator fields into the inputs and sets Start with the same rule as the
     * text watchers. Clear calls this after JobCreator.clean to show the reset values.
     */
    private void initDatas() {
        jobIDField.setText(JobCreator.getInstance().jobID);
        nodeIDField.setText(JobCreator.getInstance().nodeID);
        accountNumberField.setText(JobCreator.getInstance().accountNumber);
        addressField.setText(JobCreator.getInstance().address);
        commentsField.setText(JobCreator.getInstance().comments);

        if(jobIDField.getText().toString().isEmpty() && accountNumberField.getText().toString().isEmpty())
            startBtn.setEnabled(false);
        else
            startBtn.setEnabled(true);
    }

    private void initListener() {
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final KProgressHUD progressHUD = KProgressHUD.create(getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show();

                // The shared job is reset before the new fields are written, so nothing from an
                // earlier job carries over into this one.
                JobCreator.clean();
                JobCreator.getInstance().jobID = jobIDField.getText().toString();
                JobCreator.getInstance().nodeID = nodeIDField.getText().toString();
                JobCreator.getInstance().accountNumber = accountNumberField.getText().toString();
                JobCreator.getInstance().address = addressField.getText().toString();
                JobCreator.getInstance().comments = commentsField.getText().toString();

                // Clears focus and hides the keyboard using the window token of the job ID field.
                jobIDField.clearFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(jobIDField.getWindowToken(), 0);

                // Built on the main thread from the values just stored. A JSONException here
                // starts neither thread and only dismisses the spinner.
                final JSONObject infoObj = new JSONObject();

                try {
                    infoObj.put("jobID", JobCreator.getInstance().jobID);
                    infoObj.put("nodeID", JobCreator.getInstance().nodeID);
                    infoObj.put("accountNumber", JobCreator.getInstance().accountNumber);
                    infoObj.put("address", JobCreator.getInstance().address);
                    infoObj.put("comments", JobCreator.getInstance().comments);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String jobInfo = infoObj.toString();
                            // The result of sendJobInfos alone decides which screen opens; the
                            // POST below has no effect on it.
                            final boolean sent = FileTransfer.getInstance().sendJobInfos(jobInfo);

                            // The POST runs on its own thread, so a slow or failing request does
                            // not delay the screen change. Its errors are only printed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String testSetIP = FileTransfer.getInstance().getTestSetIP();
                                        // send job info to test set advanced mode
                                        URL testSetUrl = new URL("http://" + testSetIP + "/cgi-bin/advinfo.cgi?partialUpdate=false");
                                        HttpURLConnection httpCon = (HttpURLConnection) testSetUrl.openConnection();
                                        httpCon.setRequestMethod("POST");

                                        JSONObject jsonObj = new JSONObject();

                                        // Each entry is an object with a value and an enable flag,
                                        // and enable is true exactly when the value is empty. For
                                        // example, jobID "" gives enable true, while jobID "J1"
                                        // gives false.
                                        JSONObject advanced_infoObj = new JSONObject();
                                        JSONObject jobIDObj = new JSONObject();
                                        jobIDObj.put("value", JobCreator.getInstance().jobID);
                                        jobIDObj.put("enable", JobCreator.getInstance().jobID.isEmpty());
                                        advanced_infoObj.put("jobID", jobIDObj);

                                        JSONObject nodeIDObj = new JSONObject();
                                        nodeIDObj.put("value", JobCreator.getInstance().nodeID);
                                        nodeIDObj.put("enable", JobCreator.getInstance().nodeID.isEmpty());
                                        advanced_infoObj.put("nodeID", nodeIDObj);

                                        JSONObject accountObj = new JSONObject();
                                        accountObj.put("value", JobCreator.getInstance().accountNumber);
                                        accountObj.put("enable", JobCreator.getInstance().accountNumber.isEmpty());
                                        advanced_infoObj.put("accountNumber", accountObj);

                                        JSONObject addressObj = new JSONObject();
                                        addressObj.put("value", JobCreator.getInstance().address);
                                        addressObj.put("enable", JobCreator.getInstance().address.isEmpty());
                                        advanced_infoObj.put("address", addressObj);

                                        JSONObject commentsObj = new JSONObject();
                                        commentsObj.put("value", JobCreator.getInstance().comments);
                                        commentsObj.put("enable", JobCreator.getInstance().comments.isEmpty());
                                        advanced_infoObj.put("comments", commentsObj);

                                        JSONObject techIDObj = new JSONObject();
                                        techIDObj.put("value", FileTransfer.getInstance().deviceInfo.szTechID);
                                        techIDObj.put("enable", FileTransfer.getInstance().deviceInfo.szTechID.isEmpty());
                                        advanced_infoObj.put("techID", techIDObj);

                                        JSONObject techNameObj = new JSONObject();
                                        techNameObj.put("value", FileTransfer.getInstance().deviceInfo.TechnicianName);
                                        techNameObj.put("enable", FileTransfer.getInstance().deviceInfo.TechnicianName.isEmpty());
                                        advanced_infoObj.put("techName", techNameObj);

                                        // With a known location, each coordinate is sent as text;
                                        // String.valueOf of a double is never empty, so enable is
                                        // false. Without a location, each GPS entry carries only
                                        // enable true and no value.
                                        if (FileTransfer.getInstance().currentLocation != null) {
                                            JSONObject latitudeObj = new JSONObject();
                                            latitudeObj.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getLatitude()));
                                            latitudeObj.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getLatitude()).isEmpty());
                                            advanced_infoObj.put("gpsLatitude", latitudeObj);

                                            JSONObject longitudeObj = new JSONObject();
                                            longitudeObj.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getLongitude()));
                                            longitudeObj.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getLongitude()).isEmpty());
                                            advanced_infoObj.put("gpsLongitude", longitudeObj);

                                            JSONObject altitudeObj = new JSONObject();
                                            altitudeObj.put("value", String.valueOf(FileTransfer.getInstance().currentLocation.getAltitude()));
                                            altitudeObj.put("enable", String.valueOf(FileTransfer.getInstance().currentLocation.getAltitude()).isEmpty());
                                            advanced_infoObj.put("gpsAltitude", altitudeObj);
                                        } else {
                                            JSONObject latitudeObj = new JSONObject();
                                            latitudeObj.put("enable", true);
                                            advanced_infoObj.put("gpsLatitude", latitudeObj);

                                            JSONObject longitudeObj = new JSONObject();
                                            longitudeObj.put("enable", true);
                                            advanced_infoObj.put("gpsLongitude", longitudeObj);

                                            JSONObject altitudeObj = new JSONObject();
                                            altitudeObj.put("enable", true);
                                            advanced_infoObj.put("gpsAltitude", altitudeObj);
                                        }

                                        jsonObj.put("advancedInfo", advanced_infoObj);

                                        String jsonStr = jsonObj.toString();
                                        // getBytes uses the platform default charset.
                                        // Content-Length counts the encoded bytes, not the
                                        // characters.
                                        byte[] body = jsonStr.getBytes();

                                        httpCon.setRequestProperty("Content-Length", String.valueOf(body.length));
                                        httpCon.setRequestProperty("Content-Type", "application/json");

                                        httpCon.setDoOutput(true);

                                        httpCon.getOutputStream().write(body);
                                        // Reading the response code makes the request complete;
                                        // the code itself is not used.
                                        httpCon.getResponseCode();
                                        httpCon.disconnect();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            // A screen detached by now has nothing left to open or show.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On a successful send, uploadResultsOnly chooses between
                                    // going straight to the result list and opening the detail
                                    // screen; both are created with local set to true. On failure,
                                    // a dialog asks the user to reconnect.
                                    if (sent) {
                                        if (UserSettings.getInstance().uploadResultsOnly)
                                            add(new ResultListFragment(true));
                                        else
                                            add(new AdvancedDetailFragment(true));
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Warning");
                                        builder.setMessage("Please reconnect test set to V-Connect and use V-Connect app to manually restart new job.");
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                        builder.create().show();
                                    }

                                    // The spinner is dismissed on both the success and the failure
                                    // path.
                                    progressHUD.dismiss();
                                }
                            });
                        }
                    }).start();

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressHUD.dismiss();
                }
            }
        });


        // This watcher and the one on the account number repeat the rule from initDatas, so Start
        // follows typing in either field.
        jobIDField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(jobIDField.getText().toString().isEmpty() && accountNumberField.getText().toString().isEmpty())
                    startBtn.setEnabled(false);
                else
                    startBtn.setEnabled(true);
            }
        });
        accountNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(jobIDField.getText().toString().isEmpty() && accountNumberField.getText().toString().isEmpty())
                    startBtn.setEnabled(false);
                else
                    startBtn.setEnabled(true);
            }
        });

        // When the soft keyboard hides, focus is taken off all five inputs.
        SoftKeyBoardListener.setListener(getActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {

            }

            @Override
            public void keyBoardHide(int height) {
                jobIDField.clearFocus();
                nodeIDField.clearFocus();
                accountNumberField.clearFocus();
                addressField.clearFocus();
                commentsField.clearFocus();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the shared job, then reloads the inputs from it; this empties them and
                // disables Start.
                JobCreator.clean();
                initDatas();
            }
        });
    }

    private void initViews(View rootView) {
        startBtn = rootView.findViewById(R.id.startBtn);
        clearBtn = rootView.findViewById(R.id.clearBtn);
        jobIDField = rootView.findViewById(R.id.jobIDField);
        nodeIDField = rootView.findViewById(R.id.nodeIDField);
        accountNumberField = rootView.findViewById(R.id.accountNumberField);
        addressField = rootView.findViewById(R.id.addressField);
        commentsField = rootView.findViewById(R.id.commentsField);
        closeBtn = rootView.findViewById(R.id.closeBtn);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, which makes a new receiver each time the
        // view is created.
        getActivity().unregisterReceiver(jobInfoReceiver);
        super.onDestroyView();
    }
}
