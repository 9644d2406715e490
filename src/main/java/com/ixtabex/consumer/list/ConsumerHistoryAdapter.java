/*
 * Shows the stored blow samples as a history list with optional per-row deletion. The rows are
 * reloaded from BlowSampleTable each time notifyDataChanged runs, which happens after every delete
 * and mode change. In edit mode, each row shows a delete icon. The first tap reveals a
 * confirmation button, and tapping that button deletes the sample by id and reloads. The
 * isDeleteInProgress and clicked flags are shared by all rows, so only one confirmation is handled
 * at a time. When the history becomes empty, the activity is told through showHistory(true).
 */
package com.ixtabex.consumer.list;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtabex.consumer.activity.ConsumerHistoryActivity;
import com.ixtabex.main.R;
import com.ixtabex.main.adapter.BaseHistoryAdapter;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.fonts.CustomFontTextView;
import com.ixtabex.main.listener.RecyclerViewListener;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.utils.PrefManager;

public class ConsumerHistoryAdapter extends BaseHistoryAdapter {

    /**
     * Activity that owns the list. It is told when the history is cleared or emptied.
     */
    private ConsumerHistoryActivity consumerHistoryActivity;
    /**
     * True while a confirmation button is showing on some row. Shared by all rows.
     */
    private boolean isDeleteInProgress;
    /**
     * Whether rows show delete icons. Changed only through setDeleteMode.
     */
    private boolean isInEditMode;
    private BlowSampleTable table;
    private PrefManager prefManager;
    /**
     * Set when a confirmation is opened and cleared when it is confirmed. It is checked before a
     * second tap is allowed to close the confirmation.
     */
    private boolean clicked;

    public ConsumerHistoryAdapter(@NonNull ConsumerHistoryActivity consumerHistoryActivity) {
        super(consumerHistoryActivity, R.layout.deleteable_history_item);
        this.consumerHistoryActivity = consumerHistoryActivity;
        table = new BlowSampleTable(getContext());
        prefManager = new PrefManager(getContext());
    }

    /**
     * Clears the whole table, notifies the activity, and then reloads the now empty list.
     */
    public void deleteAllHistory() {
        table.close();
        table.deleteCareTable();
        consumerHistoryActivity.showHistory(true);
        notifyDataChanged();
    }

    private void deleteHistoryItem(long id) {
        table.close();
        table.delete(id);
        notifyDataChanged();
    }

    /**
     * Any pending confirmation is dropped, and the reload rebinds every row so icons appear or
     * disappear.
     */
    public void setDeleteMode(boolean isInEditMode) {
        isDeleteInProgress = false;
        this.isInEditMode = isInEditMode;
        notifyDataChanged();
    }

    @Override
    public ConsumerHistoryItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConsumerHistoryItemView(getInflater().inflate(getLayout(), parent, false), getListener());
    }

    @Override
    public void onBindViewHolder(final HistoryItemView holder, final int position) {
        super.onBindViewHolder(holder, position);

        final ConsumerHistoryItemView consumerHolder = (ConsumerHistoryItemView) holder;
        // Holders are recycled and may still show a confirmation from another row, so it is hidden
        // on every bind, and the delete it stood for is no longer in progress.
        if (consumerHolder.btnDeleteConfirmation.getVisibility() == View.VISIBLE) {
            isDeleteInProgress = false;
        }
        consumerHolder.btnDeleteConfirmation.setVisibility(View.GONE);

        if (isInEditMode) {

            consumerHolder.ivDeleteIcon.setVisibility(View.VISIBLE);
            consumerHolder.ivDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // First tap shows the confirmation button, a second tap on the same item hides it again
                    if (!isDeleteInProgress) {

                        isDeleteInProgress = true;
                        clicked = true;
                        consumerHolder.btnDeleteConfirmation.setVisibility(View.VISIBLE);

                    } else if (clicked && consumerHolder.btnDeleteConfirmation.getVisibility() == View.VISIBLE) {

                        isDeleteInProgress = false;
                        consumerHolder.btnDeleteConfirmation.setVisibility(View.GONE);

                    }

                    // The listener is set again on each icon tap and captures the position from
                    // this bind.
                    consumerHolder.btnDeleteConfirmation.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            isDeleteInProgress = false;
                            clicked = false;
                            // The delete reloads the list from the table, so the emptiness check
                            // below sees the updated rows.
                            deleteHistoryItem(list.get(position).getId());

                            if (list.isEmpty()) {
                                consumerHistoryActivity.showHistory(true);
                            }

                        }

                    });

                }

            });

        } else {
            consumerHolder.ivDeleteIcon.setVisibility(View.GONE);
        }

    }

    /**
     * The display format follows the stored preference rather than adapter state.
     */
    @Override
    public boolean isPercentage() {
        return prefManager.isPercentage();
    }

    /**
     * Replaces the rows with a fresh read from the table before notifying the base adapter, so the
     * views always reflect the database.
     */
    @Override
    public void notifyDataChanged() {
        list.clear();
        list.addAll(table.getBlowHistories());
        super.notifyDataChanged();
    }

    /**
     * Adds the delete icon and confirmation button to the common history row views.
     */
    public class ConsumerHistoryItemView extends BaseHistoryAdapter.HistoryItemView {

        private CustomFontTextView btnDeleteConfirmation;
        private ImageView ivDeleteIcon;

        ConsumerHistoryItemView(@NonNull View itemView, RecyclerViewListener<BlowHistory> listener) {
            super(itemView, listener);
            ivDeleteIcon = itemView.findViewById(R.id.ivDeleteIcon);
            btnDeleteConfirmation = itemView.findViewById(R.id.btnDeleteConfirmation);
        }
    }

}
