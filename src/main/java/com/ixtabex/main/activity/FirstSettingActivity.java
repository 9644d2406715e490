/*
 * First-run choice of display units: tapping either radio button stores percent only when the
 * percent button was the one tapped, and then closes the screen.
 */
package com.ixtabex.main.activity;

import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.ixtabex.main.R;
import com.ixtabex.main.utils.PrefManager;

@RequiresApi(api = VERSION_CODES.M)
public class FirstSettingActivity extends BaseActivity implements View.OnClickListener {

    private PrefManager prefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        setContentView(R.layout.save_choice_settings);

        findViewById(R.id.radioPercent).setOnClickListener(this);
        findViewById(R.id.radioPerThousand).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The per-thousand button stores false.
        prefManager.changePercentage(v.getId() == R.id.radioPercent);
        finish();
    }
}
