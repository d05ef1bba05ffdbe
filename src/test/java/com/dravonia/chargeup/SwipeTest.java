/*
 * Checks the gestures between the list, the add panel and the type page by sending MotionEvents
 * straight to views. After each gesture it idles the looper so that settling animations end. Its
 * static touch, swipe and tap helpers are shared with GuideTest. The test runs the app twice in
 * one method. On the first start the type page's guide is up, so that pass ends by saving a
 * record. The second pass also swipes the page and the panel out again.
 */
package com.dravonia.chargeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Swipes: the add panel in from the list, the type page up from it, and out again. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        RobolectricHost.stop(controller);
    }

    /**
     * Down time and event time are the same instant, and the coordinates are read in the space of
     * the view that receives the event.
     */
    static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** A touch from (x0, y0) to (x1, y1) in eight moves. */
    static void swipe(View view, float x0, float y0, float x1, float y1) {
        // Each move covers i/8 of the way: from (5, 100) to (100, 100) the first move lands at x =
        // 16.875 and the eighth at 100, where the up also lands.
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 8; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        // One second lets a spring-back or an opening animation finish before the caller checks.
        RobolectricHost.idle(1000);
    }

    /** A tap at (x, y) through the window (decor). */
    static void tap(View decor, float x, float y) {
        touch(decor, MotionEvent.ACTION_DOWN, x, y);
        touch(decor, MotionEvent.ACTION_UP, x, y);
        // A short idle lets click handling posted on the up run.
        RobolectricHost.idle(100);
    }

    static void tap(View decor, View target) {
        Rect rect = new Rect();
        target.getGlobalVisibleRect(rect);
        // Aims at the centre of the part of target that is visible, then waits another second for
        // what the tap starts.
        tap(decor, rect.centerX(), rect.centerY());
        RobolectricHost.idle(1000);
    }

    @Test
    public void swipesBringPanelsInAndTakeThemOut() {
        // The second pass keeps the data the first one stored, so the type page's guide is not up
        // then.
        for (int start = 0; start < 2; start++) {
            if (controller != null) {
                RobolectricHost.stop(controller);
            }
            controller = RobolectricHost.startMain();
            MainActivity main = controller.get();
            FragmentManager fm = main.getSupportFragmentManager();
            Fragment list = fm.findFragmentById(R.id.cq);
            Fragment add = fm.findFragmentById(R.id.aa);

            // A short right swipe on ds springs back; a long one drags the panel in.
            View strip = main.findViewById(R.id.ds);
            // 95 px of drag is too short, so the panel springs back.
            swipe(strip, 5, 100, 100, 100);
            assertTrue(add.isHidden());
            assertEquals(1f, list.getView().getAlpha(), 0f);
            touch(strip, MotionEvent.ACTION_DOWN, 5, 100);
            touch(strip, MotionEvent.ACTION_MOVE, 10, 100);
            // After a small first move, the drag jumps to 160 px from the down at x = 5. The panel
            // then sits at -160 and the list at half alpha, which is halfway along a 320 px
            // travel.
            touch(strip, MotionEvent.ACTION_MOVE, 165, 100);
            // A short idle lets the drag be applied before the values are read.
            RobolectricHost.idle(10);
            assertEquals(0.5f, list.getView().getAlpha(), 0f);
            assertEquals(-160f, add.getView().getTranslationX(), 0f);
            touch(strip, MotionEvent.ACTION_UP, 165, 100);
            // On release the panel settles fully in and the list is hidden.
            RobolectricHost.idle(1000);
            assertTrue(list.isHidden());
            assertEquals(0f, add.getView().getTranslationX(), 0f);
            assertEquals(1f, add.getView().getAlpha(), 0f);

            // Upward on the panel: short springs back, past the threshold opens the type page.
            RecyclerView keypad = main.findViewById(R.id.dj);
            keypad.getChildAt(6).performClick();
            View panel = main.findViewById(R.id.dd);
            TextView amount = main.findViewById(R.id.dh);
            // Adding the amount's top within its parent to the parent's top puts y in the panel's
            // coordinates, 20 px into the amount.
            float y = amount.getTop() + ((View) amount.getParent()).getTop() + 20;
            // 30 px up stays under the threshold, while the 150 px below goes over it.
            swipe(panel, 160, y, 160, y - 30);
            assertEquals(0f, amount.getTranslationY(), 0f);
            assertNull(fm.findFragmentById(R.id.co));
            swipe(panel, 160, y, 160, y - 150);
            Fragment type = fm.findFragmentById(R.id.co);
            assertTrue(type.isVisible());
            assertTrue(add.isHidden());
            if (start == 0) {
                // First start: the page's guide is up; doing what it asks saves the record.
                ((EditText) type.getView().findViewById(R.id.ct)).setText("bus");
                ((RecyclerView) type.getView().findViewById(R.id.cu)).getChildAt(0).performClick();
                RobolectricHost.idle(1000);
                // Saving closes the page, so the closing swipes below are left to the second pass.
                continue;
            }
            // A left swipe on the page's header closes it back to the panel with the amount.
            swipe(type.getView(), 310, 20, 100, 20);
            assertNull(fm.findFragmentById(R.id.co));
            assertTrue(add.isVisible());
            assertEquals(0f, amount.getTranslationY(), 0f);
            // Back on the panel, the amount and the keypad are at rest again.
            assertEquals(1f, keypad.getAlpha(), 0f);

            // A left swipe on the panel closes it and brings the list back.
            swipe(panel, 200, y, 10, y);
            assertTrue(add.isHidden());
            assertTrue(list.isVisible());
        }
    }
}
