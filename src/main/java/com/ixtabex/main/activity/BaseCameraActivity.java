/*
 * Runs one breath-test session: it shows a camera preview, connects to the breath-alcohol device
 * over Bluetooth, reacts to the device's callbacks, and returns a sample or an alert to the caller
 * through a result intent. The device address picks the connection path. Addresses with either of
 * two prefixes use an RxAndroidBleConnection that connects at once; any other address uses the
 * shared IBACHandler, which connects through connectDevice. A photo comes from the MyCamera inner
 * class. An accepted alcohol result is then joined with that photo and with a location fetched by
 * GeoLocation, and the activity finishes with the BlowSample. The fields result, bitmap and
 * blowSample are shared by these steps, and blowSample exists only after connected() has been
 * called.
 */
package com.ixtabex.main.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtabex.main.IBACDeviceReceiver;
import com.ixtabex.main.R;
import com.ixtabex.main.RxAndroidBleConnection;
import com.ixtabex.main.app.IBACApplication;
import com.ixtabex.main.listener.IBACDataListener;
import com.ixtabex.main.listener.IBACDeviceFoundListener;
import com.ixtabex.main.listener.IBACHandler;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.BitmapUtils;
import com.ixtabex.main.utils.Constant;
import com.ixtabex.main.utils.Logging;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.main.view.AlertDialog;
import com.ixtabex.main.view.AlertView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply setImage, which receives each processed photo, and showSlider, which decides
 * whether onCreate connects to the device right away.
 */
