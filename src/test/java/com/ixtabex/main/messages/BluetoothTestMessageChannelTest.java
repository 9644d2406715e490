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
        processor.setMessageChannel(new BluetoothTestMessageChannel(null));
        processor.sendMessage(IBACMessage.DefaultAccMessage);

        long end = System.currentTimeMillis() + 5000;
        while (processor.getMessageSequence().getLastMessage() == null) {
            assertTrue("nothing received", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("126 127", processor.getMessageSequence().getLastMessage().toString());
    }
}
