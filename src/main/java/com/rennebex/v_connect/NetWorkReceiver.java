package com.rennebex.v_connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * On each connectivity change it keeps the phone's network state and sends it to the test set.
 */
public class NetWorkReceiver extends BroadcastReceiver {

    // 0: no network, 1: wifi, 2: mobile (any other connected type also counts as 2)
    public long currentStatus = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // getActiveNetworkInfo gives null when no network is active; a network that is only
        // connecting also counts as 0.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            currentStatus = 0;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            currentStatus = 1;
        } else {
            currentStatus = 2;
        }

        // sendInternetInfo writes to the test set's socket, so it stays off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileTransfer.getInstance().sendInternetInfo();
            }
        }).start();
    }
}
