/*
 * Builds three reusable SimpleDateFormat instances once, in the US locale, so the printed digits
 * stay the same whatever the device language.
 */
package com.ixtabex.main.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared formatters. SimpleDateFormat is not thread-safe, so use them from one thread at a time.
 */
public class DateUtils {

    /**
     * Writes and parses the stored start_date. Milliseconds and the zone offset keep the round trip
     * exact, e.g. "2024-01-02 15:04:05.678+0100".
     */
    public static final SimpleDateFormat TIME_STAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * Set to UTC after construction, so it prints and parses in UTC whatever the device zone:
     * 15:04:05 at +0100 prints as 14:04:05.
     */
    public static final SimpleDateFormat UTC_DATE_FORMAT = createUtcFormat();

    /**
     * Z reads and writes a numeric offset such as +0100, and times print in the default zone.
     */
    public static final SimpleDateFormat SERVER_RESPONSE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private static SimpleDateFormat createUtcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
