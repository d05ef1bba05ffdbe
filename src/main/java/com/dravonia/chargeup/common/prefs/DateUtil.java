/*
 * Computes the bounds of today, this week, this month and this year as epoch milliseconds from the
 * current clock, and formats dates and year-month labels. Each bound starts from dayStart, which
 * zeroes the time of day, then moves to the period's first day. The next start adds one period,
 * and an end is the next start minus one millisecond. Every call reads the clock afresh.
 */
package com.dravonia.chargeup.common.prefs;

import android.content.Context;

import com.dravonia.chargeup.R;
import com.dravonia.chargeup.common.BaseApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Period bounds and date labels, in the default time zone. Starts are the first millisecond of
 * a period; ends (getMonthEnd, getYearEnd) are its last millisecond, as the queries include both
 * bounds.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * Midnight of the day holding ms.
     */
    private static Calendar dayStart(long ms) {
        // Calendar.getInstance uses the default time zone and locale, which also fixes the first
        // day of the week used by weekStart.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static long getTodayStart() {
        return dayStart(System.currentTimeMillis()).getTimeInMillis();
    }

    public static long getTomorrowStart() {
        Calendar calendar = dayStart(System.currentTimeMillis());
        // add rolls over month and year boundaries, so the last day of a month moves to the 1st of
        // the next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Start of this week; the week starts on the default locale's first day of week.
     */
    public static long getWeekStart() {
        return weekStart().getTimeInMillis();
    }

    public static long getNextWeekStart() {
        Calendar calendar = weekStart();
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return calendar.getTimeInMillis();
    }

    private static Calendar weekStart() {
        Calendar calendar = dayStart(System.currentTimeMillis());
        // For example, Wednesday (4) with Sunday (1) as first day gives (4 - 1 + 7) % 7 = 3, so it
        // steps back three days to Sunday. Sunday (1) with Monday (2) first gives (1 - 2 + 7) % 7
        // = 6, back to the previous Monday. The + 7 keeps the value from going negative.
        int back = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar;
    }

    public static long getMonthStart() {
        return monthStart().getTimeInMillis();
    }

    /**
     * Last millisecond of this month.
     */
    public static long getMonthEnd() {
        Calendar calendar = monthStart();
        calendar.add(Calendar.MONTH, 1);
        // For example, from the 1st of February at 00:00, adding a month gives the 1st of March,
        // and 1 ms less is the last millisecond of February, whether it has 28 or 29 days.
        return calendar.getTimeInMillis() - 1;
    }

    private static Calendar monthStart() {
        Calendar calendar = dayStart(System.currentTimeMillis());
        // Setting only the day keeps the time already zeroed by dayStart.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    public static long getYearStart() {
        return yearStart().getTimeInMillis();
    }

    /**
     * Last millisecond of this year.
     */
    public static long getYearEnd() {
        Calendar calendar = yearStart();
        calendar.add(Calendar.YEAR, 1);
        // The 1st of January at 00:00 plus one year, minus 1 ms, is 23:59:59.999 on the 31st of
        // December.
        return calendar.getTimeInMillis() - 1;
    }

    private static Calendar yearStart() {
        Calendar calendar = dayStart(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar;
    }

    /**
     * R.string.b9 ("Today") when ms falls on today, else "".
     */
    public static String getRelativeDayName(Context context, long ms) {
        // The check is half-open: tomorrow's first millisecond already counts as not today.
        if (ms >= getTodayStart() && ms < getTomorrowStart()) {
            Context c = context != null ? context : BaseApp.self();
            return c != null ? c.getString(R.string.b9) : "";
        }
        return "";
    }

    /**
     * This year, e.g. "2026".
     */
    public static String getCurrentYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * This year and month in the form of a picked year-month label: "12/2026" in English,
     * "2026/12" otherwise, the month zero-padded.
     */
    public static String getCurrentYearMonth() {
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // MONTH is zero-based, so 1 is added; for example, MONTH 11 becomes "12". Locale.US keeps
        // the digits ASCII whatever the default locale.
        String month = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
        return LocaleUtils.isEnglish() ? month + "/" + year : year + "/" + month;
    }

    /**
     * Month and day, e.g. "12/16".
     */
    public static String formatMonthDay(long ms) {
        return new SimpleDateFormat("MM/dd", Locale.US).format(new Date(ms));
    }

    /**
     * Short weekday and date, e.g. "Wed 12/16"; the weekday follows the default locale.
     */
    public static String formatWeekdayDate(long ms) {
        Date date = new Date(ms);
        // Only the weekday name follows the default locale; the date digits use Locale.US, as in
        // formatMonthDay.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(date) + " "
                + new SimpleDateFormat("MM/dd", Locale.US).format(date);
    }

    /**
     * Number of days of month (1 to 12) in year.
     */
    public static int getMonthMaxDay(int year, int month) {
        // GregorianCalendar takes a zero-based month, hence month - 1. For example, (2024, 2)
        // builds the 1st of February and returns 29.
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
