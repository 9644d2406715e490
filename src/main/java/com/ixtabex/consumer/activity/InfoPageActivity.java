/*
 * Shows one info page chosen by the integer page extra. The title comes from the info_pages string
 * array at that index, and the content is a fragment picked by the Pages enum at the same index.
 * For example, page 3 gives items[3] as the title and a ConversionFragment. Only the FAQ page
 * replaces the array title with its own string.
 */
package com.ixtabex.consumer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ixtabex.consumer.fragment.AboutFragment;
import com.ixtabex.consumer.fragment.AffectionsFragment;
import com.ixtabex.consumer.fragment.ContactFragment;
import com.ixtabex.consumer.fragment.ConversionFragment;
import com.ixtabex.consumer.fragment.DisclaimerFragment;
import com.ixtabex.consumer.fragment.FaqFragment;
import com.ixtabex.main.R;
import com.ixtabex.main.activity.BaseActivity;

public class InfoPageActivity extends BaseActivity {

    public static final String EXTRA_PAGE = "page";

    private TextView mTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_page);

        findViewById(R.id.btnFinish).setOnClickListener(this);

        Intent intent = getIntent();
        // A missing extra gives 0, the FAQ page. An index outside the array or the enum throws
        // when it is used.
        int page = intent.getIntExtra(EXTRA_PAGE, 0);
        String[] items = getResources().getStringArray(R.array.info_pages);

        mTitleView = findViewById(R.id.customFontTextView);
        mTitleView.setText(items[page]);

        showPage(page);
    }

    private void showPage(int page) {
        // Page numbers map to enum ordinals, so reordering Pages changes which fragment each index
        // opens.
        switch (Pages.values()[page]) {
            case FAQ:
                mTitleView.setText(R.string.faq_title);
                showFragment(new FaqFragment());
                break;
            case CONTACT:
                showFragment(new ContactFragment());
                break;
            case AFFECTIONS:
                showFragment(new AffectionsFragment());
                break;
            case CONVERSION:
                showFragment(new ConversionFragment());
                break;
            case ABOUT:
                showFragment(new AboutFragment());
                break;
            case DISCLAIMER:
                showFragment(new DisclaimerFragment());
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes any fragment already in the container instead of stacking a second one
        // on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private enum Pages {
        FAQ,
        CONTACT,
        AFFECTIONS,
        CONVERSION,
        ABOUT,
        DISCLAIMER
    }
}
