package com.ixtabex.main.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.TimeFormatter;

import java.text.ParseException;

/**
 * Base for showing one stored sample. Subclasses must call setContentView before super.onCreate,
 * because onCreate looks up mugshot and btnFinish at once.
 */
public abstract class BaseHistoryViewActivity extends BaseActivity {

    protected final static String TAG = "BaseHistoryViewActivity";

    protected ImageView imageView;
    protected BlowSample blowSample;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageView = findViewById(R.id.mugshot);
        findViewById(R.id.btnFinish).setOnClickListener(this);
    }

    /**
     * Initialize UI by the given arguments
     *
     * @param sample data provider {@link BlowSample}
     */
    protected void initUI(BlowSample sample) throws ParseException {
        // The sample is kept for later actions such as sharing.
        blowSample = sample;
        // Format Time / Date
        TextView tvTime = findViewById(R.id.tvTime);
        // Any exception from formatting falls back to the raw timestamp, so this step never
        // throws.
        try {
            tvTime.setText(TimeFormatter.getDisplayTime(sample.getDate()));
        } catch (Exception e) {
           // Date can't be formatted, show the raw time stamp
            tvTime.setText(sample.getTimeStamp());
        }
    }

    /**
     * Method displays an error message  if data is not available
     */
    protected void dataNotAvailableDisplay() {
        LinearLayoutCompat linearLayout = findViewById(R.id.linearResult);
        TextView historyLog = findViewById(R.id.historyLog);

        linearLayout.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        historyLog.setText(getString(R.string.data_na));
    }

    /**
     * Display an image
     *
     * @param bitmap images as {@link Bitmap}
     */
    protected void setImage(Bitmap bitmap) {

        // A null bitmap only logs an error and leaves the current image in place.
        if (bitmap == null) {
            Log.e(TAG, "No bitmap available");
            return;
        }

        imageView.setImageBitmap(bitmap);
    }
}
