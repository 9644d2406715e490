/*
 * Base for screens that find a breath-test device and start a test. newTestView first asks for any
 * missing camera and location permissions, then makes sure Bluetooth is on, then starts a BLE scan
 * or a receiver registration. The receiver reports back through startScanning, onDeviceFound and
 * stopScanning. A found device has its BLE-scan preference stored and is handed to the subclass's
 * startCameraActivity. That activity's result comes back through onActivityResult, either as an
 * alert or as a BlowSample for handleBlowResult, and the receiver is unregistered in onPause.
 */
package com.ixtabex.main.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.ixtabex.main.IBACDeviceReceiver;
import com.ixtabex.main.R;
import com.ixtabex.main.listener.IBACDeviceFoundListener;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.main.view.AlertDialog;
import com.ixtabex.main.view.AlertDialog.AlertMessage;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = VERSION_CODES.M)
public abstract class BaseConnectActivity extends BaseActivity implements Handler.Callback, View.OnClickListener,
        IBACDeviceFoundListener {

    /**
     * Shared with subclasses; connect writes the BLE-scan preference into it for each device it
     * connects to.
     */
    protected PrefManager mPrefManager;

    /**
     * Created in onCreate and used for every Bluetooth check, scan and registration, so those
     * calls need onCreate to have run first.
     */
    private IBACDeviceReceiver receiver;

    public static final String TAG = "BaseConnectActivity";

    /**
     * Request code for the camera and location request made in newTestView;
     * onRequestPermissionsResult matches on it to retry.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1122;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new IBACDeviceReceiver(this);
        mPrefManager = new PrefManager(this);
    }

      @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Extras may be null when no Intent comes back, and the alert branch checks for that
        // before reading them.
        Bundle extras = data != null ? data.getExtras() : null;
        BlowSample blowSample;

        switch (requestCode) {
            // Request code 1003 with RESULT_OK restarts the whole newTestView sequence; any other
            // result code for it is ignored.
            case 1003:
                if (resultCode == RESULT_OK) {
                    newTestView(null);
                }
                break;
            case BaseCameraActivity.CAPTURE_IMAGE_REQUEST:
                switch (resultCode) {
                    case BaseCameraActivity.RESULT_BLOW_ERROR:
                    case BaseCameraActivity.RESULT_ALERT:
                        // Show alert
                        if (extras != null) {
                            AlertMessage alertMessage = AlertMessage.fromBundle(extras);
                            if (alertMessage != null) {
                                alert(alertMessage);
                            }
                        }
                        break;
                    // The sample is rebuilt from the returned extras and handed to the subclass.
                    case BaseCameraActivity.RESULT_BLOW_SAMPLE:
                        blowSample = BlowSample.fromBundle(extras);
                        handleBlowResult(blowSample);
                        break;
                }
                break;
        }
    }

    /**
     * Activity should override this method to handle blow result.
     *
     * @param result The result from the blow service
     */
    protected abstract void handleBlowResult(BlowSample result);

    /**
     * Each check adds only a permission that is not yet granted, so the request covers just the
     * missing ones; for example, with only camera granted, both location permissions are asked
     * for. Returning after the request leaves the rest to onRequestPermissionsResult.
     */
    public void newTestView(View view) {
        List<String> permissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);
            return;
        }

        // Returns after asking for Bluetooth to be switched on, so no scan starts in this call; a
        // later call to newTestView has to carry on.
        if (!receiver.isBluetoothEnable()) {
            receiver.switchBluetoothOn(this);
            return;
        }

        // Devices with the BLE feature scan through the LE scanner; others fall back to the
        // receiver's registration.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "BLE supported");
            receiver.scanLeDevice(this);
        } else {
            receiver.register(this);
        }
    }

    /**
     * Method stores whether BLE scan is preferred for the device and starts the camera activity
     *
     * @param device paired or found device
     */
    private void connect(BluetoothDevice device) {
        // A null device ends the call without storing a preference or starting the camera.
        if (device == null) {
            return;
        }
        IBACDevice ibacDevice = new IBACDevice(device);
        // An address starting with either of the two fixed prefixes stores true for the BLE-scan
        // preference and every other address stores false, so the stored value always follows the
        // last connected device.
        if (ibacDevice.getDeviceAddress().startsWith("80:EA:CA") || ibacDevice.getDeviceAddress().startsWith("4C:4E:03")) {
            mPrefManager.setPreferBleScan(true);
        }else{
            mPrefManager.setPreferBleScan(false);
        }

        startCameraActivity(ibacDevice);
    }

    /**
     * Method start camera activity by given iBAC device
     * @param ibacDevice IBAC device
     */
    protected abstract void startCameraActivity(IBACDevice ibacDevice);

    @Override
    public void bluetoothEnable(boolean isEnabled) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the receiver's registration each time the activity pauses.
        receiver.unRegister(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells the Handler that this callback did not handle the message.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by a confirmation dialog; only its positive button
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitAlert();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exitAlert() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.exit_header)
                .setMessage(R.string.exit_message)
                .setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BaseConnectActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Method  Allows to display Alert
     *
     * @param alert alert message see {@link AlertMessage}
     */
    public void alert(@NonNull AlertMessage alert) {
        // Any running progress dialog is closed first; for an alert titled service_dax a new
        // waiting progress dialog is opened along with the alert.
        dismissProgressDialog();
        if (alert.getTitle() == R.string.service_dax) {
            showProgressDialog("Waiting...");
        }
        new AlertDialog(this).show(alert);
    }

    public void showResult(BlowSample blowSample) {
        // A null sample shows the empty-sample alert, a sample without an image path shows its
        // error log, and a sample with an image path shows nothing here.
        if (blowSample == null) {
            new AlertDialog(this).show(AlertMessage.blowSampleEmpty(this));
        } else {
            if (blowSample.getImagePath() == null) {
                getAlertView().showConfirmDialog(R.string.error, getResources().getString(R.string.error), blowSample.getErrorLog());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // An empty grant array is a cancelled request, as when a second tap asks while the
                // first request is open; re-entering newTestView then would ask again, endlessly.
                if (grantResults.length > 0 && !doesArrayContainInt(grantResults, PackageManager.PERMISSION_DENIED)) {
                    // permissions granted.
                    newTestView(getToolbar());
                }
            }
        }
    }

    private boolean doesArrayContainInt(int[] array, int value) {
        // Linear scan; for example {0, -1} searched for PERMISSION_DENIED (-1) returns true, while
        // an empty array returns false.
        for (int element : array) if (element == value) return true;
        return false;
    }

    @Override
    public void startScanning() {
        showProgressDialog(getString(R.string.scanning));
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        dismissProgressDialog();
        // The BLE scan is stopped before connecting, since the first device reported here is the
        // one used.
        if (receiver.isBleScanning()) {
            receiver.unsubscribeScan();
        }
        connect(device);
    }

    @Override
    public void stopScanning() {
        dismissProgressDialog();
        // Every end of scanning reported here shows the no-device alert.
        alert(AlertMessage.noIBAC(this));
    }
}
