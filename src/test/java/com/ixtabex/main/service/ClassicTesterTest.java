/*
 * Each test starts from a fresh main-screen flow and moves the paused main looper by hand, while
 * the Bluetooth work runs on real threads, so checks poll with await. A 5 s idle reaches the
 * delayed connection. The tests cover a good reading with the frames the tester heard, failed
 * blows and broken links shown as alerts, a refusing tester that is unpaired, a late success, and
 * leaving the screen during a connect.
 */
package com.ixtabex.main.service;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.TextView;

import com.ixtabex.consumer.activity.ConsumerCameraActivity;
import com.ixtabex.consumer.activity.ConsumerResultActivity;
import com.ixtabex.host.ClassicTester;
import com.ixtabex.host.FrontCamera;
import com.ixtabex.main.R;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.testing.MainScreenFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.ixtabex.testing.MainScreenFlow.await;
import static com.ixtabex.testing.MainScreenFlow.lastAlert;
import static com.ixtabex.testing.MainScreenFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A test with a classic tester: main screen, discovery, camera screen, IBACHandlerV1,
 * BluetoothIBACService over the tester's RFCOMM socket, the message processor's rules, and back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {FrontCamera.class, ClassicTester.class, ClassicTester.Link.class})
public class ClassicTesterTest {

    private BluetoothDevice tester;
    private MainScreenFlow flow;

    @Before
    public void setUp() {
        tester = MainScreenFlow.device("00:80:25:4A:10:07", "iBAC");
        // Each tester starts bonded, so BOND_NONE after a refused run can only come from the app
        // unpairing it.
        shadowOf(tester).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(tester).setCreatedBond(true);
        // ClassicTester keeps its state in statics that outlive a test, so each one is reset here;
        // 100 blows leaves 900 of the 1000, which raises no warning.
        ClassicTester.calibrations = 100;
        ClassicTester.refusal = null;
        ClassicTester.attempts = 0;
        ClassicTester.heard.clear();
        // The slider is off, so the camera screen goes straight to connecting without the paging
        // that SimulatedTestTest does.
        new PrefManager(RuntimeEnvironment.getApplication()).setSlider(false);
    }

    @Test
    public void classicTestShowsAndSavesTheReading() {
        // 255 blows since calibration: the count's low byte plus one is 256, which goes over the
        // wire as 0, the firmware frame's quirk that the channel's reader mends.
        ClassicTester.calibrations = 255;
        ConsumerCameraActivity camera = startTest();
        // Three heard frames mean test mode, its acknowledgement and the date have all arrived, so
        // the tester is connected and waiting.
        await(() -> ClassicTester.heard.size() == 3);
        // warmUp writes to the link that the last successful connect set, so it must wait until
        // that connect has happened.
        ClassicTester.warmUp();
        TextView sampling = camera.findViewById(R.id.tvSampling);
        await(() -> sampling.getText().toString().equals(text(R.string.blow_until_your_ibac_light_turns_green)));
        // Read as 255 blows, 745 left: no calibration alert.
        assertNull(lastAlert());

        // Each digit goes out as one byte plus one: "0800" is sent as 1, 9, 1, 1, after 'a' and
        // the length 4.
        ClassicTester.blow("0800");
        flow.closeCamera();
        ConsumerResultActivity result = Robolectric.buildActivity(ConsumerResultActivity.class,
                shadowOf(flow.main.get()).getNextStartedActivity()).setup().get();

        // 0.800 breath, 0.8 * 2100 / 10000 = 0.168 blood per cent
        assertEquals("0.17", ((TextView) result.findViewById(R.id.tvSampleValue)).getText().toString());
        List<BlowHistory> saved = new BlowSampleTable(result).getBlowHistories();
        assertEquals(1, saved.size());
        assertEquals(0.8, saved.get(0).getResult(), 1e-6);
        assertNotNull(new BlowSampleTable(result).getBlowSample(saved.get(0)).getBitmap());

        // Test mode, an acknowledgement of the firmware, today's date (GMT), then one acknowledgement
        // for each of please wait, ready, test in progress, photo, stop blowing and the result.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        List<String> heard = ClassicTester.heard;
        assertEquals(9, heard.size());
        assertEquals("126 126", heard.get(0));
        assertEquals("126 127", heard.get(1));
        assertTrue(heard.get(2), heard.get(2).matches("126 1 1 \\d+ \\d+ " + today.get(Calendar.DAY_OF_MONTH) + " "
                + (today.get(Calendar.MONTH) + 1) + " " + (today.get(Calendar.YEAR) - 2000) + " 127"));
        for (int i = 3; i < 9; i++) {
            assertEquals("126 127", heard.get(i));
        }
    }

