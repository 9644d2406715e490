/*
 * Carries messages over a Bluetooth socket. send writes each value of a message to the socket's
 * output stream, and a ChannelReader thread reads the input stream, cuts it into frames that end
 * with a 0 byte and hands each frame as an IBACMessage to every registered listener. open and
 * close switch the channel on and off and report HALT or NOT_CONNECTED to listeners. They share
 * the volatile mIsOpen and mExit flags with the reader thread. send does nothing until open has
 * succeeded, and a closed channel can be opened again.
 */
package com.ixtabex.main.messages;

import android.bluetooth.BluetoothSocket;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixtabex.main.messages.interfaces.IMessageChannel;
import com.ixtabex.main.messages.interfaces.IMessageListener;
import com.ixtabex.main.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothMessageChannel implements IMessageChannel {
    private final BluetoothSocket mBtSocket;
    private ChannelReader mReader;
    private InputStream mBtInStream = null;
    private OutputStream mBtOutStream = null;
    /**
     * mIsOpen gates open, close and send, and mExit stops the reader loops; both are volatile
     * because they are written on the caller's thread and read on the reader thread.
     */
    private volatile boolean mIsOpen = false;
    private volatile boolean mExit = false;
    private String TAG = BluetoothMessageChannel.class.getSimpleName();
    private final List<IMessageListener> mRegisteredListeners;


    public BluetoothMessageChannel(BluetoothSocket socket) {
        this.mBtSocket = socket;
        // A copy-on-write list lets the reader thread iterate listeners while other threads
        // register or unregister them, without locking.
        mRegisteredListeners = new CopyOnWriteArrayList<>();
        mReader = new ChannelReader();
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
            mBtInStream = mBtSocket.getInputStream();
            mBtOutStream = mBtSocket.getOutputStream();
            // This is set before the reader starts, so a read failure on the new thread finds the
            // channel open and its call to close goes ahead.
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
            // mExit is raised before the socket closes, so when the reader's pending read fails or
            // returns -1 it leaves its loops instead of reading again.
            mExit = true;
            mIsOpen = false;
            mBtInStream.close();
            mBtOutStream.close();
            mBtSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Listeners get NOT_CONNECTED even when closing a stream throws.
            changeState(MessageProcessorStates.NOT_CONNECTED);
        }
    }

    /**
     * A listener that fails does not keep the state from the remaining listeners.
     */
    private void changeState(MessageProcessorStates state) {
        for (IMessageListener listener : mRegisteredListeners) {
            try {
                listener.setState(state);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
        int[] msg = message.getRawMessage();

        for (int b : msg) {
            try {
                // OutputStream.write(int) sends only the low 8 bits, so each int of the raw
                // message goes out as one byte.
                mBtOutStream.write(b);
            } catch (IOException e) {
                close();
                Logging.e("Error sending message:\n", e);
                // The channel is closed: the rest of the message is not written.
                return;
            }
        }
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
        for (IMessageListener listener : mRegisteredListeners) {
            // The first argument is always null here. An exception from a listener is not caught
            // here; it reaches the reader's catch, which closes the channel.
            listener.messageReceived(null, message);
        }
    }

    private class ChannelReader extends Thread {
        @Override
        public void run() {
            int bufferSize = 20;
            // A frame, including its 0, must fit in these 20 slots.
            int[] lastMessage = new int[bufferSize];
            while (!mExit) {
                // The index and the flag start fresh for each frame, so the work-around only looks
                // within one frame.
                int i = 0;
                boolean need_work_around = false;
                // collect bytes until a 0 terminator ends the message
                while (!mExit) {
                    try {
                        // -1 is the end of the stream: the far end has gone, so the channel closes.
                        if ((lastMessage[i] = mBtInStream.read()) < 0) {
                            close();
                            // close has set mExit, so continue ends both loops and the thread.
                            continue;
                        }
                        byte current = (byte) lastMessage[i];

                        Log.d(TAG, i + " - " + Byte.toString(current) + ", 0x" + Integer.toHexString(current & 0xff));

                        if (lastMessage[i] != 0) {
                            if (i == 4 && lastMessage[i] == 1) {
                                Log.d(TAG, "Ok, here might be an issue with the blow count, setting fixFlag = true");
                                need_work_around = true;
                            }
                            i++;
                            continue;
                        }

                        // A 0 at index 5 that follows a 1 at index 4 is taken as part of the
                        // count, not as the end. Example: 7,8,9,10,1,0 is delivered as
                        // 7,8,9,10,255,255,127.
                        if (i == 5 && lastMessage[i] == 0 && need_work_around) {
                            Log.d(TAG, "Uups, this is the 255th blow issue... doing the work-around :) " + lastMessage[4] + "," + lastMessage[5]);
                            lastMessage[4] = 255;
                            lastMessage[5] = 255;
                            lastMessage[6] = 127;
                            i = 7;
                        }

                        // A 0 with nothing before it yields no message, so stray 0s between frames
                        // are skipped; the 0 itself is not copied into the frame.
                        if (i > 0 && lastMessage[i - 1] != 0) {
                            int[] messageArray = new int[i];
                            System.arraycopy(lastMessage, 0, messageArray, 0, i);
                            IBACMessage message = new IBACMessage(messageArray);
                            messageReceived(message);
                        }
                        // The outer loop then starts the next frame at index 0.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // close sets mExit, so the reader ends after any failure; on a channel
                        // already closed, close returns at once.
                        close();
                    }
                }
            }
        }
    }
}
