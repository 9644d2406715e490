/*
 * Generic RecyclerView adapter base that owns the backing list, the inflater and row layout id,
 * and an optional listener handed to each view holder. Methods that replace, append or remove
 * items change the list and then call notifyDataChanged(), which runs the sort hook before a full
 * refresh. Binding delegates to the holder's setValue and asks the listener to load more when the
 * last row is bound, which supports paging.
 */
package com.ixtabex.main.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.ixtabex.main.listener.RecyclerViewListener;
import com.ixtabex.main.view.RecycleViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewAdapter<V extends RecycleViewHolder<T>, T>
        extends RecyclerView.Adapter<V> {
    /**
     * getList returns this same instance, so callers that mutate it must refresh the adapter
     * themselves.
     */
    protected final List<T> list = new ArrayList<>();
    private LayoutInflater inflater;
    private int layout;
    private Context context;
    private RecyclerViewListener<T> listener;

    public RecyclerViewAdapter(@NonNull Context context, @LayoutRes int layout) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
    }

    public RecyclerViewAdapter(@NonNull Context context, @LayoutRes int layout,
                               RecyclerViewListener<T> listener) {
        this(context, layout);
        this.listener = listener;
    }

    /**
     * Replaces the contents, then sorts and refreshes through notifyDataChanged. The argument must
     * not be getList() itself, or clearing first leaves the adapter empty.
     */
    public void notifyDataChanged(@NonNull List<T> list) {
        this.list.clear();
        this.list.addAll(list);

        notifyDataChanged();
    }

    /**
     * Appends without dropping duplicates, then re-sorts the whole list.
     */
    public void addMore(@NonNull List<T> list) {
        this.list.addAll(list);
        notifyDataChanged();
    }

    /**
     * The keyword is ignored here; the call only redraws the current list.
     */
    public void filter(String keyword) {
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
    public void onBindViewHolder(V holder, final int position) {
        if (holder == null) {
            return;
        }
        holder.setValue(getItem(position));
        // For example, with 20 items binding position 19 calls loadMore; each later rebind of that
        // last row calls it again.
        if (listener != null && getItemCount() == (position + 1)) {
            listener.loadMore();
        }
    }

    public void notifyDataChanged() {
        sort();
        notifyDataSetChanged();
    }

    public boolean removeItem(T item) {
        // contains and remove both use equals, and only the first equal element is removed.
        if (list.contains(item)) {
            list.remove(item);
            notifyDataChanged();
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

    /**
     * No-op by default; an override runs before every refresh made through notifyDataChanged().
     */
    public void sort() {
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
        notifyDataChanged();
    }

    /**
     * Does not notify the RecyclerView, so the caller must refresh afterwards.
     */
    public void clearList() {
        this.list.clear();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
