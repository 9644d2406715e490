/*
 * Steps a page index through the resources table, redrawing the same title, text and image views
 * on each tap of the single button. resources must be filled before onCreateView, since showPage
 * reads it at once, and an empty table fails there on index 0.
 */
package com.ixtabex.main.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtabex.main.R;

/**
 * Shows the pages of resources in order. Subclasses fill resources in onCreate, one row per page
 * of {title string, text string, drawable}. The last page's button closes the dialog and reports
 * R.string.okay_to_start_my_test as the buttonId to the activity's
 * {@link AlertView.OnButtonClickListener}. Back does not close it, so that button is the way out.
 */
public class BaseIntroSliderDialog extends DialogFragment implements View.OnClickListener {

    protected int[][] resources;
    /**
     * Index of the row on screen; it starts at 0 and only grows.
     */
    private int page;
    private TextView tvTitle;
    private ImageView ivImage;
    private TextView tvText;
    private Button btnNext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_slider, container, false);
        tvTitle = view.findViewById(R.id.tvSliderTitle);
        ivImage = view.findViewById(R.id.ivSliderImage);
        tvText = view.findViewById(R.id.tvSliderText);
        btnNext = view.findViewById(R.id.btnSliderNext);
        btnNext.setOnClickListener(this);
        showPage();
        return view;
    }

    public void show(@NonNull FragmentActivity activity) {
        // The tag is the runtime subclass name, so each subclass has its own fragment tag.
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    private boolean isLastPage() {
        // With a single row the first page is already the last, so the button shows the start
        // label at once.
        return page == resources.length - 1;
    }

    private void showPage() {
        tvTitle.setText(resources[page][0]);
        tvText.setText(resources[page][1]);
        ivImage.setImageResource(resources[page][2]);
        btnNext.setText(isLastPage() ? R.string.okay_to_start_my_test : R.string.next);
    }

    @Override
    public void onClick(View v) {
        if (!isLastPage()) {
            // There is no way back a page: with three rows the taps go 0 to 1, then 1 to 2, and
            // the third tap closes.
            page++;
            showPage();
            return;
        }
        // dismiss runs before the callback, so the dialog is already closing when onAccept runs.
        // alertId is always 0, and onDismiss is not called from here.
        dismiss();
        if (getActivity() instanceof AlertView.OnButtonClickListener)
            ((AlertView.OnButtonClickListener) getActivity()).onAccept(0, null, R.string.okay_to_start_my_test, v);
    }
}
