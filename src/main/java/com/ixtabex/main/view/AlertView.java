/*
 * Builds a platform alert dialog with OK and Cancel. Its events are reported to the activity only
 * if the activity implements OnButtonClickListener, checked at each event; otherwise the buttons
 * just close the dialog. alertId lets one activity tell several dialogs apart in a single
 * listener.
 */
package com.ixtabex.main.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

import com.ixtabex.main.R;

/**
 * Confirmation dialogs for an activity. When the activity implements {@link OnButtonClickListener},
 * OK, Cancel and dismissal are reported to it with the alertId the dialog was shown with.
 */
public class AlertView {

    private final Activity activity;

    public AlertView(@NonNull Activity activity) {
        this.activity = activity;
    }

    public void showConfirmDialog(final int alertId, String title, String message) {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .create();
        // The OK button reports its label's string id as the buttonId.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // view is the pressed Button, found from which; tag is always null here.
                if (activity instanceof OnButtonClickListener)
                    ((OnButtonClickListener) activity).onAccept(alertId, null, R.string.ok, dialog.getButton(which));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Cancel reports its button view but no buttonId.
                if (activity instanceof OnButtonClickListener)
                    ((OnButtonClickListener) activity).onCancel(alertId, dialog.getButton(which));
            }
        });
        // Fires on every close, also after OK or Cancel, since platform dialog buttons close the
        // dialog. A listener therefore gets onAccept or onCancel and then onDismiss with the same
        // alertId, and view is always null here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (activity instanceof OnButtonClickListener)
                    ((OnButtonClickListener) activity).onDismiss(alertId, null);
            }
        });
        dialog.show();
    }

    public interface OnButtonClickListener {

        void onAccept(int alertId, Object tag, int buttonId, View view);

        void onCancel(int alertId, View view);

        void onDismiss(int alertId, View view);
    }
}
