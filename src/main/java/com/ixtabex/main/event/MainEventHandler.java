/*
 * A single shared event handler. Its two shorter overloads pass null for the missing value and
 * extra and funnel into the four-argument form, which only logs the event type.
 */
package com.ixtabex.main.event;

import android.content.Context;
import android.util.Log;

public class MainEventHandler implements EventHandler {
    private final String TAG = "MainEventHandler";
    private static MainEventHandler mInstance = null;

    private MainEventHandler(){}

    /**
     * Created on the first call, with the same instance returned afterwards.
     */
    public static MainEventHandler getInstance() {
        if (mInstance == null) {
            mInstance = new MainEventHandler();
        }
        return mInstance;
    }

    @Override
    public void handleEvent(Context context, EventType eventType) {
        handleEvent(context, eventType, null);
    }

    @Override
    public void handleEvent(Context context, EventType eventType, String value) {
        handleEvent(context, eventType, value, null);
    }

    @Override
    public void handleEvent(Context context, EventType eventType, String value, String extra) {
        Log.v(TAG, "Event " + eventType);
    }

}
