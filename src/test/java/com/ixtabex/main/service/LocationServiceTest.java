/*
 * Checks that LocationService.startService starts the service only once both fine and coarse
 * location are granted, and that the running service returns START_NOT_STICKY. Its progress is
 * measured by counting the log lines written under the Play services check's tag, because nothing
 * further can happen past that check on this host.
 */
package com.ixtabex.main.service;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static final String PLAY_SERVICES = "GooglePlayServicesUtil";

    /**
     * Idles the main looper for up to 5 s until the tag's log count reaches the given number, then
     * asserts that it is exactly that number, so an extra look also fails.
     */
    private static void awaitPlayServicesLooks(int looks) {
        long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag(PLAY_SERVICES).size() < looks && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(looks, ShadowLog.getLogsForTag(PLAY_SERVICES).size());
    }

    /**
     * Job 14: the service starts only with both location permissions, and asks the fused provider
     * for updates. Robolectric has no Google Play services, so the run ends at that request.
     */
    @Test
    public void startsOnlyWithBothPermissionsAndAsksForUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.startService(app);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService.startService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
        // The fused provider client looks for Play services, which the host lacks, once when made
        // and again when the service's request reaches it.
        awaitPlayServicesLooks(1);
        // onStartCommand is called directly, with start id 1, because the controller's create runs
        // only onCreate.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(started, 0, 1));
        awaitPlayServicesLooks(2);
        service.destroy();
    }
}
