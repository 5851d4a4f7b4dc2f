package com.rennebex.v_connect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Launches MainActivity in Robolectric with the test set
 * and R-Server stand-ins, prints what the Bridge screen shows as it changes, saves a screenshot to
 * target/bridge.png and ends after run.seconds (default 45).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        // The deadline is set before startApp, so start-up time counts against run.seconds.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 45);
        startApp();
        startRServer();
        // The test set is made here so its serial can be authorized before start() connects it.
        testSet = new standins.TestSetStandIn();
        rServer.authorize(testSet.serial);
        testSet.start();
        String shown = "";
        boolean sent = false;
        while (System.currentTimeMillis() < end) {
            idle();
            String now = "status: " + text(R.id.connectionStatusTextView) + " | test set: " + text(R.id.testsetTypeTextView)
                    + " | upload: " + (view(R.id.uploadStatusTextView).getVisibility() == View.VISIBLE ? text(R.id.uploadStatusTextView) : "");
            if (!now.equals(shown)) {
                System.out.println("[bridge] " + now);
                shown = now;
            }
            // The sent flag makes the result go out once, on the first poll that sees Connected.
            if (!sent && text(R.id.connectionStatusTextView).equals("Connected")) {
                sent = true;
                new Thread(() -> {
                    try {
                        testSet.sendResult("SLM_0001");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
            Thread.sleep(200);
        }
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480×800 gives the view the same size as the bitmap
        // it draws into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under target in the working directory the run starts
        // from.
        File png = new File("target/bridge.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[bridge] screenshot: " + png.getAbsolutePath());
    }
}
