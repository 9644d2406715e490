package com.ixtabex.main.listener;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.ixtabex.main.view.RecycleViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the items; replacing or adding copies the caller's list.
 */
public abstract class RecyclerViewAdapter<V extends RecycleViewHolder<T>, T> extends RecyclerView.Adapter<V> {

    protected final List<T> list = new ArrayList<>();
    
    private Context context;

    private LayoutInflater inflater;
    private RecyclerViewListener<T> listener;
    private int layout;

    public RecyclerViewAdapter(@NonNull Context context, @LayoutRes int layout) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
    }

    public RecyclerViewAdapter(@NonNull Context context, @LayoutRes int layout, RecyclerViewListener<T> listener) {
        this(context, layout);
        this.listener = listener;
    }

    /**
     * Replaces the contents, then sorts and refreshes through notifyDataChanged.
     */
    public void notifyDataChanged(@NonNull List<T> list) {
        this.list.clear();
        this.list.addAll(list);
        this.notifyDataChanged();
    }
    
    public void addMore(@NonNull List<T> list) {
        this.list.addAll(list);
        this.notifyDataChanged();
    }

    /**
     * The argument is not used; this only refreshes the view.
     */
    public void filter(String s) {
        notifyDataSetChanged();
    }


    public LayoutInflater getInflater() {
        return inflater;
    }

    public RecyclerViewListener<T> getListener() {
        return listener;
    }

    public void setListener(RecyclerViewListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        if (holder == null) return;

        holder.setValue(getItem(position));

        // Binding the last row asks the listener for more items, each time that row is bound.
        if (listener != null && getItemCount() == (position + 1)) {
            listener.loadMore();
        }
    }

    /**
     * Sorting always runs before the view is told to refresh; sort does nothing unless overridden.
     */
    public void notifyDataChanged() {
        sort();
        notifyDataSetChanged();
    }

    public boolean removeItem(T item) {
        // Matches by equals and removes only the first match.
        if (list.contains(item)) {
            list.remove(item);
            this.notifyDataChanged();
            return true;
        }
        return false;
    }

    public int getLayout() {
        return layout;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public T getItem(int position) {
        return list.get(position);
    }

    @NonNull
    public Context getContext() {
        return context;
    }
    
    @NonNull
    public List<T> getList() {
        return list;
    }

    public void setList(@NonNull List<T> list) {
        this.list.clear();
        this.list.addAll(list);
        this.notifyDataChanged();
    }

    public void clearList() {
        // Does not notify the view; the caller must refresh it.
        this.list.clear();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void sort() {
        
    }
}
