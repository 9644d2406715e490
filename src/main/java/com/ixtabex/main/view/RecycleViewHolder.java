/*
 * Registers itself as the item view's click listener in the constructor. The adapter must call
 * setValue on each bind, so a tap reports the row's current item and not one left from a recycled
 * row.
 */
package com.ixtabex.main.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixtabex.main.listener.RecyclerViewListener;

/**
 * Holds the row's current value. A tap on the row passes the holder and that value to the
 * listener, if there is one.
 */
public class RecycleViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final RecyclerViewListener<T> listener;
    private T value;

    public RecycleViewHolder(@NonNull View itemView, RecyclerViewListener<T> listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public void onClick(View v) {
        // With a null listener taps are ignored, and before any setValue the value passed is null.
        if (listener != null) {
            listener.onItemClick(this, value);
        }
    }
}
