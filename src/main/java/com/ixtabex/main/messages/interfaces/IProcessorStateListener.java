/*
 * Callback notified with the old and new processor states when the state changes, and with a
 * received message.
 */
package com.ixtabex.main.messages.interfaces;

import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.MessageProcessorStates;

public interface IProcessorStateListener {

    void stateChanged(MessageProcessorStates oldState, MessageProcessorStates newState);

    void messageReceived(IBACMessage message);

}
