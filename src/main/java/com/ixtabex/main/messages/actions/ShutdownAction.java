/*
 * When invoked, waits the configured number of seconds and then sends Action.SHUTDOWN carrying the
 * isFullyExit flag through the handler. The message contents are not read, and a null handler
 * means nothing is scheduled.
 */
package com.ixtabex.main.messages.actions;

import android.support.annotation.NonNull;

import com.ixtabex.main.listener.Action;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.interfaces.IAction;

public class ShutdownAction implements IAction {

    private final IBACHandlerV1 mHandler;
    /**
     * Kept as a long so that the seconds-to-milliseconds product below is computed in long
     * arithmetic.
     */
    private final long mSecondsBeforeClose;
    private boolean isFullyExit;

    public ShutdownAction(IBACHandlerV1 handler, int secondsBeforeClose, boolean isFullyExit) {
        mHandler = handler;
        mSecondsBeforeClose = secondsBeforeClose;
        this.isFullyExit = isFullyExit;
    }

    @Override
    public void invoke(@NonNull IBACMessage message) {
        if (mHandler != null) {
            // The delay is seconds times 1000, so 5 seconds schedules the send 5000 ms later and 0
            // posts it with no wait.
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendMessage(Action.SHUTDOWN.setValue(ShutdownAction.this.isFullyExit));
                        }
                    },
                    mSecondsBeforeClose * 1000);
        }
    }

}
