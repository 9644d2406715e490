package com.ixtabex.main.messages;

import com.ixtabex.main.messages.interfaces.IAction;

/**
 * Matches any well-framed 'a' result in every processor state, so its position in the rule array
 * decides which later rules it shadows.
 */
public class SuccessRule extends Rule{
    public SuccessRule(MessageProcessorStates fromState,
               IBACMessage ifMessage,
               MessageProcessorStates setTargetState,
               IAction andExecuteAction,
               IBACMessage sendMessage) {
        super(fromState, ifMessage, setTargetState, andExecuteAction, sendMessage);
    }

    @Override
    public boolean isMatch(final MessageProcessor processor, final IBACMessage message) {
        return checkRawMessage(message.getRawMessage());
    }

    private static boolean checkRawMessage(final int []rawMessage){
        if(rawMessage.length <= 5) // all messages should be more than 5 chars
            return false;

        // check beginning of the message
        if(rawMessage[0] != 126) // chech /head must be 126
            return false;
        if(rawMessage[1] != 'a') // my character 'a'
            return false;

        // For 126,'a',3,x,y,z,127, len is 3 and the tail sits at index 6.
        int len = rawMessage[2];  // get subMessage length
        int offsetIdx = len + 2 + 1;  // idx of the tail
        if(offsetIdx >= rawMessage.length)
            return false; // this message is shorter! Is invalid.
        if(rawMessage[offsetIdx] != 127) // check tail character
            return false;

        // check the last character
        if(rawMessage[rawMessage.length-1] != 127)
            return false;

        return true;
    }

    /**
     * Each payload byte minus one is appended as decimal digits, and the result is divided by
     * 1000. For example, payload 2,6,1,1 gives "1500", so 1.5. Returns -1 for bad framing or
     * digits that do not parse.
     */
    public  static float parseValue(final IBACMessage message){
        float ret = -1;
        final int []rawMessage = message.getRawMessage();

        if(checkRawMessage(rawMessage)){

            int len = rawMessage[2];  // get subMessage length
            StringBuilder builder = new StringBuilder(256);
            for(int i=0; i<len; i++)
                builder.append(rawMessage[3+i] - 1);
            String number = builder.toString();
            try{
                ret = Float.parseFloat(number) / 1000f;
            }catch (NumberFormatException ignored){ }
        }

        return ret;
    }

}
