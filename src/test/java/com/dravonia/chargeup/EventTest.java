/*
 * Tests the event editor: saving a new event, refusing bad input, editing an existing event, and
 * date wheels that follow each other. It also holds the static seeding helpers (at, record, event,
 * db, stored) that EventListTest uses. Each test seeds rows through the app's session, starts
 * MainActivity, opens the editor by a click, fills fields and picks dates through the
 * TimePickerView dialog, and saves with a tap through the window. Results are then read back
 * through stored(), which goes past the session's loaded entities.
 */
package com.dravonia.chargeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.DaoMaster;
import com.dravonia.chargeup.data.DaoSession;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.data.GreenDaoManager;
import com.dravonia.chargeup.ui.TimePickerView;
import com.dravonia.chargeup.util.DateFormatter;

import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/** The event editor saves, refuses and updates events. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void tearDown() {
        RobolectricHost.stop(controller);
    }

    /**
     * Local time on the given day at the given hour, with a 1-based month; minutes, seconds and
     * milliseconds are zero.
     */
    static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static DaoSession db() {
        return GreenDaoManager.getInstance().getDaoSession();
    }

    /** What chargeup.db holds, read past the entities the app's session keeps loaded. */
    static DaoSession stored() {
        // A new session over the same database with no identity scope, so each load reads the
        // current row instead of an entity object that is already held.
        return new DaoMaster(db().getDatabase()).newSession(IdentityScopeType.None);
    }

    static ChargeUpRecord record(long dateTime, Integer spentType, Integer incomeType, float money, Long eventId) {
        // The id stays null until insert fills it; the tests later reload by that id.
        ChargeUpRecord record = new ChargeUpRecord(null, eventId, dateTime, spentType, incomeType, money, null);
        db().getChargeUpRecordDao().insert(record);
        return record;
    }

    static EventRecord event(String title, long startTime, long endTime, float expectSpent) {
        EventRecord event = new EventRecord(null, title, startTime, endTime, expectSpent, "");
        db().getEventRecordDao().insert(event);
        return event;
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    /** Opens the picker from a date field, picks y-m-d on its wheels and confirms. */
    private void pick(int field, String year, String month, String day) {
        text(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePickerView picker = dialog.findViewById(R.id.b8);
        // The picker opens at the field's date, and the field shows the wheels' selections joined
        // by "-".
        assertEquals(text(field).getText().toString(), TextUtils.join("-", picker.getSelects()));
        picker.setCurrentTime(year, month, day);
        dialog.findViewById(R.id.cx).performClick();
        assertEquals(year + "-" + month + "-" + day, text(field).getText().toString());
    }

    private void save(String title) {
        ((TextView) main.findViewById(R.id.title)).setText(title);
        // Taps through the window: the button's word lies over its image.
        SwipeTest.tap(main.getWindow().getDecorView(), main.findViewById(R.id.go));
    }

    private boolean editorShown() {
        FragmentManager fm = main.getSupportFragmentManager();
        // True only when the first fragment is visible and the second hidden; the back test checks
        // the reverse.
        return fm.findFragmentById(R.id.cp).isVisible() && fm.findFragmentById(R.id.cq).isHidden();
    }

    @Test
    public void saveEventLinksItsRecordsThenEditIt() {
        // 23:30 on March 12th, inside a Mar 10 to 12 event; the next record at 00:30 on March 13th
        // falls outside it.
        ChargeUpRecord inside = record(at(2001, 3, 12, 23) + 1800000, 0, null, 30f, null);
        ChargeUpRecord outside = record(at(2001, 3, 13, 0) + 1800000, null, 0, 100f, null);
        controller = RobolectricHost.startMain();
        main = controller.get();

        main.findViewById(R.id.dr).performClick();
        RobolectricHost.idle(1000);
        assertTrue(editorShown());
        // Both date fields start at today, in DateFormatter's format.
        String today = DateFormatter.formatDate(System.currentTimeMillis());
        assertEquals(today, text(R.id.start_time).getText().toString());
        assertEquals(today, text(R.id.end_time).getText().toString());

        pick(R.id.start_time, "2001", "03", "10");
        pick(R.id.end_time, "2001", "03", "12");
        text(R.id.expect_spent).setText("200");
        text(R.id.note).setText("hotel");
        save("Trip");

        assertEquals("Event saved", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.cp).isHidden());
        List<EventRecord> events = stored().getEventRecordDao().loadAll();
        assertEquals(1, events.size());
        EventRecord saved = events.get(0);
        assertEquals("Trip", saved.getTitle());
        assertEquals("hotel", saved.getNote());
        assertEquals(200f, saved.getExpectSpent(), 0f);
        // Truncated to whole seconds before comparing; the start is midnight of the picked start
        // day.
        assertEquals(at(2001, 3, 10, 0), saved.getStartTime() / 1000 * 1000);
        // The end is 23:00 + 3599000 ms = 23:59:59 on the end day, compared without its
        // milliseconds.
        assertEquals(at(2001, 3, 12, 23) + 3599000, saved.getEndTime() / 1000 * 1000);
        assertEquals(saved.getId(), stored().getChargeUpRecordDao().load(inside.getId()).getEventId());
        assertNull(stored().getChargeUpRecordDao().load(outside.getId()).getEventId());

        // A long press on the event row in the event list opens it filled in; saving updates it.
        EventListTest.pull(main);
        RecyclerView list = main.findViewById(R.id.dw);
        // A long press opens the stored event in the editor; a save from there updates the event
        // instead of adding one.
        EventListTest.touch(list, 0, true);
        assertTrue(editorShown());
        assertEquals("Trip", text(R.id.title).getText().toString());
        assertEquals("2001-03-10", text(R.id.start_time).getText().toString());
        assertEquals("2001-03-12", text(R.id.end_time).getText().toString());
        // The expected spend is shown as the float's text, with ".0".
        assertEquals("200.0", text(R.id.expect_spent).getText().toString());
        assertEquals("hotel", text(R.id.note).getText().toString());
        text(R.id.expect_spent).setText("250");
        save("Journey");

        assertEquals("Event updated", ShadowToast.getTextOfLatestToast());
        events = stored().getEventRecordDao().loadAll();
        assertEquals(1, events.size());
        assertEquals("Journey", events.get(0).getTitle());
        assertEquals(250f, events.get(0).getExpectSpent(), 0f);
        assertEquals("Journey", EventListTest.row(list, 0, R.id.d9));
    }

    @Test
    public void emptyTitleStartAfterEndAndOverlapAreRefusedThenBackCloses() {
        event("Trip", at(2001, 3, 10, 0), at(2001, 3, 12, 23), 0f);
        controller = RobolectricHost.startMain();
        main = controller.get();
        main.findViewById(R.id.dr).performClick();
        RobolectricHost.idle(1000);

        save("");
        assertEquals("The title is empty", ShadowToast.getTextOfLatestToast());
        // An expected spend of "." gives the general failure message; an empty one, set next, gets
        // past that check.
        text(R.id.expect_spent).setText(".");
        save("Party");
        assertEquals("The event could not be saved", ShadowToast.getTextOfLatestToast());
        text(R.id.expect_spent).setText("");
        pick(R.id.start_time, "2001", "03", "05");
        // An end date before the start date is refused.
        pick(R.id.end_time, "2001", "03", "04");
        save("Party");
        assertEquals("The start date is after the end date", ShadowToast.getTextOfLatestToast());
        // March 5th to 10th shares one day with Trip, which is enough to count as an overlap.
        pick(R.id.end_time, "2001", "03", "10");
        save("Party");
        assertEquals("This event overlaps the event \"Trip\"", ShadowToast.getTextOfLatestToast());
        // This range overlaps Trip at its other end, on March 12th.
        pick(R.id.start_time, "2001", "03", "12");
        pick(R.id.end_time, "2001", "03", "14");
        save("Party");
        assertEquals("This event overlaps the event \"Trip\"", ShadowToast.getTextOfLatestToast());
        assertTrue(editorShown());
        // None of the refused saves stored an event.
        assertEquals(1, stored().getEventRecordDao().count());

        // Back closes the editor and stores nothing.
        SwipeTest.tap(main.getWindow().getDecorView(), main.findViewById(R.id.back));
        FragmentManager fm = main.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.cp).isHidden());
        assertTrue(fm.findFragmentById(R.id.cq).isVisible());
        assertEquals(1, stored().getEventRecordDao().count());
    }

    /** Opens the picker from a date field at y-m-d, turns one wheel a step by touch, confirms. */
    private void spin(int field, String year, String month, String day, int wheel, boolean forward)
            throws InterruptedException {
        text(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePickerView picker = dialog.findViewById(R.id.b8);
        // The wheels are set to the start date before the drag, then idled for 100 ms.
        picker.setCurrentTime(year, month, day);
        RobolectricHost.idle(100);
        // The wheel views come from the picker's private list, read by reflection.
        View view = ReflectionHelpers.<List<View>>getField(picker, "wheels").get(wheel);
        // Three quarters of a row (0.35 of the wheel's height): one step, and the rest settles.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // A forward step drags up, toward smaller y.
        float to = y + (forward ? -0.26f : 0.26f) * view.getHeight();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, to, 0));
        // The wheel settles in ticks of its timer's thread, 10 ms apart.
        for (int i = 0; i < 300 && ReflectionHelpers.getField(view, "scrollTask") != null; i++) {
            Thread.sleep(10);
            RobolectricHost.idle(0);
        }
        dialog.findViewById(R.id.cx).performClick();
    }

    @Test
    public void pickedDayFollowsTheYearAndMonthWheels() throws InterruptedException {
        controller = RobolectricHost.startMain();
        main = controller.get();
        main.findViewById(R.id.dr).performClick();
        RobolectricHost.idle(1000);

        // Stepping the year from 2004 to 2005 on February 29th clamps the day to the 28th, since
        // 2005 is not a leap year.
        spin(R.id.start_time, "2004", "02", "29", 0, true);
        assertEquals("2005-02-28", text(R.id.start_time).getText().toString());
        // Stepping the month back from March to February keeps the 5th.
        spin(R.id.end_time, "2004", "03", "05", 1, false);
        assertEquals("2004-02-05", text(R.id.end_time).getText().toString());
    }
}
