/*
 * Drives the main screen's test button through the permission request, the Bluetooth enable
 * request, the LE scan and classic discovery, ending with no tester found, and checks the exit
 * confirmation on Back. MainScreenFlow builds the ConsumerConnectActivity. Permission answers are
 * fed back as activity results through answer. The LE scan's timeout is driven by a TestScheduler
 * installed as RxJava's computation scheduler, and tearDown resets the hooks so the replaced
 * scheduler does not reach other tests.
 */
package com.ixtabex.main.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixtabex.consumer.activity.ConsumerConnectActivity;
import com.ixtabex.main.R;
import com.ixtabex.testing.MainScreenFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static com.ixtabex.testing.MainScreenFlow.lastAlert;
import static com.ixtabex.testing.MainScreenFlow.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's test button up to the search for a tester, and Back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    @Test
    public void permissionsThenBluetoothThenLeScanThenDiscoveryFindNoTester() {
        // The LE scan's 8 s timeout runs on the computation scheduler: this clock, set to the
        // time of day that rxandroidble's scan throttle check reads, stands for it.
        TestScheduler clock = new TestScheduler();
        clock.advanceTimeTo(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        // Every request for the computation scheduler now gets this clock, so nothing scheduled on
        // it runs until the test advances it.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        Application app = RuntimeEnvironment.getApplication();
        // Declares LE support on the shadow package manager so the screen can start an LE scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ConsumerConnectActivity main = new MainScreenFlow(false).main.get();
        ShadowActivity screen = shadowOf(main);
        // The order matters, because assertArrayEquals compares the requested permissions position
        // by position.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};

        // A second tap while the permission dialog is up changes nothing. Refused, the test stops;
        // asked again and granted, it goes on to Bluetooth, which is off.
        main.findViewById(R.id.btnTest).performClick();
        main.findViewById(R.id.btnTest).performClick();
        assertArrayEquals(permissions, screen.getLastRequestedPermission().requestedPermissions);
        answer(screen, permissions, PackageManager.PERMISSION_DENIED);
        // After the denial nothing else is started for a result, so the flow stops at permissions.
        assertNull(screen.peekNextStartedActivityForResult());
        main.findViewById(R.id.btnTest).performClick();
        assertArrayEquals(permissions, screen.getLastRequestedPermission().requestedPermissions);
        // Granting in the shadow application as well as answering the request keeps later
        // permission checks in line with the answer.
        shadowOf(app).grantPermissions(permissions);
        answer(screen, permissions, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult enable = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // 1003 is the request code of the enable request, and receiveResult below answers that
        // same intent.
        assertEquals(1003, enable.requestCode);

        // The user switches Bluetooth on: the LE scan starts, and after 8 s without a tester the
        // classic discovery.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is enabled before RESULT_OK is delivered, as if the system had
        // switched Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        screen.receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(text(R.string.scanning), shadowOf(main.getProgressDialog()).getMessage().toString());
        assertTrue(main.getProgressDialog().isShowing());
        // Right after the result only the LE scan runs, and classic discovery starts only once the
        // clock passes 8 s.
        assertFalse(adapter.isDiscovering());
        clock.advanceTimeBy(8, TimeUnit.SECONDS);
        assertTrue(adapter.isDiscovering());

        // Discovery finds a headset and a phone named like a tester, neither of them one.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                MainScreenFlow.device("00:80:25:4A:10:08", "Headset")));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                MainScreenFlow.device("5C:F3:70:11:22:33", "iBAC phone")));
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling lets the broadcasts be handled. After that no device screen is started, the
        // progress dialog is closed and the no-tester alert is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.peekNextStartedActivityForResult());
        assertFalse(main.getProgressDialog().isShowing());
        assertFalse(adapter.isDiscovering());
        assertEquals(text(R.string.no_ibac), shadowOf(lastAlert()).getTitle().toString());
        assertEquals(text(R.string.no_ibac_message), shadowOf(lastAlert()).getMessage().toString());
    }

    /** The system's answer to the screen's permission request, every permission the same. */
    private static void answer(ShadowActivity screen, String[] permissions, int result) {
        // Fills one result per permission and delivers them as the result of the pending
        // permission request activity, under the extra keys that activity returns.
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void backOnTheMainScreenAsksBeforeLeaving() {
        ConsumerConnectActivity main = new MainScreenFlow(true).main.get();
        // Cancel comes first: the dialog closes and the screen stays, which the isFinishing check
        // in the next pass confirms. The positive button second makes the screen finish.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog exit = lastAlert();
            assertEquals(text(R.string.exit_message), shadowOf(exit).getMessage().toString());
            assertFalse(main.isFinishing());
            exit.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(exit.isShowing());
        }
        assertTrue(main.isFinishing());
    }
}
