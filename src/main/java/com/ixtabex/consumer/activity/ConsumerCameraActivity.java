/*
 * Camera screen for the consumer build. It is started from another screen for a result, shows the
 * captured photo and passes it on to the inherited capture handling. Two static launchers build
 * the intent from the device bundle, and an inherited launched flag blocks a second launch while
 * it is set. Where isIbacVersion1_5 holds, the screen registers itself with the BLE connection as
 * its final colour picker, which always answers green.
 */
package com.ixtabex.consumer.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.ixtabex.consumer.view.ConsumerIntroSliderDialog;
import com.ixtabex.main.R;
import com.ixtabex.main.activity.BaseActivity;
import com.ixtabex.main.activity.BaseCameraActivity;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.FinalColorPicker;
import com.ixtabex.main.view.AlertDialog;

public class ConsumerCameraActivity extends BaseCameraActivity implements FinalColorPicker {

    /**
     * Adds the alert message to the device bundle under the key AlertMessage. Nothing is launched
     * while the launched flag is set.
     */
    public static void launchActivity(@NonNull BaseActivity context, @NonNull IBACDevice device, @NonNull AlertDialog.AlertMessage initialMessage) {
        if (launched) { return; }

        Intent intent = new Intent(context, ConsumerCameraActivity.class);
        Bundle bundle = device.getBundle();
        bundle.putSerializable("AlertMessage", initialMessage);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);

        launched = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isIbacVersion1_5()) {
            // Registers this activity so that selectFinalColor below supplies the colour. On other
            // versions this screen does not set a picker.
            mRxAndroidBleConnection.setColorPicker(this);
        }
    }

    public static void launchActivity(@NonNull BaseActivity context, IBACDevice device) {
        // Unlike the other launcher, this one ignores a null device instead of reading its bundle.
        if (launched || device == null) { return; }

        Intent intent = new Intent(context, ConsumerCameraActivity.class);
        intent.putExtras(device.getBundle());
        context.startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);

        launched = true;
    }

    @Override
    public void ready() {
        super.ready();
        tvSampling.setText(getString(R.string.blow_until_your_ibac_light_turns_green));
    }

    @Override
    protected void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(View.VISIBLE);
        onImageCapture(bitmap);
    }

    @Override
    protected boolean showSlider() {
        // Returns true only when the intro slider dialog was shown, so the caller can tell whether
        // it appeared.
        if (prefManager.showSlider()) {
            new ConsumerIntroSliderDialog().show(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Integer selectFinalColor() {
        return Color.GREEN;
    }
}