public abstract class BaseCameraActivity extends BaseActivity
        implements SurfaceHolder.Callback, IBACDataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        AlertView.OnButtonClickListener, IBACDeviceFoundListener {

    public static final int CAPTURE_IMAGE_REQUEST = 4532;
    /**
     * RESULT_BLOW_ERROR, RESULT_ALERT and RESULT_BLOW_SAMPLE are the result codes that the three
     * finish overloads pass to setResult, so the caller can tell which kind of bundle it got.
     */
    public static final int RESULT_BLOW_ERROR = 2342;
    public static final int RESULT_ALERT = 2343;
    public static final int RESULT_BLOW_SAMPLE = 2344;
    /**
     * Static, so its value outlives this instance; each finish variant resets it to false.
     */
    protected static boolean launched;
    private final String TAG = BaseCameraActivity.class.getSimpleName();
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView = null;
    protected ImageView mImageView = null;
    private MyCamera mCamera;
    private IBACDevice device;
    /**
     * Becomes true once showResult accepts a value below the overrange limit. onImageCapture and
     * onLocationFound do their final steps only while it is true.
     */
    private boolean result;
    private AlertDialog dialog;
    /**
     * The last bitmap given to onImageCapture, possibly null. showResult passes it back in, so a
     * photo taken before the result arrived still gets saved.
     */
    private Bitmap bitmap = null;
    /**
     * Created in connected(). showResult, savePhotoLocally and onLocationFound all write into it,
     * so none of them may run before a connection is made.
     */
    private BlowSample blowSample;
    private IBACHandler ibacHandler;
    private IBACDeviceReceiver ibacDeviceReceiver;
    private GoogleApiClient googleApiClient;
    /**
     * Static flag set in initializeCamera and cleared by stopCamera; setPreviewDisplay restarts
     * the preview only while it is set, so a surface change after the session ended does not bring
     * the preview back.
     */
    private static boolean isCameraRunOnce;
    protected TextView tvSampling;
    protected PrefManager prefManager;
    protected RxAndroidBleConnection mRxAndroidBleConnection;

    protected Bitmap mBitmapFirst;
    protected Bitmap mBitmapSecond;

    /**
     * Receives the one-shot fresh location request made by GeoLocation when no cached location
     * exists.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            if (locationResult.getLastLocation() == null)
                Log.w(TAG, "No location was found.");
            // A null location is still forwarded; onLocationFound then either finishes with a
            // location-empty alert or carries on without a location, depending on the preference.
            onLocationFound(locationResult.getLastLocation(), "");
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
            if (!locationAvailability.isLocationAvailable()) {
                Log.w(TAG, "Location is turned off.");
                // Reports null right away so the flow does not wait for a fix that cannot come.
                onLocationFound(null, "");
            }
        }

    };

    protected abstract void setImage(Bitmap bitmap);

    protected abstract boolean showSlider();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        device = IBACDevice.fromBundle(getIntent().getExtras());
        setContentView(R.layout.activity_camera);
        findViewById(R.id.btnFinish).setOnClickListener(this);
        if (isIbacVersion1_5()) {
            mRxAndroidBleConnection = new RxAndroidBleConnection(this, device.getDeviceAddress(), this);
            mRxAndroidBleConnection.connect();
        } else {
            ibacHandler = IBACHandlerV1.getIBACHandler((IBACApplication) getApplication());
            ibacHandler.setListener(this);
        }
        ibacDeviceReceiver = new IBACDeviceReceiver(this);

        prefManager = new PrefManager(this);
        initializeCamera();
        startCamera();
        // When the slider is shown, the connection waits for onAccept with the okay-to-start
        // button instead.
        if (!showSlider())
            connectDevice();

        // Connected in onStart and disconnected in onStop. Its callbacks are empty, and locations
        // are read through the fused location provider client.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // An alert passed in the launching intent goes through alert(): a service_dax title keeps
        // the activity open with a dialog, and any other title finishes it at once.
        AlertDialog.AlertMessage alertMessage = AlertDialog.AlertMessage.fromBundle(getIntent().getExtras());
        if (alertMessage != null) {
            dialog = new AlertDialog(this);
            alert(alertMessage);
        }
    }

    /**
     * Returns true when the address starts with either of the two prefixes; this chooses the BLE
     * connection path over the handler path.
     */
    protected boolean isIbacVersion1_5() {
        return device.getDeviceAddress().startsWith("80:EA:CA") ||
                device.getDeviceAddress().startsWith("4C:4E:03");
    }

    @Override
    protected void onStart() {
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached so that handler callbacks stop reaching this finished activity.
        // A one-shot location request that is still pending is also removed.
        super.onDestroy();
        if (ibacHandler != null) {
            ibacHandler.stop();
            ibacHandler.setListener(null);
        }
        if (mRxAndroidBleConnection != null) {
            mRxAndroidBleConnection.terminateTestConnection();
        }
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * The scan and device-found callbacks do nothing here, because the device address comes from
     * the launching intent.
     */
    @Override
    public void startScanning() {
    }

    @Override
    public void stopScanning() {
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void bluetoothEnable(boolean enable) {

    }

    @Override
    public void connected(@NonNull IBACDevice device) {
        blowSample = new BlowSample(device);
        showProgressDialog(getString(R.string.device_getting_ready));
        tvSampling.setText(getString(R.string.initializing_ibac_please_wait_for_blue_color_to_glow));
    }

    @Override
    public void connecting(@NonNull IBACDevice device) {
        showProgressDialog(getString(R.string.connecting));
    }

    @Override
    public void blowStart() {
    }

    @Override
    public void attempt(@NonNull IBACDevice device) {
        // The string has an "XXX" placeholder, which is replaced with the device's name.
        showProgressDialog(getString(R.string.check_device_is_on).replace("XXX", device.getDeviceName()));
    }

    @Override
    public void connectionFailed() {
        finish(AlertDialog.AlertMessage.noIBAC(this));
    }

    @Override
    public void stopBlowing() {
        tvSampling.setText(getString(R.string.stop_blowing));
    }

    @Override
    public void blowMore() {
        tvSampling.setText(getString(R.string.stopped_blowing_too_early));
    }

    @Override
    public void unpaired(IBACDevice ibacDevice) {
        dismissProgressDialog();
        finish(AlertDialog.AlertMessage.connectionLost(this));
    }

    @Override
    public void alert(@NonNull AlertDialog.AlertMessage alertMessage) {
        if (alertMessage.getTitle() == R.string.service_dax) {
            showProgressDialog(alertMessage.getMessage());
            if (dialog == null)
                dialog = new AlertDialog(this);
            dialog.show(alertMessage);
            return;
        }
        dismissProgressDialog();
        finish(alertMessage);
    }

    /**
     * Registers this activity as the surface callback, so surfaceCreated opens the camera and
     * surfaceChanged sizes the preview.
     */
    private void initializeCamera() {

        mSurfaceView = findViewById(R.id.camera);
        mImageView = findViewById(R.id.camera_image);
        tvSampling = findViewById(R.id.tvSampling);

        mCamera = new MyCamera();
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        isCameraRunOnce = true;
    }

    /**
     * Shows the live surface and hides the still image. The preview itself restarts only if the
     * camera is already open.
     */
    private void startCamera() {
        mImageView.setVisibility(View.INVISIBLE);
        mSurfaceView.setVisibility(View.VISIBLE);

        mCamera.startCamera();
    }

    @Override
    public void ready() {
        dismissProgressDialog();
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void testInProgress() {
        dismissProgressDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void showResult(double alcoholValue) {
        if (alcoholValue >= Constant.OVERRANGE_ALCOHOL_LIMIT) {
            finish(AlertDialog.AlertMessage.blowSampleEmpty(getString(R.string.alcohol_value_too_high)));
        } else {
            result = true;
            blowSample.setResult(alcoholValue);
            // The result screen needs a date even when no photo is saved; a saved photo sets its own.
            blowSample.setStart_date(new Date());
            onImageCapture(bitmap);
        }
    }

    @Override
    public void blowFailed(@NonNull String message) {
        finish(AlertDialog.AlertMessage.blowSampleEmpty(message));
    }

    @Override
    public void capturePhoto() {
        mCamera.startCamera();
        mCamera.takePicture();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null)
            return;

        mCamera.setPreviewDisplay(holder);
    }

    @Override
    @SuppressLint("NewApi")
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.surfaceCreated();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera == null)
            return;

        mCamera.surfaceDestroyed();
    }

    /**
     * Writes the bitmap as a JPEG at quality 85 under the app's files directory in "images". The
     * file name embeds Date.toString(). It returns false and records an error log if the folder
     * cannot be created or any exception is thrown; in the exception case the image path is also
     * cleared. On success it stores the path, the date and the bitmap, and that date replaces the
     * one set in showResult.
     */
    private boolean savePhotoLocally(@NonNull Bitmap bmp) {
        try {
            File imgDir = new File(getFilesDir() + "/images");
            if (!imgDir.exists() && !imgDir.mkdirs()) {
                Log.e(TAG, "Problem creating Image folder: " + imgDir.getAbsolutePath());
                blowSample.setErrorLog(getResources().getString(R.string.error_taking_photo_storage));
                return false;
            }
            // The same Date is used for the file name and the sample's start date, so the two
            // match.
            Date date = new Date(System.currentTimeMillis());
            File imageFile = new File(imgDir, "sampleImage " + date + ".jpg");

            Log.e(TAG, "Writing to: " + imageFile.getAbsolutePath());

            OutputStream fout = new FileOutputStream(imageFile);
            // The inner finally closes the stream even when compress or flush throws, and the
            // outer catch then records the error.
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, fout);
                fout.flush();
            } finally {
                fout.close();
            }

            blowSample.setImagePath(imageFile.getAbsolutePath());
            blowSample.setStart_date(date);
            blowSample.setImage(bmp);
        } catch (Exception e) {
            blowSample.setImagePath(null);
            blowSample.setErrorLog(getResources().getString(R.string.error_taking_photo) + "\n" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Dismisses the location progress dialog. A null location is fatal only when the location
     * preference is on; otherwise the sample is finished without one. Every call in this document
     * passes an empty address. The sample is returned only once result is true.
     */
    public void onLocationFound(Location location, String locationAddress) {
        dismissProgressDialog();
        if (location != null) {
            blowSample.setLocation(location);
            blowSample.setLocationAddress(locationAddress);
        } else if(prefManager.recordsLocation()) {
            finish(AlertDialog.AlertMessage.locationEmpty(this));
            return;
        }
        if (result) {
            finish(blowSample);
        }
    }

    /**
     * Each finish overload bundles its payload, sets its own result code, clears launched, and
     * calls super.finish() directly. Calling the no-argument override instead would replace the
     * code with RESULT_CANCELED.
     */
    public void finish(@NonNull BlowSample result) {
        Intent intent = new Intent();
        intent.putExtras(result.getBundle());
        setResult(RESULT_BLOW_SAMPLE, intent);
        launched = false;
        super.finish();
    }

    public void finish(@NonNull AlertDialog.AlertMessage alertMessage) {
        Intent intent = new Intent();
        intent.putExtras(alertMessage.getBundle());
        setResult(RESULT_ALERT, intent);
        launched = false;
        super.finish();
    }

    /**
     * Wraps the text as the same blow-sample-empty alert that other paths send, but reports it
     * with RESULT_BLOW_ERROR instead of RESULT_ALERT.
     */
    public void finish(@NonNull String error) {
        Intent intent = new Intent();
        intent.putExtras(AlertDialog.AlertMessage.blowSampleEmpty(error).getBundle());
        setResult(RESULT_BLOW_ERROR, intent);
        launched = false;
        super.finish();
    }

    @Override
    public void finish() {
        setResult(RESULT_CANCELED);
        launched = false;
        super.finish();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Bluetooth enable request
            case 1003:
                switch (resultCode) {
                    case RESULT_OK:
                        Logging.e("User agreed to enable bluetooth.");
                        connectDevice();
                        break;
                    case RESULT_CANCELED:
                        // User refused to enable
                        Logging.e("User canceled bluetooth.");
                        break;
                }
                break;
        }
    }

    /**
     * When Bluetooth is off, the receiver is asked to switch it on; onActivityResult calls this
     * method again when request 1003 comes back OK.
     */
    private void connectDevice() {
        if (!ibacDeviceReceiver.isBluetoothEnable()) {
            ibacDeviceReceiver.switchBluetoothOn(this);
        } else {
            connectDevice(ibacDeviceReceiver
                    .getBluetoothAdapter()
                    .getRemoteDevice(device.getDeviceAddress()));
        }
    }

    /**
     * Only the handler path connects here. On the BLE path ibacHandler is null, and that
     * connection was already started in onCreate.
     */
    private void connectDevice(@NonNull BluetoothDevice device) {
        if (ibacHandler != null) {
            ibacHandler.connect(device);
        }
    }

    /**
     * Does nothing more until a result exists and no picture is pending. Then it saves the photo
     * when there is one, hides the preview, shows the sampling text, starts the location fetch
     * that finally ends the activity, and stops the preview.
     */
    public void onImageCapture(Bitmap bmp) {
        bitmap = bmp;
        if (result) {
            if (!mCamera.isWaitingForImage()) {
                if (bmp != null)
                    savePhotoLocally(bmp);

                mSurfaceView.setVisibility(View.INVISIBLE);
                tvSampling.setText(getString(R.string.sampling));
                new GeoLocation().fetchLocation();
                mCamera.stopCamera();
            }
        }
    }

    /**
     * Constructing it shows a progress dialog that cannot be cancelled; onLocationFound dismisses
     * it on every path.
     */
    private class GeoLocation {
        private Geocoder geocoder = new Geocoder(BaseCameraActivity.this, Locale.getDefault());

        GeoLocation() {
            showNonCancellableProgressDialog("fetching location...");
        }

        /**
         * Three paths. With the preference off it reports null at once and returns false. With
         * fine or coarse permission it tries the cached location and otherwise asks for one fresh
         * update, returning true before any location arrives. Without permission it reports null
         * and returns false.
         */
        boolean fetchLocation() {
            if (!prefManager.recordsLocation()) {
                onLocationFound(null, "");
                return false;
            } else if (ActivityCompat.checkSelfPermission(BaseCameraActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(BaseCameraActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(BaseCameraActivity.this);
                fusedLocationProviderClient.getLastLocation()
                        .addOnCompleteListener(BaseCameraActivity.this, task -> {
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        onLocationFound(task.getResult(), "");
                                    } else {
                                        // No cached location: request a single fresh update
                                        final LocationRequest locationRequest = new LocationRequest();
                                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                        locationRequest.setNumUpdates(1);
                                        // The 10000 ms values limit how long the request stays
                                        // active and how long updates may be batched.
                                        locationRequest.setExpirationDuration(10000);
                                        locationRequest.setMaxWaitTime(10000);

                                        // The main looper makes locationCallback run on the UI
                                        // thread, where onLocationFound works with dialogs.
                                        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, BaseCameraActivity.this.getMainLooper());
                                    }

                                }
                        );
            } else {
                onLocationFound(null, "");
                return false;
            }
            return true;
        }
    }

    @Override
    public void onAccept(int alertId, Object tag, int buttonId, View view) {
        if (buttonId == R.string.okay_to_start_my_test)
            connectDevice();
    }

    @Override
    public void onCancel(int alertId, View view) {

    }

    @Override
    public void onDismiss(int alertId, View view) {

    }

    private boolean isResultSuccessFull() {
        return bitmap != null && result;
    }

    @Override
    public void progressDialog(String message) {
        dismissProgressDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        showProgressDialog(message);
    }


    /**
     * Wraps the legacy Camera API. surfaceCreated opens and orients the camera, setPreviewDisplay
     * chooses sizes and starts the preview, takePicture and onPictureTaken capture and scale a
     * photo, and surfaceDestroyed releases the camera. mIsPreviewRunning follows the preview
     * state, and every call that needs a running preview checks it.
     */
    private class MyCamera implements Camera.PictureCallback {
        private boolean mIsPreviewRunning = false;
        private Camera camera = null;
        private int angle = 0;
        private boolean frontFacing;
        private Camera.Size previewSize, pictureSize;
        /**
         * Set once takePicture has been issued, and cleared only when onPostExecute gets a
         * non-null bitmap.
         */
        private boolean waitingForImage;

        public boolean isWaitingForImage() {
            return waitingForImage;
        }

        void surfaceCreated() {

            int cameraId = getFrontFacingCamera(true);
            try {
                // getFrontFacingCamera() returns -1 when there is no front camera; the first back
                // camera is opened then. A RuntimeException from open() is only printed, which
                // leaves camera null, and startCamera() then does nothing.
                if (cameraId != -1) {
                    camera = Camera.open(cameraId);
                } else {
                    camera = Camera.open();
                    // Camera.open() opens the first back-facing camera, so its id is looked up to
                    // read the matching orientation info.
                    cameraId = getFrontFacingCamera(false);
                }
                setCameraDisplayOrientation(cameraId, camera);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * Worked example for a front camera with sensor orientation 270 and display rotation 0:
         * (270+0)%360 = 270, then (360-270)%360 = 90. For a back camera with orientation 90 and
         * rotation 90: (90-90+360)%360 = 0. The angle is kept for rotating captured pictures too.
         */
        private void setCameraDisplayOrientation(int cameraId, @NonNull android.hardware.Camera camera) {
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            int rotation = BaseCameraActivity.this.getWindowManager().getDefaultDisplay()
                    .getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            frontFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (frontFacing) {  // compensate the mirror
                angle = (info.orientation + degrees) % 360;
                angle = (360 - angle) % 360;  // compensate the mirror
            } else {  // back-facing
                angle = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(angle);
        }

        /**
         * A failed start clears mIsPreviewRunning, so takePicture will then skip the shot.
         */
        public void startCamera() {
            if (camera != null) {
                if (mIsPreviewRunning) {
                    camera.stopPreview();
                }

                try {
                    camera.startPreview();
                    mIsPreviewRunning = true;
                } catch (Exception e) {
                    mIsPreviewRunning = false;
                }
            }
        }

        /**
         * The surface is fitted to the preview's aspect ratio. For example, with a 640x480 preview
         * and a 1080x1920 surface, diffScale is 0.75 and parentWv is 1440, which is over 1080. It
         * is capped to 1080, and height becomes 1.333*1080 = 1440, giving a layout of 1080x1440.
         * The image view gets the same layout so the still photo lines up with the preview.
         */
        public void setPreviewDisplay(SurfaceHolder holder) {
            if (mIsPreviewRunning) {
                camera.stopPreview();
            }

            Camera.Parameters cameraParameters = camera.getParameters();
            Camera.Size previewSize = getBestSize(camera.getParameters().getSupportedPreviewSizes());
            Camera.Size bestSize = getBestSize(camera.getParameters().getSupportedPictureSizes());

            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            cameraParameters.setPictureFormat(ImageFormat.JPEG);
            cameraParameters.setPictureSize(bestSize.width, bestSize.height);
            camera.setParameters(cameraParameters);
            Camera.Size cameraSize = camera.getParameters().getPreviewSize();
            int height = mSurfaceView.getHeight();
            int width = mSurfaceView.getWidth();
            float diffScale = (float) cameraSize.height / (float) cameraSize.width;
            float parentWv = height * diffScale;
            if ((int) parentWv > width) {
                parentWv = width;
                float inverseScale = (float) cameraSize.width / (float) cameraSize.height;
                height = (int) (inverseScale * parentWv);
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) parentWv, height);
            mSurfaceView.setLayoutParams(layoutParams);
            mImageView.setLayoutParams(layoutParams);
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Logging.e("Camera setPreviewDisplay Exception:\n", e);
            }

            // The preview restarts only before stopCamera has ended the session.
            if (isCameraRunOnce) {
                startCamera();
            }
        }

        /**
         * isCameraRunOnce is cleared only when a preview was actually running.
         */
        public void stopCamera() {
            if (mIsPreviewRunning) {
                camera.stopPreview();
                mIsPreviewRunning = false;
                isCameraRunOnce = false;
            }
        }

        /**
         * With camera set to null, startCamera does nothing until surfaceCreated opens a camera
         * again.
         */
        void surfaceDestroyed() {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            mIsPreviewRunning = false;
            camera.release();
            camera = null;
        }

        /**
         * The preview and picture sizes are stored for the scaling in onPictureTaken. A
         * RuntimeException is reported through alert() instead of being thrown.
         */
        void takePicture() {
            if (!mIsPreviewRunning)
                return;
            try {
                previewSize = camera.getParameters().getPreviewSize();
                pictureSize = camera.getParameters().getPictureSize();
                camera.takePicture(null, null, this);
                waitingForImage = true;
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to get the camera parameters: ", e);
                alert(AlertDialog.AlertMessage.blowSampleEmpty(getString(R.string.error_taking_photo) + "\n" + e.getLocalizedMessage()));
            }
        }

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (angle != 0) {
                            // Front-camera pictures are always rotated 270 and mirrored, whatever
                            // the computed angle, as long as that angle is not 0.
                            bitmap = BitmapUtils.processBitmap(bitmap, frontFacing ? 270 : angle, frontFacing);
                        }

                        int targetWidth = pictureSize.width;
                        int targetHeight = (int) (((float) previewSize.width / (float) previewSize.height) * (float) pictureSize.width);

                        if (targetHeight > pictureSize.height) {
                            targetHeight = pictureSize.height;
                            targetWidth = (int) (((float) previewSize.height / (float) previewSize.width) * (float) pictureSize.height);
                        }


                        while (targetHeight > 1100 || targetWidth > 1100) {
                            // The compound division on an int truncates the result, for example
                            // 1458 / 1.5 becomes 972.
                            targetHeight /= 1.5;
                            targetWidth /= 1.5;
                        }

                        while (targetWidth < 400) {
                            targetHeight *= 1.5;
                            targetWidth *= 1.5;
                        }

                        // filter=false scales without bilinear filtering.
                        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                    } catch (OutOfMemoryError e) {
                        Log.e("CameraFragment", "Out of memory decoding image from camera.", e);
                        // A null return leaves waitingForImage set and skips setImage.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap != null) {
                        waitingForImage = false;
                        setImage(bitmap);
                    }

                }
            }.execute();

        }

        /**
         * Picks the size with the smallest width-to-height ratio, and the first such size wins
         * ties because the comparison is strict. For example, from 1920x1080 (1.78), 640x480
         * (1.33) and 1280x960 (1.33) it picks 640x480. The list must not be empty.
         */
        private Camera.Size getBestSize(@NonNull List<Camera.Size> supportedSizes) {
            Camera.Size bestSize = supportedSizes.get(0);
            float bestRatio = ((float) bestSize.width / (float) bestSize.height);

            for (int i = 1; i < supportedSizes.size(); i++) {
                float ratio = ((float) supportedSizes.get(i).width / (float) supportedSizes.get(i).height);
                if (ratio < bestRatio) {
                    bestSize = supportedSizes.get(i);
                    bestRatio = ratio;
                }
            }

            return bestSize;
        }

        /**
         * Returns the id of the first camera whose facing matches the flag, or -1 when none does.
         */
        private int getFrontFacingCamera(boolean front) {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            for (int id = 0; id < numberOfCameras; id++) {
                Camera.getCameraInfo(id, camInfo);
                if (front == (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    return id;
                }
            }
            return -1;
        }

        /**
         * Copies the view's drawing cache into a new bitmap, draws the view onto it, and passes it
         * through the same onImageCapture path as a camera photo.
         */
        public void screenShot(@NonNull SurfaceView view) {
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache(true);
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            onImageCapture(bitmap);
        }

    }

}
