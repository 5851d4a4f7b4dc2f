package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rennebex.ClientBase.Data.DeviceInfo;

import org.junit.Test;

import java.io.File;

import standins.RServerStandIn;
import standins.TestSetStandIn;

public class Job24BackgroundSyncTest extends AppTestBase {

    @Test
    public void rServerCheckRetriesUntilAnsweredAndDeviceInfoIsPolled() throws Exception {
        startApp();
        connectTestSet();
        assertNotNull("eDeviceInfo on connect", testSet.waitFor(TestSetStandIn.eDeviceInfo, 5000));
        // the serial the test set reports for its versions is the connected one: the Bridge screen starts
        // checking with the R-Server, which does not listen yet
        assertTrue(testSet.sendUpdateVersionsInfo());

        // A second eDeviceInfo, long after the connect, shows the polling. No R-Server listens
        // yet, so nothing may be saved.
        assertNotNull("eDeviceInfo polled", testSet.waitFor(TestSetStandIn.eDeviceInfo, 35000));
        File saved = new File(DeviceInfo.savedPath);
        assertFalse(saved.exists());

        startRServer().authorize("VT500A0012345");
        // The test does not trigger this eCheckAll. It arrives only because the earlier check is
        // retried once the R-Server listens.
        assertNotNull("check retried", rServer.waitFor(RServerStandIn.eCheckAll, 15000));
        waitUntil("device info from the R-Server stored", saved::exists);
        assertEquals("VT500A0012345", DeviceInfo.load().szSerialNum);
        assertNoCrashFile();
    }
}
