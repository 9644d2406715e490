/*
 * Result screen for one blow sample in the consumer build. It shows the time until sober unless
 * the sample is already sober, and it sets the value and unit display. Then it either warns that
 * the reading is above the accurate limit or stores the sample. Storing moves any photo from its
 * file into the sample, names the sample after its formatted date and keeps the row id the table
 * returns.
 */
package com.ixtabex.consumer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.ixtabex.main.R;
import com.ixtabex.main.activity.BaseResultActivity;
import com.ixtabex.main.model.AlcoholicValue;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.main.utils.TimeFormatter;

import java.io.File;

public class ConsumerResultActivity extends BaseResultActivity {

    public static void launchActivity(@NonNull Context ctx, @NonNull BlowSample sample) {
        Intent intent = new Intent(ctx, ConsumerResultActivity.class);
        intent.putExtras(sample.getBundle());
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean percentage = new PrefManager(this).isPercentage();
        // A sober result hides both the sober text and its time. Any other status shows the
        // formatted time until sober.
        if (mBlowSample.getAlcoholicValue().getStatus() == AlcoholicValue.STATUS.YOU_ARE_SOBER) {
            tvSober.setVisibility(View.GONE);
            tvDateTime.setVisibility(View.GONE);
        } else {
            tvDateTime.setVisibility(View.VISIBLE);
            tvSober.setVisibility(View.VISIBLE);
            tvDateTime.setText(TimeFormatter.getDisplayTime(mBlowSample.getTimeToSober()));
        }
        setSampleAndResultType(percentage);

        if (mBlowSample.isHigherThanAccurateLimit()) {
            showNotAccurateLimitDialog(percentage);
            // Readings above the accurate limit stop here, so they are not saved and the saved
            // message is not set.
            return;
        }
        // The formatted sample date becomes the stored record's name. A screen re-created after
        // a rotation has saved it already.
        String sampleDateString = TimeFormatter.getDisplayTime(mBlowSample.getDate());
        if (savedInstanceState == null) {
            saveResult(sampleDateString);
        }
        tvResultMessage.setText(R.string.your_result_is_saved);
    }

    private void saveResult(@NonNull String newName) {
        if (TextUtils.isEmpty(newName)) {
            toast("New name is empty..!!");
            return;
        }

        // An empty path means there is no photo. Otherwise the file is decoded into the sample,
        // deleted and the path cleared, so the sample carries the bitmap instead of a path when it
        // is inserted.
        if (!TextUtils.isEmpty(mBlowSample.getImagePath())) {
            mBlowSample.setImage(BitmapFactory.decodeFile(mBlowSample.getImagePath(), null));
            new File(mBlowSample.getImagePath()).delete();
            mBlowSample.setImagePath("");
        }

        mBlowSample.setName(newName);
        long id = table.insertSample(mBlowSample);
        mBlowSample.setId(id);
    }

}
