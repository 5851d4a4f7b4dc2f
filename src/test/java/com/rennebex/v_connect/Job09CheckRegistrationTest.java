/*
 * Checks the Check button of the R-Server screen. With no server, an error dialog appears. Then
 * the label reads each registration state as the server moves the serial from unknown to
 * registered to authorized. Registration by the test set is imitated with a separate Wire
 * connection that sends a register message. Finally, a server that holds back its check answer
 * shows that turning the phone mid-check starts a fresh check on the new screen, that both
 * connections close once answered, and that no crash file is written.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.rennebex.v_connect.RServer.RServerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standins.RServerStandIn;
import standins.Wire;

public class Job09CheckRegistrationTest extends AppTestBase {

    /**
     * Clicks Check and waits until the status label shows exactly the given text, which also
     * serves as the wait's description.
     */
    private void checkShows(String label) throws Exception {
        click(R.id.checkBtn);
        waitUntil(label, () -> text(R.id.statusLabel).equals(label));
    }

    @Test
    public void checkShowsTheRegistrationStateOrAnErrorWithoutAServer() throws Exception {
        startApp();
        connectTestSet();

        click(R.id.r_serverLayout);
        assertEquals(RServerFragment.class, top().getClass());
        // Opening the screen starts a check without any click, and it fails here because no
        // R-Server has been started yet.
        waitUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect R-Server failed.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        startRServer();
        checkShows("Not registered.");

        // the test set registers itself with the R-Server; the administrator has not authorized it yet
        byte[] info = new byte[241];
        info[0] = (byte) testSet.deviceType;
        Wire.putStr(info, 1, 16, testSet.serial);
        // The message handler ignores every reply; this connection exists only to send the
        // register message.
        Wire.Conn other = Wire.Conn.connect("127.0.0.1", rServer.port, null, (c, m) -> { });
        assertTrue(other.awaitConnect(5000) && other.send(RServerStandIn.eRegisterTarget, info, 5000));
        other.close();
        // The server reports 2 once the serial is registered but not yet authorized, which matches
        // the label checked next.
        waitUntil("registered", () -> rServer.status(testSet.serial) == 2);
        checkShows("Registered but not authorized.");

        rServer.authorize(testSet.serial);
        checkShows("Registration approved. Currently registered with Test Lab R-Server Stand-In");

        // a slow R-Server: the phone is turned while a check waits for its answer
        rServer.stop();
        CountDownLatch answer = new CountDownLatch(1);
        List<Wire.Conn> conns = new CopyOnWriteArrayList<>();
        try (ServerSocket slow = new ServerSocket(33001, 10, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted connection answers a check only after the latch is
                        // released, with a 1090-byte body of zeros that must read as not
                        // registered; the 40-second wait bounds how long a handler can hang.
                        Wire.Conn conn = new Wire.Conn(slow.accept(), (c, m) -> {
                            if (m.type == RServerStandIn.eCheckAll && answer.await(40, TimeUnit.SECONDS))
                                c.send(RServerStandIn.eCheckAll, new byte[1090], 5000);
                        });
                        conns.add(conn);
                        // The listener greets each connection itself, then loops until accept
                        // throws when try-with-resources closes the socket.
                        conn.sendConnect();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            click(R.id.checkBtn);
            waitUntil("check waiting", () -> conns.size() == 1);
            turnPhone();
            // A second connection shows that the recreated screen started its own check while the
            // first one was still waiting.
            waitUntil("the new screen checks", () -> conns.size() == 2);
            answer.countDown();
            waitUntil("Not registered.", () -> text(R.id.statusLabel).equals("Not registered."));
            waitUntil("both checks ended", () -> conns.stream().noneMatch(Wire.Conn::isOpen));
        }
        // Gives any late callback from the first screen time to run before checking that no crash
        // was recorded.
        Thread.sleep(500);
        assertNoCrashFile();
    }
}
