/*
 * Settings screen for display units and the slider option. The current preferences are loaded into
 * the radio buttons and checkbox, and unit clicks only update radioPercent. Both values are
 * written to preferences only when Save is pressed, which also closes the screen.
 */
package com.ixtabex.main.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.ixtabex.main.R;
import com.ixtabex.main.utils.PrefManager;

public class SettingActivity extends BaseActivity {

    private PrefManager prefs;
    private RadioButton rbPercent;
    private RadioButton rbThousand;
    private CheckBox checkbox;
    /**
     * Mirrors the selected radio button and is the value saveView stores.
     */
    private boolean radioPercent = true; // true: % false: per mil

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        prefs = new PrefManager(this);
        rbPercent = findViewById(R.id.radioPercent);
        rbThousand = findViewById(R.id.radioPerThousand);
        checkbox = findViewById(R.id.checkbox);

        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.font_name_header));
        checkbox.setTypeface(font);

        selectPercent(prefs.isPercentage());
        checkbox.setChecked(prefs.showSlider());

        findViewById(R.id.btnFinish).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Save is handled here; every other click, including the finish button, goes to the base
        // class.
        if (R.id.btnSave == v.getId()) {
            saveView(v);
        }else {
            super.onClick(v);
        }
    }

    /**
     * Select percent or not percent
     *
     * @param isPercent if true % selected else per mil selected
     */
    private void selectPercent(boolean isPercent) {
        rbPercent.setChecked(isPercent);
        rbThousand.setChecked(!isPercent);
        radioPercent = isPercent;
    }

    public void saveView(View v) {
        prefs.setSlider(checkbox.isChecked());
        prefs.changePercentage(radioPercent);
        finish();
    }

    public void onPercentChange(View v) {
        // A click on radioPercent or lPercent selects percent; any other view selects per mil.
        selectPercent((v.getId() == R.id.radioPercent || v.getId() == R.id.lPercent));
    }

}
