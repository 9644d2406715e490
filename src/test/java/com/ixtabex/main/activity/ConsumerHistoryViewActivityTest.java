/*
 * Runs the same sample-detail checks against both ConsumerHistoryViewActivity classes listed in
 * COPIES. Each test stores samples through SavedSamples or BlowSampleTable, reads the first
 * history row back and launches each copy with that row's bundle as extras. It then checks the
 * shown time, value and photo, and follows Share through the storage permission request, the fake
 * media store and the chooser intent. The expected media Uri number is counted across loop
 * iterations, because the fake store keeps numbering its inserts from one copy to the next.
 */
package com.ixtabex.main.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.main.utils.TimeFormatter;
import com.ixtabex.testing.SavedSamples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Both copies of the detail screen: the one in this package and the consumer copy the history opens. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerHistoryViewActivityTest {

    /**
     * The order of this array fixes which copy's shared photo gets which media store number.
     */
    private static final Class<?>[] COPIES = {ConsumerHistoryViewActivity.class,
            com.ixtabex.consumer.activity.ConsumerHistoryViewActivity.class};

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup brings the activity to resumed, and idling the main looper then lets work posted to
     * the main thread finish before the test reads views.
     */
    private static Activity open(Class<?> copy, Intent intent) {
        Activity activity = Robolectric.buildActivity(copy.asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The intent launchActivity builds: the history row as extras. */
    private Intent launch(Class<?> copy, BlowHistory row) {
        return new Intent(context, copy).putExtras(row.getBundle());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 11: time, value and photo of one sample; Share asks for storage, then sends the photo through a chooser. */
    @Test
    public void showsSampleAndSharesItsPhoto() {
        // The percent unit is chosen, so a stored reading of 1.0 shows as 0.21%.
        new PrefManager(context).changePercentage(true);
        Date date = new Date(1_000_000_000_000L);
        SavedSamples.save(context, 1.0, date);
        BlowHistory row = new BlowSampleTable(context).getBlowHistories().get(0);
        // Counts photos written to the media store; it sits outside the loop because the fake
        // store's numbering carries on across both copies.
        int shared = 0;
        for (Class<?> copy : COPIES) {
            // Permission is denied again before each copy; otherwise the grant from the previous
            // iteration would let Share skip the request.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = open(copy, launch(copy, row));

            assertEquals(TimeFormatter.getDisplayTime(date), text(activity, R.id.tvTime));
            assertEquals("0.21%", text(activity, R.id.tvResult));
            BitmapDrawable photo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.mugshot)).getDrawable();
            // A width of 4 matches the photo saved with the sample, showing the mugshot is that
            // sample's own image.
            assertEquals(4, photo.getBitmap().getWidth());

            activity.findViewById(R.id.btnShare).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // With permission denied, the click starts the system permission request activity
            // instead of sharing.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

            // Robolectric's fake media store numbers its inserts from 1; the photo it gets goes to stored.
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            // Registering an output stream for the Uri the next insert will receive captures the
            // JPEG bytes the activity writes there.
            Uri media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(++shared));
            shadowOf(activity.getContentResolver()).registerOutputStream(media, stored);
            // The user allows it; the system answers the request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Calling the result callback directly with a grant stands for the system's answer,
            // after which sharing goes ahead.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            assertEquals(media, send.getParcelableExtra(Intent.EXTRA_STREAM));
            // Decoding the captured bytes back to a 4-pixel-wide bitmap proves that the photo
            // itself was written, not only a Uri passed on.
            assertEquals(4, BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size()).getWidth());
        }
    }

    /** A sample stored with its photo's file path alone shares that photo; one with no photo shares nothing. */
    @Test
    public void sharesAPhotoKeptAsAFileAndNothingWithoutOne() throws Exception {
        // A 4 by 4 JPEG written to the app's files directory is the photo this sample refers to
        // only by its file path.
        File file = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        BlowSample stored = new BlowSample();
        stored.setStart_date(new Date());
        stored.setName("photo file");
        stored.setImagePath(file.getPath());
        new BlowSampleTable(context).insertSample(stored);
        // Permission is granted once before the loop, so Share goes straight to the chooser with
        // no request step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int shared = 0;
        for (Class<?> copy : COPIES) {
            Activity activity = open(copy, launch(copy, new BlowSampleTable(context).getBlowHistories().get(0)));
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            Uri media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(++shared));
            shadowOf(activity.getContentResolver()).registerOutputStream(media, sent);
            activity.findViewById(R.id.btnShare).performClick();
            // With no permission request in between, the first started activity is the chooser,
            // and its inner intent carries the stream.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(media, send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(4, BitmapFactory.decodeByteArray(sent.toByteArray(), 0, sent.size()).getWidth());
        }
        // Clearing the path and updating the same row leaves a sample with no photo, for which
        // Share starts nothing.
        stored.setImagePath(null);
        new BlowSampleTable(context).updateBlowSample(stored);
        for (Class<?> copy : COPIES) {
            Activity activity = open(copy, launch(copy, new BlowSampleTable(context).getBlowHistories().get(0)));
            activity.findViewById(R.id.btnShare).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** A sample that can't be loaded shows "data not available"; a row that is gone closes the screen. */
    @Test
    public void missingSampleShowsDataNotAvailable() {
        // The sample is saved and then deleted, so the history row still holds its id while the
        // table no longer has it.
        SavedSamples.save(context, 0.5, new Date());
        BlowHistory gone = new BlowSampleTable(context).getBlowHistories().get(0);
        new BlowSampleTable(context).delete(gone.getId());
        for (Class<?> copy : COPIES) {
            // An intent with an unrelated extra and no row bundle makes the screen show data_na
            // and hide the result and the photo.
            Intent noSample = new Intent(context, copy);
            noSample.putExtra("other", 1);
            Activity activity = open(copy, noSample);
            assertEquals(context.getString(R.string.data_na), text(activity, R.id.historyLog));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearResult).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.mugshot).getVisibility());

            // Launching with the deleted row's bundle makes the activity finish itself.
            assertTrue(open(copy, launch(copy, gone)).isFinishing());
        }
    }
}
