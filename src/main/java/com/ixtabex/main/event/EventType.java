/*
 * Lists app events grouped by sample, ibac and mobile, each tied to a dotted string key.
 */
package com.ixtabex.main.event;

public enum  EventType {
    BLOW_LOW("sample.blow_low"),
    UNKNOWN_LOCATION("sample.unknown_location"),
    MOUTH_ALCOHOL("sample.mouth_alcohol"),
    DEVICE_DISCONNECTED("sample.device_disconnected"),
    SAMPLE_NOT_UPLOADED("sample.unable_to_send"),

    IBAC_TAMPERED("ibac.tampered"),
    IBAC_WRONG_USE("ibac.wrong_use"),

    LOW_MOBILE_BATTERY("mobile.low_battery"),
    CELLULAR_NETWORK_LOST("mobile.cellular_network_lost"),
    CELLULAR_NETWORK_OUT_OF_SERVICE("mobile.cellular_network_out_of_service"),
    INTERNET_CONNECTION_LOST("mobile.internet_connection_lost"),
    CELLULAR_NETWORK_SIGNAL_POOR("mobile.cellular_network_signal_poor"),
    HEARTBEAT_NOT_UPLOADED("mobile.unable_to_send_heartbeat"),
    PHONE_TURNED_OFF("mobile.turned_off"),
    ;

    /**
     * The dotted key given at declaration; value returns it and fromString compares against it.
     */
    private String mType;
    EventType(String type) {
        mType = type;
    }

    public String value() {
        return mType;
    }

    /**
     * Matches keys ignoring case and returns null when none matches, including for a null
     * argument, so callers must check the result.
     */
    public static EventType fromString(String type) {
        for (EventType evType : EventType.values()) {
            if (evType.mType.equalsIgnoreCase(type)) {
                return evType;
            }
        }
        return null;
    }
}
