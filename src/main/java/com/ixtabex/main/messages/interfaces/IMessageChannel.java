package com.ixtabex.main.messages.interfaces;

import com.ixtabex.main.messages.IBACMessage;

/**
 * Transport for IBAC messages: register listeners, open, send, close. send may throw any
 * exception.
 */
public interface IMessageChannel {

    /**
     * Register a message listener
     */
    void registerMessageListener(IMessageListener messageListener);

    /**
     * Open the channel for communications
     */
    void open();

    /**
     * Close the channel
     */
    void close();

    /**
     * Indicate that the open() method has been called and close() has not since
     */
    boolean isOpen();

    /**
     * Send a message over the channel
     */
    void send(IBACMessage message)
            throws Exception;
}
