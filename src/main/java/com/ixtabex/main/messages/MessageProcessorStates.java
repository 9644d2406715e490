package com.ixtabex.main.messages;

/**
 * Here we keep the States the MessageProcessor can be in
 *
 */
public enum MessageProcessorStates {
    /**
     * HALT is reported by MessageProcessor.getState as NOT_CONNECTED, never as itself.
     */
    HALT,
    NOT_DEFINED,
    NOT_CONNECTED,
    RECONNECT,
    CONNECTED,
    WAITING_FOR_RESPONSE,
    READY,
    PHOTO_CAPTURE,
    TEST_IN_PROGRESS,
    STOP_BLOWING,
    TEST_RECEIVED,
    ERROR,
    WAITING_FOR_DATE_ACC,
    COMPLETED,
}
