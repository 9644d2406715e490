/*
 * Shadows android.hardware.Camera for Robolectric as a single front camera whose takePicture
 * returns a small flat-coloured JPEG of the configured picture size.
 */
package com.ixtabex.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's camera, a device that Robolectric only half plays: its ShadowCamera hands
 * the picture callback an empty array. This one is a front camera whose takePicture delivers a real
 * small JPEG of the picture size set in the parameters. Use it with @Config(shadows = FrontCamera.class),
 * call {@link #install()} before the test screen opens and {@link #createSurface(Activity)} to play the
 * host's part of creating the preview surface; the app's own camera code does the rest.
 */
@Implements(Camera.class)
public class FrontCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    /** The phone gets one camera, facing the user, with its sensor turned as most front cameras are. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Creates the preview surface of the activity's SurfaceView, as the window system would. */
    public static void createSurface(Activity activity) {
        SurfaceView view = find(activity.getWindow().getDecorView());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Unlike a real camera, which calls back later with sensor data, this calls shutter and
        // jpeg inside takePicture, ignores raw and leaves the preview running.
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 160, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
