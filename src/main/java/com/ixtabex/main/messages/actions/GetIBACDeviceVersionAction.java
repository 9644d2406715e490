/*
 * Decodes a dotted version string and a calibration count from the raw message and stores both on
 * the handler's IBACDevice. It then sends Action.IBAC_INFO with that device through the same
 * handler. Each decoded field subtracts 1 from its byte.
 */
package com.ixtabex.main.messages.actions;

import android.support.annotation.NonNull;

import com.ixtabex.main.listener.Action;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.interfaces.IAction;
import com.ixtabex.main.model.IBACDevice;

import java.util.regex.Pattern;

public class GetIBACDeviceVersionAction implements IAction {

    private static final Pattern SPACE = Pattern.compile(" ");
    private final IBACHandlerV1 mHandler;

    public GetIBACDeviceVersionAction(@NonNull IBACHandlerV1 handler) {
        mHandler = handler;
    }

    @Override
    public void invoke(@NonNull IBACMessage message) {
        IBACDevice device = mHandler.getDevice();
        device.setVersion(getVersion(message));
        device.setCalibrationCount(getCalibrationCount(message));
        mHandler.sendMessage(Action.IBAC_INFO.setValue(device));
    }

    private String getVersion(@NonNull IBACMessage message) {
        // Messages shorter than 4 bytes give "0.0.0".
        if (message.getRawMessage().length < 4) {
            return "0.0.0";
        }
        // Joins bytes 1 to 3, each minus 1, with dots, so bytes 2, 4, 11 give "1.3.10".
        return String.valueOf(message.getRawMessage()[1] - 1)
                .concat(".")
                .concat(String.valueOf(message.getRawMessage()[2] - 1))
                .concat(".")
                .concat(String.valueOf(message.getRawMessage()[3] - 1));
    }

    private int getCalibrationCount(@NonNull IBACMessage message) {
        // Needs at least 6 bytes, and shorter messages return -1.
        if (message.getRawMessage().length > 5) {
            int msb = message.getRawMessage()[4];
            int lsb = message.getRawMessage()[5];
            // both msb & lsb are 255
            if (msb == 0xFF && lsb == 0xFF) {
                return 0xFF;
            }
            // Subtraction binds tighter than the shift, so this is ((msb - 1) << 8) | (lsb - 1).
            // For example, msb 2 and lsb 3 give 256 | 2 = 258.
            return (msb - 1 << 8) | lsb - 1;
        }
        return -1;
    }
}
