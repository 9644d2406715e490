/*
 * Reads a date from bytes 1 to 3 of the raw message and stores it on the handler's IBACDevice as
 * the calibration date. It then sends Action.IBAC_DATE carrying that device back through the same
 * handler.
 */
package com.ixtabex.main.messages.actions;

import android.support.annotation.NonNull;

import com.ixtabex.main.listener.Action;
import com.ixtabex.main.listener.IBACHandlerV1;
import com.ixtabex.main.messages.IBACMessage;
import com.ixtabex.main.messages.interfaces.IAction;
import com.ixtabex.main.model.IBACDevice;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GetIBACCalibrationVersionAction implements IAction {

    private final IBACHandlerV1 mHandler;

    public GetIBACCalibrationVersionAction(@NonNull IBACHandlerV1 handler) {
        mHandler = handler;
    }

    @Override
    public void invoke(@NonNull IBACMessage message) {
        // There is no null check here, so the handler passed to the constructor must be non-null.
        IBACDevice device = mHandler.getDevice();
        device.setCalibrationDate(getCalibrationDate(message));
        mHandler.sendMessage(Action.IBAC_DATE.setValue(device));
    }

    private Calendar getCalibrationDate(@NonNull IBACMessage message) {
        // Starts at the current time in GMT, and that time is returned unchanged when the message
        // has fewer than 4 bytes.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        if (message.getRawMessage().length < 4) {
            return calendar;
        }
        // The year is 2000 plus byte 3, the zero-based Calendar month is byte 2 minus 2, and the
        // day is byte 1. For example, bytes 15, 6, 24 give day 15, month field 4 (May) and year
        // 2024, while the time of day stays the current one.
        calendar.set(2000 + message.getRawMessage()[3], message.getRawMessage()[2] - 2, message.getRawMessage()[1]);
        return calendar;
    }

}
