/*
 * Reacts to an incoming message by posting a message with what code 1 and object
 * Action.BTSSampling to the Android Handler given at construction. The message contents are never
 * read.
 */
package com.ixtabex.main.messages.actions;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.ixtabex.main.listener.Action;
import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.interfaces.IAction;

/**
 * AL-SYS packet indicating blowing is in progress
 */
public class ALSYSDataPacketBlowingAction implements IAction {

    private final Handler mHandler;

    public ALSYSDataPacketBlowingAction(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void invoke(@NonNull IBACMessage message) {
        // A null handler, which the constructor accepts, makes invoke do nothing.
        if(mHandler != null) {
            mHandler.obtainMessage(1, Action.BTSSampling).sendToTarget();
        }
    }

    @Override
    public String toString() {
        return "ALSYSDataPacketBlowingAction"
                + '{' +
                "mHandler=" + mHandler +
                '}';
    }
}
