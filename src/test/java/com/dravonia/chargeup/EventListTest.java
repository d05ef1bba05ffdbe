/*
 * Tests the event list that a pull on the main list brings up, including expanding events into
 * their records, removing records, deleting events and appending newly saved ones. pull, row and
 * touch are shared with EventTest, and the data is seeded through EventTest's static helpers
 * before MainActivity starts. rowView measures, lays out and draws the whole window at 480 × 1600
 * before each lookup, so the holder for a position exists and any running row scroll has finished.
 * Assertions check the adapter count against the child count, the row texts and what the database
 * holds.
 */
package com.dravonia.chargeup;

import static com.dravonia.chargeup.EventTest.at;
import static com.dravonia.chargeup.EventTest.event;
import static com.dravonia.chargeup.EventTest.record;
import static com.dravonia.chargeup.EventTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.EventRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Pulling the list down shows the events, which expand, lose records and go. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        RobolectricHost.stop(controller);
    }

    /** Calls the list's refresh listener as a pull down does. */
    static void pull(Activity activity) {
        SwipeRefreshLayout layout = activity.findViewById(R.id.dv);
        // The listener is read from SwipeRefreshLayout's private field by reflection and called
        // directly, in place of a drag gesture.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
        RobolectricHost.idle(1000);
    }

    private static View rowView(RecyclerView list, int position) {
        View decor = list.getRootView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        // A frame: drawing lets a row's finished scroll settle, as on a screen.
        decor.draw(new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888)));
        // Returns the holder's view; this works only for positions that fit in the 1600 px pass
        // just made.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String row(RecyclerView list, int position, int id) {
        return ((TextView) rowView(list, position).findViewById(id)).getText().toString();
    }

    /** A tap, or a long press, on the row at position. */
    static void touch(RecyclerView list, int position, boolean longPress) {
        View row = rowView(list, position);
        // The row's left and top are in the list's coordinates, so the events go to the list at
        // the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held for 1000 ms for a long press, well past the long-press timeout, or
        // for 50 ms for a tap.
        RobolectricHost.idle(longPress ? 1000 : 50);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        RobolectricHost.idle(1000);
    }

    @Test
    public void pullShowsEventsThatExpandCollapseLoseRecordsAndGo() {
        // at() takes 1-based months. Trip runs from March 10th to the last hour of March 12th and
        // has an expected spend of 200.
        EventRecord trip = event("Trip", at(2001, 3, 10, 0), at(2001, 3, 12, 23), 200f);
        EventRecord party = event("Party", at(2001, 4, 1, 0), at(2001, 4, 1, 23), 0f);
        ChargeUpRecord spent = record(at(2001, 3, 10, 12), 0, null, 30f, trip.getId());
        record(at(2001, 3, 11, 12), null, 0, 100f, trip.getId());
        record(at(2001, 4, 1, 12), 0, null, 50f, party.getId());
        // Today's record is linked to no event; the event saved later in this test picks it up.
        ChargeUpRecord today = record(System.currentTimeMillis(), 0, null, 20f, null);
        controller = RobolectricHost.startMain();
        MainActivity main = controller.get();
        TextView label = main.findViewById(R.id.b9);
        RecyclerView list = main.findViewById(R.id.dw);

        pull(main);
        assertEquals("Events", label.getText().toString());
        // In the event view both totals views are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.dt).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.du).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Trip", row(list, 0, R.id.d9));
        // Trip's figure is its net: 100 income - 30 spent = +70.
        assertEquals("+70\n预200", row(list, 0, R.id.cs));
        assertEquals("03/10～03/12", row(list, 0, R.id.d_));
        assertEquals("Party", row(list, 1, R.id.d9));
        assertEquals("-50", row(list, 1, R.id.cs));
        assertEquals("Sun 04/01", row(list, 1, R.id.d_));

        // Expanding Trip inserts its two records at positions 1 and 2, which moves Party to 3;
        // Party's expansion then adds its record at 4.
        touch(list, 0, false);
        touch(list, 3, false);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("-30", row(list, 1, R.id.cs));
        assertEquals("+100", row(list, 2, R.id.cs));
        assertEquals("-50", row(list, 4, R.id.cs));
        assertEquals("Remove", row(list, 4, R.id.i));
        touch(list, 3, false);
        // Collapsing Party leaves 4 rows, and the child count must match, with no leftover views.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(4, list.getChildCount());

        // Remove a record from its event: the record stays, unlinked.
        rowView(list, 1).findViewById(R.id.i).performClick();
        RobolectricHost.idle(1000);
        // The unlinked record keeps an eventId of 0, not null.
        assertEquals(0L, (long) stored().getChargeUpRecordDao().load(spent.getId()).getEventId());
        assertEquals(3, list.getAdapter().getItemCount());
        // Without the 30 spend, Trip's net is +100.
        assertEquals("+100\n预200", row(list, 0, R.id.cs));

        // Delete an event: its shown records leave the list with it, and stay in the database.
        assertEquals("Delete", row(list, 0, R.id.i));
        rowView(list, 0).findViewById(R.id.i).performClick();
        RobolectricHost.idle(1000);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(null, stored().getEventRecordDao().load(trip.getId()));
        // Deleting Trip also removes its still-expanded income row, which leaves only Party.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, list.getChildCount());
        assertEquals("Party", row(list, 0, R.id.d9));
        // All four records remain stored.
        assertEquals(4, stored().getChargeUpRecordDao().count());

        // A new event saved while the list is shown is appended.
        main.findViewById(R.id.dr).performClick();
        RobolectricHost.idle(1000);
        ((TextView) main.findViewById(R.id.title)).setText("Lunch");
        // The editor's dates default to today, so the new event covers today's 20 spend.
        main.findViewById(R.id.go).performClick();
        RobolectricHost.idle(1000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Lunch", row(list, 1, R.id.d9));
        assertEquals("-20", row(list, 1, R.id.cs));

        pull(main);
        assertEquals("Today", label.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dt).getVisibility());
        assertEquals("-20", ((TextView) main.findViewById(R.id.dt)).getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("-20", row(list, 0, R.id.cs));
        // The save linked today's record to the new event.
        assertTrue(stored().getChargeUpRecordDao().load(today.getId()).getEventId() > 0);
    }

    private static void assertRows(RecyclerView list, String... titles) {
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(list, i, R.id.d9));
        }
        assertEquals(titles.length, list.getChildCount());
    }

    @Test
    public void collapseBelowTheTopAndDeleteOfCollapsedEventKeepRowsInStep() {
        event("A", at(2001, 1, 1, 0), at(2001, 1, 1, 23), 0f);
        EventRecord b = event("B", at(2001, 2, 1, 0), at(2001, 2, 1, 23), 0f);
        event("C", at(2001, 3, 1, 0), at(2001, 3, 1, 23), 0f);
        event("D", at(2001, 4, 1, 0), at(2001, 4, 1, 23), 0f);
        record(at(2001, 2, 1, 10), 0, null, 10f, b.getId());
        record(at(2001, 2, 1, 11), 0, null, 20f, b.getId());
        controller = RobolectricHost.startMain();
        RecyclerView list = controller.get().findViewById(R.id.dw);
        pull(controller.get());

        // Expanding B adds its two records, which gives 6 rows; the second touch at 1 collapses B
        // again.
        touch(list, 1, false);
        assertEquals(6, list.getAdapter().getItemCount());
        touch(list, 1, false);
        assertRows(list, "A", "B", "C", "D");

        // Delete the collapsed B, then at once C, before the list is laid out again.
        View c = rowView(list, 2);
        rowView(list, 1).findViewById(R.id.i).performClick();
        // Runs only the main looper's pending work, so C is clicked before a full layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        c.findViewById(R.id.i).performClick();
        RobolectricHost.idle(1000);
        assertRows(list, "A", "D");
    }
}
