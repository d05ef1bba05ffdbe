/*
 * Turns raw touches on a view into one of three swipes (right, left or up) or a quick tap, and
 * reports them through hooks that subclasses override. A down records the start point and time in
 * screen coordinates. The first move that leans clearly one way locks the gesture, and later moves
 * go to onSwipeRight, onSwipeLeft or onSwipeUp. On up or cancel, a locked swipe ends in
 * onSwipeComplete if it covered the required share of the screen, else in onSwipeCancel, and the
 * state is cleared for the next gesture. isLocked returns true by default, so nothing is handled
 * until a subclass overrides it.
 */
package com.dravonia.chargeup.ui;

import android.view.MotionEvent;
import android.view.View;

import com.dravonia.lib.util.DisplayUtil;
import com.dravonia.chargeup.App;

/**
 * 自定义触摸监听.
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {

    /**
     * When false, touches are refused until an up or cancel arrives, which sets it back to true.
     */
    boolean enabled = true;
    long downTime;
    /**
     * Start point in raw screen pixels; 0 on both axes means no start is recorded, and the next
     * move then takes over as the start.
     */
    float downX;
    float downY;
    /**
     * At most one of these three is true at a time, since they are set only while none is set.
     */
    public boolean swipingUp = false;
    public boolean swipingRight = false;
    public boolean swipingLeft = false;

    /**
     * Screen size, read once when the listener is built; the completion thresholds scale from it.
     */
    int widthPx = DisplayUtil.getScreenWidth(App.self());
  int heightPx = DisplayUtil.getScreenHeight(App.self());

    public boolean canSwipeRight() {
        return true;
    }

    public boolean canSwipeLeft() {
        return true;
    }

    public boolean canSwipeUp() {
        return true;
    }

    /**
     * 注意,如果返回 true,swipe 方法将无法调用
     */
    public boolean isLocked() {
        return true;
    }

  public abstract void onSwipeCancel(View view, float dx);

    public abstract void onSwipeComplete(View view, float dx);

    public boolean onSwipeRight(View view, float dx) {
        return true;
    }

    public boolean onSwipeLeft(View view, float dx) {
        return true;
    }

    public boolean onSwipeUp(View view, float dy) {
        return true;
    }

    /**
     * Share of screen width a horizontal swipe must cover to complete; with a 1080 px screen and
     * 0.5 that is 540 px.
     */
    public float getHorizontalRatio() {
        return 0.5f;
    }

    public float getVerticalRatio() {
        return 0.5f;
    }

    private void resetState() {
        swipingRight = false;
        swipingUp = false;
        swipingLeft = false;
        downY = 0;
        downX = 0;
    }

    public void onClick(View view) {
        //消费点击事件
    }

    public long getDownTime() {
        return downTime;
    }

    /**
     * A tap moves under 5 raw pixels on each axis from the down point.
     */
    private boolean isTap(MotionEvent event) {
        return Math.abs(event.getRawX() - downX) < 5 && Math.abs(event.getRawY() - downY) < 5;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While refused, an up or cancel re-enables the listener so the following gesture is
        // handled; returning false leaves the events to the view.
        if (!enabled || isLocked()) {
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                enabled = true;
            }
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                downX = event.getRawX();
                downY = event.getRawY();

                // When no direction is allowed, returning false lets the view's own touch handling
                // take the down.
                if (!canSwipeRight() && !canSwipeUp() && !canSwipeLeft()) {
                    return false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (swipingRight && downX != 0) {
                    if (event.getRawX() - downX >= widthPx * getHorizontalRatio()) {
                        onSwipeComplete(v, event.getRawX() - downX);
                    } else {
                        onSwipeCancel(v, event.getRawX() - downX);
                    }

                    resetState();

                    return true;
                } else if (swipingLeft && downX != 0) {
                    if (downX - event.getRawX() >= widthPx * getHorizontalRatio()) {
                        onSwipeComplete(v, downX - event.getRawX());
                    } else {
                        onSwipeCancel(v, downX - event.getRawX());
                    }

                    resetState();

                    return true;
                } else if (swipingUp) {
                    if ((downY - event.getRawY()) >= (heightPx * getVerticalRatio())) {
                        onSwipeComplete(v, event.getRawY() - downY);
                    } else {
                        onSwipeCancel(v, event.getRawY() - downY);
                    }

                    resetState();

                    return true;
                } else {
                    // A tap counts as a click only if it is released within 100 ms of the down.
                    if (isTap(event) && (System.currentTimeMillis() - this.downTime < 100)) {
                        onClick(v);
                    }
                }

                downY = 0;
                downX = 0;
                resetState();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no recorded start, as after resetState or after a down this listener
                // never saw, becomes the start point instead of a swipe step.
                if (downX == 0 && downY == 0) {
                    downTime = System.currentTimeMillis();
                    downX = event.getRawX();
                    downY = event.getRawY();

                    return true;
                }

                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;

                // The direction is chosen once per gesture, from the first move that qualifies. Up
                // needs upward travel with under 2 dp of sideways drift; right or left need
                // horizontal travel at least as large as vertical, with vertical drift of about 1
                // dp at most. Up is tested first, so a move meeting it wins.
                if (!swipingRight && !swipingUp && !swipingLeft) {
                    if (canSwipeUp() && dy < 0 && Math.abs(dx) < DisplayUtil.dp2px(v.getContext(), 2)) {
                        swipingUp = true;
                    } else if (canSwipeRight() && dx > 0 && Math.abs(dx) >= Math.abs(dy) && Math.abs(dy) <= DisplayUtil.dp2px(v.getContext(), 1)) {
                        swipingRight = true;
                    } else if (canSwipeLeft() && Math.abs(dx) > Math.abs(dy) && dx < 0 && Math.abs(dy) < DisplayUtil.dp2px(v.getContext(), 1)) {
                        swipingLeft = true;
                    }
                }

                if (swipingRight) {
                    // The hook's return value becomes this listener's result for the move.
                    return onSwipeRight(v, dx);
                } else if (swipingUp) {
                    return onSwipeUp(v, dy);
                } else if (swipingLeft) {
                    // Left swipes report a positive distance, the negation of dx.
                    return onSwipeLeft(v, -dx);
                }
                break;
        }

        return false;
    }
}
