/*
 * History screen for stored blow results, with an edit mode for deleting them. The inherited
 * adapter field is set to a consumer adapter. The isInDeleteMode flag ties together the Edit
 * button label, the Delete All button's visibility, the adapter's delete mode and whether tapping
 * an entry opens its detail. Each resume checks whether the adapter is empty and shows either the
 * list header and Edit button or an empty-state text.
 */
package com.ixtabex.consumer.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixtabex.consumer.list.ConsumerHistoryAdapter;
import com.ixtabex.consumer.view.ConfirmDeleteDialog;
import com.ixtabex.main.R;
import com.ixtabex.main.activity.BaseHistoryActivity;
import com.ixtabex.main.fonts.CustomFontButton;
import com.ixtabex.main.model.BlowHistory;

public class ConsumerHistoryActivity extends BaseHistoryActivity {
    private CustomFontButton btnDeleteAll;
    private CustomFontButton btnEdit;
    private boolean isInDeleteMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consumer_history_view);

        // The adapter must exist before the unit label below is set, since the label reads its
        // percentage setting.
        adapter = new ConsumerHistoryAdapter(this);
        adapter.setListener(listener);

        ((TextView) findViewById(R.id.tvResultType)).setText(adapter.isPercentage() ? R.string.percents : R.string.promille);

        RecyclerView recyclerView = findViewById(R.id.rvHistory);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnFinish).setOnClickListener(this);

        btnDeleteAll = findViewById(R.id.btnDeleteAll);
        btnEdit = findViewById(R.id.btnEdit);

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap flips the mode. In delete mode Delete All shows and the button reads
                // Done. Out of it, Delete All is hidden but keeps its space (INVISIBLE), and the
                // button reads Edit.
                isInDeleteMode = !isInDeleteMode;

                btnDeleteAll.setVisibility(isInDeleteMode ? View.VISIBLE : View.INVISIBLE);
                btnEdit.setText(isInDeleteMode ? R.string.done : R.string.edit);

                ((ConsumerHistoryAdapter) adapter).setDeleteMode(isInDeleteMode);
            }
        });

        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDeleteDialog(ConsumerHistoryActivity.this).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showHistory(adapter.isEmpty());
    }

    @Override
    protected void showDetail(BlowHistory blowHistory) {
        // Taps on entries are ignored while delete mode is on.
        if (!isInDeleteMode) {
            ConsumerHistoryViewActivity.launchActivity(this, blowHistory);
        }
    }

    public void showHistory(boolean isEmpty) {
        findViewById(R.id.llHeader).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.tvEmptyText).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            btnDeleteAll.setVisibility(View.INVISIBLE);
            btnEdit.setVisibility(View.INVISIBLE);
        } else {
            btnEdit.setVisibility(View.VISIBLE);
        }
    }


    public ConsumerHistoryAdapter getConsumerHistoryAdapter() {
        return (ConsumerHistoryAdapter) adapter;
    }
}
