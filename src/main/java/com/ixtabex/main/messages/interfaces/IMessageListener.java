package com.ixtabex.main.messages.interfaces;

import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.MessageProcessorStates;
import com.ixtabex.main.messages.MessageSequence;

/*
 *	Listen for message events from a message channel
 */
public interface IMessageListener {

    /**
     * Indicate that a new message has been received by the channel
     */
    void messageReceived(MessageSequence sequence, IBACMessage message);

    /**
     * Indicate that a message has been processed by the message processor
     */
    void messageHandled(MessageSequence sequence, IBACMessage message);

    /**
     * Set the processor state
     */
    boolean setState(MessageProcessorStates state);

}
