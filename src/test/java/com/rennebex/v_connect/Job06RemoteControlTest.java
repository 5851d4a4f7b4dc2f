/*
 * Drives the remote control screen from end to end. After the app starts and joins the test set,
 * the main screen's control entry launches ControlActivity. Its image view must show the test
 * set's screen, forward a tap as a press and a release at the tapped screen coordinate, and send a
 * save-result request. A second launch with a changed password checks that the server's refusal
 * reason reaches the status line. openRemoteControl runs twice, so it clears Robolectric's record
 * of started activities and builds each activity from the exact intent its click produced.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.v_connect.Control.ControlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standins.TestSetStandIn;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Job06RemoteControlTest extends AppTestBase {

    @Test
    public void remoteControlShowsTheScreenPassesTapsAndSavesAResult() throws Exception {
        startApp();
        connectTestSet();
        // The entry becomes clickable only once the connection to the test set is up, so the test
        // waits instead of clicking at once.
        waitUntil("Remote Control enabled", () -> view(R.id.controlLayout).isClickable());

        ActivityController<ControlActivity> control = openRemoteControl();
        ImageView screen = control.get().findViewById(R.id.screenImageView);
        // the test set's screen: a blue title bar over a dark body
        waitUntil("screen shown", () -> screen.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) screen.getDrawable()).getBitmap().getPixel(5, 5) == 0xff3050a0);
        assertEquals("V-Test 500", ((TextView) control.get().findViewById(R.id.statusTextView)).getText().toString());

        // a tap on the point that shows (160,120) presses and releases there; the test set draws a dot
        float[] point = {160, 120};
        // The image view scales the remote screen, so the screen point (160,120) is mapped through
        // the view's image matrix to find where to touch; the recorded pointer events must still
        // come back as the unmapped 160,120.
        screen.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        waitUntil("dot shown", () -> ((BitmapDrawable) screen.getDrawable()).getBitmap().getPixel(160, 120) == 0xffff4040);
        // The first value of each recorded pointer event is 1 for the press and 0 for the release,
        // followed by the screen x and y.
        assertArrayEquals(new int[] {1, 160, 120}, testSet.vnc().pointerEvents().get(0));
        assertArrayEquals(new int[] {0, 160, 120}, testSet.vnc().pointerEvents().get(1));

        control.get().findViewById(R.id.saveResultBtn).performClick();
        assertNotNull(testSet.waitFor(TestSetStandIn.eSaveResult, 5000));
        control.get().findViewById(R.id.closeBtn).performClick();
        control.pause().stop().destroy();

        // a password the test set no longer takes is refused with the server's reason
        FileTransfer.getInstance().vncInfo.pwd = "wrong";
        TextView status = openRemoteControl().get().findViewById(R.id.statusTextView);
        waitUntil("refused", () -> status.getText().toString().equals("Remote control failed: Authentication failed: wrong password"));
    }

    private ActivityController<ControlActivity> openRemoteControl() {
        // Without this, getNextStartedActivity could return an intent from an earlier launch
        // instead of the one this click starts.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.controlLayout);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so the caller gets a
        // running screen.
        return Robolectric.buildActivity(ControlActivity.class, started).setup();
    }
}
