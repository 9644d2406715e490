/*
 * Computes the calibration allowance left on an IBACDevice from two fixed limits, blow count and
 * days. It returns signed values, so callers can see how far past a limit a device is.
 */
package com.ixtabex.main.utils;

import com.ixtabex.main.model.IBACDevice;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SessionUtils {

    /**
     * When true, every connection shows the days-left alert instead of the warm-up dialog.
     */
    public static final boolean IS_SHOW_CALIBRATION_DAYS_WARNING = false;

    // The device needs recalibration after 1000 blows or 365 days, whichever comes first.
    private static final long CALIBRATION_BLOWINGS_INTERVAL = 1000;
    private static final int CALIBRATION_DAYS_INTERVAL = 365;

    /**
     * Negative once the device is past the interval.
     */
    public static long getCalibrationBlowingsLeft(IBACDevice device) {
        // E.g. a count of 1003 gives -3.
        return CALIBRATION_BLOWINGS_INTERVAL - device.getCalibrationCount();
    }

    /**
     * Whole days from now to the calibration date plus the interval, negative once past it. A
     * device that sent no date counts from now, like a date message too short to read.
     */
    public static int getCalibrationDaysLeft(IBACDevice device) {
        Calendar calibrationDate = device.getCalibrationDate();
        long calibrated = calibrationDate == null ? System.currentTimeMillis() : calibrationDate.getTimeInMillis();
        long due = calibrated + TimeUnit.DAYS.toMillis(CALIBRATION_DAYS_INTERVAL);
        // toDays truncates toward zero, so 36 hours left gives 1, and 12 hours past due gives 0,
        // not -1. With no date the two clock reads differ slightly, so the result is 365, or 364
        // if a millisecond passed between them.
        return (int) TimeUnit.MILLISECONDS.toDays(due - System.currentTimeMillis());
    }
}
