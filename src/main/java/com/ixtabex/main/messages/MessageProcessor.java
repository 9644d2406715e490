/*
 * Routes frames from a channel through a table of rules and tracks the resulting state. The
 * processor registers itself as the channel's listener. Each incoming message is added to the
 * shared MessageSequence, passed to message listeners and checked against the supported patterns,
 * then tried against the rules in array order, where the first rule whose from-state and pattern
 * fit wins. The winning rule may run its action, change state, keep its pattern as the last user
 * message and send replies back over the same channel. State listeners hear about state changes
 * and about matched messages that left the state unchanged.
 */
package com.ixtabex.main.messages;

import com.ixtabex.main.messages.interfaces.IDisposable;
import com.ixtabex.main.messages.interfaces.IMessageChannel;
import com.ixtabex.main.messages.interfaces.IMessageListener;
import com.ixtabex.main.messages.interfaces.IProcessorStateListener;
import com.ixtabex.main.utils.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * A Message Processor to "talk" with the BT device
 * Using this object you can apply rules, send and receive messages
 */
public class MessageProcessor implements IMessageListener, IDisposable {
    /**
     * messages are the patterns accepted in both directions; rules are tried in the given order,
     * so earlier rules take precedence.
     */
    public MessageProcessor(IBACMessage[] messages, Rule[] rules) {
        mMessages = messages;
        mRegisteredListeners = new ArrayList<IMessageListener>(10);
        mRegisteredStateListeners = new ArrayList<IProcessorStateListener>(5);
        mCurrentSequence = new MessageSequence();
        mRules = rules;
    }

    private IMessageChannel mChannel;

    /**
     * Requires a non-null channel. If closing the old channel throws, the state drops to
     * NOT_CONNECTED and the switch still goes ahead.
     */
    public void setMessageChannel(IMessageChannel channel) {
        // close the previous channel before switching to the new one
        if (mChannel != null) {
            try {
                mChannel.close();
            } catch (Exception ex) {
                setState(MessageProcessorStates.NOT_CONNECTED);
            }
        }

        mChannel = channel;
        // The processor registers as listener before open, so it is already attached when the
        // channel starts.
        mChannel.registerMessageListener(this);
        mChannel.open();
    }

    private MessageProcessorStates mState = MessageProcessorStates.NOT_CONNECTED;

    /**
     * HALT is reported as NOT_CONNECTED, so rules that start from NOT_CONNECTED also match while
     * halted, because Rule.isMatch reads this getter.
     */
    public MessageProcessorStates getState() {
        return mState == MessageProcessorStates.HALT ? MessageProcessorStates.NOT_CONNECTED : mState;
    }

    /**
     * The last message that needs to be made known to the user
     *
     * @return null if no such message exists otherwise the last State message
     */
    public IBACMessage getLastUserMessage() {
        // Reading clears the value, so a second call returns null until another matching rule sets
        // it again.
        IBACMessage ret = mLastMessage;
        mLastMessage = null;
        return ret;
    }

    /**
     * Change the state of the processor
     *
     * @param state The state to switch to
     * @return True if the state indeed was changed
     */
    @Override
    public boolean setState(MessageProcessorStates state) {
        // A request for the current state only logs and returns false, with no listener call;
        // Rule.applyState passes this result on to messageReceived.
        boolean ret = mState != state;
        if (ret) {
            MessageProcessorStates old = mState;
            android.util.Log.d("IBAC_BT_MESSAGE_SERVICE", String.format("Processor state changing from %s to %s",
                old.name(), state.name()));

            mState = state;
            // Listeners run on the caller's thread, after mState has been updated.
            fireStateChanged(old, mState);
        }
        else
            android.util.Log.d("IBAC_BT_MESSAGE_SERVICE", "Processor state staying in " +
                    mState.name());
        return ret;
    }

    private void fireStateChanged(MessageProcessorStates old, MessageProcessorStates current) {
        for (IProcessorStateListener listener : mRegisteredStateListeners)
            listener.stateChanged(old, current);
    }

    /**
     * Gives state listeners a matched message whose rule did not change the state.
     */
    private void fireUserMessage(IBACMessage message) {
        for (IProcessorStateListener listener : mRegisteredStateListeners)
            listener.messageReceived(message);
    }

    private final MessageSequence mCurrentSequence;

    public MessageSequence getMessageSequence() {
        return mCurrentSequence;
    }

    private IBACMessage mLastMessage = null;

