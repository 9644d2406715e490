package com.ixtabex.main.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixtabex.main.R;
import com.ixtabex.main.listener.Action;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.messages.BluetoothMessageChannel;
import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.MessageProcessor;
import com.ixtabex.main.messages.Rule;
import com.ixtabex.main.messages.SuccessRule;
import com.ixtabex.main.messages.actions.ALSYSDataPacketBlowingAction;
import com.ixtabex.main.messages.actions.CaptureAction;
import com.ixtabex.main.messages.actions.GetIBACCalibrationVersionAction;
import com.ixtabex.main.messages.actions.GetIBACDeviceVersionAction;
import com.ixtabex.main.messages.actions.ShutdownAction;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.Logging;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

import static com.ixtabex.main.listener.Action.ATTEMPT;
import static com.ixtabex.main.listener.Action.CONNECTING;
import static com.ixtabex.main.listener.Action.MESSAGE_STATE_CHANGE;
import static com.ixtabex.main.messages.IBACMessage.CURRENT_DATE_MESSAGE;
import static com.ixtabex.main.messages.IBACMessage.CURRENT_DATE_MESSAGE_BLUE;
import static com.ixtabex.main.messages.IBACMessage.CURRENT_DATE_MESSAGE_GREEN;
import static com.ixtabex.main.messages.IBACMessage.CURRENT_DATE_MESSAGE_PINK;
import static com.ixtabex.main.messages.IBACMessage.CURRENT_DATE_MESSAGE_RED;
import static com.ixtabex.main.messages.IBACMessage.DateAccMessage;
import static com.ixtabex.main.messages.IBACMessage.DefaultAccMessage;
import static com.ixtabex.main.messages.IBACMessage.PhotoCapture;
import static com.ixtabex.main.messages.IBACMessage.REQUEST_ACC_FIRMWARE;
import static com.ixtabex.main.messages.IBACMessage.REQUEST_TEST_MODE;
import static com.ixtabex.main.messages.IBACMessage.RESPONSE_NAME;
import static com.ixtabex.main.messages.IBACMessage.RequestCalibration;
import static com.ixtabex.main.messages.IBACMessage.RequestHeating;
import static com.ixtabex.main.messages.IBACMessage.ResponseAlcoholConcentrationOutOfBounds;
import static com.ixtabex.main.messages.IBACMessage.ResponsePleaseWait;
import static com.ixtabex.main.messages.IBACMessage.ResponseReady;
import static com.ixtabex.main.messages.IBACMessage.ResponseStopBlowing;
import static com.ixtabex.main.messages.IBACMessage.ResponseTestInProgress;
import static com.ixtabex.main.messages.IBACMessage.ResponseTestResultBlowWasTooLongOrStrong;
import static com.ixtabex.main.messages.IBACMessage.ResponseTestResultBlowWasTooShortOrWeak;
import static com.ixtabex.main.messages.IBACMessage.ResponseTestResultSuccess;
import static com.ixtabex.main.messages.MessageProcessorStates.CONNECTED;
import static com.ixtabex.main.messages.MessageProcessorStates.ERROR;
import static com.ixtabex.main.messages.MessageProcessorStates.NOT_CONNECTED;
import static com.ixtabex.main.messages.MessageProcessorStates.READY;
import static com.ixtabex.main.messages.MessageProcessorStates.TEST_IN_PROGRESS;
import static com.ixtabex.main.messages.MessageProcessorStates.TEST_RECEIVED;
import static com.ixtabex.main.messages.MessageProcessorStates.WAITING_FOR_DATE_ACC;
import static com.ixtabex.main.messages.MessageProcessorStates.WAITING_FOR_RESPONSE;

/**
 * This class does all the work for setting up and managing the Bluetooth
 * connection with an iBAC device. It has a thread for connecting with a
 * device and hands the connected socket to the message processor.
 */
