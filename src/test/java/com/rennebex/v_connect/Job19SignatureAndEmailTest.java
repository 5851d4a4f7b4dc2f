/*
 * Tests the signature screen from end to end. The app's pad activity is started from the intent
 * the app sent, a finger stroke is drawn on it, and its result is passed back to the main
 * activity. The test then checks that the bitmap shown has enough dark pixels, that an e-mail
 * address entered on its own screen is stored on JobCreator, and that Next keeps the same bitmap
 * object, even when Next is pressed again without signing. It ends by measuring a short Bezier
 * curve.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.rennebex.v_connect.AdvancedMode.AdvancedDetailFragment;
import com.rennebex.v_connect.AdvancedMode.Bezier;
import com.rennebex.v_connect.AdvancedMode.EmailFragment;
import com.rennebex.v_connect.AdvancedMode.SignatureFragment;
import com.rennebex.v_connect.AdvancedMode.SignaturePadActivity;
import com.rennebex.v_connect.AdvancedMode.TimedPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make the pad really rasterize the stroke, so darkPixels can read actual pixel
 * colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Job19SignatureAndEmailTest extends AppTestBase {

    /** A finger stroke across the pad: down, moves, up. */
    private void draw(View pad) {
        // One stroke from (20,20): each of the ten moves steps 15 px right and 6 px down every 20
        // ms, so i=10 reaches (170,80), where the finger lifts at 220 ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 6 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 170, 80, 0));
    }

    /**
     * Counts every pixel whose red channel is below 128, scanning the whole bitmap; the test needs
     * more than 100 to accept that the stroke reached it.
     */
    private static int darkPixels(Bitmap bitmap) {
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                dark += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void drawnSignatureAndEmailAreStoredOnTheJob() throws Exception {
        startNewJob("J-19");
        click(R.id.addSignBtn);
        assertTrue(top() instanceof SignatureFragment);

        // tapping the signature opens the pad; a stroke and Done hand the drawing back
        click(R.id.signatureView);
        Intent padIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Earlier started activities are skipped until the intent for the pad comes up.
        while (!SignaturePadActivity.class.getName().equals(padIntent.getComponent().getClassName())) {
            padIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        SignaturePadActivity pad = Robolectric.buildActivity(SignaturePadActivity.class, padIntent).setup().get();
        idle();
        draw(pad.findViewById(R.id.signaturePad));
        pad.findViewById(R.id.doneBtn).performClick();
        assertTrue(pad.isFinishing());
        assertEquals(1, shadowOf(pad).getResultCode());
        // The pad's own result code and intent are delivered to the main activity, as if the pad
        // had returned.
        shadowOf(activity).receiveResult(padIntent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.signatureView)).getDrawable()).getBitmap();
        assertTrue(darkPixels(shown) > 100);

        // the e-mail button saves an address on the job
        click(R.id.emailBtn);
        assertTrue(top() instanceof EmailFragment);
        ((EditText) view(R.id.EMAIL_FILED)).setText("customer@example.com");
        click(R.id.saveBtn);
        assertTrue(top() instanceof SignatureFragment);
        assertEquals("customer@example.com", JobCreator.getInstance().email);

        // Next stores the signature on the job
        click(R.id.nextBtn);
        assertTrue(top() instanceof AdvancedDetailFragment);
        // Identity, not equality: the job holds the bitmap object shown on the screen.
        assertSame(shown, JobCreator.getInstance().signatureBitmap);
        assertEquals(R.drawable.signature_done, shadowOf(((ImageView) view(R.id.addSignBtn)).getDrawable()).getCreatedFromResId());

        // shown again, the stored signature stays when Next is pressed without signing again
        click(R.id.addSignBtn);
        click(R.id.nextBtn);
        assertSame(shown, JobCreator.getInstance().signatureBitmap);

        // a short stroke's curve is measured in fractions of a pixel, as the pad draws it
        assertEquals(2.7f, new Bezier(new TimedPoint(0, 0, 0), new TimedPoint(0.9f, 0, 0), new TimedPoint(1.8f, 0, 0),
                new TimedPoint(2.7f, 0, 0)).length(), 0.001f);
    }
}
