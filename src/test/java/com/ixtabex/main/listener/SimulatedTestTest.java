/*
 * Walks one simulated breath test from end to end on Robolectric, moving the main looper's clock
 * by hand so that each timed step of the camera screen can be checked as it happens. First the
 * handler runs once on its own, with no screen behind it. Then the test button, a discovered
 * device and the slider lead to the camera screen, where its progress messages and the photo are
 * checked. Last come the result screen's value, the sober time and the stored sample.
 */
package com.ixtabex.main.listener;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ixtabex.consumer.activity.ConsumerCameraActivity;
import com.ixtabex.consumer.activity.ConsumerResultActivity;
import com.ixtabex.host.FrontCamera;
import com.ixtabex.main.R;
import com.ixtabex.main.app.IBACApplication;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.testing.MainScreenFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static com.ixtabex.testing.MainScreenFlow.await;
import static com.ixtabex.testing.MainScreenFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A whole test from the main screen's test button to the saved result, on the simulated run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontCamera.class)
public class SimulatedTestTest {

    @Test
    public void simulatedRunFromTheTestButtonToTheSavedResult() {
        MainScreenFlow flow = new MainScreenFlow(true);
        // This must come after the flow's constructor, which turns percentage on; switched off
        // here, the result shows in per mille.
        new PrefManager(RuntimeEnvironment.getApplication()).changePercentage(false);
        BluetoothDevice tester = MainScreenFlow.device("00:80:25:4A:10:07", "iBAC");
        // Sets the handler's test flag; this first run has no screen to go to and ends 7 s on.
        IBACHandlerV1.getIBACHandler((IBACApplication) RuntimeEnvironment.getApplication()).startTest(tester);
        // Eight seconds outlast that 7 s run, so none of its delayed steps is still queued when
        // the button is pressed.
        idleFor(8000);

        flow.main.get().findViewById(R.id.btnTest).performClick();
        flow.found(tester);
        ConsumerCameraActivity camera = flow.openCamera();
        TextView sampling = camera.findViewById(R.id.tvSampling);
        DialogFragment slider = (DialogFragment) camera.getSupportFragmentManager().getFragments().get(0);
        // Five Next clicks page through the slider dialog, the camera screen's first fragment,
        // before the connection sequence begins.
        for (int page = 0; page < 5; page++) {
            slider.getDialog().findViewById(R.id.btnSliderNext).performClick();
        }
        // Zero runs only the tasks already due, so the first progress message is read before any
        // delayed step fires.
        idleFor(0);
        assertEquals(text(R.string.connecting), progress(camera));
        // Each further second moves the sequence on one step: the device's own connect message,
        // then getting ready, then the dialog closes on the blow prompt.
        idleFor(1000);
        assertEquals("Connecting to (ST)iBAC. Make sure it is switched on.", progress(camera));
        idleFor(1000);
        assertEquals(text(R.string.device_getting_ready), progress(camera));
        assertEquals(text(R.string.initializing_ibac_please_wait_for_blue_color_to_glow), sampling.getText().toString());
        idleFor(1000);
        assertFalse(camera.getProgressDialog().isShowing());
        assertEquals(text(R.string.blow_until_your_ibac_light_turns_green), sampling.getText().toString());
        idleFor(1000);
        View photo = camera.findViewById(R.id.camera_image);
        // The photo is made off the main thread, so the test polls for it rather than reaching it
        // by moving the clock.
        await(() -> photo.getVisibility() == View.VISIBLE);
        // Three more seconds let the run end and the camera screen finish itself, which
        // closeCamera waits for.
        idleFor(3000);
        flow.closeCamera();

        ConsumerResultActivity result = Robolectric.buildActivity(ConsumerResultActivity.class,
                shadowOf(flow.main.get()).getNextStartedActivity()).setup().get();
        // 1.4 breath: 1.4 * 9.43 * 2100 / 10000 = 2.77 blood per mille, sober 1.4 / 0.0762 h later.
        assertEquals("2.77", ((TextView) result.findViewById(R.id.tvSampleValue)).getText().toString());
        assertEquals("‰", ((TextView) result.findViewById(R.id.tvResultType)).getText().toString());
        assertEquals(text(R.string.your_result_is_saved), ((TextView) result.findViewById(R.id.tvResultMessage)).getText().toString());
        BlowSampleTable table = new BlowSampleTable(result);
        List<BlowHistory> saved = table.getBlowHistories();
        assertEquals(1, saved.size());
        BlowSample sample = table.getBlowSample(saved.get(0));
        assertEquals(1.4, sample.getResult(), 1e-6);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        assertEquals(format.format(sample.getStart_date()), sample.getName());
        // 1.4 / 0.0762 is about 18.37 hours; multiplied by 3600000 and cast to long, that is
        // 66141732 ms after the start.
        Date sober = new Date(sample.getStart_date().getTime() + (long) (1.4 / 0.0762 * 3600000));
        assertEquals(format.format(sober), ((TextView) result.findViewById(R.id.tvDateTime)).getText().toString());
        // The front camera's picture, turned upright.
        Bitmap picture = sample.getBitmap();
        assertTrue(picture.getHeight() > picture.getWidth());
    }

    /**
     * Fails if the progress dialog has already closed, then returns its current message through
     * the dialog's Robolectric shadow.
     */
    private static String progress(ConsumerCameraActivity camera) {
        assertTrue(camera.getProgressDialog().isShowing());
        return shadowOf(camera.getProgressDialog()).getMessage().toString();
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every task that falls due
     * within it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
