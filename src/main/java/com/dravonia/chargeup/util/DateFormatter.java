/*
 * Formats epoch milliseconds as a year-month-day string, building a new SimpleDateFormat per call
 * so no formatter is shared.
 */
package com.dravonia.chargeup.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    private DateFormatter() {
    }

    /**
     * ms as "yyyy-MM-dd" in the default time zone, e.g. "2026-03-05".
     */
    public static String formatDate(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }
}
