/*
 * Checks that BluetoothTestMessageChannel loops sent frames back into the message processor, taken
 * from a BluetoothIBACService built on the app's handler and pointed at the channel. Arrival is
 * judged by the processor's last received message, written as space-joined values, while the
 * paused main looper is idled by hand.
 */
package com.ixtabex.main.messages;

import android.os.Looper;

import com.ixtabex.main.app.IBACApplication;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.service.BluetoothIBACService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BluetoothTestMessageChannelTest {

    @Test
    public void sentMessageComesBackToTheProcessorAsReceived() throws Exception {
        IBACApplication app = (IBACApplication) RuntimeEnvironment.getApplication();
        MessageProcessor processor = new BluetoothIBACService(app, IBACHandlerV1.getIBACHandler(app)).mMessageProcessor;
        BluetoothTestMessageChannel channel = new BluetoothTestMessageChannel(null);
        processor.setMessageChannel(channel);
        processor.sendMessage(IBACMessage.DefaultAccMessage);
        received(processor, "126 127");

        // The channel's own answer to it (126, 67) never ends; the next message still comes back
        // whole, and so does one sent after the channel is closed and opened again.
        Thread.sleep(100);
        processor.sendMessage(IBACMessage.ResponseReady);
        received(processor, "126 33 127");
        channel.close();
        channel.open();
        processor.sendMessage(IBACMessage.PhotoCapture);
        received(processor, "126 67 65 80 127");
    }

    /**
     * Polls for up to 5 s until the last received message reads exactly as given, with a null
     * message counting as not yet. Each round idles the main looper so that work posted there
     * runs.
     */
    private static void received(MessageProcessor processor, String message) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (processor.getMessageSequence().getLastMessage() == null
                || !message.equals(processor.getMessageSequence().getLastMessage().toString())) {
            assertTrue("not received: " + message, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
