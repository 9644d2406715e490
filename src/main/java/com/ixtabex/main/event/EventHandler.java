/*
 * Receives app events by type, given a context, with an optional value and extra string.
 */
package com.ixtabex.main.event;

import android.content.Context;

public interface EventHandler {
    void handleEvent(Context context, EventType eventType);
    void handleEvent(Context context, EventType eventType, String value);
    void handleEvent(Context context, EventType eventType, String value, String extra);
}
