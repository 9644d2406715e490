/*
 * Subclass of the platform android.app.ProgressDialog that adds a cancelable flag at construction
 * and a show that takes the message.
 */
package com.ixtabex.main.view;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Spinner dialog with a message. Calling show again while it is showing only replaces the text.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(@NonNull Context context) {
        super(context);
    }

    public ProgressDialog(@NonNull Context context, boolean cancelable) {
        super(context);
        // false keeps Back and outside taps from closing it.
        setCancelable(cancelable);
    }

    public void show(String message) {
        setMessage(message);
        show();
    }
}
