/*
 * Robolectric tests with a paused looper that run whole breath tests against LeTester, a simulated
 * LE tester. setUp wraps the RxAndroid main-thread scheduler to count finished actions, delays
 * Choreographer frames by 1 ms, and turns on Bluetooth LE support and location. Each test creates
 * a tester with an address, a breath and an alcohol calibration. start then presses the test
 * button and opens the camera screen, and end waits until that screen finishes and the app closes
 * its GATT link. run moves the emulated clock in step with the wall clock, and step holds the
 * clock until every sample the tester sent has been handled. The readings come from the camera
 * screen's result intent and the databases.
 */
package com.ixtabex.main;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.ixtabex.consumer.activity.ConsumerCameraActivity;
import com.ixtabex.consumer.activity.ConsumerResultActivity;
import com.ixtabex.host.FrontCamera;
import com.ixtabex.host.LeTester;
import com.ixtabex.main.FHR_Database.DatabaseHelper;
import com.ixtabex.main.FHR_Database.DeviceEntry;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.testing.MainScreenFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.functions.Action0;

import static com.ixtabex.testing.MainScreenFlow.lastAlert;
import static com.ixtabex.testing.MainScreenFlow.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests with a Bluetooth LE tester: the main screen's test button, the LE scan, the camera screen,
 * RxAndroidBleConnection with the DataProcessor the tester's address picks, and back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = FrontCamera.class)
public class RxAndroidBleConnectionTest {

    /** Main-thread actions of the app's Rx chains that have run. */
    private static final AtomicInteger mainRuns = new AtomicInteger();

    /**
     * Rebuilt in each setUp, after the system settings below are in place.
     */
    private MainScreenFlow flow;
    /**
     * The current simulated tester. The tester helper stops the previous one before replacing it,
     * so only one tester advertises at a time.
     */
    private LeTester tester;
    private ConsumerCameraActivity camera;
    /**
     * The GATT link the camera screen opened in the latest start. end waits until this link is
     * closed.
     */
    private BluetoothGatt appLink;

    @Before
    public void setUp() {
        // The hook is cleared first, because a schedulers hook can be registered only once until
        // the plugins are reset. tearDown clears it again for later test classes.
        RxAndroidPlugins.getInstance().reset();
        RxAndroidPlugins.getInstance().registerSchedulersHook(new RxAndroidSchedulersHook() {
            @Override
            public Action0 onSchedule(Action0 action) {
                // The counter goes up only after the action has run, so a change in mainRuns means
                // a main-thread step of the app's Rx chain has finished.
                return () -> {
                    action.call();
                    mainRuns.incrementAndGet();
                };
            }
        });
        // Frames come 1 ms after they are asked for, as the clock reaches them: they hold the
        // tester's samples back no longer.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // Setting the system property log sends Robolectric's log and the test's own prints to
        // standard output.
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The app sees Bluetooth LE support and location turned on, which Android requires for LE
        // scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        flow = new MainScreenFlow(true);
    }

    @After
    public void tearDown() {
        RxAndroidPlugins.getInstance().reset();
    }

