/*
 * Wraps a platform AlertDialog shown on the history activity. The positive button calls
 * deleteAllHistory on that activity's history adapter, and the negative button has no listener, so
 * it only closes the dialog.
 */
package com.ixtabex.consumer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.ixtabex.consumer.activity.ConsumerHistoryActivity;
import com.ixtabex.main.R;

/**
 * Asks before the whole history is deleted. Only OK deletes; Cancel just closes.
 */
public class ConfirmDeleteDialog {

    private final ConsumerHistoryActivity activity;

    public ConfirmDeleteDialog(@NonNull ConsumerHistoryActivity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.confirm_delete_all_history)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter is looked up when OK is tapped, so the delete goes to
                        // whichever adapter the activity holds at that moment.
                        activity.getConsumerHistoryAdapter().deleteAllHistory();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
