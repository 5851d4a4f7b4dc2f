/*
 * Keeps one shared settings object, made and filled by load() on the first getInstance() call.
 * load() reads each stored setting from the "UserSettings" preferences file, then parses
 * jobListType from the bundled raw resource. Fields and setters change only memory until save()
 * writes every stored setting back under the same keys. jobListType is never written, so each
 * process start reads it from the resource again.
 */
package com.rennebex.v_connect;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The settings the screens read, kept across starts in the app's SharedPreferences by save().
 * jobListType is not a setting: it is the job list services read from the raw resource that ships
 * with the app.
 */
public class UserSettings {

    /**
     * Shared by every caller, so a value set by one screen is seen by all.
     */
    private static UserSettings _instance;

    public String email = "";
    public boolean uploadResultsOnly = false;
    public boolean enabledJobList = false;
    public boolean productionEnvironment = false;                                                   //false: the test URLs of jobListType
    public int selectedJobListIndex = 0;
    public JSONObject jobListType = new JSONObject();

    private boolean advancedEnable = false;
    private boolean rserverUpload = false;

    /**
     * Needs App.sharedInstance to be set, since load() reaches preferences and resources through
     * it.
     */
    public static UserSettings getInstance() {
        if (_instance == null) {
            _instance = new UserSettings();
            _instance.load();
        }
        return _instance;
    }

    public boolean isAdvancedEnable() {
        return advancedEnable;
    }

    public void setAdvancedEnable(boolean advancedEnable) {
        this.advancedEnable = advancedEnable;
    }

    public boolean isRserverUpload() {
        return rserverUpload;
    }

    public void setRserverUpload(boolean rserverUpload) {
        this.rserverUpload = rserverUpload;
    }

    private void load() {
        SharedPreferences preferences = App.sharedInstance.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        // Each read passes the field's initializer as default, so a first start gives an empty
        // email, false flags and index 0.
        email = preferences.getString("email", email);
        uploadResultsOnly = preferences.getBoolean("uploadResultsOnly", uploadResultsOnly);
        enabledJobList = preferences.getBoolean("enabledJobList", enabledJobList);
        productionEnvironment = preferences.getBoolean("productionEnvironment", productionEnvironment);
        selectedJobListIndex = preferences.getInt("selectedJobListIndex", selectedJobListIndex);
        advancedEnable = preferences.getBoolean("advancedEnable", advancedEnable);
        rserverUpload = preferences.getBoolean("rserverUpload", rserverUpload);

        try {
            InputStream in = App.sharedInstance.getResources().openRawResource(R.raw.joblisttype);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            jobListType = new JSONObject(builder.toString());
        } catch (IOException | JSONException e) {
            // On a read or parse failure jobListType stays the empty object it was initialized
            // with, and the preferences read above are kept.
            e.printStackTrace();
        }
    }

    public void save() {
        // apply() updates the in-memory preferences at once and writes the file in the background;
        // the keys must match load()'s or the value is lost on the next start.
        App.sharedInstance.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                .putString("email", email)
                .putBoolean("uploadResultsOnly", uploadResultsOnly)
                .putBoolean("enabledJobList", enabledJobList)
                .putBoolean("productionEnvironment", productionEnvironment)
                .putInt("selectedJobListIndex", selectedJobListIndex)
                .putBoolean("advancedEnable", advancedEnable)
                .putBoolean("rserverUpload", rserverUpload)
                .apply();
    }
}
