package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import standins.RServerStandIn;
import standins.Wire;

public class Job10RegisterAndUnregisterTest extends AppTestBase {

    @Test
    public void registerWaitsForAuthorizationAndUnregisterClearsTheLabel() throws Exception {
        startApp();
        startRServer();
        connectTestSet();

        click(R.id.r_serverLayout);
        waitUntil("check done", () -> text(R.id.statusLabel).equals("Not registered."));
        ((EditText) view(R.id.techIDField)).setText("T-042");
        ((EditText) view(R.id.techNameField)).setText("Tom Field");

        click(R.id.registerBtn);
        waitUntil("registered", () -> text(R.id.statusLabel).equals("Registration completed. Waiting for authorization."));
        assertEquals(2, rServer.status(testSet.serial));
        byte[] sent = rServer.waitFor(RServerStandIn.eRegisterTarget, 5000);
        assertEquals(testSet.serial, Wire.str(sent, 1, 16));
        assertEquals("T-042", Wire.str(sent, 157, 16));
        assertEquals("Tom Field", Wire.str(sent, 173, 16));
        // Check on the connection that Register left open waits for its own answer
        click(R.id.checkBtn);
        waitUntil("checked", () -> text(R.id.statusLabel).equals("Registered but not authorized."));

        click(R.id.unregisterBtn);
        waitUntil("label cleared", () -> text(R.id.statusLabel).isEmpty());
        waitUntil("unregistered", () -> rServer.status(testSet.serial) == 0);
    }
}
