/*
 * Wraps the platform android.app.AlertDialog under the same simple name, so code here names the
 * platform class in full. AlertMessage pairs a title resource id with a message string that its
 * factories resolve from a Context when the message is built. The text is therefore fixed in the
 * language of that moment, and it can carry formatted values.
 */
package com.ixtabex.main.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.ixtabex.main.R;

import java.io.Serializable;

/**
 * Shows an {@link AlertMessage} with a single OK button. One instance can show several messages;
 * dismiss closes the last one shown.
 */
public class AlertDialog {

    private final Context context;
    /**
     * Null until the first show.
     */
    private android.app.AlertDialog dialog;

    public AlertDialog(@NonNull Context context) {
        this.context = context;
    }

    public void show(@NonNull AlertMessage alertMessage) {
        // Each call builds a new dialog and replaces the reference, so dismiss reaches only the
        // newest. A null OK listener is enough, since the platform closes the dialog on a button
        // tap.
        dialog = new android.app.AlertDialog.Builder(context)
                .setTitle(alertMessage.getTitle())
                .setMessage(alertMessage.getMessage())
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    public void dismiss() {
        // A dismiss before any show does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * A title string resource and a ready message text. Serializable, so it can travel in a Bundle
     * under the key "AlertMessage" and as an Action payload.
     */
    public static class AlertMessage implements Serializable {

        /**
         * A string resource id, turned into text by the dialog when it is shown.
         */
        private final int title;
        private final String message;

        public AlertMessage(@StringRes int title, String message) {
            this.title = title;
            this.message = message;
        }

        public static AlertMessage noIBAC(@NonNull Context context) {
            return new AlertMessage(R.string.no_ibac, context.getString(R.string.no_ibac_message));
        }

        public static AlertMessage blowSampleEmpty(@NonNull Context context) {
            // Resolves the default text and delegates to the String overload, so both overloads
            // give the same title.
            return blowSampleEmpty(context.getString(R.string.blow_sample_empty_message));
        }

        public static AlertMessage blowSampleEmpty(String message) {
            return new AlertMessage(R.string.blow_sample_empty, message);
        }

        public static AlertMessage connectionLost(@NonNull Context context) {
            return new AlertMessage(R.string.connection_lost, context.getString(R.string.connection_lost_message));
        }

        public static AlertMessage locationEmpty(@NonNull Context context) {
            return new AlertMessage(R.string.location_empty, context.getString(R.string.location_empty_message));
        }

        /**
         * The value takes the place of %1$s in the message.
         */
        public static AlertMessage higherThanAccurateLimit(@NonNull Context context, String value) {
            return new AlertMessage(R.string.higher_than_accurate_limit,
                    context.getString(R.string.higher_than_accurate_limit_message, value));
        }

        public static AlertMessage serviceDax(String message) {
            return new AlertMessage(R.string.service_dax, message);
        }

        public static AlertMessage fromBundle(@NonNull Bundle bundle) {
            // A bundle without the key gives null, so callers can tell a bundle with no alert from
            // one that carries an alert.
            if (!bundle.containsKey("AlertMessage")) return null;
            return (AlertMessage) bundle.getSerializable("AlertMessage");
        }

        public Bundle getBundle() {
            Bundle bundle = new Bundle();
            // Stored under the same key that fromBundle reads, so a message put here comes back
            // from fromBundle.
            bundle.putSerializable("AlertMessage", this);
            return bundle;
        }

        @StringRes
        public int getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