    @Test
    public void leTestShowsAndSavesTheReading() {
        tester = tester("80:EA:CA:00:07:10", breath(300, 4000, 40, 40), "00C8");
        start();
        TextView sampling = camera.findViewById(R.id.tvSampling);
        // Once the tester connects, the test screen shows that it gets it ready.
        run(() -> camera.getProgressDialog().isShowing() && text(R.string.device_getting_ready)
                .equals(shadowOf(camera.getProgressDialog()).getMessage().toString()));
        assertEquals(text(R.string.initializing_ibac_please_wait_for_blue_color_to_glow), sampling.getText().toString());
        // Each sampling text is checked only after the tester has received the request that goes
        // with that stage.
        run(() -> tester.requests.contains("#B001"));
        assertEquals(text(R.string.blow_until_your_ibac_light_turns_green), sampling.getText().toString());
        run(() -> tester.requests.contains("#B010"));
        assertEquals(text(R.string.stop_blowing), sampling.getText().toString());
        // end returns the camera screen's result intent, and reading takes the BlowSample out of
        // it.
        double reading = reading(end());
        assertTrue(reading > 0);
        ConsumerResultActivity screen = Robolectric.buildActivity(ConsumerResultActivity.class,
                shadowOf(flow.main.get()).getNextStartedActivity()).setup().get();
        // Percent of blood alcohol: the breath reading times 2100 / 10000.
        assertEquals(String.format(Locale.getDefault(), "%.2f", reading * 2100 / 10000),
                ((TextView) screen.findViewById(R.id.tvSampleValue)).getText().toString());
        BlowSampleTable table = new BlowSampleTable(screen);
        List<BlowHistory> saved = table.getBlowHistories();
        assertEquals(1, saved.size());
        BlowSample sample = table.getBlowSample(saved.get(0));
        // The value read back from the table matches the result intent's value to within rounding.
        assertEquals(reading, sample.getResult(), 1e-12);
        assertEquals("80:EA:CA:00:07:10", sample.getMacAddress());
        assertNotNull(sample.getImage());
        // Only the alcohol calibration is read; then ready (blue), blowing (amber), the camera
        // screen's final colour (green), stop after the result, and stop and restart on closing.
        assertEquals(Arrays.asList("#G1", "#M14", "#B001", "#B110", "#B010", "#m", "#m", "#Q"), tester.requests);
    }

    @Test
    public void addressPicksTheComputation() {
        LeTester.Breath breath = breath(500, 1875, 40, 10);
        // Unlike the first test, these addresses get #G0 before #G1.
        double ca = reading(tester("4C:4E:03:00:00:01", breath, "0FA0"));
        assertEquals(Arrays.asList("#G0", "#G1", "#M14", "#B001", "#B110", "#B010", "#m"), tester.requests.subList(0, 7));
        // Below 80:EA:CA:00:05:05 too: the same computation, which scales by 400 over the alcohol
        // calibration and linearises only below 300 (0.375 shown): half the calibration reads twice.
        double caBelow = reading(tester("80:EA:CA:00:05:04", breath, "07D0"));
        assertTrue(ca > 0.375);
        // The second reading must be twice the first, within 8 % of the first.
        assertEquals(2 * ca, caBelow, 0.08 * ca);
        // From 80:EA:CA:00:05:05 another flow scale and fit: another reading of the same breath.
        double d = reading(tester("80:EA:CA:00:05:05", breath, "0FA0"));
        assertEquals(Arrays.asList("#G0", "#G1", "#M14", "#B001", "#B110", "#B010", "#m"), tester.requests.subList(0, 7));
        // The reading differs from ca by more than 10 %, so the two computations cannot be
        // confused.
        assertTrue(d > 0 && Math.abs(d - ca) > 0.1 * ca);
        // A cell that has not risen yet on the first sample after the flow starts: the older
        // computation still waits for the minimal sample and reads the breath.
        assertTrue(reading(tester("4C:4E:03:00:00:01", breath(500, 1875, 40, 100), "0FA0")) > 0);
    }

    @Test
    public void repeatedTestsOfOneTesterAreAveragedAndScaled() {
        // One tester is used for all four tests, so the readings pile up under a single address.
        tester = tester("80:EA:CA:00:06:64", breath(300, 4000, 40, 40), "0190");
        double first = reading(tester);
        assertEquals(Arrays.asList("#G1", "#M14", "#B001", "#B110", "#B010", "#m"), tester.requests.subList(0, 6));
        double second = reading(tester);
        double third = reading(tester);
        // The tester's last test 25 minutes ago.
        DatabaseHelper devices = new DatabaseHelper(RuntimeEnvironment.getApplication());
        devices.getWritableDatabase().execSQL("UPDATE fhr_database SET timestamp = timestamp - ?",
                new Object[]{25 * 60 * 1000});
        double fourth = reading(tester);

        // The same breath each time: the averages of the circular buffer equal the first result,
        // and tests in a row scale by 1.01, then 1.05; 25 minutes later the buffer restarts and
        // the repeat count drops by two, back to 1.01.
        assertTrue(first * 1000 / 1.25 > 30);
        assertEquals(first * 1.01, second, 1e-9);
        assertEquals(first * 1.05, third, 1e-9);
        assertEquals(first * 1.01, fourth, 1e-9);
        List<DeviceEntry> entries = devices.getAllDevices();
        assertEquals(1, entries.size());
        // One row per tester address, whatever the number of tests.
        assertEquals("80:EA:CA:00:06:64", entries.get(0).getDevice());
        // The entry of the first test was deleted with it.
        assertNull(devices.getDevice(1));
    }

