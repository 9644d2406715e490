/*
 * Shows one stored breath sample and lets the user share its photo. launchActivity packs a history
 * entry into the intent extras. onCreate rebuilds that entry, looks up the matching sample in the
 * sample table and fills the screen through initUI, falling back to the not-found display if any
 * step throws. The photo chosen in initUI is kept in a field, so the Share button and the retry
 * after a storage permission grant both send the same bitmap.
 */
package com.ixtabex.consumer.activity;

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
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtabex.main.R;
import com.ixtabex.main.activity.BaseHistoryViewActivity;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.PrefManager;

import java.text.ParseException;

public class ConsumerHistoryViewActivity extends BaseHistoryViewActivity {

    /**
     * Request code that ties the storage permission request in shareImage to its answer in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_PERMISSION = 1123;

    /** The photo on screen, which Share sends; null when the sample has none. */
    private Bitmap bitmap;

    public static void launchActivity(Context context, BlowHistory blowHistory) {
        Intent intent = new Intent(context, ConsumerHistoryViewActivity.class);
        intent.putExtras(blowHistory.getBundle());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate already finds this
        // layout in place.
        setContentView(R.layout.history_item_view);
        super.onCreate(savedInstanceState);

        boolean shouldDisplayNotFound = false;
        // Any failure here, from a bad bundle to a failed lookup or a ParseException from initUI,
        // is caught and turns into the not-found display instead of a crash.
        try {
            Bundle bundle = getIntent().getExtras();
            BlowHistory blowHistory = BlowHistory.fromBundle(bundle);
            BlowSampleTable blowSampleTable = new BlowSampleTable(this);
            BlowSample blowSample = blowSampleTable.getBlowSample(blowHistory);
            initUI(blowSample);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load sample!", ex);
            shouldDisplayNotFound = true;
        }

        if (shouldDisplayNotFound) {
            dataNotAvailableDisplay();
        }

    }

    @Override
    protected void initUI(BlowSample blowSample) throws ParseException {
        // A missing sample closes the screen rather than showing the not-found display.
        if (blowSample == null) {
            finish();
            return;
        }

        super.initUI(blowSample);

        TextView tvResult = findViewById(R.id.tvResult);
        ImageButton btnShare = findViewById(R.id.btnShare);

        // The saved preference picks whether the value is formatted as a percentage.
        tvResult.setText(blowSample.getSampleValue(new PrefManager(this).isPercentage()));

        // The sample's own bitmap wins. Only when it has none and an image path is set is the file
        // decoded, and decodeFile gives null if it cannot read the file, so bitmap may still be
        // null here.
        bitmap = blowSample.getBitmap();
        if (bitmap == null && !TextUtils.isEmpty(blowSample.getImagePath())) {
            bitmap = BitmapFactory.decodeFile(blowSample.getImagePath(), null);
        }

        setImage(bitmap);

        btnShare.setOnClickListener(v -> shareImage());
    }

    private void shareImage() {
        // A sample without a photo has nothing to share.
        if (bitmap == null) {
            return;
        }
        // Before Android 6.0 the storage permission is granted at install, so the runtime check is
        // skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Request permissions");
                // Sharing stops here and resumes from onRequestPermissionsResult only once the
                // user grants the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                        WRITE_EXTERNAL_STORAGE}, REQUEST_ID_PERMISSION);
                return;
            }
        }

        Intent shareIntent = new Intent();
        // insertImage writes the shown bitmap into the media store and returns its content URI as
        // a string, which is what the send intent carries.
        Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getString(R.string.share_image_title), null));
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.action_share)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
    grantResults) {
        if (requestCode == REQUEST_ID_PERMISSION) {
            // A denied or cancelled request, which can yield an empty result array, leaves the
            // share undone without prompting again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImage();
            }
        }
    }
}
