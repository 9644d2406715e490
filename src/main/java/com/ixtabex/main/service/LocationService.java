/*
 * Runs as a started service that asks the fused location provider for updates for as long as it
 * lives. startService launches it only when both fine and coarse location are granted. onCreate
 * obtains the provider client, onStartCommand registers the shared callback with the request from
 * getLocationRequest, and onDestroy unregisters that same callback. The callback only logs results
 * and availability, and the service refuses binding.
 */
package com.ixtabex.main.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationService extends Service {

    public static final int LOCATION_UPDATE_INTERVAL_MILLIS = 60 * 1000; // 1 minute
    private static final String TAG = "LocationService";

    private FusedLocationProviderClient mLocationProvider;

    /**
     * Logs and returns without starting when hasPermission fails, so the service runs only with
     * both location permissions.
     */
    public static void startService(Context context) {
        if (!hasPermission(context)) {
            Log.e(TAG, "Location permissions not acquired, not starting location service");
            return;
        }

        final Intent intent = new Intent(context, LocationService.class);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        context.stopService(intent);
    }

    /**
     * Creates a static definition of the location request.
     * @return a location request
     */
    public static LocationRequest getLocationRequest() {
        // Balanced-power priority at a one-minute interval, with a new request built on each call.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(LOCATION_UPDATE_INTERVAL_MILLIS);
        return locationRequest;
    }

    /**
     * One callback instance is shared by the register and unregister calls, because
     * removeLocationUpdates only stops updates for the exact callback that was registered.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.v(TAG, "Location result: " + locationResult);
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.v(TAG, "Location availability: " + locationAvailability.isLocationAvailable());
        }};

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationProvider = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Starting LocationService.");
        // A null looper delivers callbacks on the calling thread, which here is the service's main
        // thread.
        mLocationProvider.requestLocationUpdates(getLocationRequest(), locationCallback, null);

        // The service is not recreated by the system when killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients go through startService and stopService.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Stopping LocationService.");
        mLocationProvider.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     * True only when both fine and coarse location are granted; either one alone fails the check.
     */
    public static boolean hasPermission(Context context) {
        int fineLocationCheck = ActivityCompat.checkSelfPermission(context, Manifest
                .permission.ACCESS_FINE_LOCATION);
        int coarseLocationCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission
                .ACCESS_COARSE_LOCATION);
        return fineLocationCheck == PackageManager.PERMISSION_GRANTED && coarseLocationCheck ==
                PackageManager.PERMISSION_GRANTED;
    }

}
