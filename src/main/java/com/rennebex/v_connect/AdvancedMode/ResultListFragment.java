/*
 * Lists the result files held on a test set, lets the user tick some, and passes the ticked ones
 * to the shared JobCreator. getData runs on a worker thread. It fetches the JSON list from
 * resultinfo.cgi, sorts it newest first and pre-ticks entries JobCreator already holds, then
 * refills resultsArray on the UI thread. The adapter holds that same JSONArray object, so each
 * change shows after a notify call. Every button reads the "checked" flag stored on each row
 * object. View downloads and opens the first ticked result, Close and Next copy the ticked rows
 * into JobCreator, and End saves a report with no results.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.UserSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ResultTableViewAdapter recyclerViewAdapter;
    /**
     * The one array the adapter also holds; getData empties and refills it in place instead of
     * replacing it, so the adapter keeps reading the current rows.
     */
    private JSONArray resultsArray = new JSONArray();
    private ImageView closeBtn;
    private TextView viewBtn;
    private TextView nextBtn;
    private TextView clearAllBtn;
    private TextView jobIDLabel;
    RefreshLayout refreshLayout;
    private TextView endBtn;

    //is from local or network
    private boolean local = false;

    /**
     * The flag is kept in local and passed to JobCreator's download and save calls, so every later
     * step uses the same source.
     */
    ResultListFragment(boolean isFromLocal) {
        this.local = isFromLocal;
    }

    /**
     * The system makes the screen again with this one, e.g. when the phone is turned; the flag
     * comes back from the saved state.
     */
    public ResultListFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "local" so onCreateView can restore it after the system rebuilds the
        // fragment through the no-argument constructor.
        outState.putBoolean("local", local);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before initDatas runs, because endBtn's visibility there depends on it.
        if (savedInstanceState != null)
            local = savedInstanceState.getBoolean("local");
        View view = inflater.inflate(R.layout.activity_result_list, container,false);

        // initDatas must run first: it finds the views and creates recyclerViewAdapter, which
        // initListener then attaches listeners to.
        initDatas(view);

        initListener();

        return view;
    }

    private void initListener() {
        viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner stays up until the worker thread below finishes its loop and posts
                // the dismiss.
                KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Only the first ticked row is handled: the break after it ends the loop
                        // whether or not a file name came back.
                        for (int i=0; i<resultsArray.length(); i++)
                        {
                            try {
                                JSONObject data = resultsArray.getJSONObject(i);
                                Boolean checked = data.getBoolean("checked");
                                if (checked)
                                {
                                    String filename = JobCreator.getInstance().downloadResult(data, local);
                                    Activity activity = getActivity();

                                    if (filename != null && activity != null)
                                    {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, ResultviewActivity.class);
                                        intent.putExtra("url", filename);
                                        activity.startActivity(intent);
                                    }

                                    break;
                                }
                            } catch (JSONException e) {
                                // A row without a boolean "checked" value is skipped and the loop
                                // goes on to the next one.
                                e.printStackTrace();
                            }
                        }


                        // A screen detached while downloading has nothing left to update.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hud.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //add selected result

                JobCreator.getInstance().resultsArray.clear();
                // Rebuilds JobCreator's list from scratch, so rows unticked here are dropped; e.g.
                // three rows with only the second ticked leave a list holding just that row.
                for (int i=0; i<resultsArray.length(); i++)
                {
                    try {
                        JSONObject data = resultsArray.getJSONObject(i);
                        Boolean checked = data.getBoolean("checked");
                        if (checked)
                        {
                            JobCreator.getInstance().resultsArray.add(data);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // Goes back without saving; the selection stays in JobCreator, where getData
                // pre-ticks it on the next load.
                pop();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for selected result

                JobCreator.getInstance().resultsArray.clear();
                // Same rebuild as Close, so JobCreator holds exactly the rows ticked now.
                for (int i=0; i<resultsArray.length(); i++)
                {
                    try {
                        JSONObject data = resultsArray.getJSONObject(i);
                        Boolean checked = data.getBoolean("checked");
                        if (checked)
                        {
                            JobCreator.getInstance().resultsArray.add(data);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only when advanced mode and results-only upload are both on does Next save the
                // report at once; otherwise it goes back with the selection kept.
                if (UserSettings.getInstance().isAdvancedEnable() && UserSettings.getInstance().uploadResultsOnly)
                {
                    KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The report is saved from JobCreator's current state before clean()
                            // is called on it, so this order must stay.
                            JobCreator.getInstance().saveJobReportToJSONFile(local);

                            JobCreator.clean();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hud.dismiss();
                                    // Goes back to the JobListFragment in the stack, not just one
                                    // screen.
                                    popTo(JobListFragment.class);
                                }
                            });
                        }
                    }).start();
                }
                else
                    pop();

            }
        });

        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unticks every row in place; the array is the adapter's own, so one full refresh
                // redraws every checkbox.
                for (int i=0; i<resultsArray.length(); i++)
                {
                    try {
                        JSONObject data = resultsArray.getJSONObject(i);
                        data.put("checked", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                recyclerViewAdapter.notifyDataSetChanged();

                // Next needs at least one ticked row, and none remain.
                nextBtn.setEnabled(false);
            }
        });

        recyclerViewAdapter.setOnItemClickListener(new ResultTableViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {

                try {
                    // position is the holder's adapter position at the moment of the tap.
                    JSONObject data = resultsArray.getJSONObject(position);
                    Boolean checked = data.getBoolean("checked");
                    // Flips the stored flag; the checkbox shows the new value only after
                    // notifyItemChanged rebinds that row.
                    data.put("checked", !checked);

                    recyclerViewAdapter.notifyItemChanged(position);

                    //check items selected or not

                    int countOfChecked = 0;
                    // The scan stops at the first ticked row, so countOfChecked ends as either 0
                    // or 1.
                    for (int i=0; i<resultsArray.length(); i++)
                    {
                        JSONObject obj = resultsArray.getJSONObject(i);
                        if ( obj.getBoolean("checked"))
                        {
                            countOfChecked = 1;
                            break;
                        }
                    }


                    // e.g. ticking a first row gives 1 and enables View and Next; unticking the
                    // last ticked row gives 0 and disables both.
                    if (countOfChecked > 0)
                    {
                        if (countOfChecked == 1)
                        {
                            viewBtn.setEnabled(true);
                        }
                        else
                            viewBtn.setEnabled(false);

                        nextBtn.setEnabled(true);
                    }
                    else
                    {
                        viewBtn.setEnabled(false);
                        nextBtn.setEnabled(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        // Pull-to-refresh repeats the first load's fetch on a new thread, keeping ticks through
        // the JobCreator match in getData.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                //Refresh Data

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        getData();


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Runs after getData has posted its own list update; the indicator
                                // closes after a 1000 ms delay.
                                refreshlayout.finishRefresh(1000);
                            }
                        });
                    }
                }).start();

            }
        });

        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks first; Cancel has a null listener, so it only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Notice");
                builder.setMessage("You are about to end this job. Choose END if you’ve already uploaded test results through the test set. If not, use Attach Results and Save/Save & Upload to complete this job.");
                builder.setPositiveButton("End", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //end job here

                        KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Results, photos and signature are cleared first, so the report
                                // saved for an ended job carries none of them.
                                JobCreator.getInstance().resultsArray = new ArrayList<>();
                                JobCreator.getInstance().picsArray = new ArrayList<>();
                                JobCreator.getInstance().signatureBitmap = null;


                                // Saved with the same local flag, then clean() runs only after the
                                // save returns.
                                JobCreator.getInstance().saveJobReportToJSONFile(local);

                                JobCreator.clean();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hud.dismiss();
                                        // Goes back one screen once the spinner is gone.
                                        pop();
                                    }
                                });

                            }
                        }).start();


                    }


                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

    }

    private void initDatas(View view) {

        recyclerView = view.findViewById(R.id.resultTable);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Given resultsArray itself, so getData's in-place refill reaches the list after
        // notifyDataSetChanged.
        recyclerViewAdapter = new ResultTableViewAdapter(resultsArray);
        recyclerView.setAdapter(recyclerViewAdapter);
        closeBtn = view.findViewById(R.id.closeBtn);
        viewBtn = view.findViewById(R.id.viewBtn);
        nextBtn = view.findViewById(R.id.nextBtn);
        clearAllBtn = view.findViewById(R.id.clearAllBtn);
        jobIDLabel = view.findViewById(R.id.jobIDLabel);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        endBtn = view.findViewById(R.id.endBtn);

        // Shown on the UI thread before the fetch starts; the worker thread dismisses it after
        // getData returns.
        final KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // getData posts its list update to the UI thread, so the rows can appear just
                // after the spinner has gone.
                getData();

                hud.dismiss();
            }
        }).start();



        // The job ID is read once, when the view is built.
        jobIDLabel.setText(JobCreator.getInstance().jobID);

        // The label follows the same results-only setting that decides whether Next saves at once.
        if ( UserSettings.getInstance().isRserverUpload() && UserSettings.getInstance().uploadResultsOnly)
        {
            nextBtn.setText("Save & Upload");
        }
        else
        {
            nextBtn.setText("Save");
        }

        // End appears only for results fetched from the network with results-only upload on; lists
        // built from local data hide it.
        if ( !local && UserSettings.getInstance().uploadResultsOnly)
        {
            endBtn.setVisibility(View.VISIBLE);
        }
        else
            endBtn.setVisibility(View.GONE);


    }

    /**
     * Blocking fetch, called only from worker threads. On a request failure the buffer holds
     * whatever was read, parsing it as an object fails into the catch, and the list is refilled
     * with only the rows built before the failure.
     */
    private void getData() {

        StringBuffer buffer = new StringBuffer();
        try {

            String testSetIP = FileTransfer.getInstance().getTestSetIP();

            // The test set's address comes from FileTransfer; the same GET endpoint serves both
            // the first load and refresh.
            URL url = new URL("http://" + testSetIP +"/cgi-bin/resultinfo.cgi");

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Both timeouts are 300000 ms, that is five minutes.
            con.setReadTimeout(300000);
            con.setConnectTimeout(300000);

            InputStream inputStream = con.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTf-8"));
            String line = null;
            while((line = bufferedReader.readLine()) != null)
            {
                // Lines are joined with no separator; JSON does not need the line breaks.
                buffer.append(line);
            }
            con.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String response = buffer.toString();

        // The rows are collected here and moved into resultsArray on the UI thread, where the
        // adapter reads it.
        JSONArray rows = new JSONArray();

        //parse response
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The response must be an object with a "resultModelFileList" array; otherwise the
            // catch leaves rows empty.
            JSONArray array = jsonObject.getJSONArray("resultModelFileList");

            //sort by date-time
            ArrayList<JSONObject> list = new ArrayList<>();
            for (int j=0; j<array.length(); j++)
            {
                list.add(array.getJSONObject(j));
            }
            // Sorts in descending order of the dateTime string, so with a fixed, zero-padded
            // format the newest entry comes first.
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject jsonObject, JSONObject t1) {
                    try {
                        String dateTime1 = jsonObject.getString("dateTime");
                        String dateTime2 = t1.getString("dateTime");

                        return (dateTime2.compareTo(dateTime1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return -1;
                }
            });


            // A row starts ticked when JobCreator already holds a result with the same displayName
            // and fileType, so earlier choices survive a reload.
            for (int j=0; j<list.size(); j++)
            {
                JSONObject obj = list.get(j);
                Boolean checked = false;
                for (JSONObject existObj : JobCreator.getInstance().resultsArray)
                {
                    if (existObj.getString("displayName").equals(obj.getString("displayName")) && existObj.getInt("fileType") == obj.getInt("fileType"))
                    {
                        checked = true;
                        break;
                    }

                }
                obj.put("checked", checked);
                rows.put(obj);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A screen left while the request ran has no list to update.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes index 0 totalCount times to empty the array in place; the length is read
                // once because it shrinks during the loop.
                int totalCount = resultsArray.length();
                for (int i=0; i<totalCount; i++)
                    resultsArray.remove(0);
                for (int i=0; i<rows.length(); i++)
                    resultsArray.put(rows.opt(i));
                // A full refresh, because the row count may have changed.
                recyclerViewAdapter.notifyDataSetChanged();
            }
        });

    }
}
