/*
 * Bridges the Bluetooth service's message processor to IBACHandlerV1. connect builds and starts
 * BluetoothIBACService and registers for state changes; stateChanged then turns each new processor
 * state into an Action queued on the handler. CONNECTED triggers a calibration check that yields
 * either a warm-up message or a calibration alert. ERROR reads the last user message, stops the
 * service and reports BLOW_FAILED.
 */
package com.ixtabex.main.listener;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixtabex.main.R;
import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.MessageProcessorStates;
import com.ixtabex.main.messages.SuccessRule;
import com.ixtabex.main.messages.interfaces.IProcessorStateListener;
import com.ixtabex.main.service.BluetoothIBACService;
import com.ixtabex.main.utils.SessionUtils;
import com.ixtabex.main.view.AlertDialog;

public class IBACStateListener implements IProcessorStateListener {

    private static final String TAG = "IBACKListener";

    private Context context;
    private IBACHandlerV1 handler;
    /**
     * Null before connect and after stop; the TEST_RECEIVED and ERROR paths read from it.
     */
    private BluetoothIBACService ibacService = null;

    IBACStateListener(@NonNull Context context, @NonNull IBACHandlerV1 handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void stateChanged(MessageProcessorStates previousState, MessageProcessorStates newState) {
        switch (newState) {
            case NOT_CONNECTED:
                // Every drop to NOT_CONNECTED queues CONNECTION_FAILED, which IBACHandlerV1
                // ignores. The connection-lost alert is left out after ERROR or TEST_RECEIVED, as
                // those already sent BLOW_FAILED or RESULT.
                handler.obtainMessage(Action.CONNECTION_FAILED);
                if (previousState != MessageProcessorStates.ERROR && previousState != MessageProcessorStates.TEST_RECEIVED)
                    handler.sendMessage(Action.ALERT, AlertDialog.AlertMessage.connectionLost(context));
                break;

            case WAITING_FOR_RESPONSE: {
                handler.obtainMessage(Action.WAITING_FOR_RESPONSE);
                break;
            }

            case CONNECTED: {
                handleConnectedState();
                break;
            }

            case READY: {
                handler.obtainMessage(Action.READY);
                break;
            }

            case STOP_BLOWING: {
                handler.obtainMessage(Action.STOP_BLOWING);
                break;
            }

            case TEST_IN_PROGRESS: {
               handler.obtainMessage(Action.TEST_IN_PROGRESS);
                break;
            }

            case TEST_RECEIVED: {
                // Sent as a Float because IBACHandlerV1 accepts RESULT only with that payload
                // type.
                handler.sendMessage(Action.RESULT, Float.valueOf(SuccessRule.parseValue(ibacService.mMessageProcessor.getMessageSequence().getLastMessage())));
                break;
            }

            case ERROR: {
                handleErrorState();
                break;
            }
        }
    }

    @Override
    public void messageReceived(IBACMessage message) {
        String description = message.getDescription(context.getResources());
        // Messages only reach the log here; empty or null descriptions are skipped.
        if (description != null && !description.isEmpty()) {
            Log.d(TAG, "Showing error: " + description);
        }
    }

    protected void connect(@NonNull BluetoothDevice device) {
        // A fresh service is made on each connect and given the handler; this listener is
        // registered before connecting, so state changes from the connection reach it.
        ibacService = new BluetoothIBACService(context, handler);
        ibacService.mMessageProcessor.registerStateListener(this);
        // 0: service not started yet
        if (ibacService.getState() == BluetoothIBACService.STATE_NONE)
            ibacService.start();
        // connect is issued whether or not start was needed.
        ibacService.connect(device);

    }

    public void stop() {
        try {
            // Once ibacService is null, further calls do nothing; any exception is printed and
            // swallowed.
            if (ibacService != null) {
                ibacService.stop();
                ibacService.mMessageProcessor.unregisterStateListener(this);
                ibacService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorState() {
        // Read before stop, since stop sets ibacService to null and unregisters this listener.
        String errorMessage = ibacService.mMessageProcessor.getLastUserMessage().getDescription(getResources());
        stop();
        // Falls back to the generic unknown_error text when the processor gives no description.
        if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = getResources().getString(R.string.unknown_error);
        }

        handler.sendMessage(Action.BLOW_FAILED, errorMessage);
    }

    private void handleConnectedState() {
        long blowingsLeft = SessionUtils.getCalibrationBlowingsLeft(handler.getDevice());
        int daysLeft = SessionUtils.getCalibrationDaysLeft(handler.getDevice());
        // Fewer than 20 blowings counts as low; a negative count is shown as 0, e.g. -3 becomes 0.
        boolean blowingsWarning = blowingsLeft < 20;
        if(blowingsWarning && blowingsLeft < 0)
            blowingsLeft = 0;

        Log.e(TAG, "Blows left: " + blowingsLeft);
        Log.e(TAG, "Days  left: " + daysLeft);
        // With the days flag off and 20 or more blowings left, only the warm-up progress message
        // goes out.
        if (!SessionUtils.IS_SHOW_CALIBRATION_DAYS_WARNING && !blowingsWarning) {
            handler.sendMessage(Action.PROGRESS_DIALOG, context.getString(R.string.wait_warmup));

        } else {
            // The days warning wins when both apply; each text has "%d" replaced by a space and
            // the clamped count, e.g. 5 days gives " 5".
            String message = SessionUtils.IS_SHOW_CALIBRATION_DAYS_WARNING
                    ? context.getString(R.string.info_calibration_3).replace("%d", " " + (daysLeft <= 0 ? 0 : daysLeft))
                    : blowingsWarning
                    ? context.getString(R.string.info_calibration_2).replace("%d", " " + (blowingsLeft <= 0 ? 0 : blowingsLeft))
                    : "";

            handler.sendMessage(Action.ALERT, AlertDialog.AlertMessage.serviceDax(message));
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public Context getContext() {
        return context;
    }
}
