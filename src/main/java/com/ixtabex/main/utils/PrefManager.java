/*
 * Wraps the private SharedPreferences file app_settings with one typed getter and setter per key.
 * Writes go through apply, so they reach memory at once and disk in the background, and a read
 * right after a set sees the new value. Each getter supplies its own default, so an absent key
 * reads as percent, slider shown, no location and a newly made id.
 */
package com.ixtabex.main.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * App settings in one private preferences file. The first launch lasts until a unit is stored.
 */
public class PrefManager {

    private static final String PREF_NAME = "app_settings";
    private static final String KEY_PERCENTAGE = "is_percentage";
    private static final String KEY_SHOW_SLIDER = "show_slider";
    private static final String KEY_PREFER_BLE_SCAN = "prefer_ble_scan";
    private static final String KEY_UNIQUE_DEVICE_ID = "unique_device_id";
    private static final String KEY_RECORDS_LOCATION = "records_location";

    private SharedPreferences settings;

    public PrefManager(Context context) {
        settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until changePercentage stores the first unit choice.
     */
    public boolean isFirstTimeLaunch() {
        // Tests whether the unit key exists, not its value, so storing false for per mille also
        // ends the first launch.
        return !settings.contains(KEY_PERCENTAGE);
    }

    /**
     * @return true for percent, false for per mille; percent until a choice is stored
     */
    public boolean isPercentage() {
        return settings.getBoolean(KEY_PERCENTAGE, true);
    }

    public void changePercentage(boolean percentage) {
        settings.edit().putBoolean(KEY_PERCENTAGE, percentage).apply();
    }

    /**
     * The intro slider shows before each test until it is switched off in the settings.
     */
    public boolean showSlider() {
        return settings.getBoolean(KEY_SHOW_SLIDER, true);
    }

    public void setSlider(boolean show) {
        settings.edit().putBoolean(KEY_SHOW_SLIDER, show).apply();
    }

    public void setPreferBleScan(boolean preferBleScan) {
        settings.edit().putBoolean(KEY_PREFER_BLE_SCAN, preferBleScan).apply();
    }

    /**
     * A random id made on the first call and kept for this install.
     */
    public String getUniqueDeviceId() {
        String id = settings.getString(KEY_UNIQUE_DEVICE_ID, null);
        // Null means no id yet. The new UUID is stored with apply, so later calls on this install
        // return the same string.
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.edit().putString(KEY_UNIQUE_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Whether a test needs a location. Nothing in this build stores it, so it is false unless set.
     */
    public boolean recordsLocation() {
        return settings.getBoolean(KEY_RECORDS_LOCATION, false);
    }
}
