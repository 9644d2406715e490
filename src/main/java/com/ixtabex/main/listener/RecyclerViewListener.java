/*
 * RecycleViewHolder calls onItemClick with itself and the value it holds when its row is tapped.
 */
package com.ixtabex.main.listener;

import com.ixtabex.main.view.RecycleViewHolder;

/**
 * Row events from the recycler adapters: a tap on a row, and the last row being bound.
 */
public interface RecyclerViewListener<T> {

    void onItemClick(RecycleViewHolder<T> holder, T value);

    void loadMore();
}