    @Test
    public void failuresEndTheTestWithTheirAlert() {
        // Blowing half a second, short of the minimal sample: red blinks five times, then the
        // tester is stopped and restarted.
        tester = tester("80:EA:CA:00:06:63", breath(50, 1875, 40, 10), "0FA0");
        start();
        end();
        assertAlert(R.string.blow_sample_empty, text(R.string.stopped_blowing_too_early));
        String[] blinks = new String[20];
        for (int i = 0; i < 20; i++) {
            // i % 4 < 2 gives #B100, #B100, #B000, #B000, which is one blink. Repeating it over 20
            // entries makes the five blinks.
            blinks[i] = i % 4 < 2 ? "#B100" : "#B000";
        }
        assertEquals(Arrays.asList("#G0", "#G1", "#M14", "#B001", "#B110"), tester.requests.subList(0, 5));
        // Positions 5 to 24 hold the blinks, after the five set-up requests.
        assertArrayEquals(blinks, tester.requests.subList(5, 25).toArray());
        assertEquals(Arrays.asList("#m", "#Q"), tester.requests.subList(25, 27));

        // The G makes this value not a hex number.
        tester.flowCalibration = "01G4";
        tester.requests.clear();
        start();
        end();
        assertAlert(R.string.blow_sample_empty, "Wrong flow calibration value");
        // A flow calibration that is no hex number: stop and red, then the alcohol calibration is
        // still asked for.
        List<String> beforeAlcohol = tester.requests.subList(0, tester.requests.indexOf("#G1"));
        assertEquals("#G0", beforeAlcohol.get(0));
        assertTrue(beforeAlcohol.contains("#m") && beforeAlcohol.contains("#B100"));

        // The tester leaves range once the app is ready.
        tester.flowCalibration = "01F4";
        tester.requests.clear();
        start();
        run(() -> tester.requests.contains("#B001"));
        // The tester disappears after its first ready request, in the middle of the test.
        tester.goAway();
        end();
        assertAlert(R.string.connection_lost, text(R.string.connection_lost_message));
    }

