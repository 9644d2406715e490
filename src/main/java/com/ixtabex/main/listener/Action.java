/*
 * Events that flow from the Bluetooth layer to the UI through the handler, each constant carrying
 * one mutable Serializable payload.
 */
package com.ixtabex.main.listener;

import java.io.Serializable;

public enum Action implements Serializable {
    CONNECTING,
    ATTEMPT,
    ALERT,
    MESSAGE_STATE_CHANGE,
    DEVICE_NOT_FOUND,
    IBAC_INFO,
    IBAC_DATE,
    CAPTURE_PHOTO,
    BTSSampling,
    CONNECTION_FAILED,
    WAITING_FOR_RESPONSE,
    READY,
    TEST_IN_PROGRESS,
    RESULT,
    STOP_BLOWING,
    BLOW_FAILED,
    BLOW_MORE,
    UNPAIRED,
    CONNECTED,
    SHUTDOWN,
    PROGRESS_DIALOG;

    /**
     * Each constant is a single shared instance, so setting a value replaces it for every user of
     * that constant.
     */
    private Serializable value;

    public Serializable getValue() {
        return value;
    }

    public Action setValue(Serializable value) {
        this.value = value;
        return this;
    }
}
