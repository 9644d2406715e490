/*
 * Binds BlowHistory items into rows showing a name and a sample value, inflating the layout given
 * by the subclass and handing the adapter's listener to each holder. Subclasses decide through
 * isPercentage how the sample value is formatted, and the inner holder reads that flag from its
 * enclosing adapter on every bind.
 */
package com.ixtabex.main.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.listener.RecyclerViewListener;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.view.RecycleViewHolder;

public abstract class BaseHistoryAdapter extends RecyclerViewAdapter<BaseHistoryAdapter.HistoryItemView, BlowHistory> {

    /**
     * Called on each bind, so rows pick up whatever this returns at the time of the next refresh.
     */
    public abstract boolean isPercentage();

    public BaseHistoryAdapter(@NonNull Context context, int layout) {
        super(context, layout);
    }

    @Override
    public HistoryItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryItemView(getInflater().inflate(getLayout(), parent, false), getListener());
    }

    /**
     * Non-static so that setValue can call the enclosing adapter's isPercentage.
     */
    public class HistoryItemView extends RecycleViewHolder<BlowHistory> {
        public TextView tvName;
        public TextView tvSampleValue;

        public HistoryItemView(@NonNull View itemView, RecyclerViewListener<BlowHistory> listener) {
            super(itemView, listener);
            tvName = itemView.findViewById(R.id.tvName);
            tvSampleValue = itemView.findViewById(R.id.tvSampleValue);
        }

        @Override
        public void setValue(BlowHistory blowHistory) {
            super.setValue(blowHistory);
            // A null item still reaches the superclass, then the row keeps whatever text the
            // recycled view last showed.
            if (blowHistory == null) {
                return;
            }
            tvName.setText(blowHistory.getName());
            tvSampleValue.setText(blowHistory.getSampleValue(isPercentage()));
        }
    }
}
