/*
 * Empty implementation of RecyclerViewListener, so a caller can subclass it and override only
 * onItemClick or only loadMore.
 */
package com.ixtabex.main.listener;

import com.ixtabex.main.view.RecycleViewHolder;

/**
 * Does nothing; extend it and override only the events you need.
 */
public class RecyclerListener<T> implements RecyclerViewListener<T> {

    @Override
    public void onItemClick(RecycleViewHolder<T> holder, T value) {
    }

    @Override
    public void loadMore() {
    }
}
