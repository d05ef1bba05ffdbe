/*
 * Robolectric tests that drive MainActivity through its keypad, its type page and its record list.
 * They check the records that reach greenDAO through GreenDaoManager. Each test inserts its data
 * before start(), so the activity loads with that data. Helpers find views by resource id, tap
 * keypad keys by their labels, pick pages by their title tags and read stored records in id order.
 * Every click is followed by RobolectricHost.idle, and tearDown stops the controller after every
 * test.
 */
package com.dravonia.chargeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravonia.chargeup.common.prefs.DateUtil;
import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.ChargeUpRecordDao;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.data.GreenDaoManager;
import com.dravonia.chargeup.ui.LineViewPagerIndicator;
import com.dravonia.chargeup.ui.RecordAdapter;
import com.dravonia.chargeup.ui.TimePickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Adding records on the keypad and type page, and deleting one from the list. */
@RunWith(RobolectricTestRunner.class)
public class AddDeleteRecordTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void tearDown() {
        // Runs after every test, including one that failed, so the next test starts with no
        // activity left over.
        RobolectricHost.stop(controller);
    }

    private void start() {
        controller = RobolectricHost.startMain();
        main = controller.get();
    }

    private FragmentManager fm() {
        return main.getSupportFragmentManager();
    }

    private View find(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /**
     * Assumes the list's child at that position is itself a TextView, as it is for the keypad at
     * dj.
     */
    private String text(int listId, int position) {
        return ((TextView) ((RecyclerView) find(listId)).getChildAt(position)).getText().toString();
    }

    private void click(View view) {
        // Each click is followed by 1000 ms of idle time, so work the click posts has run before
        // the next assertion.
        view.performClick();
        RobolectricHost.idle(1000);
    }

    /** Taps the keypad keys with these labels, in order. */
    private void type(String... keys) {
        // Each label is matched against every keypad child now laid out; a missing label clicks
        // nothing, and a repeated label clicks every match.
        RecyclerView keypad = (RecyclerView) find(R.id.dj);
        for (String key : keys) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                TextView child = (TextView) keypad.getChildAt(i);
                if (child.getText().toString().equals(key)) {
                    child.performClick();
                }
            }
        }
    }

    /** The type page's page with this title (R.string.b2 expense, R.string.ar income). */
    private View page(int title) {
        // Pages are found by their page_title tag rather than by index, so the test does not
        // depend on page order; only pager children that are attached count.
        ViewPager pager = (ViewPager) fm().findFragmentById(R.id.co).getView().findViewById(R.id.dy);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (main.getString(title).equals(pager.getChildAt(i).getTag(R.id.page_title))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page");
    }

    private void chooseType(View page, int position) {
        RecyclerView grid = (RecyclerView) page.findViewById(R.id.cu);
        // The position must already be laid out in the grid for a view holder to be found.
        click(grid.findViewHolderForAdapterPosition(position).itemView);
    }

    private List<ChargeUpRecord> stored() {
        // Ordered by id, so index 0 is the first row inserted.
        return GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao().queryBuilder()
                .orderAsc(ChargeUpRecordDao.Properties.id).list();
    }

    private List<Object> rows() {
        return ((RecordAdapter) ((RecyclerView) find(R.id.dw)).getAdapter()).getDatas();
    }

    /**
     * Both the id and the event link are null, so every inserted record is unlinked and dated ago
     * milliseconds before now; 2000 is older than 1000.
     */
    private void insert(long ago, Integer spentType, Integer incomeType, float money, String note) {
        GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao().insert(new ChargeUpRecord(
                null, null, System.currentTimeMillis() - ago, spentType, incomeType, money, note));
    }

    private static int secondOfDay(Calendar calendar) {
        // For example, 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    private TextView row(int position, int id) {
        return (TextView) ((RecyclerView) find(R.id.dw)).getChildAt(position).findViewById(id);
    }

    @Test
    public void addExpenseWithNoteAndIncomeOnPickedDay() {
        // An event over yesterday: the income picked on that day is linked to it.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The event starts 12 hours before this moment yesterday and lasts 24 hours, so it ends 12
        // hours before now: yesterday's same clock time falls inside it, and today's time falls
        // after it.
        long eventStart = yesterday.getTimeInMillis() - 43200000L;
        long eventId = GreenDaoManager.getInstance().getDaoSession().getEventRecordDao().insert(
                new EventRecord(null, "trip", eventStart, eventStart + 86400000L, 0f, null));
        // Started after the event insert, so the activity's first load already has the event.
        start();
        Fragment add = fm().findFragmentById(R.id.aa);
        Fragment list = fm().findFragmentById(R.id.cq);
        click(find(R.id.dq));
        assertTrue(add.isVisible());
        assertTrue(list.isHidden());

        type("1", "2", ".", "5");
        assertEquals("12.5", text(R.id.dh));
        assertEquals(View.VISIBLE, find(R.id.df).getVisibility());
        long before = System.currentTimeMillis();
        click(find(R.id.df));
        // Both pages show the typed amount, with a minus sign on the b2 page and a plus sign on
        // the ar page.
        assertEquals("-12.5", ((TextView) page(R.string.b2).findViewById(R.id.cs)).getText().toString());
        assertEquals("+12.5", ((TextView) page(R.string.ar).findViewById(R.id.cs)).getText().toString());
        ((EditText) page(R.string.b2).findViewById(R.id.ct)).setText("lunch");
        // Choosing the grid item at position 2 stores the record at once, with spentType 2.
        chooseType(page(R.string.b2), 2);

        List<ChargeUpRecord> records = stored();
        assertEquals(1, records.size());
        ChargeUpRecord expense = records.get(0);
        assertEquals(Integer.valueOf(2), expense.getSpentType());
        assertNull(expense.getIncomeType());
        assertEquals("lunch", expense.getNote());
        assertEquals(12.5f, expense.getMoney(), 0f);
        // before is read just ahead of the click, so an expense dated now satisfies this check.
        assertTrue(expense.getDateTime() >= before);
        assertNull(fm().findFragmentById(R.id.co));
        assertTrue(add.isHidden());
        assertTrue(list.isVisible());
        assertEquals("", text(R.id.dh));
        assertEquals(1, rows().size());
        // The expense is dated now, which is after the event's end, so it gets no event link.
        assertNull(expense.getEventId());
        assertEquals("lunch", row(0, R.id.d9).getText().toString());
        assertEquals("-12.5", row(0, R.id.cs).getText().toString());
        // dt and du hold today's expense and income totals; du stays "+0" because there is no
        // income yet.
        assertEquals("-12.5", text(R.id.dt));
        assertEquals("+0", text(R.id.du));

        // An income on yesterday, picked on the date key: stored with that day, not shown today.
        click(find(R.id.dq));
        type("3", "0");
        type("Today");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TimePickerView) dialog.findViewById(R.id.b8)).setCurrentTime(
                String.valueOf(yesterday.get(Calendar.YEAR)),
                String.format("%02d", yesterday.get(Calendar.MONTH) + 1),
                String.format("%02d", yesterday.get(Calendar.DATE)));
        click(dialog.findViewById(R.id.cx));
        assertTrue(!dialog.isShowing());
        // Keypad child 11 now shows the picked day as DateUtil.formatMonthDay formats it.
        assertEquals(DateUtil.formatMonthDay(yesterday.getTimeInMillis()), text(R.id.dj, 11));
        // Opened again, the picker starts on the picked month and day.
        click(((RecyclerView) find(R.id.dj)).getChildAt(11));
        dialog = ShadowDialog.getLatestDialog();
        // subList(1, 3) compares only the second and third selects with the picked month and day.
        assertEquals(Arrays.asList(String.format("%02d", yesterday.get(Calendar.MONTH) + 1),
                String.format("%02d", yesterday.get(Calendar.DATE))),
                ((TimePickerView) dialog.findViewById(R.id.b8)).getSelects().subList(1, 3));
        click(dialog.findViewById(R.id.cx));
        click(find(R.id.df));
        View typePage = fm().findFragmentById(R.id.co).getView();
        // The tab's page reaches the indicator's page listener as the selected page.
        final List<Integer> selected = new ArrayList<>();
        ((LineViewPagerIndicator) typePage.findViewById(R.id.dx)).setOnPageChangeListener(
                new LineViewPagerIndicator.PageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float offset, int offsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        selected.add(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
        // Taps the second child of the indicator's first child group; the pager moves to item 1.
        click(((ViewGroup) ((ViewGroup) typePage.findViewById(R.id.dx)).getChildAt(0)).getChildAt(1));
        assertEquals(1, ((ViewPager) typePage.findViewById(R.id.dy)).getCurrentItem());
        // Exactly one onPageSelected call, for position 1, proves the tap reached the listener
        // once.
        assertEquals(Arrays.asList(1), selected);
        chooseType(page(R.string.ar), 1);

        records = stored();
        assertEquals(2, records.size());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(records.get(1).getDateTime());
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        assertEquals(yesterday.get(Calendar.YEAR), day.get(Calendar.YEAR));
        // The date moved to yesterday but the clock time is kept from now, within 5 seconds of
        // slack.
        assertTrue(Math.abs(secondOfDay(day) - secondOfDay(Calendar.getInstance())) < 5);
        assertEquals(Integer.valueOf(1), records.get(1).getIncomeType());
        assertNull(records.get(1).getSpentType());
        assertNull(records.get(1).getNote());
        assertEquals(30f, records.get(1).getMoney(), 0f);
        // Yesterday at the current clock time lies inside the event, so the income is linked to
        // it.
        assertEquals(Long.valueOf(eventId), records.get(1).getEventId());
        // Not in today's list: the list and totals stay as they were.
        assertEquals(1, rows().size());
        assertEquals("+0", text(R.id.du));
    }

    @Test
    public void keypadClearsLastDigitAndHidesConfirmWithoutAmount() {
        start();
        click(find(R.id.dq));
        // With no amount typed, both df and di are GONE.
        assertEquals(View.GONE, find(R.id.df).getVisibility());
        assertEquals(View.GONE, find(R.id.di).getVisibility());
        type("4", "0");
        assertEquals(View.VISIBLE, find(R.id.di).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.df).getVisibility());
        // Each click on di drops one character: "40" becomes "4", then "".
        click(find(R.id.di));
        assertEquals("4", text(R.id.dh));
        assertEquals(View.VISIBLE, find(R.id.di).getVisibility());
        click(find(R.id.di));
        assertEquals("", text(R.id.dh));
        assertEquals(View.GONE, find(R.id.di).getVisibility());
        assertEquals(View.GONE, find(R.id.df).getVisibility());
        // Typing again after the amount was emptied brings both buttons back.
        type("5");
        assertEquals("5", text(R.id.dh));
        assertEquals(View.VISIBLE, find(R.id.di).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.df).getVisibility());
        // The keypad stores nothing before a type is chosen.
        assertTrue(stored().isEmpty());
        // A "." first becomes "0.", and a second "." is ignored: the amount stays a number.
        click(find(R.id.di));
        type(".", "5", ".");
        assertEquals("0.5", text(R.id.dh));
        // "0.5" is taken as the amount, and the b2 page shows "-0.5".
        click(find(R.id.df));
        assertEquals("-0.5", ((TextView) page(R.string.b2).findViewById(R.id.cs)).getText().toString());
    }

    @Test
    public void deleteRowRemovesRecordAndUpdatesTotals() {
        // The older expense is listed first, which row(0, ...) relies on below.
        insert(2000, 0, null, 20f, null);
        insert(1000, null, 0, 100f, "pay");
        start();
        assertEquals(2, rows().size());
        assertEquals("-20", text(R.id.dt));
        assertEquals("+100", text(R.id.du));
        // The first row's action view i carries the a9 label.
        assertEquals(main.getString(R.string.a9), row(0, R.id.i).getText().toString());

        // Clicking the action removes the stored expense and its row, and shows the a_ toast.
        click(row(0, R.id.i));
        List<ChargeUpRecord> records = stored();
        assertEquals(1, records.size());
        assertEquals("pay", records.get(0).getNote());
        assertEquals(1, rows().size());
        assertEquals("pay", row(0, R.id.d9).getText().toString());
        assertEquals(main.getString(R.string.a_), ShadowToast.getTextOfLatestToast());
        // The expense total keeps its sign at zero: "-0".
        assertEquals("-0", text(R.id.dt));
        assertEquals("+100", text(R.id.du));
    }

    @Test
    public void zeroAmountShowsAndActionOnRowWithNoPositionRefreshes() {
        insert(2000, 0, null, 0f, null);
        insert(1000, null, 0, 0f, null);
        start();
        // Zero amounts still carry their sign: "-0" for the spent type and "+0" for the income
        // type.
        assertEquals("-0", row(0, R.id.cs).getText().toString());
        assertEquals("+0", row(1, R.id.cs).getText().toString());

        // A second row's action tapped before the list is laid out again after a delete.
        RecyclerView list = (RecyclerView) find(R.id.dw);
        View second = list.getChildAt(1);
        // No idle follows this click, so the list has not been laid out again after the delete.
        row(0, R.id.i).performClick();
        // Only the main looper is drained here.
        shadowOf(Looper.getMainLooper()).idle();
        // The second row's view still exists, but its holder has no adapter position.
        assertEquals(RecyclerView.NO_POSITION, list.getChildViewHolder(second).getAdapterPosition());
        // Tapping that row's action deletes nothing more: one record and one list row remain.
        click(second.findViewById(R.id.i));
        assertEquals(1, stored().size());
        assertEquals(1, rows().size());
    }
}
