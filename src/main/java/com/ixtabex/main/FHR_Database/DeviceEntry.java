/*
 * Carries one stored device row between the database code and its callers as a plain mutable bean,
 * and does no validation or conversion of its own.
 */
package com.ixtabex.main.FHR_Database;

/**
 * One row of fhr_database: the row id, the MAC address and the insert time in milliseconds.
 */
public class DeviceEntry {

    private int id;
    private String device;
    private long timestamp;

    /**
     * Leaves id 0, device null and timestamp 0 until the setters fill them.
     */
    public DeviceEntry() {
    }

    public DeviceEntry(int id, String device, long timestamp) {
        this.id = id;
        this.device = device;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
