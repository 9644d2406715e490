/*
 * Android Handler base that moves Action values through its message queue: each send stores any
 * payload on the action and queues the action as a message with what 1, and handleMessage hands it
 * back to the subclass's actionFound on the handler's thread.
 */
package com.ixtabex.main.listener;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.ixtabex.main.model.IBACDevice;

import java.io.Serializable;

public abstract class IBACHandler extends Handler {

    abstract public void setListener(IBACDataListener listener);

    abstract void actionFound(Action action);

    abstract public void connect(@NonNull BluetoothDevice device);

    abstract public void stop();

    @NonNull
    abstract public IBACDevice getDevice();

    /**
     * A second send of the same constant before delivery overwrites the first payload, since both
     * messages point at one enum instance.
     */
    public void sendMessage(@NonNull Action action, @NonNull Serializable data) {
        action.setValue(data);
        sendMessage(action);
    }

    public final void obtainMessage(@NonNull Action action) {
        Message msg = obtainMessage(1, action);
        msg.sendToTarget();
    }

    public final void sendMessage(@NonNull Action action) {
        obtainMessage(action);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof Action) {
            actionFound((Action) msg.obj);
        }
    }
}
