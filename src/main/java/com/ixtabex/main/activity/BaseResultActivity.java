/*
 * Base for result screens. onCreate loads one BlowSample, from the database when the Intent
 * carries a BlowHistory and otherwise straight from the Intent extras. It then stamps the sample
 * with this phone's id and looks up the shared result views. The two helpers format the sample in
 * percent or per-mille units.
 */
package com.ixtabex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.main.view.AlertDialog;

public abstract class BaseResultActivity extends BaseActivity {

    protected TextView tvSampleValue;
    protected TextView tvResultType;
    protected TextView tvResultMessage;
    protected TextView tvDateTime;
    protected TextView tvSober;
    protected BlowSample mBlowSample;
    protected BlowSampleTable table;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_view);

        table = new BlowSampleTable(this);
        PrefManager prefManager = new PrefManager(this);
        Bundle intentExtra = getIntent().getExtras();
        BlowHistory blowHistory = BlowHistory.fromBundle(intentExtra);

        // A BlowHistory in the extras takes precedence; the sample is read from the bundle only
        // when none is found.
        mBlowSample = blowHistory != null ? table.getBlowSample(blowHistory) : BlowSample.fromBundle(getIntent().getExtras());

        // Something went wrong...
        if (mBlowSample == null) {
            // The activity finishes and returns before the views are looked up, so the TextView
            // fields stay null in this case.
            this.finish();
            return;
        }

        mBlowSample.setPhoneId(prefManager.getUniqueDeviceId());

        // Set the view controls
        tvSampleValue = findViewById(R.id.tvSampleValue);
        tvResultType = findViewById(R.id.tvResultType);
        tvResultMessage = findViewById(R.id.tvResultMessage);
        tvDateTime = findViewById(R.id.tvDateTime);
        tvSober = findViewById(R.id.tvSober);
    }

    protected void showNotAccurateLimitDialog(boolean isPercent) {
         new AlertDialog(this).show(AlertDialog.AlertMessage.higherThanAccurateLimit(this,mBlowSample.getSampleValue(isPercent)));
    }

    protected void setSampleAndResultType(boolean isPercent) {
        tvSampleValue.setText(mBlowSample.getAlcoholicValue().getBloodValue(isPercent));
        // The unit label follows the same flag as the value text.
        tvResultType.setText(isPercent ? R.string.percent_sign : R.string.per_mile_sign);
    }
}
