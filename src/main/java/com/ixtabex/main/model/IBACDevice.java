/*
 * Describes one iBAC Bluetooth device: a display name derived from its hardware address, the
 * address itself, and version and calibration details filled in later through setters. It travels
 * between components as a Serializable inside a Bundle, written by getBundle and read back by
 * fromBundle under the same key.
 */
package com.ixtabex.main.model;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;

public class IBACDevice implements Serializable {

    private String deviceName;
    private String deviceAddress;
    private String version;
    private int calibrationCount;
    private Calendar calibrationDate;

    /**
     * Picks a bracketed tag from the first three octets of the address, then appends iBAC; e.g. an
     * address starting 10:00:E8 yields "(BA)iBAC" and any unlisted prefix yields "(N/A)iBAC".
     * Version, count and date stay unset until their setters run.
     */
    public IBACDevice(@NonNull BluetoothDevice device) {

        this.deviceAddress = device.getAddress();
        if (deviceAddress.startsWith("00:80:25")) deviceName = "(ST)";
        else if (deviceAddress.startsWith("10:00:E8")) deviceName = "(BA)";
        else if (deviceAddress.startsWith("00:07:80")) deviceName = "(BI)";
        else if (deviceAddress.startsWith("80:EA:CA") || deviceAddress.startsWith("4C:4E:03"))
            deviceName = "(DS)";
        else deviceName = "(N/A)";

        deviceName = deviceName.concat("iBAC");
    }

    /**
     * Returns null when the bundle lacks the key, so callers must check before using the result.
     */
    public static IBACDevice fromBundle(@NonNull Bundle bundle) {
        if (!bundle.containsKey("IBACDevice")) return null;
        return (IBACDevice) bundle.getSerializable("IBACDevice");
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @NonNull
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("IBACDevice", this);
        return bundle;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCalibrationCount() {
        return calibrationCount;
    }

    public void setCalibrationCount(int calibrationCount) {
        this.calibrationCount = calibrationCount;
    }

    public Calendar getCalibrationDate() {
        return calibrationDate;
    }

    public void setCalibrationDate(Calendar calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    @Override
    public String toString() {
        return "IBACDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", deviceAddress='" + deviceAddress + '\'' +
                '}';
    }
}
