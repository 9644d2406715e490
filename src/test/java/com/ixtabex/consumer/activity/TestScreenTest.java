/*
 * Robolectric tests of the consumer test screen with a classic Bluetooth tester, run through
 * MainScreenFlow with FrontCamera shadowed. openCamera presses the main screen's test button,
 * reports the tester as found and opens the camera screen. blow then feeds the tester's messages
 * to IBACHandlerV1 in the order a real connection reports them, closes the camera screen, and
 * builds whatever result screen the main screen starts. Within a test, the PrefManager slider
 * setting, the BlowSampleTable rows and the files directory carry over from step to step. Each
 * later step's counts therefore build on the earlier ones.
 */
package com.ixtabex.consumer.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ixtabex.host.FrontCamera;
import com.ixtabex.main.R;
import com.ixtabex.main.app.IBACApplication;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.listener.Action;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.Constant;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.testing.MainScreenFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.ixtabex.testing.MainScreenFlow.await;
import static com.ixtabex.testing.MainScreenFlow.lastAlert;
import static com.ixtabex.testing.MainScreenFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test screen with a classic tester: when it connects, and what its results make of the main
 * and result screens. The tester's side is played as its connection reports to the app's handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontCamera.class)
public class TestScreenTest {

    /**
     * The one tester every test screen in this class finds and connects to.
     */
    private final BluetoothDevice tester = MainScreenFlow.device("00:80:25:4A:10:07", "iBAC");

