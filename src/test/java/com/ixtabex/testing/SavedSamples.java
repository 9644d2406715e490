/*
 * Builds a BlowSample from a result and a date and inserts it, for tests that need history already
 * in place; the sample returned is the same object that was inserted, so its fields can be
 * compared.
 */
package com.ixtabex.testing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.TimeFormatter;

import java.util.Date;

/** Stores readings in the history the way the result screen saves them. */
public class SavedSamples {

    /** The display time as name and the photo as image, inserted through BlowSampleTable. */
    public static BlowSample save(Context context, double result, Date date) {
        BlowSample sample = new BlowSample();
        sample.setResult(result);
        sample.setStart_date(date);
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 160, 120));
        sample.setImage(photo);
        sample.setName(TimeFormatter.getDisplayTime(date));
        new BlowSampleTable(context).insertSample(sample);
        return sample;
    }
}
