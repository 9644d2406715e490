/*
 * Lists the titles of info pages. Tapping a row opens InfoPageActivity, passing the row's position
 * as EXTRA_PAGE. The order of the data array therefore decides which page each title opens.
 */
package com.ixtabex.consumer.list;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtabex.consumer.activity.InfoPageActivity;
import com.ixtabex.main.R;
import com.ixtabex.main.adapter.RecyclerViewAdapter;

public class InfoPagesAdapter extends RecyclerViewAdapter {

    /**
     * Page titles. An entry's index is the page number sent on click.
     */
    private String[] mData;

    public InfoPagesAdapter(@NonNull Context context, String[] data) {
        super(context, R.layout.info_pages_list_item);
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = getInflater().inflate(getLayout(), parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder hold = (ViewHolder) holder;
        hold.title.setText(mData[position]);
    }

    /**
     * The click listener is attached once when the holder is created, so rebinding does not add
     * another.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), InfoPageActivity.class);
            // getAdapterPosition is read at click time, so it gives the row the holder currently
            // shows rather than the one it was created for.
            intent.putExtra(InfoPageActivity.EXTRA_PAGE, getAdapterPosition());
            getContext().startActivity(intent);
        }

    }

}