    private void assertAlert(int title, String message) {
        // Prints every alert shown, only when the log property is set.
        if (Boolean.getBoolean("log")) for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d instanceof android.app.AlertDialog) System.out.println("DIALOG " + shadowOf((android.app.AlertDialog) d).getMessage());
        // lastAlert is the newest alert, which the main screen shows when the camera screen
        // returns.
        assertEquals(text(title), shadowOf(lastAlert()).getTitle().toString());
        assertEquals(message, shadowOf(lastAlert()).getMessage().toString());
    }

    /** A breath at rest for 110 samples, then blown for the given samples (10 ms each). */
    private static LeTester.Breath breath(int blow, int rise, int peak, int cellRise) {
        LeTester.Breath breath = new LeTester.Breath();
        breath.blow = blow;
        breath.rise = rise;
        breath.peak = peak;
        breath.cellRise = cellRise;
        return breath;
    }

    private LeTester tester(String address, LeTester.Breath breath, String alcoholCalibration) {
        // Stops the earlier tester, so the scan cannot find two advertisers.
        if (tester != null) {
            tester.goAway();
        }
        tester = new LeTester(address);
        tester.breath = breath;
        tester.alcoholCalibration = alcoholCalibration;
        // Makes the tester visible to the app's LE scan.
        tester.advertise();
        return tester;
    }

    /** A whole test with the tester: the reading the camera screen returns. */
    private double reading(LeTester tester) {
        // Clears the earlier requests, so request checks after this call see only this test.
        tester.requests.clear();
        start();
        return reading(end());
    }

    private static double reading(Intent result) {
        BlowSample sample = BlowSample.fromBundle(result.getExtras());
        // fromBundle gives null when the result holds no sample, for example when the screen ended
        // with an alert. The message then names the cause.
        assertNotNull("no reading", sample);
        return sample.getResult();
    }

    /** The main screen's test button, the LE scan, and the camera screen over the main screen. */
    private void start() {
        // Takes every leftover intent off both queues. The peek below then sees only the camera
        // screen this start opens.
        while (shadowOf(flow.main.get()).getNextStartedActivityForResult() != null) {
            shadowOf(flow.main.get()).getNextStartedActivity();
        }
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tester.address)).getBluetoothGatts();
        // The number of links already open to this address is the index the camera screen's new
        // link will get.
        int link = links.size();
        flow.main.get().findViewById(R.id.btnTest).performClick();
        // Runs until the scan has found the tester and the main screen has started the camera
        // screen for a result.
        run(() -> shadowOf(flow.main.get()).peekNextStartedActivityForResult() != null);
        camera = flow.openCamera();
        // The camera screen opens its own GATT link first, then rxandroidble its link.
        appLink = links.get(link);
    }

    /**
     * Runs until the camera screen ends and returns its result to the main screen. Closing it
     * tells the tester to stop and restart; returns once the app's own GATT link is closed,
     * which the app does when it lets the tester go.
     */
    private Intent end() {
        run(camera::isFinishing);
        // The result is read before closeCamera hands it to the main screen.
        Intent result = shadowOf(camera).getResultIntent();
        if (Boolean.getBoolean("log")) { com.ixtabex.main.view.AlertDialog.AlertMessage m = com.ixtabex.main.view.AlertDialog.AlertMessage.fromBundle(result.getExtras()); System.out.println("END result " + (m == null ? null : m.getMessage()) + " thread " + Thread.currentThread()); }
        flow.closeCamera();
        // Waits for the app's own GATT link to close, which shows the tester has been let go.
        run(() -> shadowOf(appLink).isClosed());
        return result;
    }

    /**
     * Runs the main thread with the phone's clock keeping pace with the wall clock (the CA and D
     * computations time the blow with System.currentTimeMillis, the newest with SystemClock)
     * until the condition holds. Each sample the tester sends is handled at the time it was sent:
     * the clock stands until the app's main-thread chain has run.
     */
    private void run(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Wall time and emulated uptime are both measured from the moment run is called.
        long start = System.nanoTime();
        long begin = SystemClock.uptimeMillis();
        while (!condition.getAsBoolean()) {
            long real = (System.nanoTime() - start) / 1000000;
            // Fails after 20 s of wall time, and lists the requests so far to show where the test
            // stopped.
            assertTrue("timed out " + tester.requests, real < 20000);
            if (!looper.isIdle()) {
                step(looper::runOneTask);
            } else if (SystemClock.uptimeMillis() < begin + real) {
                step(() -> looper.idleFor(Duration.ofMillis(1)));
            } else {
                // The clock is ahead of the wall clock, so it waits instead of moving further.
                sleep();
            }
        }
    }

    /** One step of the main thread; a sample the tester sent in it is handled before the next. */
    private void step(Runnable step) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Counts taken before the step, so the loop below can tell whether this step made the
        // tester send a sample.
        int sent = tester.samplesSent();
        int runs = mainRuns.get();
        step.run();
        if (Boolean.getBoolean("log") && camera != null) System.out.println("STEP sent " + sent + "->" + tester.samplesSent() + " runs " + runs + "->" + mainRuns.get() + " fin " + camera.isFinishing() + " t " + SystemClock.uptimeMillis());
        long until = System.nanoTime() + 1000000000L;
        // A sample was sent but no main-thread Rx action has finished yet. Queued tasks run
        // without moving the clock, so the sample is handled at the time it was sent. The loop
        // gives up after 1 s.
        while (tester.samplesSent() > sent && mainRuns.get() == runs && System.nanoTime() < until) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            // Sleeps 200,000 ns, which is 0.2 ms, so the tester's thread can send. An interruption
            // fails the test.
            Thread.sleep(0, 200000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
