/*
 * Tests the photo list of a job's detail screen. takePhoto stands in for the camera app by
 * answering the app's image-capture intent with a 64x48 thumbnail, or with an empty intent when
 * the shot is cancelled. The checks read JobCreator.picsArray, the laid-out rows of the picture
 * list, and the resource behind the detail screen's photo icon. They cover a cancelled shot,
 * deletion (including a second tap on a stale delete button), keeping photos with Next and
 * dropping them with close.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.AdvancedMode.AdvancedDetailFragment;
import com.rennebex.v_connect.AdvancedMode.PictureListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class Job18PhotosTest extends AppTestBase {

    /**
     * Shorthand for a photo the camera app accepts.
     */
    private Bitmap takePhoto() throws Exception {
        return takePhoto(Activity.RESULT_OK);
    }

    /** Camera button, then the camera app hands back its thumbnail as the "data" extra, or, cancelled, an empty intent. */
    private Bitmap takePhoto(int resultCode) throws Exception {
        click(R.id.cameraBtn);
        Intent[] camera = new Intent[1];
        waitUntil("camera intent", () -> {
            // Every started-for-result intent is drained, and only the image-capture one is kept,
            // so other activities the app starts meanwhile are skipped.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) {
                    camera[0] = r.intent;
                }
            }
            return camera[0] != null;
        });
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A cancelled shot gets an intent with no "data" extra, so the app has no bitmap to add.
        shadowOf(activity).receiveResult(camera[0], resultCode, resultCode == Activity.RESULT_OK ? new Intent().putExtra("data", photo) : new Intent());
        // Idling lets the app handle the result before the caller checks the list.
        idle();
        // The very bitmap handed in is returned, so later checks can compare by identity.
        return photo;
    }

    private RecyclerView pictures() {
        // A 50 ms idle lets the RecyclerView lay out its latest adapter changes before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return view(R.id.pictureListView);
    }

    private int detailIcon(int id) {
        // Gives the drawable resource the icon was made from, e.g. R.drawable.photo before any
        // photo is kept and R.drawable.photo_done after.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void photosAreTakenDeletedKeptAndDiscarded() throws Exception {
        startNewJob("J-18");
        assertEquals(R.drawable.photo, detailIcon(R.id.addPicBtn));

        click(R.id.addPicBtn);
        assertTrue(top() instanceof PictureListFragment);
        // a cancelled camera adds no photo
        takePhoto(Activity.RESULT_CANCELED);
        assertEquals(0, JobCreator.getInstance().picsArray.size());
        takePhoto();
        Bitmap second = takePhoto();
        assertEquals(2, pictures().getChildCount());

        // the delete button of the first photo removes it; a second tap before the list is laid out again does nothing
        View secondDelete = pictures().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteBtn);
        pictures().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteBtn).performClick();
        secondDelete.performClick();
        assertEquals(1, pictures().getChildCount());
        // With the first photo gone, the one left is the second one taken, as the same object.
        assertSame(second, JobCreator.getInstance().picsArray.get(0));

        // Next keeps the photos on the job
        click(R.id.nextBtn);
        assertTrue(top() instanceof AdvancedDetailFragment);
        assertEquals(1, JobCreator.getInstance().picsArray.size());
        assertEquals(R.drawable.photo_done, detailIcon(R.id.addPicBtn));

        // close discards them
        click(R.id.addPicBtn);
        assertEquals(1, pictures().getChildCount());
        takePhoto();
        click(R.id.closeBtn);
        assertTrue(top() instanceof AdvancedDetailFragment);
        // Close drops the photos kept earlier with Next as well as the new one, so the count falls
        // from 2 to 0.
        assertEquals(0, JobCreator.getInstance().picsArray.size());
        assertEquals(R.drawable.photo, detailIcon(R.id.addPicBtn));
    }
}
