/*
 * Turns Actions into IBACDataListener callbacks from one shared instance and drives the connection
 * to a breath-test device. connect either runs a simulated test, once startTest has set the test
 * flag, or tells the listener it is connecting and asks IBACStateListener to open the real link 5
 * seconds later; the state listener then reports progress back by queuing Actions here.
 * actionFound checks each payload's type before calling the listener, and stop cancels queued
 * work, closes the service and detaches the listener.
 */
package com.ixtabex.main.listener;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.ixtabex.main.app.IBACApplication;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.view.AlertDialog;

import java.io.Serializable;

public class IBACHandlerV1 extends IBACHandler {
    /**
     * Created on the first getIBACHandler call; later calls return it and ignore their argument.
     */
    private static IBACHandlerV1 ibacHandler;

    private IBACStateListener ibacStateListener;
    private IBACDataListener listener;

    /**
     * Null until the first connect call; replaced on every connect.
     */
    @NonNull
    private IBACDevice device;
    /**
     * Set by startTest and never cleared, so each later connect on this instance runs the
     * simulation.
     */
    private boolean test;

    private IBACHandlerV1(@NonNull IBACApplication application) {
        ibacStateListener = new IBACStateListener(application, this);

    }

    public static IBACHandlerV1 getIBACHandler(IBACApplication app) {
        if (ibacHandler == null) {
            ibacHandler = new IBACHandlerV1(app);
        }

        return ibacHandler;
    }

    public void startTest(@NonNull BluetoothDevice device) {
        test = true;
        connect(device);
    }

    @NonNull
    @Override
    public IBACDevice getDevice() {
        return device;
    }

    @Override
    public void setListener(IBACDataListener listener) {
        this.listener = listener;
    }

    @Override
    void actionFound(Action action) {
        // With no listener, as after stop, every action is dropped.
        if(action != null && listener != null) {
            switch (action) {
                case CONNECTING: {
                    // A payload of the wrong type is skipped silently, so a CONNECTING without an
                    // IBACDevice value produces no callback.
                    if (action.getValue() instanceof IBACDevice) {
                        listener.connecting((IBACDevice) action.getValue());
                    }
                    break;
                }
                case ATTEMPT: {
                    if (action.getValue() instanceof IBACDevice) {
                        listener.attempt((IBACDevice) action.getValue());
                    }
                    break;
                }
                case CONNECTED: {
                    if (action.getValue() instanceof IBACDevice) {
                        listener.connected((IBACDevice) action.getValue());
                    }
                    break;
                }
                case ALERT: {
                    if (action.getValue() instanceof AlertDialog.AlertMessage)
                        listener.alert((AlertDialog.AlertMessage) action.getValue());
                    break;
                }
                case PROGRESS_DIALOG: {
                    if (action.getValue() instanceof String)
                        listener.progressDialog((String) action.getValue());
                    break;
                }
                case DEVICE_NOT_FOUND: {
                    // Needs no payload: the alert is built here from the state listener's context.
                    listener.alert(AlertDialog.AlertMessage.noIBAC(ibacStateListener.getContext()));
                    break;
                }
                case CAPTURE_PHOTO: {
                    listener.capturePhoto();
                    break;
                }
                case STOP_BLOWING: {
                    listener.stopBlowing();
                    break;
                }

                case BTSSampling: {
                    listener.blowStart();
                    break;
                }

                case TEST_IN_PROGRESS: {
                    listener.testInProgress();
                    break;
                }

                case RESULT: {
                    // Only a Float payload is accepted, which both IBACStateListener and the
                    // simulation send; it widens to double for showResult, so 1.4f arrives as
                    // about 1.3999999761581421.
                    if (action.getValue() instanceof Float) {
                        listener.showResult((Float) action.getValue());
                    }
                    break;
                }
                // BLOW_MORE and the empty cases below are received but deliberately produce no callback.
                case BLOW_MORE: {

                    break;
                }

                case BLOW_FAILED: {
                    if (action.getValue() instanceof String) {
                        listener.blowFailed((String) action.getValue());
                    }
                    break;
                }
                case CONNECTION_FAILED:
                    break;

                case READY:
                    listener.ready();
                    break;

                case IBAC_DATE:
                    break;

                case UNPAIRED:
                    break;
                case SHUTDOWN:
                    break;
                case MESSAGE_STATE_CHANGE:
                    break;
                case IBAC_INFO:
                    break;
            }

        }
    }

    @Override
    public void connect(@NonNull BluetoothDevice device) {
    	// Set before the branch so both the simulation and the real path see this device through
    	// getDevice.
    	this.device = new IBACDevice(device);
        if (test){
            // The first simulated step runs on the next pass of the looper, and each step then
            // schedules the next itself.
            post(new SimulatedTest(Action.CONNECTING.setValue(this.device)));
            return;
        }
        // Without a listener no real connection is started.
        if (listener == null) return;
        // The listener receives a new IBACDevice, a separate object from this.device, wrapping the
        // same BluetoothDevice.
        listener.connecting(new IBACDevice(device));
        // stop removes this delayed connect if it has not fired yet.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ibacStateListener.connect(device);
            }
        }, 5000);
    }

    @Override
    public void stop() {
        // The delayed connect and the simulation's next step are removed; detaching the listener
        // makes actionFound discard any actions still queued.
        removeCallbacksAndMessages(null);
        ibacStateListener.stop();
        setListener(null);
    }

    // Simulates a full test sequence without a real device.
    private class SimulatedTest implements Runnable {
        /**
         * Current step; replaced in place as the chain advances, so one Runnable serves the whole
         * run.
         */
        private Action action;

        public SimulatedTest(Action action) {
            this.action = action;
        }

        public SimulatedTest setAction(Action action) {
            this.action = action;
            return this;
        }

        /**
         * Chain: CONNECTING, ATTEMPT, CONNECTED, READY, CAPTURE_PHOTO, then RESULT carrying 1.4f;
         * RESULT, WAITING_FOR_RESPONSE and any other action return null and end it.
         */
        public Action getNextAction() {
            if (action == null) return null;
            switch (action) {
                case WAITING_FOR_RESPONSE: {
                    break;
                }

                case CONNECTING: {
                    return Action.ATTEMPT.setValue(device);
                }

                case ATTEMPT: {
                    return Action.CONNECTED.setValue(device);
                }

                case CONNECTED: {
                    return Action.READY;
                }

                case READY: {
                    return Action.CAPTURE_PHOTO;
                }

                case CAPTURE_PHOTO: {
                    return Action.RESULT.setValue(1.4f);
                }

                case RESULT: {
                    break;
                }
            }
            return null;
        }

        @Override
        public void run() {
            // Calls actionFound directly rather than through a message, then reposts itself with
            // the next step: after 3000 ms if that step is RESULT and after 1000 ms otherwise.
            // With no listener the steps still run but produce no callbacks.
            actionFound(action);
            Action nextAction = getNextAction();
            if(nextAction!=null) postDelayed(setAction(nextAction), nextAction == Action.RESULT ? 3000 : 1000);
        }
    }

    @Override
    public void sendMessage(@NonNull Action action, @NonNull Serializable data) {
        action.setValue(data);
        sendMessage(action);
    }
}
