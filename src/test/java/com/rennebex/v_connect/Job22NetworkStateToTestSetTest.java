/*
 * Tests that a connectivity broadcast makes the app report network status to the test set. An
 * active Wi-Fi network must give status 1, and no active network must give 0.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standins.TestSetStandIn;
import standins.Wire;

public class Job22NetworkStateToTestSetTest extends AppTestBase {

    @Test
    public void connectivityChangeSendsTheStatusToTheTestSet() throws Exception {
        startApp();
        connectTestSet();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", 1, statusSentAfterBroadcast());

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("no network", 0, statusSentAfterBroadcast());
    }

    /**
     * Sends CONNECTIVITY_ACTION, idles so the app's receiver runs, then waits up to 5 s for an
     * eInternetInfo message and reads the int at offset 0.
     */
    private int statusSentAfterBroadcast() {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        return Wire.getInt(testSet.waitFor(TestSetStandIn.eInternetInfo, 5000), 0);
    }
}
