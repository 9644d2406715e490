/*
 * Models one framed message exchanged with the BT device as an int array, together with a set of
 * constant patterns used both to recognize incoming frames and as replies. A pattern may contain
 * -1 as a wildcard, so equals treats the receiver as the pattern and the argument as the actual
 * frame, which means callers must write pattern.equals(frame). A message carries either a plain
 * description or a string resource that getDescription resolves later. Replies go through the
 * MessageProcessor attached with setMessageProcessor, which the processor sets on each incoming
 * message before its rules send anything.
 */
package com.ixtabex.main.messages;

import android.content.res.Resources;

import com.ixtabex.main.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class IBACMessage {

    //#region Incoming messages
    // Common messages
    public static final IBACMessage REQUEST_TEST_MODE = new IBACMessage(126, 126);
    /**
     * The -1 between head 126 and tail 127 lets this pattern accept a frame that starts with 126
     * and has at least one element before a later 127 (see equals).
     */
    public static final IBACMessage REQUEST_ACC_FIRMWARE = new IBACMessage(126, -1, 127);
    public static final IBACMessage ResponseTestResultSuccess = new IBACMessage(126, 'a', -1, 127);
    public static final IBACMessage DateAccMessage = new IBACMessage(126, -1, 127);
    public static final IBACMessage RequestHeating = new IBACMessage(126, 67, 79, 76, 68, 127);
    public static final IBACMessage RequestCalibration = new IBACMessage(126, 67);
    public static final IBACMessage ResponsePleaseWait = new IBACMessage(126, 81, 127);
    public static final IBACMessage ResponseReady = new IBACMessage(126, 33, 127);
    public static final IBACMessage ResponseTestInProgress = new IBACMessage(126, 49, 127);
    public static final IBACMessage PhotoCapture = new IBACMessage(126, 67, 65, 80, 127);
    public static final IBACMessage DefaultAccMessage = new IBACMessage(126, 127);
    public static final IBACMessage ConnectionInterrupted = new IBACMessage(0, 0, 0, 0);

    // IBAC mobile specific messages
    public static final IBACMessage ResponseStopBlowing = new IBACMessage(new ResourceWrapper(R.string.stop_blowing), 126, 65, 127);
    /**
     * These constants carry a string resource so getDescription can return localized text; the
     * processor keeps a matched rule's pattern as the last user message to show.
     */
    public static final IBACMessage ResponseTestResultBlowWasTooShortOrWeak = new IBACMessage(new ResourceWrapper(R.string.stopped_blowing_too_early), 126, 113, 4, 1, 1, 1, 1, 127);
    public static final IBACMessage ResponseTestResultBlowWasTooLongOrStrong = new IBACMessage(new ResourceWrapper(R.string.blew_too_strong),  126, 113, 4, 2, 2, 2, 2, 127);
    public static final IBACMessage ResponseAlcoholConcentrationOutOfBounds = new IBACMessage(new ResourceWrapper(R.string.value_outside_bounds),  126, 113, 4, 3, 3, 3, 3, 127);
    //#endregion

    // Response messages
    public static final IBACMessage RESPONSE_NAME = new IBACMessage(65, 84, 43, 66, 78, 65, 77, 69, 61, 105, 66, 65, 67, 13);
    public static final IBACMessage RESPONSE_AREA = new IBACMessage(10, 13, 65, 82, 69, 65, 64, 55, 48, 32, 57, 53, 48, 10);
    public static final IBACMessage RESPONSE_VOLUME = new IBACMessage(86, 79, 76, 61, 49, 51, 53);
    public static final IBACMessage RESPONSE_AT = new IBACMessage(97, 116, 10, 13, 0);

    // Initial messages
    public static final IBACMessage CURRENT_DATE_MESSAGE;
    public static final IBACMessage CURRENT_DATE_MESSAGE_RED;
    public static final IBACMessage CURRENT_DATE_MESSAGE_GREEN;
    public static final IBACMessage CURRENT_DATE_MESSAGE_BLUE;
    public static final IBACMessage CURRENT_DATE_MESSAGE_PINK;

    // Colors: 1=Red, 2=Green, 3=Blue, 4=Pink
    static {
        // Runs once when the class is initialized, so all five date messages hold the GMT time
        // captured at that moment, not the time at which they are sent.
        Calendar now = null;
        try {
            now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        } catch (Exception ex) {
            android.util.Log.e("UTCMessage", ex.toString());
            now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        }

        // The frame is head 126, two 1 elements, hour, minute, day, month, year minus 2000, then
        // tail 127; MONTH gets +1 because Calendar months start at 0.
        int[] messageBytes = new int[] {
                126, // head
                1,
                1,
                now.get(Calendar.HOUR_OF_DAY)
                ,now.get(Calendar.MINUTE)
                ,now.get(Calendar.DAY_OF_MONTH)
                ,now.get(Calendar.MONTH)+1  // Jan = 0
                ,(now.get(Calendar.YEAR)-2000)
                ,127 // tail
        };

        CURRENT_DATE_MESSAGE = new IBACMessage(messageBytes);
        // Each colored variant is the same frame one element longer, with the color code placed
        // where the tail was (see addColorToRawArray).
        CURRENT_DATE_MESSAGE_RED = new IBACMessage(addColorToRawArray(messageBytes, 1));
        CURRENT_DATE_MESSAGE_GREEN = new IBACMessage(addColorToRawArray(messageBytes, 2));
        CURRENT_DATE_MESSAGE_BLUE = new IBACMessage(addColorToRawArray(messageBytes, 3));
        CURRENT_DATE_MESSAGE_PINK = new IBACMessage(addColorToRawArray(messageBytes, 4));
    }

    /**
     * Returns a new array one element longer than the input and leaves the input unchanged: the
     * old tail slot takes colorCode and the new last slot takes 127. For the nine-element date
     * frame, index 8 becomes the color code and index 9 becomes 127.
     */
    static int[] addColorToRawArray(int []messageBytes, int colorCode){
        int []ret = Arrays.copyOf(messageBytes, messageBytes.length+1);
        ret[ret.length-2] = colorCode;
        ret[ret.length-1] = 127;
        return ret;
    }

    /**
     * Returns the backing array itself, so a caller that writes into it changes this message,
     * including the shared static constants.
     */
    public int[] getRawMessage() {
        return mRawMessage;
    }

    /**
     * Used by the resource-backed constants; mDescription stays null here, so getDescription
     * returns null when no Resources are passed.
     */
    private IBACMessage(ResourceWrapper resource, int... rawMessage) {
        mRawMessage = rawMessage;
        mResource = resource;
    }

    private IBACMessage(String description, int... rawMessage) {
        mRawMessage = rawMessage;
        mDescription = description;
    }

    /**
     * Messages built from raw values get an empty description and no resource.
     */
    protected IBACMessage(int... rawMessage) {
        this("", rawMessage);
    }

    /**
     * Wraps incoming values so they can be matched against the pattern constants with equals.
     */
    public static IBACMessage getIBACMessage(int ...rawBytes){
        return new IBACMessage(rawBytes);
    }

    /**
     * When both the resource and resources are present, the resource string overrides the plain
     * description.
     */
    public String getDescription(final Resources resources){
        String ret = mDescription;
        if(resources != null && mResource != null)
            ret = resources.getString(mResource.getKey());
        return ret;
    }

    private MessageProcessor mProcessor;




	
	/* Since the return message defined here does not always match the target message
	 * we need a custom equals. The '-1' indicates the last byte of something that might 
	 * vary in length inbetween the two bytes before and after
	 * example: 126, 113, -1, 126 
	 *      vs: 126, 113, 23, 56, 45, 354, 23, 126
	 */
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (!(o instanceof IBACMessage))
            return ret;

        IBACMessage msg = ((IBACMessage) o);
        // Exact array equality is tried first; only on a mismatch is this message walked as a
        // pattern with -1 wildcards.
        ret = Arrays.equals(mRawMessage, msg.mRawMessage);
        // Counts how many extra elements of the other message the wildcards have absorbed, so
        // pattern index idx lines up with index idx plus this count in the other message.
        int numberOfExtraChars = 0;

        if (!ret) {
            ret = true;
            for (int idx = 0; idx < mRawMessage.length; idx++) {
                if (mRawMessage[idx] == -1) {
                    if (idx != mRawMessage.length - 1) {
                        // The element after a -1 is the terminator to search for, and the scan
                        // starts one past the wildcard's own slot, so a wildcard always consumes
                        // at least one element. Trace of pattern 126,-1,127 against 126,5,6,127:
                        // at idx 1 the scan starts at index 2, skips 6 (count 1) and finds 127 at
                        // index 3; at idx 2 it compares 127 with msg[2+1] and matches.
                        int lastChar = mRawMessage[idx + 1];
                        boolean foundLast = false;
                        for (int idx2 = idx + numberOfExtraChars + 1; idx2 < msg.mRawMessage.length; idx2++) {
                            if (msg.mRawMessage[idx2] == lastChar) {
                                foundLast = true;
                                break;
                            } else
                                numberOfExtraChars++;
                        }

                        // If the terminator never appears later in the other message, the match
                        // fails.
                        if (!foundLast) {
                            ret = false;
                            break;
                        }
                    } else {
                        // A wildcard in the last position has no terminator to search for, so the
                        // pattern is rejected outright.
                        android.util.Log.e("IBAC_BT_MESSAGE_SERVICE",
                                "Message has no termination char. Aborting");
                        ret = false;
                        break;
                    }
                } else if (idx + numberOfExtraChars > msg.mRawMessage.length - 1 ||
                        (mRawMessage[idx] != msg.mRawMessage[idx + numberOfExtraChars])) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mRawMessage);
    }

    @Override
    public String toString() {
        // Produces the values as space-separated decimals, for example "126 33 127".
        String ret = "";
        StringBuilder builder = new StringBuilder(150);
        for (int c : mRawMessage)
            builder.append(c).append(' ');

        ret = builder.toString().trim();
        return ret;
    }

    /**
     * Casts each value to a char after a size prefix, for example "Size 3 bytes -> '" followed by
     * three chars and a closing quote.
     */
    public String toChar() {
        String ret = "Size " + mRawMessage.length + " bytes -> '";
        StringBuilder builder = new StringBuilder(ret);
        for (int c : mRawMessage) {
            builder.append((char) c);
        }
        ret = builder.append("'").toString();
        return ret;
    }


    /**
     * Compares element by element with no wildcard handling, unlike equals(Object).
     */
    public boolean equals(int... rhs) {
        return Arrays.equals(mRawMessage, rhs);
    }

    public void setMessageProcessor(MessageProcessor value) {
        mProcessor = value;
    }

    /**
     * Throws unless a processor was attached; the processor's sendMessage also rejects any reply
     * that is not in its supported list.
     */
    public void sendReply(IBACMessage replyMessage) throws Exception {
        if (mProcessor == null)
            throw new Exception("You need to set the message processor before using this method. See SetMessageProcessor");
        mProcessor.sendMessage(replyMessage);
    }

    private int[] mRawMessage = null;
    private String mDescription = null;
    private ResourceWrapper mResource = null;
}
