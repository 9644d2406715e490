/*
 * Robolectric tests that drive ConsumerHistoryActivity through its views and check the stored rows
 * in BlowSampleTable. Each test seeds data through PrefManager, SavedSamples, BlowSampleTable or
 * BlowSampleOld, then opens the activity and drains the main looper before reading views. This is
 * needed because list layout, refreshes and dialog effects only happen when queued tasks run. The
 * unit setting drives the header label and the row values, so tests that check them store it
 * first.
 */
package com.ixtabex.consumer.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.compatibility.BlowSampleOld;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.testing.SavedSamples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsumerHistoryActivityTest {

    /**
     * The application context the activity also uses, so the activity reads the seeded rows and
     * settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static ConsumerHistoryActivity open() {
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // what those callbacks posted.
        ConsumerHistoryActivity activity = Robolectric.buildActivity(ConsumerHistoryActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ConsumerHistoryActivity activity, int position) {
        // Idling first lets the list lay out. A position not on screen has no holder, and the call
        // then throws NullPointerException.
        idle();
        return ((RecyclerView) activity.findViewById(R.id.rvHistory))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertEmptyShown(ConsumerHistoryActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmptyText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llHeader).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnEdit).getVisibility());
    }

    /** Job 10: the list newest first in the chosen unit, a row opens its detail, Delete all asks and empties. */
    @Test
    public void listsResultsNewestFirstOpensOneAndDeletesAll() {
        // Percent is chosen, so the header reads the percents label and values end in %.
        new PrefManager(context).changePercentage(true);
        BlowSample older = SavedSamples.save(context, 0.5, new Date(1_000_000_000_000L));
        ContentValues earlier = new ContentValues();
        // Moves the older sample's updated_at back as well, so it sorts as older by date and by
        // update time.
        earlier.put(BlowSampleTable.COLUMN.updated_at.toString(), "2001-09-09 01:46:40");
        new BlowSampleTable(context).update(older.getId(), earlier);
        BlowSample newer = SavedSamples.save(context, 1.0, new Date());

        ConsumerHistoryActivity activity = open();
        assertEquals(context.getString(R.string.percents), text(activity.getWindow().getDecorView(), R.id.tvResultType));
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyText).getVisibility());
        assertEquals(newer.getName(), text(row(activity, 0), R.id.tvName));
        // Stored 1.0 and 0.5 show as 0.21% and 0.11%, so these checks pin the unit conversion and
        // the two decimals, not the raw values.
        assertEquals("0.21%", text(row(activity, 0), R.id.tvSampleValue));
        assertEquals(older.getName(), text(row(activity, 1), R.id.tvName));
        assertEquals("0.11%", text(row(activity, 1), R.id.tvSampleValue));

        row(activity, 1).performClick();
        // A row tap outside edit mode starts the detail activity. The row's BlowHistory comes back
        // from the extras and is matched by id.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsumerHistoryViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(older.getId(), BlowHistory.fromBundle(detail.getExtras()).getId());

        activity.findViewById(R.id.btnEdit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDeleteAll).getVisibility());
        // In edit mode a row tap must start nothing, shown by the null next started activity.
        row(activity, 0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btnDeleteAll).performClick();
        // The latest platform dialog is the one ConfirmDeleteDialog showed.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.confirm_delete_all_history), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the delete and the list refresh before the table and adapter are checked.
        idle();
        assertTrue(new BlowSampleTable(context).getBlowHistories().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvHistory)).getAdapter().getItemCount());
        assertEmptyShown(activity);
    }

    /** The two-tap delete, a second icon tap takes the confirmation back, and deleting the last row shows the empty text. */
    @Test
    public void deletesRowsOneByOneUntilEmpty() {
        // Per mille is chosen, so the header reads the promille label.
        new PrefManager(context).changePercentage(false);
        SavedSamples.save(context, 0.5, new Date());
        SavedSamples.save(context, 0.8, new Date());
        ConsumerHistoryActivity activity = open();
        assertEquals(context.getString(R.string.promille), text(activity.getWindow().getDecorView(), R.id.tvResultType));
        activity.findViewById(R.id.btnEdit).performClick();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rvHistory)).getAdapter().getItemCount());

        View first = row(activity, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivDeleteIcon).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.btnDeleteConfirmation).getVisibility());
        // The icon toggles the confirm button: the first tap shows it, and the second hides it
        // without deleting.
        first.findViewById(R.id.ivDeleteIcon).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnDeleteConfirmation).getVisibility());
        first.findViewById(R.id.ivDeleteIcon).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.btnDeleteConfirmation).getVisibility());

        // Each pass deletes the current top row with icon then confirm, so the stored count goes
        // 2, 1, 0, and the table already reflects the delete when confirm returns. row idles
        // first, so the next sample is bound at position 0.
        for (int left = 2; left > 0; left--) {
            View top = row(activity, 0);
            top.findViewById(R.id.ivDeleteIcon).performClick();
            top.findViewById(R.id.btnDeleteConfirmation).performClick();
            List<BlowHistory> stored = new BlowSampleTable(context).getBlowHistories();
            assertEquals(left - 1, stored.size());
        }
        // The list refresh after the last delete must run before the empty state shows.
        idle();
        assertEmptyShown(activity);
    }

    /** A row asking to confirm is scrolled away and its view reused: the icons still ask. */
    @Test
    public void deleteAsksAgainAfterItsRowIsScrolledAway() {
        // Thirty rows overflow the screen, so scrolling recycles the first row's view.
        for (int i = 0; i < 30; i++) {
            SavedSamples.save(context, 0.5, new Date());
        }
        ConsumerHistoryActivity activity = open();
        activity.findViewById(R.id.btnEdit).performClick();
        View first = row(activity, 0);
        first.findViewById(R.id.ivDeleteIcon).performClick();
        RecyclerView list = activity.findViewById(R.id.rvHistory);
        // Steps of 40 pixels to the end push views through the recycle pool and rebind them.
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 40);
        }
        idle();
        // first is the view object that held row 0. Once rebound, it must no longer show the open
        // confirmation.
        assertEquals(View.GONE, first.findViewById(R.id.btnDeleteConfirmation).getVisibility());
        // Child 1 is a view laid out after the scroll. Its icon still opens the confirmation, so
        // the toggle works after reuse.
        View shown = list.getChildAt(1);
        shown.findViewById(R.id.ivDeleteIcon).performClick();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btnDeleteConfirmation).getVisibility());
    }

    /** Sample files of the previous storage become rows when the history opens, and each is removed. */
    @Test
    public void migratesOldSampleFilesOnOpening() throws Exception {
        new PrefManager(context).changePercentage(true);
        // A real PNG, so the migration has a picture to load into the new row and then delete.
        File photo = new File(context.getFilesDir(), "old.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BlowSampleOld old = new BlowSampleOld();
        old.setSampleValueFloat(0.5);
        old.setLocationCoordinatesLat("59.33");
        old.setLocationCoordinatesLong("18.07");
        old.setImagePath(photo.getPath());
        old.setTimeStamp(new Date(1_000_000_000_000L));
        old.save(context);
        BlowSampleOld broken = new BlowSampleOld();
        broken.setSampleValueFloat(0.8);
        // A latitude that is not a number; the final counts show that this sample yields no row.
        broken.setLocationCoordinatesLat("unknown");
        broken.setTimeStamp(new Date());
        broken.save(context);
        // One that can't be stored (it has no time) keeps its photo for a later run.
        File kept = new File(context.getFilesDir(), "kept.png");
        Files.copy(photo.toPath(), kept.toPath());
        BlowSampleOld noTime = new BlowSampleOld();
        noTime.setSampleValueFloat(0.3);
        noTime.setImagePath(kept.getPath());
        noTime.save(context);
        File samples = new File(context.getFilesDir(), "samples");
        // One file per saved old sample in the samples directory before the activity opens.
        assertEquals(3, samples.list().length);

        // Built here rather than through open, since the migration may need several looper passes.
        // The loop idles for up to ten seconds until a row appears.
        ConsumerHistoryActivity activity = Robolectric.buildActivity(ConsumerHistoryActivity.class).setup().get();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.rvHistory)).getAdapter();
        long end = System.currentTimeMillis() + 10_000;
        while (adapter.getItemCount() == 0 && System.currentTimeMillis() < end) {
            idle();
        }
        // The migrated row is named with the old sample's timestamp value.
        assertEquals(old.getTimeStamp(), text(row(activity, 0), R.id.tvName));
        assertEquals("0.11%", text(row(activity, 0), R.id.tvSampleValue));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHeader).getVisibility());
        assertEquals(1, adapter.getItemCount());
        // Reads the one stored history back as a full sample to check the carried-over fields.
        BlowSample migrated = new BlowSampleTable(context).getBlowSample(new BlowSampleTable(context).getBlowHistories().get(0));
        assertEquals(59.33, migrated.getLatitude(), 1e-9);
        // The date keeps the exact millisecond value of the old sample.
        assertEquals(1_000_000_000_000L, migrated.getDate().getTime());
        assertNotNull(migrated.getBitmap());
        // The migrated photo file is gone once its row is stored.
        assertFalse(photo.exists());
        assertTrue(kept.exists());
        // The files that could not be migrated stay for a later run.
        assertEquals(2, samples.list().length);
    }
}
