package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The R-Server screen's branches the job tests don't take. */
public class RServerScreenRulesTest extends AppTestBase {

    @Test
    public void withoutATestSetEachButtonAsksForTheConnectionFirst() throws Exception {
        startApp();
        startRServer();
        click(R.id.r_serverLayout);

        for (int button : new int[] { R.id.checkBtn, R.id.registerBtn, R.id.unregisterBtn }) {
            // The latest dialog is compared before and after each click, so a dialog left from an
            // earlier button cannot pass the check.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            click(button);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(before, error);
            assertEquals("Please setup V-Connect connection first.", shadowOf(error).getMessage().toString());
            error.dismiss();
        }
        assertTrue(rServer.received().isEmpty());

        // a registered check reply fills the form from the server's record of the test set and locks it
        click(R.id.closeBtn);
        connectTestSet();
        click(R.id.r_serverLayout);
        waitUntil("not registered", () -> text(R.id.statusLabel).equals("Not registered."));
        ((EditText) view(R.id.techIDField)).setText("T-7");
        ((EditText) view(R.id.techNameField)).setText("Tom Field");
        ((EditText) view(R.id.superviserIDField)).setText("S-9");
        click(R.id.registerBtn);
        waitUntil("registered", () -> rServer.status(testSet.serial) == 2);
        click(R.id.closeBtn);

        click(R.id.r_serverLayout);
        waitUntil("not authorized", () -> text(R.id.statusLabel).equals("Registered but not authorized."));
        waitUntil("form filled", () -> text(R.id.techNameField).equals("Tom Field"));
        assertEquals("T-7", text(R.id.techIDField));
        assertEquals("S-9", text(R.id.superviserIDField));
        assertEquals("127.0.0.1", text(R.id.serverAddressField));
        // Fields filled from a registered reply are disabled.
        assertFalse(view(R.id.techNameField).isEnabled());
        assertEquals("Tom Field", FileTransfer.getInstance().deviceInfo.TechnicianName);
    }
}