    @Override
    public void messageReceived(final MessageSequence sequence, final IBACMessage message) {
        try {
            if (java.util.Arrays
                    .equals(message.getRawMessage(), IBACMessage.ResponseStopBlowing.getRawMessage()))
                android.util.Log.d("IBAC_BT_MESSAGE_SERVICE",
                        String.format("Incoming message from BT device: %s", message.toString()));
            android.util.Log.d("IBAC_BT_MESSAGE_SERVICE",
                    String.format("Incoming message from BT device: %s", message.toString()));

            // The processor is attached before the rules run, so replies sent through
            // message.sendReply reach this processor's channel.
            message.setMessageProcessor(this);
            // An unsupported message is still recorded and broadcast by addMessage, but it skips
            // rule matching and the handled notification.
            if (!addMessage(message))
                return;

            boolean norules = true;
            for (Rule rule : mRules) {
                // Only the first matching rule is applied; the break stops the scan.
                if (rule.isMatch(this, message)) {
                    android.util.Log.d("IBAC_BT_MESSAGE_SERVICE",
                            "Found matching rule: " + rule.toString());

                    //Keep this message to be displayed on screen
                    IBACMessage userMessage = rule.getMessage();
                    if (userMessage != null)
                        mLastMessage = userMessage;

                    // applyState checks the match again, runs the action, then sets the target
                    // state; a false result means the state did not change, and the message goes
                    // to the state listeners instead.
                    if (!rule.applyState(this, message))
                        fireUserMessage(message);

                    // Each reply goes through sendMessage, which throws on a reply not in
                    // mMessages; the catch below then logs it, and fireMessageHandled is skipped
                    // for this message.
                    IBACMessage[] replies = rule.getResponseMessages();
                    if (replies != null)
                        for (IBACMessage replyMessage : replies)
                            message.sendReply(replyMessage);

                    norules = false;
                    break;
                }
            }
            if (norules)
                android.util.Log.d("IBAC_BT_MESSAGE_SERVICE", "No matching rule found");

            fireMessageHandled(message);
        } catch (Exception ex) {
            Logging.e("messageReceived Exception:\n", ex);
            ex.printStackTrace();
        }
    }

    /**
     * The processor ignores its own handled notifications; only registered listeners get them.
     */
    @Override
    public void messageHandled(MessageSequence sequence, IBACMessage message) {
        // Not implemented
    }

    /**
     * Duplicates are ignored, so each listener is called once per event.
     */
    public void registerMessageListener(IMessageListener listener) {
        if (mRegisteredListeners.contains(listener))
            return;
        mRegisteredListeners.add(listener);
    }

    public void unregisterMessageListener(IMessageListener listener) {
        if (mRegisteredListeners.contains(listener))
            mRegisteredListeners.remove(listener);
    }

    public void registerStateListener(IProcessorStateListener listener) {
        if (mRegisteredStateListeners.contains(listener))
            return;
        mRegisteredStateListeners.add(listener);
    }

    public void unregisterStateListener(IProcessorStateListener listener) {
        if (mRegisteredStateListeners.contains(listener))
            mRegisteredStateListeners.remove(listener);
    }

    protected void fireMessageReceived(IBACMessage message) {
        for (IMessageListener listener : mRegisteredListeners)
            listener.messageReceived(mCurrentSequence, message);
    }

    protected void fireMessageHandled(IBACMessage message) {
        for (IMessageListener listener : mRegisteredListeners)
            listener.messageHandled(mCurrentSequence, message);
    }

    /**
     * Scans the list, with each supported entry acting as the pattern in IBACMessage.equals, so
     * wildcard entries accept frames of varying length. With throwIfFail a null or unknown message
     * throws; without it the method returns false and logs unknown messages.
     */
    private boolean isMessageSupported(IBACMessage message, boolean throwIfFail) throws Exception {
        boolean ret = true;
        if (message == null) {
            if (throwIfFail)
                throw new Exception("Message can not be null");
            else
                ret = false;
        } else {
            boolean found = false;
            for (IBACMessage supported : mMessages) {
                if (supported.equals(message)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (throwIfFail)
                    throw new Exception("This message is not supported. Include this message in the constructor if support has been added");
                else {
                    android.util.Log.e("IBAC_BT_MESSAGE_SERVICE", String.format("Unsupported message: %s", message.toString()));
                    ret = false;
                }
            }
        }

        return ret;
    }

    private final IBACMessage[] mMessages;
    private final Rule[] mRules;

    /**
     * Records and broadcasts the message before returning whether it is supported, so the sequence
     * and listeners see every frame.
     */
    private boolean addMessage(IBACMessage message) throws Exception {
        boolean ret = isMessageSupported(message, false);
        mCurrentSequence.addMessage(message);
        fireMessageReceived(message);
        return ret;
    }

    /**
     * An outgoing message must be in mMessages or this throws before anything is sent;
     * setMessageChannel must have been called first.
     */
    public void sendMessage(IBACMessage message) throws Exception {
        android.util.Log.d("IBAC_BT_MESSAGE_SERVICE",
                String.format("Sending message to BT device: %s", message.toString()));
        isMessageSupported(message, true);
        mChannel.send(message);
    }

    @Override
    public void dispose() {
        // If close throws, setState is skipped and the exception is only logged, so the state
        // stays as it was.
        try {
            if (mChannel != null)
                mChannel.close();
            setState(MessageProcessorStates.NOT_CONNECTED);
        } catch (Exception ex) {
            android.util.Log.d("IBAC_BT_MESSAGE_SERVICE",ex.toString());
        }
    }

    /**
     * Moves to COMPLETED and notifies state listeners only if the state was different.
     */
    public void messageCompleted(){
        setState(MessageProcessorStates.COMPLETED);
    }

    private final List<IMessageListener> mRegisteredListeners;
    private final List<IProcessorStateListener> mRegisteredStateListeners;
}
