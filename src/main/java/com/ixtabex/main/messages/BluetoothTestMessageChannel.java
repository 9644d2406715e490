/*
 * Imitates a device channel in memory. send queues a message's values in a TestStream. A
 * ChannelReader thread polls that stream, frames the values from a start byte (126 or 65) to an
 * end byte (127 or 13) and delivers each frame to listeners as a received IBACMessage. Each
 * received message is answered through send, so the stream and the reader form a loop. open and
 * close only flip the volatile mIsOpen and mExit flags and report HALT or NOT_CONNECTED to
 * listeners.
 */
package com.ixtabex.main.messages;

import android.bluetooth.BluetoothSocket;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixtabex.main.messages.interfaces.IMessageChannel;
import com.ixtabex.main.messages.interfaces.IMessageListener;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTestMessageChannel implements IMessageChannel {
    private final List<IMessageListener> mRegisteredListeners = new ArrayList<>(10);
    private ChannelReader mReader = new ChannelReader();
    private TestStream mBtInStream;
    private volatile boolean mIsOpen = false;
    private volatile boolean mExit = false;
    private String TAG = BluetoothTestMessageChannel.class.getSimpleName();


    public BluetoothTestMessageChannel(BluetoothSocket socket) {
        mBtInStream = new TestStream();
    }

    @Override
    public void open() {
        if (isOpen()) return;
        try {
            // A thread starts only once: a channel opened again gets a new reader once the old
            // one has ended.
            if (mReader.getState() != Thread.State.NEW) {
                mReader.join();
                mReader = new ChannelReader();
            }
            mExit = false;
            mIsOpen = true;
            mReader.start();
        } catch (Exception e) {
            e.printStackTrace();
            changeState(MessageProcessorStates.NOT_CONNECTED);
            return;
        }
        changeState(MessageProcessorStates.HALT);
    }

    @Override
    public void close() {
        if (!isOpen()) return;

        try {
            // No stream is closed. The reader never blocks, so it sees mExit on its next pass and
            // ends, and queued values stay in the TestStream for the next open.
            mExit = true;
            mIsOpen = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            changeState(MessageProcessorStates.NOT_CONNECTED);
        }
    }

    private void changeState(MessageProcessorStates state) {
        // The try wraps the whole loop, so if one listener throws, the listeners after it do not
        // get the state.
        try {
            for (IMessageListener listener : mRegisteredListeners) {
                listener.setState(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public void send(IBACMessage message) {
        if (!mIsOpen) return;
        String msgStr = "sent to device : " + message.toString() + "'\n in char ->" + message.toChar();
        Log.d(TAG, msgStr);

        // write replaces the queue, so values not yet read are dropped, and the reader goes on at
        // its current index.
        mBtInStream.write(message);
    }

    @Override
    public void registerMessageListener(IMessageListener listener) {
        if (mRegisteredListeners.contains(listener))
            return;
        mRegisteredListeners.add(listener);
    }

    public void unRegisterMessageListener(IMessageListener listener) {
        if (mRegisteredListeners.contains(listener))
            mRegisteredListeners.remove(listener);
    }

    private void messageReceived(@NonNull IBACMessage message) {
        String msgStr = "received from device : '" + message.toString() + "'\n in char ->" + message.toChar();
        Log.d(TAG, msgStr);
        // Every received message is answered with RequestCalibration, which replaces the stream
        // content. That frame has no end byte, so it is not delivered: the reader waits on it
        // until the next message sent starts a new frame.
        send(IBACMessage.RequestCalibration);
        for (IMessageListener listener : mRegisteredListeners) {
            listener.messageReceived(null, message);
        }
    }


    private class ChannelReader extends Thread {
        @Override
        public void run() {
            int bufferSize = 20;
            int[] lastMessage = new int[bufferSize];
            // The index and the flag live for the whole run, not per frame, so once set the flag
            // stays set for all later frames.
            int i = 0;
            boolean need_work_around = false;

            while (!mExit) {
                try {
                    // read returns -1 at once when the queue is empty, so this loop keeps polling
                    // until close sets mExit.
                    if ((lastMessage[i] = mBtInStream.read()) < 0)
                        continue;
                    byte current = (byte) lastMessage[i];

                    Log.d(TAG, i + " - " + Byte.toString(current) + ", 0x" + Integer.toHexString(current & 0xff));

                    // A 0 at index 5 after a 1 at index 4 becomes 255,255 with 127 at index 6, and
                    // the seven-value frame is delivered. Example: 126,2,3,4,1,0 turns into
                    // 126,2,3,4,255,255,127.
                    if (i == 5 && lastMessage[5] == 0 && need_work_around) {
                        Log.d(TAG, "Uups, this is the 255th blow issue... doing the work-around :) " + lastMessage[4] + "," + lastMessage[5]);
                        lastMessage[4] = 255;
                        lastMessage[5] = 255;
                        lastMessage[6] = 127;
                        i = 6;
                    }

                    // issue with blow counter and the 255th blow
                    if (i == 4 && lastMessage[i] == 1) {
                        Log.d(TAG, "Ok, here might be an issue with the blow count, setting fixFlag = true");
                        need_work_around = true;
                        // The index moves on without continue, so the slot it now points to, which
                        // still holds a value from an earlier pass, is tested below as an end
                        // byte.
                        i++;
                    } else {
                        // inside a message and not at an end byte: keep collecting; a start
                        // byte drops a frame that never ended and begins the next
                        if (i != 0 && lastMessage[i] != 127 && lastMessage[i] != 13 && lastMessage[i] != 126) {
                            // Unlike the socket channel, 0 is ordinary data here; only 127 and 13
                            // end a frame.
                            i++;
                            continue;
                        }
                        if (i != 0 && lastMessage[i] == 126) {
                            i = 0;
                        }
                    }

                    // start byte of a new message
                    if (i == 0 && (lastMessage[i] == 126 || lastMessage[i] == 65)) {
                        i++;
                        continue;
                    }

                    // The copy keeps both the start byte and the end byte, i+1 values in all.
                    if (i != 0 || lastMessage[i] == 126) {
                        if (lastMessage[i] != 127 && lastMessage[i] != 13)
                            continue;
                        int[] message = new int[i + 1];
                        System.arraycopy(lastMessage, 0, message, 0, i + 1);
                        IBACMessage tmpMessage = new IBACMessage(message);
                        messageReceived(tmpMessage);
                    }

                    // Any other byte at index 0 is dropped.
                    i = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    // close sets mExit, so any exception ends the reader.
                    close();
                }
            }
        }
    }

    /**
     * A value queue that the caller's thread fills and the reader thread drains; its methods are
     * synchronized so both threads work on one list.
     */
    private static class TestStream {
        final List<String> messages = new ArrayList<>();
        int i = 0;

        public synchronized void send(IBACMessage message) {
            for (int value : message.getRawMessage()) {
                // Values are kept as decimal strings and parsed back in read.
                messages.add(String.valueOf(value));
            }
            i = 0;
        }

        public synchronized void write(IBACMessage message) {
            // write replaces the queue and send appends to it; the channel only calls write.
            messages.clear();
            send(message);
        }

        /**
         * Consumes values from the front of the queue and returns -1 when nothing is queued, which
         * the reader skips, so a frame still open waits for its end byte.
         */
        public synchronized int read() {
            if (messages.size() > 0) {
                int item = Integer.valueOf(messages.get(0));
                messages.remove(0);
                return item;
            }
            return -1;
        }
    }
}
