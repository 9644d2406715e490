package com.ixtabex.main.location;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.ixtabex.main.utils.Logging;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Tracks the location of the user using the fused location provider.
 * Fused location gives better accuracy using all the available resources
 */
public abstract class ALFusedLocationService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Request code to use when launching the resolution activity
     */
    public static final int REQUEST_CHECK_LOCATION_SETTINGS = 1002;

    /**
     * Request code used when asking for the location permissions.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 100;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Google API Object to interact with PlayServices
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Represents the location services states.
     * This contains location settings needed to connect
     * to Google Fused Location Provider.
     */

    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Tracks the status of the location updates request.
     */
    protected boolean mRequestingLocationUpdates;

    /**
     * The {@link Location} object used to track location
     * It encapsulates GPS coordinates and accuracy
     */
    protected Location mCurrentLocation;

    /**
     * Holds the interval and priority settings used when requesting location updates.
     */
    protected LocationRequest mLocationRequest;

    /**
     * Context for the API client, the permission checks, the settings dialog and the toasts. It is
     * held for this object's whole lifetime.
     */
    private Activity mCurrentActivity;


    public ALFusedLocationService(Activity currentActivity) {
        mCurrentActivity = currentActivity;
        mRequestingLocationUpdates = false;
        // The permission request is asynchronous and its answer goes to the activity under
        // LOCATION_PERMISSION_REQUEST_CODE. Until then, the checks in startLocationUpdates and
        // onConnected can still find no grant and return.
        ActivityCompat.requestPermissions(mCurrentActivity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_PERMISSION_REQUEST_CODE);
        buildGoogleApiClient();
        createLocationRequest();
        // Must follow createLocationRequest, because the settings request is built from
        // mLocationRequest.
        buildLocationSettingsRequest();
    }

    /**
     * Builds a GoogleApiClient.
     * Uses the {@code addApi} method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Logging.e("Building GoogleApiClient");
        // This only builds the client. connect() is called from onStart, and success is reported
        // through onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(mCurrentActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Requests location updates from the FusedLocationApi if the location permission has been granted.
     */
    public void startLocationUpdates() {
        // Without a connection nothing is requested and the flag stays false, so the next onResume
        // tries again through the settings check.
        if (!mGoogleApiClient.isConnected()) {
            return;
        }

        // The flag turns true only in the result callback below, not at the moment the request is
        // made.
        if (mRequestingLocationUpdates)
            return; // don't want to do this twice

        // Either fine or coarse location is enough. With neither granted, the method returns
        // quietly.
        if (ActivityCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationServices.FusedLocationApi
                .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        mRequestingLocationUpdates = status.isSuccess();
                        onLocationStateChanged();
                    }
                });
    }

    /**
     * Sets up the location request with the update intervals defined above and
     * high accuracy priority.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Example: a requested interval of 10000 ms and a fastest interval of 5000 ms, since the
        // fastest is half the interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build a
     * {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // Asks for the settings dialog to be shown whenever a resolution is needed.
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        // The answer arrives asynchronously in onResult(LocationSettingsResult) on this object.
        LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                mLocationSettingsRequest
        ).setResultCallback(this);
    }

    /**
     * Handles the result of checking the location settings.
     *
     * @param locationSettingsResult The result returned of checking the location settings.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // Only SUCCESS starts updates here. For RESOLUTION_REQUIRED, the user's choice reaches the
        // activity with REQUEST_CHECK_LOCATION_SETTINGS. Any other code is only logged or ignored,
        // which leaves updates off.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Logging.e("All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                String rationale = "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ";
                Logging.e(rationale);
                try {
                    // Show the dialog by calling startResolutionForResult()
                    status.startResolutionForResult(mCurrentActivity, REQUEST_CHECK_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    String errorMessage = "PendingIntent unable to execute request.";
                    Logging.e(errorMessage);
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Logging.e("Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void stopLocationUpdates() {
        // There is nothing to remove unless the client is connected and updates are confirmed. The
        // flag clears only in the callback below.
        if (!mGoogleApiClient.isConnected() || !mRequestingLocationUpdates) {
            return;
        }

        LocationServices.FusedLocationApi
                .removeLocationUpdates(mGoogleApiClient, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        mRequestingLocationUpdates = false;
                        onLocationStateChanged();
                    }
                });
    }

    public void onStart() {
        mGoogleApiClient.connect();
    }

    /**
     * Settings are checked only while updates are off. The SUCCESS branch of onResult then starts
     * them.
     */
    public void onResume() {
        // Within {@code onPause()}, we pause location updates, but leave the
        // connection to GoogleApiClient intact.  Here, we check the location
        // settings again, which restarts the updates once they are satisfied.

        if (!mRequestingLocationUpdates) {
            // checking location settings.
            checkLocationSettings();
        }
    }

    /**
     * Keeps the connection so that onResume can restart updates without reconnecting.
     */
    public void onPause() {
        // Stop location updates, but don't disconnect the GoogleApiClient object.
        stopLocationUpdates();
    }

    /**
     * Exceptions are printed and swallowed, so nothing thrown here reaches the activity's onStop.
     */
    public void onStop() {
        try {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Logging.e("Connected to GoogleApiClient");

        // If the initial location was never previously obtained, we use
        // FusedLocationApi.getLastLocation() to get it.

        if (mCurrentLocation != null) {
            // Only the first connection made with a permission granted reads the last known
            // location. Later values come from onLocationChanged.
            return; // don't want to do this more than once
        }
        // Check for Marshmallow+ runtime permissions.
        if (ActivityCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation can return null when no location is known yet. In that case the next
        // connection tries again.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * Only the two known causes show a toast. Any other cause is just logged.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Logging.e("Connection suspended");
        // Notify the user about the cause of the suspension.
        if (cause == CAUSE_SERVICE_DISCONNECTED) {
            Toast.makeText(mCurrentActivity, "Disconnected. Please re-connect.",
                    Toast.LENGTH_SHORT).show();
        } else if (cause == CAUSE_NETWORK_LOST) {
            Toast.makeText(mCurrentActivity, "Network lost. Please re-connect.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logging.e("Connection failed: ConnectionResult.getErrorCode() = " +
                connectionResult.getErrorCode());
    }

    /**
     * Reports confirmed state: the flag changes in the request and removal callbacks, not when
     * those calls are sent.
     */
    public boolean isRequestingLocationUpdates() {
        return mRequestingLocationUpdates;
    }

    /**
     * hook-like function to be overridden at {@link ALFusedLocationService} use,
     * the use of this hook function is; getting notified of current location.
     *
     * @param location The location that has been obtained.
     */

    public abstract void onLocationObtained(Location location);

    /**
     * hook-like function to be overridden at {@link ALFusedLocationService} use,
     * the use of this hook function is; getting notified whether or not the location is updating.
     */

    public abstract void onLocationStateChanged();

    /**
     * Called by the fused location provider with each new location.
     *
     * @param location The recently changed location value.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Stored before the hook runs, so the subclass sees the same value in mCurrentLocation.
        mCurrentLocation = location;
        onLocationObtained(mCurrentLocation);
    }
}
