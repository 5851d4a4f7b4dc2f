/*
 * Checks registration from the R-Server screen. Register sends the serial with the technician
 * fields the user typed, and the server marks the serial registered. Check on the still-open
 * connection then reports the pending state. Unregister clears both the label and the server's
 * status. A hand-built server then approves the check and answers Register only after a delay.
 * This shows that Register waits for its own reply instead of taking the earlier check answer.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standins.RServerStandIn;
import standins.Wire;

public class Job10RegisterAndUnregisterTest extends AppTestBase {

    @Test
    public void registerWaitsForAuthorizationAndUnregisterClearsTheLabel() throws Exception {
        startApp();
        startRServer();
        connectTestSet();

        click(R.id.r_serverLayout);
        // The fields are filled only after the automatic check on opening has set the label.
        waitUntil("check done", () -> text(R.id.statusLabel).equals("Not registered."));
        ((EditText) view(R.id.techIDField)).setText("T-042");
        ((EditText) view(R.id.techNameField)).setText("Tom Field");

        click(R.id.registerBtn);
        waitUntil("registered", () -> text(R.id.statusLabel).equals("Registration completed. Waiting for authorization."));
        assertEquals(2, rServer.status(testSet.serial));
        // In the register body, the serial sits in a 16-byte field from byte 1, and the technician
        // ID and name sit in 16-byte fields from bytes 157 and 173.
        byte[] sent = rServer.waitFor(RServerStandIn.eRegisterTarget, 5000);
        assertEquals(testSet.serial, Wire.str(sent, 1, 16));
        assertEquals("T-042", Wire.str(sent, 157, 16));
        assertEquals("Tom Field", Wire.str(sent, 173, 16));
        // Check on the connection that Register left open waits for its own answer
        click(R.id.checkBtn);
        waitUntil("checked", () -> text(R.id.statusLabel).equals("Registered but not authorized."));

        click(R.id.unregisterBtn);
        waitUntil("label cleared", () -> text(R.id.statusLabel).isEmpty());
        // The server's status drops to 0 after Unregister; this is polled separately because the
        // label may empty first.
        waitUntil("unregistered", () -> rServer.status(testSet.serial) == 0);

        // an R-Server that approves the check, which leaves the connection open, and answers Register late:
        // Register on that connection waits for its own answer
        rServer.stop();
        CountDownLatch answer = new CountDownLatch(1);
        try (ServerSocket late = new ServerSocket(33001, 10, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    new Wire.Conn(late.accept(), (c, m) -> {
                        if (m.type == RServerStandIn.eCheckAll) {
                            byte[] approved = new byte[1090];
                            approved[0] = 1;
                            // The approving reply is 1090 bytes with byte 0 set to 1, and it
                            // copies up to 241 bytes of the check request into the body from byte
                            // 128.
                            System.arraycopy(m.body, 0, approved, 128, Math.min(241, m.body.length));
                            c.send(m.type, approved, 5000);
                        } else if (m.type == RServerStandIn.eRegisterTarget && answer.await(40, TimeUnit.SECONDS)) {
                            c.send(RServerStandIn.eRegistResult, new byte[1], 5000);
                        }
                    }).sendConnect();
                } catch (IOException e) {
                    // closed
                }
            }).start();
            click(R.id.checkBtn);
            waitUntil("approved", () -> text(R.id.statusLabel).startsWith("Registration approved."));
            click(R.id.registerBtn);
            // Register stays unanswered for 1.5 seconds before the reply is released, so taking
            // any other message as its answer would already have changed the label.
            Thread.sleep(1500);
            answer.countDown();
            waitUntil("registered again", () -> text(R.id.statusLabel).equals("Registration completed. Waiting for authorization."));
        }
    }
}