    @Test
    public void testerConnectsAfterTheSliderOrAtOnceWithoutIt() {
        MainScreenFlow flow = new MainScreenFlow(true);
        ConsumerCameraActivity camera = openCamera(flow);
        // With the slider on, the only fragment on a fresh camera screen is the slider dialog.
        DialogFragment slider = (DialogFragment) camera.getSupportFragmentManager().getFragments().get(0);
        for (int page = 0; page < 4; page++) {
            slider.getDialog().findViewById(R.id.btnSliderNext).performClick();
        }
        // Four Next clicks reach the last slider page, and still no connection has started.
        assertFalse(camera.getProgressDialog().isShowing());
        TextView last = slider.getDialog().findViewById(R.id.btnSliderNext);
        assertEquals(text(R.string.okay_to_start_my_test), last.getText().toString());
        // Only the last slider button starts connecting, which is shown as the connecting progress
        // message.
        last.performClick();
        assertEquals(text(R.string.connecting), progress(camera));

        // Cancel gives the main screen nothing to show.
        camera.findViewById(R.id.btnFinish).performClick();
        // closeCamera delivers the camera screen's result to the main screen. Both checks use peek
        // or null so that nothing is consumed.
        flow.closeCamera();
        assertNull(lastAlert());
        assertNull(shadowOf(flow.main.get()).peekNextStartedActivity());

        // With the slider turned off, the next camera screen holds no fragments and starts
        // connecting at once.
        new PrefManager(RuntimeEnvironment.getApplication()).setSlider(false);
        camera = openCamera(flow);
        assertTrue(camera.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(text(R.string.connecting), progress(camera));
    }

    @Test
    public void readingsAtTheLimitsOnTheResultAndMainScreens() throws Exception {
        MainScreenFlow flow = new MainScreenFlow(true);
        // The slider is turned off so blow does not have to page through it.
        new PrefManager(RuntimeEnvironment.getApplication()).setSlider(false);
        BlowSampleTable table = new BlowSampleTable(RuntimeEnvironment.getApplication());

        // No place to keep the photo: the main screen shows why, and the reading is still shown and saved.
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images");
        // A regular file now holds the name images in the files directory, so the photo cannot be
        // written under that name. createNewFile returns true only if nothing had that name
        // before.
        assertTrue(images.createNewFile());
        // 1.4 * 2100 / 10000 = 0.294, which is shown as "0.29".
        ConsumerResultActivity result = blow(flow, 1.4f);
        assertEquals(text(R.string.error), shadowOf(lastAlert()).getTitle().toString());
        assertTrue(shadowOf(lastAlert()).getMessage().toString().startsWith(text(R.string.error_taking_photo) + "\n"));
        assertEquals("0.29", ((TextView) result.findViewById(R.id.tvSampleValue)).getText().toString());
        assertEquals(1, table.getBlowHistories().size());
        // Removing the file lets the later tests in this method save their photos.
        assertTrue(images.delete());

        // Under the 0.03 mask: sober, no time to sober, saved.
        result = blow(flow, 0.02f);
        // 0.02 * 2100 / 10000 = 0.0042, which is shown as "0.00".
        assertEquals("0.00", ((TextView) result.findViewById(R.id.tvSampleValue)).getText().toString());
        assertEquals(View.GONE, result.findViewById(R.id.tvSober).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.tvDateTime).getVisibility());
        assertEquals(text(R.string.your_result_is_saved), ((TextView) result.findViewById(R.id.tvResultMessage)).getText().toString());
        assertEquals(2, table.getBlowHistories().size());
        // Turning the phone re-creates the screen; the result is not saved twice.
        result.recreate();
        // Idling runs the re-created screen's lifecycle before the row count is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, table.getBlowHistories().size());

        // At the 2.0 accuracy limit: 2.0 * 2100 / 10000 = 0.42 per cent, shown with its alert, not saved.
        result = blow(flow, 2.0f);
        assertEquals("0.42", ((TextView) result.findViewById(R.id.tvSampleValue)).getText().toString());
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvSober).getVisibility());
        assertEquals(text(R.string.higher_than_accurate_limit), shadowOf(lastAlert()).getTitle().toString());
        assertTrue(shadowOf(lastAlert()).getMessage().toString().startsWith("Your result of 0.42% "));
        // An over-limit result shows no saved message and adds no row.
        assertEquals("", ((TextView) result.findViewById(R.id.tvResultMessage)).getText().toString());
        assertEquals(2, table.getBlowHistories().size());

        // At the over-range limit the test ends with an alert on the main screen.
        assertNull(blow(flow, (float) Constant.OVERRANGE_ALCOHOL_LIMIT));
        assertEquals(text(R.string.blow_sample_empty), shadowOf(lastAlert()).getTitle().toString());
        assertEquals(text(R.string.alcohol_value_too_high), shadowOf(lastAlert()).getMessage().toString());

        // An error the screen finishes with as text comes back as RESULT_BLOW_ERROR.
        openCamera(flow).finish("No answer from the tester.");
        flow.closeCamera();
        assertEquals(text(R.string.blow_sample_empty), shadowOf(lastAlert()).getTitle().toString());
        assertEquals("No answer from the tester.", shadowOf(lastAlert()).getMessage().toString());
    }

    /** The main screen's test button, a tester found, and the test screen it opens. */
    private ConsumerCameraActivity openCamera(MainScreenFlow flow) {
        flow.main.get().findViewById(R.id.btnTest).performClick();
        flow.found(tester);
        // Each call opens a new camera screen over the same main screen.
        return flow.openCamera();
    }

    /**
     * A test in which the tester connects, gets ready, asks for the photo and gives the reading;
     * returns the result screen the main screen opens, if it opens one.
     */
    private ConsumerResultActivity blow(MainScreenFlow flow, float reading) {
        ConsumerCameraActivity camera = openCamera(flow);
        // The handler is obtained from the application, so messages sent here reach the open
        // camera screen as if the tester had sent them.
        IBACHandlerV1 handler = IBACHandlerV1.getIBACHandler((IBACApplication) RuntimeEnvironment.getApplication());
        handler.sendMessage(Action.CONNECTED, new IBACDevice(tester));
        handler.sendMessage(Action.READY);
        handler.sendMessage(Action.CAPTURE_PHOTO);
        View photo = camera.findViewById(R.id.camera_image);
        // The reading is sent only after the photo is shown, as a tester's result follows the
        // capture.
        await(() -> photo.getVisibility() == View.VISIBLE);
        handler.sendMessage(Action.RESULT, reading);
        flow.closeCamera();
        // Taking the intent off the queue means the next blow sees only the activity that it
        // caused to start.
        Intent next = shadowOf(flow.main.get()).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(ConsumerResultActivity.class, next).setup().get();
    }

    private static String progress(ConsumerCameraActivity camera) {
        // The dialog is checked first, so a hidden dialog fails the test instead of yielding its
        // old message.
        assertTrue(camera.getProgressDialog().isShowing());
        return shadowOf(camera.getProgressDialog()).getMessage().toString();
    }
}