    @Test
    public void failuresComeBackAsAlertsAfterTheCalibrationWarning() {
        // 990 blows since calibration: 10 left, under the 20 that warn.
        ClassicTester.calibrations = 990;
        int[] messages = {R.string.stopped_blowing_too_early, R.string.blew_too_strong, R.string.value_outside_bounds};
        // Failures 1 to 3 are failed blows, 4 is a broken link and 5 a closed one, each run on a
        // fresh flow within the same test.
        for (int failure = 1; failure <= 5; failure++) {
            startTest();
            // The warning is awaited by its title because, until it shows, lastAlert still returns
            // the failure alert from the previous pass.
            await(() -> lastAlert() != null && shadowOf(lastAlert()).getTitle().toString().equals(text(R.string.service_dax)));
            assertEquals("The device needs calibration soon. Tests left: 10", shadowOf(lastAlert()).getMessage().toString());

            ClassicTester.warmUp();
            if (failure < 4) {
                ClassicTester.blowFails(failure);
            } else if (failure == 4) {
                ClassicTester.drop();
            } else {
                ClassicTester.hangUp();
            }
            flow.closeCamera();
            // A failed blow picks its message as messages[failure - 1]; a dropped link and a
            // hung-up link both end in the connection-lost alert.
            assertEquals(text(failure < 4 ? R.string.blow_sample_empty : R.string.connection_lost),
                    shadowOf(lastAlert()).getTitle().toString());
            assertEquals(text(failure < 4 ? messages[failure - 1] : R.string.connection_lost_message),
                    shadowOf(lastAlert()).getMessage().toString());
        }
    }

    @Test
    public void testerThatRefusesIsUnpairedAfterThreeAttempts() {
        ClassicTester.refusal = new IOException("read failed, socket might closed or timeout, read ret: -1");
        ConsumerCameraActivity camera = startTest();
        flow.closeCamera();
        // With every connect refused, the count stops at three and the progress dialog is left on
        // its connecting message.
        assertEquals(3, ClassicTester.attempts);
        assertEquals("Connecting to (ST)iBAC. Make sure it is switched on.",
                shadowOf(camera.getProgressDialog()).getMessage().toString());
        assertEquals(text(R.string.no_ibac), shadowOf(lastAlert()).getTitle().toString());
        assertEquals(BluetoothDevice.BOND_NONE, tester.getBondState());
    }

    @Test
    public void testerThatAnswersTheThirdAttemptStaysPaired() {
        ClassicTester.refusal = new IOException("read failed, socket might closed or timeout, read ret: -1");
        ConsumerCameraActivity camera = startTest();
        // The refusal is lifted after the second failure, so the third try connects and the usual
        // three frames follow.
        await(() -> ClassicTester.attempts == 2);
        ClassicTester.refusal = null;
        await(() -> ClassicTester.heard.size() == 3);
        // One more idle runs what the connection posted to the main thread before the check that
        // no alert came of it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastAlert());
        assertEquals(BluetoothDevice.BOND_BONDED, tester.getBondState());
        camera.findViewById(R.id.btnFinish).performClick();
        flow.closeCamera();
    }

    @Test
    public void leavingTheTestScreenStopsTheConnection() throws InterruptedException {
        // Left within the 5 s before the connection starts: the tester sees no attempt.
        flow = new MainScreenFlow(true);
        flow.main.get().findViewById(R.id.btnTest).performClick();
        flow.found(tester);
        flow.openCamera().findViewById(R.id.btnFinish).performClick();
        flow.closeCamera();
        // The idle then passes the point where the connection would have started, and the sleep
        // gives any background thread time to reach the tester.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        assertEquals(0, ClassicTester.attempts);

        // Left after a refused attempt: no other attempt follows.
        ClassicTester.refusal = new IOException("read failed, socket might closed or timeout, read ret: -1");
        ConsumerCameraActivity camera = startTest();
        await(() -> ClassicTester.attempts == 1);
        camera.findViewById(R.id.btnFinish).performClick();
        flow.closeCamera();
        Thread.sleep(2500);
        assertEquals(1, ClassicTester.attempts);
    }

    /** From the main screen's test button, through discovery, to the camera screen 5 s on, when it connects. */
    private ConsumerCameraActivity startTest() {
        flow = new MainScreenFlow(true);
        flow.main.get().findViewById(R.id.btnTest).performClick();
        flow.found(tester);
        ConsumerCameraActivity camera = flow.openCamera();
        // Moving the clock 5 s fires the delayed connect; callers then poll, because the socket
        // work runs off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return camera;
    }
}
