/*
 * Shows one saved breath test. launchActivity puts a BlowHistory into the Intent, onCreate reads
 * the matching sample from the database, and initUI fills in the time, value and photo. Any
 * exception while loading switches the screen to the no-data display. The share button inserts the
 * photo into MediaStore and offers it through a send chooser, asking first for storage write
 * permission on Android M and later; a grant brings the flow back into shareImage.
 */
package com.ixtabex.main.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.PrefManager;

import java.text.ParseException;

public class ConsumerHistoryViewActivity extends BaseHistoryViewActivity {

    /**
     * Request code matched in onRequestPermissionsResult to retry the share.
     */
    public static final int REQUEST_ID_PERMISSION = 1123;

    /** The photo on screen, which Share sends; null when the sample has none. */
    private Bitmap bitmap;

    public static void launchActivity(@NonNull Context context, @NonNull BlowHistory blowHistory) {
        Intent intent = new Intent(context, ConsumerHistoryViewActivity.class);
        intent.putExtras(blowHistory.getBundle());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate because the base onCreate looks up the mugshot
        // and finish button views, which would be null without it.
        setContentView(R.layout.history_item_view);
        boolean noDataError = false;

        super.onCreate(savedInstanceState);

        try {
            BlowSampleTable table = new BlowSampleTable(this);
            Bundle bundle = getIntent().getExtras();
            BlowHistory blowHistory = BlowHistory.fromBundle(bundle);
            BlowSample sample = table.getBlowSample(blowHistory);

            initUI(sample);

        } catch (Exception e) {
            Log.e(TAG, "Failed to load sample!", e);
            noDataError = true;
        }

        if (noDataError) {
            dataNotAvailableDisplay();
        }
    }

    @Override
    protected void initUI(BlowSample sample) throws ParseException {

        // A missing sample closes the screen instead of showing an empty one.
        if (sample == null) {
            this.finish();
            return;
        }

        super.initUI(sample);

        TextView tvSampleValue = findViewById(R.id.tvResult);
        ImageButton imageButton = findViewById(R.id.btnShare);

        // The stored units preference decides whether the value is shown as percent.
        tvSampleValue.setText(sample.getSampleValue(new PrefManager(this).isPercentage()));

        // A bitmap held by the sample is preferred; the file at its image path is decoded only
        // when no bitmap is present.
        bitmap = sample.getBitmap();
        if (bitmap == null && !TextUtils.isEmpty(sample.getImagePath())) {
            bitmap = BitmapFactory.decodeFile(sample.getImagePath(), null);
        }

        setImage(bitmap);

        imageButton.setOnClickListener(v -> shareImage());
    }

    private void shareImage() {
        // A sample without a photo has nothing to share.
        if (bitmap == null) {
            return;
        }
        // Runtime permission checks apply only from Android M on; older versions hold the
        // permission from install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // We don't have permission so prompt the user
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Request permissions");
                // Returns without sharing; onRequestPermissionsResult calls shareImage again once
                // the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConsumerHistoryViewActivity.REQUEST_ID_PERMISSION);
                return;
            }
        }


        Intent intent = new Intent();
        // The shown image is inserted into MediaStore to get a content URI that the receiving app
        // can read.
        String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getString(R.string.share_image_title), null);
        // The URI string returned by insertImage is parsed into the stream extra of the send
        // Intent.
        Uri bmpUri = Uri.parse(pathofBmp);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.action_share)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            @NonNull String permissions[],
                                            @NonNull int[] grantResults) {
        switch (requestCode) {
            case ConsumerHistoryViewActivity.REQUEST_ID_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result is checked, since the request asks for a single
                    // permission.
                    shareImage();
                }
            }
        }
    }
}
