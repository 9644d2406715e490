/*
 * Base class for simple title-and-content lists that share the info_list_item layout and one
 * two-TextView holder. Subclasses supply the lists, either through the constructor or by assigning
 * the fields themselves, and implement binding.
 */
package com.ixtabex.consumer.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.adapter.RecyclerViewAdapter;

import java.util.List;

public abstract class BaseListAdapter extends RecyclerViewAdapter {

    /**
     * Package-private so subclasses in this package can fill them directly. Index i of each list
     * describes row i.
     */
    List<String> mTitles;
    List<String> mContents;

    BaseListAdapter(@NonNull Context context, List<String> titles, List<String> contents) {
        super(context, R.layout.info_list_item);
        this.mTitles = titles;
        this.mContents = contents;
    }

    /**
     * Leaves both lists null, so the subclass must assign them before the list is counted or
     * bound.
     */
    BaseListAdapter(@NonNull Context context) {
        super(context, R.layout.info_list_item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = getInflater().inflate(getLayout(), parent, false);
        return new ViewHolder(v);
    }

    /**
     * Counts rows by titles only, so mContents must be at least as long.
     */
    @Override
    public int getItemCount() {
        return mTitles.size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView content;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.content);
        }
    }

}
