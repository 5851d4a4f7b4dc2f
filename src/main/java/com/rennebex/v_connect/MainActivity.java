/*
 * Hands FileTransfer the application context before starting its services, then asks for location
 * permission. BridgeFragment is added only on a fresh start, because after recreation the fragment
 * manager restores the screens itself. The settings button opens SettingsFragment on top of
 * whatever screen currently fills the container.
 */
package com.rennebex.v_connect;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.rennebex.v_connect.BridgeMode.BridgeFragment;
import com.rennebex.v_connect.Settings.SettingsFragment;

/**
 * The launcher: shows the Bridge screen and starts what the screens rely on.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FileTransfer fileTransfer = FileTransfer.getInstance();
        fileTransfer.mContext = getApplicationContext();
        fileTransfer.startService(21001);
        fileTransfer.startRServerService(21002);
        fileTransfer.startResultUploading();
        // Job uploading follows the saved setting; GeneralFragment starts or stops it later when
        // the switch changes.
        if (UserSettings.getInstance().isRserverUpload()) {
            fileTransfer.startJobUploading();
        }
        fileTransfer.startLocationUpdating();
        fileTransfer.startNetworkStatusUpdating();
        BLETools.getInstance().initManager(this);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new BridgeFragment()).commit();
        }

        // The cast expects the fragment in the container to be a BaseFragment, so that its add can
        // push SettingsFragment onto the back stack.
        findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container)).add(new SettingsFragment());
            }
        });
    }
}
