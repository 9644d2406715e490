package com.ixtabex.spike;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.content.Intent;

import com.ixtabex.consumer.activity.ConsumerConnectActivity;
import com.ixtabex.main.R;
import com.ixtabex.main.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpikeTest {
    @Test
    public void spike() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).changePercentage(true);
        ConsumerConnectActivity a = Robolectric.buildActivity(ConsumerConnectActivity.class).setup().get();
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        System.out.println("adapter " + ad + " enabled " + (ad == null ? null : ad.isEnabled()));
        System.out.println("LE " + a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        a.findViewById(R.id.btnTest).performClick();
        System.out.println("perm " + Arrays.toString(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(1122, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        Intent i = shadowOf(a).getNextStartedActivityForResult() == null ? null : shadowOf(a).peekNextStartedActivity();
        System.out.println("started " + shadowOf(a).getNextStartedActivity());
        shadowOf(ad).setEnabled(true);
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        a.findViewById(R.id.btnTest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("discovering " + ad.isDiscovering() + " dialog " + ShadowDialog.getLatestDialog());
        for (int k = 0; k < 12; k++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(k + " discovering " + ad.isDiscovering() + " dialog " + ShadowAlertDialog.getLatestAlertDialog() + " pd " + a.getProgressDialog().isShowing());
        }
    }
}
