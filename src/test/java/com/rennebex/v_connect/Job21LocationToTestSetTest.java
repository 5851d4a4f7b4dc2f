/*
 * Tests that a new device position reaches the test set twice: as a binary GPS message and as the
 * advancedInfo JSON posted to advinfo.cgi. The app's location request is found through
 * Robolectric's shadow location manager, and a location is simulated on that same provider.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import standins.TestSetStandIn;

public class Job21LocationToTestSetTest extends AppTestBase {

    @Test
    public void newPositionReachesTheTestSetByTcpAndAdvinfo() throws Exception {
        startApp();
        connectTestSet();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(lm);
        String[] provider = new String[1];
        // The app may pick any provider, so each is checked, and the one that holds a request is
        // used.
        waitUntil("location updates requested", () -> {
            for (String p : lm.getAllProviders()) {
                if (!shadow.getLocationRequests(p).isEmpty()) {
                    provider[0] = p;
                }
            }
            return provider[0] != null;
        });

        // The location must name the requested provider for the shadow to deliver it to the app's
        // listener.
        Location location = new Location(provider[0]);
        location.setLatitude(45.5);
        location.setLongitude(-73.25);
        location.setAltitude(12);
        location.setTime(System.currentTimeMillis());
        shadow.simulateLocation(location);
        idle();

        // The eGPSInfo body is read as little-endian doubles: latitude at byte 0, longitude at 8
        // and altitude at 16.
        ByteBuffer gps = ByteBuffer.wrap(testSet.waitFor(TestSetStandIn.eGPSInfo, 10000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(45.5, gps.getDouble(0), 0);
        assertEquals(-73.25, gps.getDouble(8), 0);
        assertEquals(12, gps.getDouble(16), 0);
        waitUntil("advinfo.cgi POST", () -> !testSet.advInfoBodies().isEmpty());
        JSONObject info = new JSONObject(testSet.advInfoBodies().get(0)).getJSONObject("advancedInfo");
        // In the JSON the coordinates travel as strings, e.g. 45.5 becomes "45.5".
        assertEquals("45.5", info.getJSONObject("gpsLatitude").getString("value"));
        assertEquals("-73.25", info.getJSONObject("gpsLongitude").getString("value"));
    }
}
