/*
 * Connects to a Bluetooth device over an RFCOMM socket, retrying up to three times one second
 * apart, and reports each stage to a listener. Each attempt runs as a Runnable posted to a Handler
 * bound to the looper of the thread that built this object, so socket.connect blocks that thread.
 * A non-null device field marks a run in progress and is cleared on success or final failure.
 */
package com.ixtabex.main.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.ixtabex.main.utils.Logging;

import java.io.IOException;
import java.util.UUID;

public class ConnectToDevice implements Runnable {

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private int connectionAttempts = 3;
    private Handler handler = new Handler();

    private IBACDeviceConnectListener listener;
    private Context context;

    public ConnectToDevice(@NonNull Context context, @NonNull IBACDeviceConnectListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Refuses a second device while one is in progress, alerting the listener about the current
     * device instead.
     */
    public synchronized void connect(@NonNull BluetoothDevice device) {
        if (this.device != null) {
            listener.alert(this.device, "Already Running");
            return;
        }

        this.device = device;
        connectionAttempts = 3;
        listener.start(device);
        handler.post(this);
    }

    public void run() {
        BluetoothSocket socket = null;
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            socket.connect();
            listener.connected(device, socket);
            device = null;
            return;
        } catch (IOException e) {
            if ("Connection refused".equals(e.getMessage())
                    || "Connection timed out".equals(e.getMessage())
                    || "Host is down".equals(e.getMessage())) {

            }
            if ("Device or resource busy".equals(e.getMessage())) {
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    Logging.i("socket.close() Exception:\n" + e2.toString());
                }
            }
        } catch (Exception e) {
            Logging.e("tryToConnect Exception:\n", e);
        }

        // Reached only after a failed attempt: with three attempts, failures report
        // attempt(device, 2), then attempt(device, 1), and the third calls failed.
        connectionAttempts--;
        if (connectionAttempts > 0) {
            listener.attempt(device, connectionAttempts);
            handler.postDelayed(this, 1000);
        } else if (connectionAttempts <= 0) {
            listener.failed(device);
            device = null;

        }
    }

    public boolean isRunning() {
        return device != null;
    }

    /**
     * start is called from connect on the caller's thread; attempt, connected and failed come from
     * run on the Handler's thread.
     */
    public interface IBACDeviceConnectListener {
        void start(@NonNull BluetoothDevice device);

        void alert(@NonNull BluetoothDevice device, String message);

        void attempt(@NonNull BluetoothDevice device, int attempt);

        void connected(@NonNull BluetoothDevice device, @NonNull BluetoothSocket socket);

        void failed(@NonNull BluetoothDevice device);
    }
}
