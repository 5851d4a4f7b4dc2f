/*
 * Shows the detail screen for the job held in the shared JobCreator singleton. From here the user
 * adds results, pictures and a signature through child screens, then saves or ends the job.
 * onCreateView restores the local flag, binds the views and wires the listeners. onResume calls
 * initDatas every time the screen comes back to the front, so the icons and the Save button
 * reflect whatever the child screens put into JobCreator. Save and End write the report through
 * JobCreator on a background thread, call JobCreator.clean, then switch to the main thread to
 * dismiss the spinner and navigate.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.UserSettings;

import java.util.ArrayList;

public class AdvancedDetailFragment extends BaseFragment {
    /**
     * When true, this flag hides the End button and the hint. It is also passed to
     * saveJobReportToJSONFile and to ResultListFragment. It survives recreation through the
     * "local" key in the saved state.
     */
    private boolean local = false;
    private TextView jobIDLabel;
    private ImageView attachResuktsBtn;
    private ImageView addPicBtn;
    private ImageView addSignBtn;
    private ImageView closeBtn;
    private TextView doneBtn, coltHintTextView, endBtn;

    /**
     * AdvancedFragment builds this screen with true. onSaveInstanceState keeps the value so it
     * survives a recreation that goes through the no-argument constructor.
     */
    AdvancedDetailFragment(boolean isLocal) {
        local = isLocal;
    }

    /**
     * The system makes the screen again with this one, e.g. when the phone is turned; the flag
     * comes back from the saved state.
     */
    public AdvancedDetailFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreateView.
        outState.putBoolean("local", local);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a recreated fragment has a saved state; a new one keeps the value from its
        // constructor.
        if (savedInstanceState != null)
            local = savedInstanceState.getBoolean("local");
        View rootView = inflater.inflate(R.layout.activity_advanced_detail, container, false);

        initViews(rootView);
        initListener();

        return rootView;
    }

    /**
     * Scores what the job holds: results count 3, and pictures and a signature count 1 each. Save
     * is enabled only above 2, which means results are required. For example, pictures plus a
     * signature score 2 and leave Save disabled, while results alone score 3 and enable it.
     */
    private void initDatas() {
        int statusNum = 0;
        if(JobCreator.getInstance().resultsArray.size() > 0){
            attachResuktsBtn.setImageResource(R.drawable.attach_done);
            statusNum += 3;
        } else {
            attachResuktsBtn.setImageResource(R.drawable.attach);
        }

        if(JobCreator.getInstance().picsArray.size() > 0){
            addPicBtn.setImageResource(R.drawable.photo_done);
            statusNum += 1;
        } else {
            addPicBtn.setImageResource(R.drawable.photo);
        }

        if(JobCreator.getInstance().signatureBitmap != null){
            addSignBtn.setImageResource(R.drawable.signature_done);
            statusNum += 1;
        } else {
            addSignBtn.setImageResource(R.drawable.signature);
        }
        
        if(statusNum > 2)
            doneBtn.setEnabled(true);
        else
            doneBtn.setEnabled(false);

        // Only the button label depends on the upload setting here.
        if (UserSettings.getInstance().isRserverUpload()) {
            doneBtn.setText("Save & Upload");
        } else {
            doneBtn.setText("Save");
        }

        if (local) {
            coltHintTextView.setVisibility(View.GONE);
            endBtn.setVisibility(View.GONE);
        } else {
            coltHintTextView.setVisibility(View.VISIBLE);
            endBtn.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not once, so returning from a child screen refreshes the
        // icons and the Save state.
        initDatas();
    }

    private void initListener() {
        // Close drops the results, pictures and signature from the shared job before leaving, so
        // they do not carry into the next visit. Other job fields, such as jobID, are left as they
        // are.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JobCreator.getInstance().resultsArray.clear();
                JobCreator.getInstance().picsArray.clear();
                JobCreator.getInstance().signatureBitmap = null;
                pop();
            }
        });

        attachResuktsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Child screens are added on top of this one, so this fragment resumes when they
                // pop and initDatas runs again.
                add(new ResultListFragment(local));
            }
        });

        addPicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(new PictureListFragment());
            }
        });

        addSignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(new SignatureFragment());
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner appears before the worker starts and is dismissed only in the
                // main-thread callback.
                final KProgressHUD progressHUD = KProgressHUD.create(getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Save the job report
                        JobCreator.getInstance().saveJobReportToJSONFile(local);

                        // clean runs after the save so the report still holds the current data;
                        // reversing the order would save an emptied job.
                        JobCreator.clean();

                        // A screen detached by the time the save ends has nothing left to update.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressHUD.dismiss();
                                // Goes back down the stack to the JobListFragment screen rather
                                // than just one step.
                                popTo(JobListFragment.class);
                            }
                        });
                    }
                }).start();
            }
        });

        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Notice");
                builder.setMessage("You are about to end this job. Choose END if you’ve already uploaded test results through the test set. If not, use Attach Results and Save/Save & Upload to complete this job.");
                builder.setPositiveButton("End", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final KProgressHUD progressHUD = KProgressHUD.create(getContext())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // End replaces both lists with new empty ones and drops the
                                // signature before saving. The saved report therefore keeps the
                                // job fields but carries no results, pictures or signature.
                                JobCreator.getInstance().resultsArray = new ArrayList<>();
                                JobCreator.getInstance().picsArray = new ArrayList<>();
                                JobCreator.getInstance().signatureBitmap = null;

                                JobCreator.getInstance().saveJobReportToJSONFile(local);

                                JobCreator.clean();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressHUD.dismiss();
                                        // Unlike Save, this pops only this screen.
                                        pop();
                                    }
                                });
                            }
                        }).start();
                    }
                });

                // A null listener means Cancel only closes the dialog.
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
            }
        });
    }

    /**
     * onCreateView calls this before initListener, and onResume calls initDatas later; both use
     * the fields assigned here.
     */
    private void initViews(View rootView) {
        jobIDLabel = rootView.findViewById(R.id.jobIDLabel);
        attachResuktsBtn = rootView.findViewById(R.id.attachResultsBtn);
        addPicBtn = rootView.findViewById(R.id.addPicBtn);
        addSignBtn = rootView.findViewById(R.id.addSignBtn);
        closeBtn = rootView.findViewById(R.id.closeBtn);
        doneBtn = rootView.findViewById(R.id.doneBtn);

        // The job ID is set once when the view is created and is not refreshed on resume.
        jobIDLabel.setText(JobCreator.getInstance().jobID);

        attachResuktsBtn = rootView.findViewById(R.id.attachResultsBtn);
        coltHintTextView = rootView.findViewById(R.id.coltHintTextView);
        endBtn = rootView.findViewById(R.id.endBtn);
    }
}
