/*
 * Formats a Date for display with the JVM default locale and time zone, making a new DateFormat on
 * each call.
 */
package com.ixtabex.main.utils;

import java.text.DateFormat;
import java.util.Date;

public class TimeFormatter {

    /**
     * Date and time in the style of the default locale, e.g. "Jan 2, 2024, 3:04 PM" for the US.
     */
    public static String getDisplayTime(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
