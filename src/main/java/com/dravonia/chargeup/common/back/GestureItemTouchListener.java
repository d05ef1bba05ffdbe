/*
 * Turns the touch events a RecyclerView offers into row click and long-click callbacks for
 * subclasses. Every event goes to one GestureDetector, whose tap and long-press handlers map the
 * touch point to a row through findHolder and pass the holder on. When a child asks the list to
 * stop intercepting, a synthetic cancel resets the detector so no gesture is half recognised.
 */
package com.dravonia.chargeup.common.back;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on RecyclerView rows. It only watches the touches and never
 * intercepts them, so scrolling and a row's own slide menu keep working.
 */
public abstract class GestureItemTouchListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;
    private final GestureDetector gestureDetector;

    public GestureItemTouchListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The detector is built with the list's context, so its touch slop comes from that
        // context's configuration.
        gestureDetector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        RecyclerView.ViewHolder holder = findHolder(e);
                        if (holder != null) {
                            onItemClick(holder);
                        }
                        // This value comes back from gestureDetector.onTouchEvent, which both
                        // callers ignore, so it does not affect how touches are dispatched.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        RecyclerView.ViewHolder holder = findHolder(e);
                        if (holder != null) {
                            onItemLongClick(holder);
                        }
                    }
                });
    }

    /**
     * The holder of the row under the touch, or null when there is none or it has no position
     * (for example while it is being removed).
     */
    private RecyclerView.ViewHolder findHolder(MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return null;
        }
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
        if (holder == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return null;
        }
        return holder;
    }

    public abstract void onItemClick(RecyclerView.ViewHolder holder);

    public abstract void onItemLongClick(RecyclerView.ViewHolder holder);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event passes through here while the list has not claimed the gesture, so the
        // detector sees the sequence from ACTION_DOWN onward. Returning false leaves the events
        // free to reach the rows.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) {
            // A child (a sliding row) takes over the gesture and the rest of it will not come
            // here: cancel, so no pending long press fires in the middle of the slide.
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            gestureDetector.onTouchEvent(cancel);
            // obtain takes the event from MotionEvent's pool, so it is handed back as soon as the
            // detector has seen it.
            cancel.recycle();
        }
    }
}
