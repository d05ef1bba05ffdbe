/*
 * Seeds the app's record table through greenDAO, launches MainActivity through RobolectricHost,
 * then drives the period display with clicks and long clicks. After each step it compares the
 * shown rows and totals with a direct query over the same millisecond range. start() derives every
 * period boundary from the current clock, so the expected ranges move with the day the suite runs,
 * and each test keeps its controller in a field so the @After method can stop it. Every click is
 * followed by a 1000 ms idle of the host so the reload has finished before anything is read.
 */
package com.dravonia.chargeup;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.ChargeUpRecordDao;
import com.dravonia.chargeup.data.GreenDaoManager;
import com.dravonia.chargeup.ui.SlidingButtonView;
import com.dravonia.chargeup.ui.TimePickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** The date label cycles through the periods, a long press picks a day, month or year. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BrowsePeriodsTest {

    /**
     * Twenty-four hours in milliseconds, used to place records whole days before now or to step
     * from a picked midnight to the next one.
     */
    private static final long DAY = 86400000L;
    /**
     * Read once, when the class loads. Picks pass LAST_YEAR - 2000 as the year wheel's index and
     * then expect this year as the label, which ties the wheel's first entry to 2000.
     */
    private static final int LAST_YEAR = Calendar.getInstance().get(YEAR) - 1;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        RobolectricHost.stop(controller);
    }

    @Test
    public void tapsCycleTodayWeekMonthYearWithTotalsAndLongPressLoadsLastYear() {
        // Each time is clamped with Math.max to yearStart plus a distinct number of hours. Early
        // in January the record then stays in this year; on January 1st, for example, the bus ride
        // lands at 02:00 rather than on December 30th.
        long now = System.currentTimeMillis();
        long yearStart = start(YEAR, 0);
        // Halfway between midnight and now, so this record is always today and never in the
        // future.
        put((start(DAY_OF_MONTH, 0) + now) / 2, 0, null, 30, "lunch");
        put(Math.max(now - 2 * DAY, yearStart + 2 * 3600000), 1, null, 200, "bus");
        put(Math.max(now - 9 * DAY, yearStart + 9 * 3600000), null, 0, 3000, "pay");
        put(Math.max(now - 45 * DAY, yearStart + 45 * 3600000), 0, null, 50, "dinner");
        put(Math.max(now - 200 * DAY, yearStart + 200 * 3600000), 2, null, 720, "shoes");
        // GregorianCalendar months are zero-based, so 2, 6 and 10 are March, July and November of
        // last year.
        put(new GregorianCalendar(LAST_YEAR, 2, 10).getTimeInMillis(), 3, null, 12000, "rent");
        put(new GregorianCalendar(LAST_YEAR, 6, 20).getTimeInMillis(), 0, null, 345, "cake");
        put(new GregorianCalendar(LAST_YEAR, 10, 5).getTimeInMillis(), null, 0, 20100.5f, "bonus");
        controller = RobolectricHost.startMain();

        // On launch, today's range is checked only up to the present moment.
        assertShows("Today", start(DAY_OF_MONTH, 0), System.currentTimeMillis());
        tapLabel();
        assertShows("This week", start(WEEK_OF_YEAR, 0), start(WEEK_OF_YEAR, 1) - 1);
        // Rows of the week view are single records whose slide menu opens when dragged; in the
        // year view the same drag must leave the first row closed.
        assertTrue(dragFirstRow() > 0);
        tapLabel();
        assertShows("This month", start(MONTH, 0), start(MONTH, 1) - 1);
        tapLabel();
        assertEquals("This year", text(R.id.b9));
        // The year view shows one row per category, with its share of that side's total. Food is
        // 30 + 50 = 80 of the 1000 spent, which is 8.00 %; Transport is 200 (20.00 %); Shopping is
        // 720 (72.00 %); Salary is 3000 of the 3000 income (100.00 %).
        assertEquals(Arrays.asList("Salary +3000 100.00 %", "Food -80 8.00 %", "Transport -200 20.00 %",
                "Shopping -720 72.00 %"), rows());
        assertEquals("-1000 +3000", text(R.id.dt) + " " + text(R.id.du));
        assertEquals(0, dragFirstRow());

        // A one-wheel picker; the index selects last year.
        pick(1, LAST_YEAR - 2000);
        assertEquals(String.valueOf(LAST_YEAR), text(R.id.b9));
        // Shares of last year's 12345 spent: 345 / 12345 rounds to 2.79 % and 12000 / 12345 to
        // 97.21 %.
        assertEquals(Arrays.asList("Salary +20100.5 100.00 %", "Food -345 2.79 %", "Housing -12000 97.21 %"), rows());
        // Sums of 10000 or more are shown divided by 10000 to two decimals, followed by the
        // suffix. Here 12345 becomes 1.23 and 20100.5 becomes 2.01.
        assertEquals("-1.23w +2.01w", text(R.id.dt) + " " + text(R.id.du));
        tapLabel();
        // A tap after a picked year goes back to today, and this time the range runs to the day's
        // last millisecond.
        assertShows("Today", start(DAY_OF_MONTH, 0), start(DAY_OF_MONTH, 1) - 1);
    }

    @Test
    public void eachTapLoadsItsPeriodFromFirstToLastMillisecond() {
        // For each period the test stores the millisecond before it, its first and its last
        // millisecond. The TreeSet sorts these times and drops repeats, which happen when two
        // periods share a start, such as the 1st of a month.
        int[] fields = {DAY_OF_MONTH, WEEK_OF_YEAR, MONTH, YEAR};
        TreeSet<Long> times = new TreeSet<>();
        for (int field : fields) {
            times.add(start(field, 0) - 1);
            times.add(start(field, 0));
            times.add(start(field, 1) - 1);
        }
        // At most 12 records, worth at most 1 + 2 + ... + 2048 = 4095 in all, which keeps every
        // total under the 10000 limit that totals() handles.
        putDoubling(times);
        controller = RobolectricHost.startMain();

        // The record at the day's last millisecond lies in the future, so the launch view must not
        // list it yet.
        assertShows("Today", start(DAY_OF_MONTH, 0), System.currentTimeMillis());
        tapLabel();
        assertShows("This week", start(WEEK_OF_YEAR, 0), start(WEEK_OF_YEAR, 1) - 1);
        tapLabel();
        assertShows("This month", start(MONTH, 0), start(MONTH, 1) - 1);
        tapLabel();
        assertEquals("This year", text(R.id.b9));
        // The year view lists categories rather than notes, so only the totals are compared.
        assertEquals(totals(start(YEAR, 0), start(YEAR, 1) - 1), text(R.id.dt) + " " + text(R.id.du));
        tapLabel();
        assertShows("Today", start(DAY_OF_MONTH, 0), start(DAY_OF_MONTH, 1) - 1);
    }

    @Test
    public void picksLoadTheWholeDayMonthOrYearAndNameCurrentOnes() {
        // February 1st of last year at midnight; march and january bound that month and that year.
        long day = new GregorianCalendar(LAST_YEAR, 1, 1).getTimeInMillis();
        long march = new GregorianCalendar(LAST_YEAR, 2, 1).getTimeInMillis();
        long january = new GregorianCalendar(LAST_YEAR, 0, 1).getTimeInMillis();
        // Times set one millisecond or a few seconds either side of the day, month and year edges.
        // The powers-of-two amounts then show in the totals whether each record was counted.
        putDoubling(new TreeSet<>(Arrays.asList(day - 1, day + 1000, day + DAY - 2000, day + DAY, march - 2000,
                march, january - 1, january + 1000, start(YEAR, 0) - 2000, start(YEAR, 0) + 1000)));
        controller = RobolectricHost.startMain();

        // Confirming the picker unchanged, at today's date, returns to the whole of today.
        pick(3);
        assertShows("Today", start(DAY_OF_MONTH, 0), start(DAY_OF_MONTH, 1) - 1);
        // The month index 1 selects February and the day index 0 the 1st; in this locale the label
        // puts the day first.
        pick(3, LAST_YEAR - 2000, 1, 0);
        assertShows("01/02/" + LAST_YEAR, day, day + DAY - 1);
        tapLabel();
        assertEquals("This week", text(R.id.b9));
        pick(2);
        assertShows("This month", start(MONTH, 0), start(MONTH, 1) - 1);
        pick(2, LAST_YEAR - 2000, 1);
        // February runs from day through march - 1, so it includes day + DAY and march - 2000 but
        // not march itself.
        assertShows("02/" + LAST_YEAR, day, march - 1);
        tapLabel();
        pick(1);
        assertEquals("This year", text(R.id.b9));
        assertEquals(totals(start(YEAR, 0), start(YEAR, 1) - 1), text(R.id.dt) + " " + text(R.id.du));
        pick(1, LAST_YEAR - 2000);
        assertEquals(String.valueOf(LAST_YEAR), text(R.id.b9));
        // At most 10 records worth 1023 in all; only those between January 1st and the last
        // millisecond of last year count.
        assertEquals(totals(january, start(YEAR, 0) - 1), text(R.id.dt) + " " + text(R.id.du));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void otherLocalesPutTheYearFirst() {
        controller = RobolectricHost.startMain();
        // The same wheel indices as in the default locale; only the order of the parts in the
        // label changes.
        pick(3, LAST_YEAR - 2000, 1, 0);
        assertEquals(LAST_YEAR + "/02/01", text(R.id.b9));
        tapLabel();
        pick(2, LAST_YEAR - 2000, 1);
        assertEquals(LAST_YEAR + "/02", text(R.id.b9));
        pick(2);
        assertEquals("This month", text(R.id.b9));
        tapLabel();
        pick(1, LAST_YEAR - 2000);
        assertEquals(String.valueOf(LAST_YEAR), text(R.id.b9));
    }

    @Test
    public void aScrollWhileAPickedDayLoadsFindsNoStaleRows() {
        for (int i = 0; i < 30; i++) {
            // Thirty spends of 1, one second apart after midnight, so the day total is -30.
            put(start(DAY_OF_MONTH, 0) + 1000 + i * 1000, 0, null, 1, "r" + i);
        }
        controller = RobolectricHost.startMain();
        RecyclerView list = controller.get().findViewById(R.id.dw);
        // The long click opens the picker and the confirm click reloads today, after which the
        // list is scrolled before the reload has been idled through.
        controller.get().findViewById(R.id.b9).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cx).performClick();
        list.scrollBy(0, 1000);
        RobolectricHost.idle(1000);
        // Every row must come from the new load, with no leftover rows from the old one.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals("-30", text(R.id.dt));
    }

    /** Midnight starting the day, week, month or year holding now, moved by amount of them. */
    private static long start(int field, int amount) {
        // Rebuilt from year, month and day alone, so the hour, minutes, seconds and milliseconds
        // are zero.
        Calendar calendar = new GregorianCalendar();
        calendar = new GregorianCalendar(calendar.get(YEAR), calendar.get(MONTH), calendar.get(DAY_OF_MONTH));
        if (field == WEEK_OF_YEAR) {
            // Days back to the calendar's first day of the week, always 0 to 6. For a Wednesday
            // (4) with Sunday (1) first, (4 - 1 + 7) % 7 = 3.
            int back = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
            calendar.add(DAY_OF_MONTH, -back);
        } else if (field != DAY_OF_MONTH) {
            calendar.set(DAY_OF_MONTH, 1);
            if (field == YEAR) {
                calendar.set(MONTH, 0);
            }
        }
        // An amount of 1 gives the next period's start, so start(field, 1) - 1 is the last
        // millisecond of the current one.
        calendar.add(field, amount);
        return calendar.getTimeInMillis();
    }

    private static ChargeUpRecordDao dao() {
        return GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao();
    }

    private static void put(long time, Integer spentType, Integer incomeType, float money, String note) {
        // The first null leaves the key for insert to fill; the second leaves the record out of
        // any event.
        dao().insert(new ChargeUpRecord(null, null, time, spentType, incomeType, money, note));
    }

    /** Expenses of 1, 2, 4 ... at the given times, so a total tells which were counted. */
    private static void putDoubling(TreeSet<Long> times) {
        // An int that doubles: 1, 2, 4 and so on, in ascending time order.
        int money = 1;
        for (long time : times) {
            put(time, 0, null, money, "r" + money);
            money *= 2;
        }
    }

    private static List<ChargeUpRecord> recordsBetween(long from, long to) {
        // between is SQL BETWEEN, so both from and to are included; this matches the inclusive
        // ends passed by the callers.
        return dao().queryBuilder().where(ChargeUpRecordDao.Properties.dateTime.between(from, to))
                .orderAsc(ChargeUpRecordDao.Properties.dateTime).list();
    }

    /** The totals line for the records of [from, to] (whole sums under 10000). */
    private static String totals(long from, long to) {
        float spent = 0;
        float income = 0;
        for (ChargeUpRecord record : recordsBetween(from, to)) {
            // A record counts as spent when it has a spent type, and as income otherwise.
            if (record.getSpentType() != null) {
                spent += record.getMoney();
            } else {
                income += record.getMoney();
            }
        }
        // The cast truncates, so only whole sums give the text the app shows.
        return "-" + (int) spent + " +" + (int) income;
    }

    /** The label, the records of [from, to] oldest first (by their notes) and their totals. */
    private void assertShows(String label, long from, long to) {
        List<String> expected = new ArrayList<>();
        for (ChargeUpRecord record : recordsBetween(from, to)) {
            expected.add(record.getNote());
        }
        List<String> titles = new ArrayList<>();
        for (String row : rows()) {
            // The first word of each row is compared with the note, so notes used here must
            // contain no space.
            titles.add(row.split(" ")[0]);
        }
        assertEquals(label, text(R.id.b9));
        assertEquals(expected, titles);
        assertEquals(totals(from, to), text(R.id.dt) + " " + text(R.id.du));
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        RecyclerView list = controller.get().findViewById(R.id.dw);
        // Every row must be laid out as a child, which the tall screen in @Config allows for the
        // rows these tests create.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.d9)).getText() + " " + ((TextView) row.findViewById(R.id.cs)).getText()
                    + " " + ((TextView) row.findViewById(R.id.d_)).getText());
        }
        return rows;
    }

    private void tapLabel() {
        controller.get().findViewById(R.id.b9).performClick();
        RobolectricHost.idle(1000);
    }

    /** Long-presses the label, checks the picker's wheels show today, sets them (indices) if given, confirms. */
    private void pick(int wheels, int... indices) {
        controller.get().findViewById(R.id.b9).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePickerView picker = dialog.findViewById(R.id.b8);
        Calendar today = Calendar.getInstance();
        // Whatever period is shown, the picker opens at today's date. Months are zero-based in
        // Calendar, hence + 1, and all parts are compared as two-digit text; subList keeps only as
        // many parts as the picker has wheels.
        assertEquals(Arrays.asList(String.valueOf(today.get(YEAR)), String.format(Locale.US, "%02d", today.get(MONTH) + 1),
                String.format(Locale.US, "%02d", today.get(DAY_OF_MONTH))).subList(0, wheels), picker.getSelects());
        if (indices.length > 0) {
            picker.setCurrentTime(indices);
        }
        dialog.findViewById(R.id.cx).performClick();
        RobolectricHost.idle(1000);
        // The confirm click must close the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Drags the first row to the left and tells how far its slide menu came out. */
    private int dragFirstRow() {
        View row = ((RecyclerView) controller.get().findViewById(R.id.dw)).getChildAt(0);
        long time = SystemClock.uptimeMillis();
        // Down at x = 300, then moves in steps of 30 px to x = 0, all with the same timestamp.
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 20, 0));
        for (int x = 270; x >= 0; x -= 30) {
            row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 20, 0));
        RobolectricHost.idle(1000);
        // Read before reset, which closes the row again so that later steps see it closed.
        int shown = row.getScrollX();
        ((SlidingButtonView) row).reset();
        return shown;
    }
}
