/*
 * Walks the app's activities by hand on Robolectric. The constructor opens
 * ConsumerConnectActivity, found broadcasts a discovered device, openCamera builds the camera
 * screen from the intent the main screen started, and closeCamera feeds that screen's result back.
 * Calls must go in that order: openCamera needs a start to have been recorded, and closeCamera
 * needs the camera screen it opened. The static helpers find the newest alert, read strings and
 * poll for conditions that other threads make true.
 */
package com.ixtabex.testing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.ixtabex.consumer.activity.ConsumerCameraActivity;
import com.ixtabex.consumer.activity.ConsumerConnectActivity;
import com.ixtabex.host.FrontCamera;
import com.ixtabex.main.R;
import com.ixtabex.main.utils.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part around the main screen: it opens the camera screen the main screen
 * starts, over it, and hands the camera screen's result back. Use with FrontCamera as a shadow.
 */
public class MainScreenFlow {

    public final ActivityController<ConsumerConnectActivity> main;
    /**
     * cameraIntent and camera are null until openCamera sets them; closeCamera relies on both.
     */
    public Intent cameraIntent;
    public ActivityController<ConsumerCameraActivity> camera;

    /** The main screen open, a unit chosen; if granted, the permissions given and Bluetooth on. */
    public MainScreenFlow(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        // Percentage is turned on for every flow; a test that wants per mille switches it off
        // after the constructor.
        new PrefManager(app).changePercentage(true);
        FrontCamera.install();
        main = Robolectric.buildActivity(ConsumerConnectActivity.class).setup();
    }

    /** A device classic discovery reports, as the Bluetooth stack broadcasts it. */
    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    public void found(BluetoothDevice device) {
        // The idle delivers the broadcast and runs whatever the main screen's receiver posts in
        // response to it.
        main.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the main screen started for a result over it, with the preview surface. */
    public ConsumerCameraActivity openCamera() {
        // The intent is taken from the for-result list, and the same start is then drained from
        // the plain started list, so a later getNextStartedActivity sees only newer starts, such
        // as the result screen.
        cameraIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).getNextStartedActivity();
        // Pause, then build, then stop follows the lifecycle order Android uses when one activity
        // opens over another.
        main.pause();
        camera = Robolectric.buildActivity(ConsumerCameraActivity.class, cameraIntent).setup();
        main.stop();
        FrontCamera.createSurface(camera.get());
        return camera.get();
    }

    /** Waits until the camera screen finishes, then returns to the main screen with its result. */
    public void closeCamera() {
        await(() -> camera.get().isFinishing());
        camera.pause();
        // Restart, deliver the result, then resume follows the platform's return order, so
        // onActivityResult runs before the main screen's onResume.
        main.restart();
        shadowOf(main.get()).receiveResult(cameraIntent, shadowOf(camera.get()).getResultCode(),
                shadowOf(camera.get()).getResultIntent());
        main.resume();
        // The camera screen is stopped and destroyed only after the main screen resumes; the idle
        // then runs whatever the result posted.
        camera.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last alert shown, progress dialogs left out. */
    public static AlertDialog lastAlert() {
        AlertDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it has to be excluded by type. Later dialogs
            // overwrite earlier ones, giving the newest, or null if none was shown.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                last = (AlertDialog) dialog;
            }
        }
        return last;
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main thread, its clock standing, until the app's threads bring the condition about. */
    public static void await(BooleanSupplier condition) {
        // Fails after 10 s of wall time; the 5 ms sleep between idles lets the app's own threads
        // move on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
