/*
 * Binds the settings switches and the job-list-type spinner to the shared UserSettings object.
 * onCreateView finds the views, fills them from the saved values, and only then attaches listeners
 * that write each change back and call save. Two switches do more than save: advanced mode sends a
 * local ModeChanged broadcast, and R-Server upload starts or stops FileTransfer's job uploading.
 * The spinner lists the name of each entry in the jobListTypes array of UserSettings.jobListType,
 * and the chosen position is stored as selectedJobListIndex.
 */
package com.rennebex.v_connect.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.UserSettings;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Switches for advanced mode, R-Server upload, upload results only, job list and production URLs,
 * and the job list service; each change is saved at once.
 */
public class GeneralFragment extends BaseFragment {

    private ImageView closeBtn;
    private Switch advancedSwitch, rServerUploadSwitch, uploadResultsOnlySwitch, jobListSwitch, productionSwitch;
    private Spinner jobListTypeSpinner;

    public GeneralFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_general, container, false);
        // Data is shown before the listeners are attached, so showing the saved values does not
        // act as a change.
        initViews(view);
        initDatas();
        initListener();
        return view;
    }

    private void initDatas() {
        advancedSwitch.setChecked(UserSettings.getInstance().isAdvancedEnable());
        rServerUploadSwitch.setChecked(UserSettings.getInstance().isRserverUpload());
        uploadResultsOnlySwitch.setChecked(UserSettings.getInstance().uploadResultsOnly);
        jobListSwitch.setChecked(UserSettings.getInstance().enabledJobList);
        productionSwitch.setChecked(UserSettings.getInstance().productionEnvironment);

        ArrayList<String> names = new ArrayList<String>();
        // A malformed entry ends the loop and keeps the names read so far; the spinner still gets
        // an adapter, which may be empty.
        try {
            JSONArray jobListTypes = UserSettings.getInstance().jobListType.getJSONArray("jobListTypes");
            for (int i = 0; i < jobListTypes.length(); i++) {
                names.add(jobListTypes.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getContext is available here because this runs during onCreateView, while the fragment
        // is attached.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        jobListTypeSpinner.setAdapter(adapter);
        // A saved index at or beyond the end of the list is not applied, so the spinner stays on
        // its first entry.
        if (UserSettings.getInstance().selectedJobListIndex < names.size()) {
            jobListTypeSpinner.setSelection(UserSettings.getInstance().selectedJobListIndex);
        }
    }

    private void initListener() {
        advancedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is saved before the broadcast, so a receiver that reads UserSettings
                // sees the new value.
                UserSettings.getInstance().setAdvancedEnable(isChecked);
                UserSettings.getInstance().save();
                // BridgeFragment shows or hides its Job item on this.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ModeChanged"));
            }
        });

        rServerUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserSettings.getInstance().setRserverUpload(isChecked);
                UserSettings.getInstance().save();
                // The upload is started or stopped at once, the same way MainActivity decides at
                // launch from this setting.
                if (isChecked) {
                    FileTransfer.getInstance().startJobUploading();
                } else {
                    FileTransfer.getInstance().stopJobUploading();
                }
            }
        });

        uploadResultsOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These settings are plain fields on UserSettings, unlike the setter-based ones
                // above; any later reader of the shared object sees the new value before save
                // writes it.
                UserSettings.getInstance().uploadResultsOnly = isChecked;
                UserSettings.getInstance().save();
            }
        });

        jobListSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserSettings.getInstance().enabledJobList = isChecked;
                UserSettings.getInstance().save();
            }
        });

        productionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserSettings.getInstance().productionEnvironment = isChecked;
                UserSettings.getInstance().save();
            }
        });

        // The spinner reports its selection during layout, after this listener is attached, so
        // opening the screen saves the shown position once; a saved index past the list end is
        // then stored as 0.
        jobListTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                UserSettings.getInstance().selectedJobListIndex = position;
                UserSettings.getInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettings.getInstance().save();
                // pop returns to the screen below through the back stack entry that
                // BaseFragment.add recorded.
                pop();
            }
        });
    }

    /**
     * Must run before initDatas and initListener, which both use these fields.
     */
    private void initViews(View v) {
        closeBtn = v.findViewById(R.id.closeBtn);
        advancedSwitch = v.findViewById(R.id.advancedSwitch);
        rServerUploadSwitch = v.findViewById(R.id.rServerUploadSwitch);
        uploadResultsOnlySwitch = v.findViewById(R.id.uploadResultsOnlySwitch);
        jobListSwitch = v.findViewById(R.id.jobListSwitch);
        jobListTypeSpinner = v.findViewById(R.id.jobListTypeSpinner);
        productionSwitch = v.findViewById(R.id.productionSwitch);
    }
}
