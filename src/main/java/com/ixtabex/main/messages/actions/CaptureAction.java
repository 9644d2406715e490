/*
 * Forwards Action.CAPTURE_PHOTO to the IBACHandlerV1 given at construction each time it is
 * invoked, ignoring the message contents.
 */
package com.ixtabex.main.messages.actions;

import android.support.annotation.NonNull;

import com.ixtabex.main.listener.Action;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.interfaces.IAction;

//CaptureAction is an action which occurs on the IBACMessage CAPTURE A PIC

public class CaptureAction implements IAction {

    private final IBACHandlerV1 mHandler;

    public CaptureAction (IBACHandlerV1 handler) {
        mHandler = handler;
    }

    @Override
    public void invoke(@NonNull IBACMessage message)
    {
        // A null handler, which the constructor accepts, makes invoke do nothing.
        if (mHandler!=null) {
            mHandler.sendMessage(Action.CAPTURE_PHOTO);
        }

    }
}
