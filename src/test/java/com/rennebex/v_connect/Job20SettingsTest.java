package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.rennebex.v_connect.BridgeMode.BridgeFragment;
import com.rennebex.v_connect.Settings.SettingsFragment;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;

import standins.RServerStandIn;
import standins.Wire;

public class Job20SettingsTest extends AppTestBase {

    /** UserSettings as the next start of the app reads it back. */
    private UserSettings reread() throws Exception {
        // Clearing the static instance by reflection makes getInstance load the stored values
        // again, so each call is a fresh read.
        Field instance = UserSettings.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return UserSettings.getInstance();
    }

    private void type(int field, int editButton, String text) {
        click(editButton);
        EditText editText = view(field);
        editText.setText(text);
        // The field is committed only by the keyboard's Done action, not by setText alone.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void versionShownSwitchesSavedAndActedOnTechNameRegisteredEmailSaved() throws Exception {
        startApp();
        startRServer();
        connectTestSet();
        rServer.authorize(testSet.serial);
        JobCreator.clean();
        JobCreator.getInstance().jobID = "J-2001";
        HashMap<String, String> job = JobCreator.getInstance().saveJobReportToJSONFile(true); // waits for R-Server upload
        // The bridge screen is kept so its job layout can be checked while settings is on top.
        BridgeFragment bridge = (BridgeFragment) top();

        activity.findViewById(R.id.settingsBtn).performClick();
        assertTrue(top() instanceof SettingsFragment);
        assertEquals("Ver 2.1.0 Build 64", text(R.id.versionTextView));

        click(R.id.generalTextView);
        assertEquals(View.GONE, bridge.getView().findViewById(R.id.jobLayout).getVisibility());
        click(R.id.advancedSwitch);
        assertEquals(View.VISIBLE, bridge.getView().findViewById(R.id.jobLayout).getVisibility());
        click(R.id.rServerUploadSwitch);
        // Turning the upload switch on uploads the job saved earlier, which shows as a flag in the
        // same map the save returned.
        waitUntil("job uploaded", () -> "true".equals(job.get("rServerUploaded")));
        assertTrue(reread().isAdvancedEnable());
        assertTrue(reread().isRserverUpload());
        click(R.id.closeBtn);

        click(R.id.userProfileTextView);
        type(R.id.techNameField, R.id.techNameEditBtn, "Tom Field");
        byte[] registered = rServer.waitFor(RServerStandIn.eRegisterTarget, 20000);
        assertNotNull("tech name registered with the R-Server", registered);
        // The registration bytes are read with Wire.str: the serial at offset 1 and the technician
        // name at offset 173, each 16 long.
        assertEquals(testSet.serial, Wire.str(registered, 1, 16));
        assertEquals("Tom Field", Wire.str(registered, 173, 16));
        type(R.id.emailField, R.id.emailEditBtn, "tom@example.com");
        assertEquals("tom@example.com", reread().email);
        Thread.sleep(1000); // the R-Server's reply to the registration is handled by then
        assertNoCrashFile();
    }
}