public class BluetoothIBACService {
    /**
     * Upper bound on attempts made by one ConnectThread.
     */
    private static final int CONNECTION_ATTEMPTS = 3;
    // Connection states
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_NONE = 0;
    // Debugging
    private static final String TAG = BluetoothIBACService.class.getSimpleName();
    // Serial port profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Member fields
    private final BluetoothAdapter mAdapter;
    public final MessageProcessor mMessageProcessor;
    private final IBACHandlerV1 mHandler;
    private IBACMessage[] mIBACMessages;
    private Rule[] mIBACRules;
    private int mState;
    private ConnectThread mConnectThread;
    private BluetoothDevice mDevice;
    private boolean mStopped = false;

    /**
     * Constructor. Prepares a new Bluetooth session.
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI
     */
    public BluetoothIBACService(Context context, IBACHandlerV1 handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
        // Both arrays must be filled before the processor is built from them.
        initializeMessages();
        initializeRules(handler);
        mMessageProcessor = new MessageProcessor(mIBACMessages, mIBACRules);
    }

    /**
     * Gets the led color chosen in the application's preferences.
     *
     * @param context The Activity Context
     * @return The stored color, blue if none is stored
     */
    private Integer getLedColor(Context context) {
        String key = context.getString(R.string.key_led_color);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, Color.BLUE);
    }

    /**
     * Colors other than these four fall back to the green message. A null color throws on
     * unboxing.
     */
    private static IBACMessage mapColorToMessage(Integer color) {
        switch (color) {
            case Color.BLUE:
                return CURRENT_DATE_MESSAGE_BLUE;
            case Color.RED:
                return CURRENT_DATE_MESSAGE_RED;
            case Color.GREEN:
                return CURRENT_DATE_MESSAGE_GREEN;
            case Color.MAGENTA:
                return CURRENT_DATE_MESSAGE_PINK;
        }
        return CURRENT_DATE_MESSAGE_GREEN;
    }

    private void initializeRules(IBACHandlerV1 handler) {
        // Each row pairs a processor state and an incoming message with the next state and an
        // optional action (null for none). Only the success result uses SuccessRule and reaches
        // TEST_RECEIVED. Stop-blowing stays in TEST_IN_PROGRESS, while the three failure results
        // move to ERROR.
        mIBACRules = new Rule[]{
                new Rule(NOT_CONNECTED, REQUEST_ACC_FIRMWARE, WAITING_FOR_DATE_ACC, new GetIBACDeviceVersionAction(handler), DefaultAccMessage, CURRENT_DATE_MESSAGE),
                new Rule(NOT_CONNECTED, RESPONSE_NAME, WAITING_FOR_DATE_ACC, null, DefaultAccMessage, REQUEST_ACC_FIRMWARE),
                new Rule(WAITING_FOR_DATE_ACC, DateAccMessage, CONNECTED, new GetIBACCalibrationVersionAction(handler)),
                new Rule(WAITING_FOR_DATE_ACC, DefaultAccMessage, CONNECTED, null),
                new Rule(CONNECTED, ResponsePleaseWait, WAITING_FOR_RESPONSE, null, DefaultAccMessage),
                new Rule(CONNECTED, REQUEST_ACC_FIRMWARE, CONNECTED, null, DefaultAccMessage),
                new Rule(WAITING_FOR_RESPONSE, ResponseReady, READY, null, DefaultAccMessage),
                new Rule(READY, ResponseTestInProgress, TEST_IN_PROGRESS, new ALSYSDataPacketBlowingAction(handler), DefaultAccMessage),
                new Rule(TEST_IN_PROGRESS, PhotoCapture, TEST_IN_PROGRESS, new CaptureAction(handler), DefaultAccMessage),
                new SuccessRule(TEST_IN_PROGRESS, ResponseTestResultSuccess, TEST_RECEIVED, null, DefaultAccMessage),
                new Rule(TEST_IN_PROGRESS, ResponseStopBlowing, TEST_IN_PROGRESS, new ShutdownAction(handler, 5, false), DefaultAccMessage),
                new Rule(TEST_IN_PROGRESS, ResponseAlcoholConcentrationOutOfBounds, ERROR, new ShutdownAction(handler, 5, true), DefaultAccMessage),
                new Rule(TEST_IN_PROGRESS, ResponseTestResultBlowWasTooLongOrStrong, ERROR, new ShutdownAction(handler, 5, true), DefaultAccMessage),
                new Rule(TEST_IN_PROGRESS, ResponseTestResultBlowWasTooShortOrWeak, ERROR, new ShutdownAction(handler, 5, true), DefaultAccMessage),
        };
    }

    private void initializeMessages() {
        mIBACMessages = new IBACMessage[]{
                REQUEST_TEST_MODE,
                REQUEST_ACC_FIRMWARE,
                DefaultAccMessage,
                CURRENT_DATE_MESSAGE,
                ResponsePleaseWait,
                ResponseReady,
                ResponseTestInProgress,
                ResponseTestResultSuccess,
                ResponseStopBlowing,
                ResponseTestResultBlowWasTooShortOrWeak,
                ResponseTestResultBlowWasTooLongOrStrong,
                ResponseAlcoholConcentrationOutOfBounds,
                PhotoCapture,
                RequestHeating,
                RequestCalibration
        };
    }

    /**
     * Like resetAndQuit, but also reconnects to the last device passed to connect, if there is
     * one.
     */
    public void reset() {
        mStopped = false;
        setState(STATE_NONE);
        // The interrupt takes effect in the one-second sleep between attempts, ending the thread
        // without calling connectionFailed.
        if (mConnectThread != null) mConnectThread.interrupt();
        if (mDevice != null) connect(mDevice);
    }

    public void resetAndQuit() {
        mStopped = false;
        setState(STATE_NONE);
        if (mConnectThread != null) mConnectThread.interrupt();
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        // The state is always stored, but the handler hears of it only while not stopped.
        this.mState = state;
        // Give the new state to the Handler so the UI Activity can update
        if (!mStopped) mHandler.sendMessage(MESSAGE_STATE_CHANGE, state);
    }

    /**
     * Start the service in listening state.
     */
    public synchronized void start() {
        mStopped = false;
        setState(STATE_LISTEN);
    }

    /**
     * Stop all threads.
     */
    public synchronized void stop() {
        Log.e(TAG, "Got signalled to shut down");
        // Set first so the setState below sends nothing to the handler, and so a connect still in
        // flight does not call connected.
        mStopped = true;
        if (mConnectThread != null) {
            Log.e(TAG, "Interrupting connection thread");
            mConnectThread.interrupt();
        }
        mMessageProcessor.dispose();
        setState(STATE_NONE);
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     */
    public synchronized void connect(BluetoothDevice device) {
        // Clears the stopped flag so the state changes and the connected hand-over below are
        // reported again.
        mStopped = false;
        Log.e("IBAC_BT_MESSAGE_SERVICE", String.format("Connecting to:%s", device));

        if (mMessageProcessor != null) mMessageProcessor.dispose();

        mDevice = device;

        // Start the thread to connect with the given device
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }


    /**
     * Start exchanging messages over an established connection.
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device) {
        Log.e(TAG, "connected");

        // Releases any previous channel before the new socket is attached.
        mMessageProcessor.dispose();
        try {
            final BluetoothMessageChannel channel = new BluetoothMessageChannel(socket);
            mMessageProcessor.setMessageChannel(channel);
            // REQUEST_TEST_MODE is the first message on a new channel. Action.CONNECTED is sent
            // only if the channel setup and this send did not throw.
            mMessageProcessor.sendMessage(REQUEST_TEST_MODE);
            mHandler.sendMessage(Action.CONNECTED, new IBACDevice(device));
        } catch (Exception ex) {
            ex.printStackTrace();
            mMessageProcessor.dispose();
            // No usable channel: the state is not set to connected.
            return;
        }

        if (!mStopped) {
            setState(STATE_CONNECTED);
        }
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed() {
        // When not stopped, a failed connection removes the bond with the device before
        // DEVICE_NOT_FOUND is reported.
        setState(BluetoothIBACService.STATE_NONE);
        if (!mStopped) {
            unPairDevice(mDevice);
            mHandler.sendMessage(Action.DEVICE_NOT_FOUND);
        }
    }

    private void unPairDevice(@NonNull BluetoothDevice device) {
        try {
            // UNPAIRED is sent before removal is tried. Errors from the reflective call are only
            // logged.
            mHandler.sendMessage(Action.UNPAIRED, new IBACDevice(mDevice));
            // removeBond is a hidden API, so it is called through reflection
            Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
            removeBond.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Logging.d(e.toString());
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {

        private final BluetoothDevice mDevice;
        private boolean mHasConnected = false;
        private boolean mCanceled = false;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            try {

                int attemptsLeft = CONNECTION_ATTEMPTS;

                // Ends on success, on a refusal-type error that sets mCanceled, or when attempts
                // run out.
                while (attemptsLeft > 0 && !mHasConnected && !mCanceled) {
                    long startTime = System.currentTimeMillis();
                    Log.e(TAG, String.format("BT connection attempts left: %d", attemptsLeft));
                    // The first attempt reports CONNECTING and later ones report ATTEMPT.
                    mHandler.sendMessage(attemptsLeft < CONNECTION_ATTEMPTS ? ATTEMPT : CONNECTING, new IBACDevice(mDevice));
                    tryToConnect();
                    long attemptTime = System.currentTimeMillis() - startTime;
                    attemptsLeft--;
                    // A single attempt lasting over 30 s ends all retries. For example, a 31 s
                    // timeout with 2 attempts left leaves none.
                    if (attemptTime > 30000L) attemptsLeft = 0;
                    if (attemptsLeft > 0)
                        Thread.sleep(1000);
                }

                // Reached both when attempts are exhausted and when a refusal-type error cancelled
                // the remaining ones; an attempt that connected is no failure.
                if (!mHasConnected && (attemptsLeft <= 0 || mCanceled)) {
                    connectionFailed();
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } finally {
                // Cleared when the thread ends, under the same lock used by connect and stop, and
                // only while it still refers to this thread, so a newer thread stays reachable for
                // reset, resetAndQuit and stop.
                synchronized (BluetoothIBACService.this) {
                    if (mConnectThread == this) mConnectThread = null;
                }
            }
        }

        private void tryToConnect() {
            // Cancel discovery because it will slow down a connection
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
            BluetoothSocket socket = null;

            try {
                try {
                    // Get a BluetoothSocket for a connection with the
                    // given BluetoothDevice
                    socket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);

                    socket.connect();

                    // Set before the hand-over so the loop in run() stops after this attempt. A
                    // socket that connects after stop is closed rather than handed over.
                    mHasConnected = true;
                    if (!mStopped) connected(socket, mDevice);
                    else socket.close();

                } catch (IOException e) {
                    // These errors cancel the remaining attempts. Any other IOException leaves
                    // retries to the loop.
                    if ("Connection refused".equals(e.getMessage())
                            || "Connection timed out".equals(e.getMessage())
                            || "Host is down".equals(e.getMessage())) {
                        mCanceled = true;
                    }
                    if ("Device or resource busy".equals(e.getMessage())) {
                        Log.e(TAG, "socket.connect() failed.");
                    }
                    // Close the socket
                    if (socket != null) {
                        try {
                            Log.e(TAG, "socket.close()");
                            socket.close();
                        } catch (IOException e2) {
                            Logging.i("socket.close() Exception:\n" + e2.toString());
                        }
                    }

                    return;
                }
            } catch (Exception e) {
                Logging.e("tryToConnect Exception:\n", e);
            }
        }
    }
}
