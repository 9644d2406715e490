/*
 * Supplies the consumer app's five intro slider pages to the shared slider dialog by filling the
 * inherited resources table when the dialog is created.
 */
package com.ixtabex.consumer.view;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixtabex.main.R;
import com.ixtabex.main.view.BaseIntroSliderDialog;

public class ConsumerIntroSliderDialog extends BaseIntroSliderDialog {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each row is one page as title string, body string and drawable, in display order; the
        // fourth and fifth pages reuse the same warning icon.
        resources = new int[][]{
                {R.string.page1_title, R.string.page1_text, R.drawable.blow_test},
                {R.string.page2_title, R.string.page2_text, R.drawable.icon_3_min},
                {R.string.page3_title, R.string.page3_text, R.drawable.icon_20_min},
                {R.string.page4_title, R.string.page4_text, R.drawable.icon_warning},
                {R.string.page5_title, R.string.page5_text, R.drawable.icon_warning},
        };
    }
}
