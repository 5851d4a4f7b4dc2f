/*
 * Settings menu screen that shows the app's version and build and leads to the general and
 * user-profile sub-screens. onCreateView binds the views first, then wires the click handlers,
 * then fills the version label. The two menu entries push a new sub-fragment through the inherited
 * add, and the close button saves the shared UserSettings before popping this screen.
 */
package com.rennebex.v_connect.Settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.UserSettings;

public class SettingsFragment extends BaseFragment {

    private ImageView closeBtn;
    private TextView versionTextView;
    private TextView generalTextView, userProfileTextView;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Must run before initListener and initDatas, because both dereference the view fields
        // assigned here and would throw NullPointerException if they were still null.
        initViews(view);
        initListener();
        initDatas();
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initDatas() {
        /** Get Version & build details */
        PackageManager manager = getContext().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P), so older devices fall back to the
            // int versionCode; with versionName "1.2" and code 15 the label reads "Ver 1.2 Build
            // 15".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionTextView.setText(String.format("Ver %s Build %d", info.versionName, info.getLongVersionCode()));
            } else
                versionTextView.setText(String.format("Ver %s Build %d", info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label keeps whatever text the layout gave it and
            // only a stack trace is printed.
            e.printStackTrace();
        }
    }

    private void initListener() {
        generalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(new GeneralFragment());
            }
        });

        userProfileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(new UserProfileFragment());
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving before pop persists any settings changed on this screen or its
                // sub-screens when the user leaves.
                UserSettings.getInstance().save();
                pop();
            }
        });


    }

    private void initViews(View v) {
        closeBtn = v.findViewById(R.id.closeBtn);
        versionTextView = v.findViewById(R.id.versionTextView);
        generalTextView = v.findViewById(R.id.generalTextView);
        userProfileTextView = v.findViewById(R.id.userProfileTextView);
    }
}
