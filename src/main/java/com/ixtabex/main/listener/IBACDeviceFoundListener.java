/*
 * Callbacks for Bluetooth discovery: scanning start and stop, each device found, and adapter
 * on/off changes.
 */
package com.ixtabex.main.listener;

import android.bluetooth.BluetoothDevice;

public interface IBACDeviceFoundListener {

    void startScanning();

    void stopScanning();

    void onDeviceFound(BluetoothDevice device);

    void bluetoothEnable(boolean enable);
}
