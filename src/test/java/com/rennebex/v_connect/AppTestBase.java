package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennebex.v_connect.AdvancedMode.AdvancedDetailFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standins.JobListServiceStandIn;
import standins.RServerStandIn;
import standins.TestSetStandIn;

/**
 * Starts the app as its users do, through MainActivity, with the stand-ins from stubs/ playing the
 * test set, the R-Server and the job list service, and waits on what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    protected TestSetStandIn testSet;
    protected RServerStandIn rServer;
    protected JobListServiceStandIn jobList;

    protected MainActivity startApp() {
        // Grants the location, camera, storage and Bluetooth permissions up front, so no
        // permission request holds up startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // Pairing writes this name to the test set, and the pairing test expects "Phone 7".
        BluetoothAdapter.getDefaultAdapter().setName("Phone 7");
        // Mounted external storage, so getExternalFilesDir has a directory for the log files read
        // by logFiles.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup takes the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The phone is turned: MainActivity and its screens are made again. */
    protected void turnPhone() {
        // recreate returns a new activity, so the field is replaced. Views found before the turn
        // belong to the old screens.
        activity = controller.recreate().get();
        idle();
    }

    /** The test set stand-in connects to the bridge port; returns once the Bridge screen says so. */
    protected TestSetStandIn connectTestSet() throws Exception {
        testSet = new TestSetStandIn().start();
        waitUntil("Connected", () -> text(R.id.connectionStatusTextView).equals("Connected"));
        return testSet;
    }

    /** With advanced mode on and the test set connected, starts a new job; returns on its detail screen. */
    protected void startNewJob(String jobID) throws Exception {
        UserSettings.getInstance().setAdvancedEnable(true);
        UserSettings.getInstance().save();
        startApp();
        connectTestSet();
        click(R.id.jobLayout);
        click(R.id.newBtn);
        ((EditText) view(R.id.jobIDField)).setText(jobID);
        click(R.id.startBtn);
        waitUntil("job detail", () -> top() instanceof AdvancedDetailFragment);
    }

    /** Clicks the button, turns the phone while the worker it starts waits on the test set for a result, then lets it end. */
    protected void turnPhoneWhileDownloading(int buttonId) throws Exception {
        // A one-element array, so the lambda below can hand the thread out.
        Thread[] downloading = new Thread[1];
        // The phone is turned while this thread still holds testSet's monitor, and only once the
        // worker has been seen in downloadResult.
        synchronized (testSet) {
            click(buttonId);
            waitUntil("download waiting on the test set", () -> (downloading[0] = waitingIn("downloadResult")) != null);
            turnPhone();
        }
        // Waits at most 20 s. join returns without failing if the worker is still alive.
        downloading[0].join(20000);
    }

    /** The thread that waits in the given method, or null. */
    protected Thread waitingIn(String method) {
        // The first thread with a frame of that method name is returned, whatever class the frame
        // belongs to.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) {
                if (f.getMethodName().equals(method)) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    protected RServerStandIn startRServer() throws Exception {
        rServer = new RServerStandIn();
        rServer.bindAddress = "127.0.0.1";
        return rServer.start();
    }

    protected JobListServiceStandIn startJobList() throws Exception {
        return jobList = new JobListServiceStandIn().start();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after 40 s. */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. The looper is idled before each check, so work posted
        // by background threads is run.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            // Gives the background threads time to move on between checks.
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The screen on top of MainActivity's container. */
    protected Fragment top() {
        // Idles first, so pending fragment transactions are committed before the container is
        // read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends View> T view(int id) {
        // Looks only inside the top screen. An id from another screen gives null, and a missing
        // top screen throws.
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Every text the view shows from now on, in order. */
    protected List<String> textsShown(int id) {
        // The listener stays on this one view, so after turnPhone the new view's texts are not
        // recorded.
        List<String> shown = new ArrayList<>();
        ((TextView) view(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The app's log files (crash, file transfer) whose names start with prefix. */
    protected File[] logFiles(String prefix) {
        File[] files = new File(App.sharedInstance.getExternalFilesDir(null), "log").listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".txt"));
        // listFiles returns null while the log directory does not exist yet.
        return files == null ? new File[0] : files;
    }

    /** App writes a crash file for each thread that dies. */
    protected void assertNoCrashFile() {
        assertEquals(0, logFiles("crash_").length);
    }

    @After
    public void stopStandIns() {
        if (testSet != null) {
            testSet.stop();
        }
        if (rServer != null) {
            rServer.stop();
        }
        if (jobList != null) {
            jobList.stop();
        }
    }
}
