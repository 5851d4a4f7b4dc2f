/*
 * Starts the app and checks that the Bridge screen comes up first, showing the connection status
 * and the test set list with the upload status hidden, and that connections to loopback ports
 * 21001 and 21002 are accepted.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rennebex.v_connect.BridgeMode.BridgeFragment;

import org.junit.Test;

import java.net.Socket;

public class Job01StartAppTest extends AppTestBase {

    @Test
    public void launcherShowsTheBridgeScreenAndServicesListen() throws Exception {
        startApp();

        assertTrue(top() instanceof BridgeFragment);
        assertEquals(View.VISIBLE, view(R.id.connectionStatusTextView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.testsetListView).getVisibility());
        assertEquals(View.GONE, view(R.id.uploadStatusTextView).getVisibility());
        new Socket("127.0.0.1", 21001).close();
        new Socket("127.0.0.1", 21002).close();
    }
}
