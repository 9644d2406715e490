/*
 * Turns measure and function title/content lists into one RecyclerView list, with the measures
 * first and the functions after them. The constructor concatenates both pairs of lists into the
 * inherited mTitles and mContents, so row i reads index i of each. Binding styles the first
 * function row as a section header and hides empty titles or contents.
 */
package com.ixtabex.consumer.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.ixtabex.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the measures followed by the functions as one list. Rows 0 to mMeasuresCnt - 1 are
 * measures and the rest are functions.
 */
public class AffectionsAdapter extends BaseListAdapter {

    /**
     * Number of measure rows, taken from the measure contents. It is also the index of the first
     * function row, e.g. 3 measures put functions at rows 3 and up.
     */
    private int mMeasuresCnt;
    /**
     * Number of function rows, taken from the function titles.
     */
    private int mFunctionsCnt;

    /**
     * Uses the list-less base constructor and builds fresh lists, so the title and content lists
     * passed in are never stored themselves.
     */
    public AffectionsAdapter(@NonNull Context context, List<String> measureTitles, List<String> measureContents,
                             List<String> functionsTitles, List<String> functionsContents) {
        super(context);
        mMeasuresCnt = measureContents.size();
        mFunctionsCnt = functionsTitles.size();

        this.mTitles = new ArrayList<>();
        this.mTitles.addAll(measureTitles);
        this.mTitles.addAll(functionsTitles);

        this.mContents = new ArrayList<>();
        this.mContents.addAll(measureContents);
        this.mContents.addAll(functionsContents);
    }

    /**
     * Sets the text size on every bind because holders are recycled, so a header-sized title would
     * otherwise leak into ordinary rows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder hold = (ViewHolder) holder;

        // The first entry after the measures starts the functions section and gets the larger title size
        if (position == mMeasuresCnt) {
            hold.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_subtitle));
        } else {
            hold.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_content_header));
        }

        // Both branches are needed: a recycled holder may have been hidden for an earlier row with
        // an empty title.
        if (mTitles.get(position).isEmpty()) {
            hold.title.setVisibility(View.GONE);
        } else {
            hold.title.setVisibility(View.VISIBLE);
        }

        if (mContents.get(position).isEmpty()) {
            hold.content.setVisibility(View.GONE);
        } else {
            hold.content.setVisibility(View.VISIBLE);
        }

        hold.title.setText(mTitles.get(position));
        hold.content.setText(mContents.get(position));
    }

    /**
     * Overrides the base count with the two section counts, e.g. 3 measures and 2 functions give 5
     * rows.
     */
    @Override
    public int getItemCount() {
        return mMeasuresCnt + mFunctionsCnt;
    }

    private float convertSpToPixels(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

}
