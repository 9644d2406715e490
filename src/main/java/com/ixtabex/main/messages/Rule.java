/*
 * Pairs a starting state and a message pattern with a target state, an optional action and reply
 * messages; MessageProcessor applies the first rule whose isMatch holds for an incoming message.
 */
package com.ixtabex.main.messages;

import android.content.res.Resources;

import com.ixtabex.main.messages.interfaces.IAction;

import java.util.Arrays;

public class Rule {

    public Rule(MessageProcessorStates fromState,
                IBACMessage ifMessage,
                MessageProcessorStates setTargetState,
                IAction andExecuteAction,
                IBACMessage... sendMessages) {
        mIfMessage = ifMessage;
        mThenGoToState = setTargetState;
        mFromState = fromState;
        mResponseMessages = sendMessages;
        mAndExecuteAction = andExecuteAction;
    }

    public IBACMessage[] getResponseMessages() {
        return mResponseMessages;
    }

    public IBACMessage getMessage() {
        return mIfMessage;
    }

    /**
     * Returns null when resources is null and the pattern was built with a resource.
     */
    public String getUserMessage(Resources resources) {
        return mIfMessage.getDescription(resources);
    }

    /**
     * Matches only when the processor's reported state equals the from-state and this rule's
     * pattern accepts the message through IBACMessage.equals; a null from-state never matches.
     */
    public boolean isMatch(final MessageProcessor processor, final IBACMessage message) {
        return processor.getState().equals(mFromState) &&
                mIfMessage.equals(message);
    }

    /**
     * Checks the match again, runs the action before the state change, and returns setState's
     * result, so false means either no match or a target equal to the current state.
     */
    public boolean applyState(final MessageProcessor processor, final IBACMessage message) {
        boolean ret = false;
        if (isMatch(processor, message)) {
            if (mAndExecuteAction != null)
                mAndExecuteAction.invoke(message);
            ret = processor.setState(mThenGoToState);
        }

        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("Rule");
        sb.append("{mThenGoToState=").append(mThenGoToState);
        sb.append(", mFromState=").append(mFromState);
        sb.append(", mIfMessage=").append(mIfMessage);
        sb.append(", mResponseMessages=")
                .append(mResponseMessages == null ? "null" : Arrays.asList(mResponseMessages).toString());
        sb.append(", mAndExecuteAction=").append(mAndExecuteAction);
        sb.append('}');
        return sb.toString();
    }

    protected final MessageProcessorStates mThenGoToState;

    private final MessageProcessorStates mFromState;
    private final IBACMessage mIfMessage;
    private final IBACMessage[] mResponseMessages;
    private final IAction mAndExecuteAction;
}
