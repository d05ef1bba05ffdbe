/*
 * Makes a horizontally scrolling row that slides a menu into view beside its content and snaps
 * either fully open or fully closed. onLayout finds the slide_menu and slide_content children
 * once. It takes the menu width as the open scroll distance and stretches the content to the
 * view's own width, so the menu starts off screen. On finger release, onTouchEvent posts a message
 * to the handler, which polls every 10 ms until the scroll position stops changing and then calls
 * settleScroll to snap. The listener hears touches during a drag and hears when the row opens, and
 * setShowMenu(false) stops touch scrolling.
 */
package com.dravonia.chargeup.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.dravonia.chargeup.R;

public final class SlidingButtonView extends HorizontalScrollView {
    private View menuView;

    /**
     * Scroll position seen at the previous poll; the handler compares against it to tell when a
     * fling has come to rest.
     */
    private int lastScrollX;
  private SlidingButtonListener listener;
    /**
     * Whether the last settle snapped open; settleScroll uses it to pick which threshold applies.
     */
    private boolean isOpen;
    /**
     * Menu width in pixels, read at first layout. It is both the fully open scroll position and
     * the base of the one-third snap threshold.
     */
    private int buttonWidth;
    private boolean showMenu = true;

  public SlidingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Snaps open or closed using a one-third threshold measured from the current state. With a 90
     * px menu the offset is 30: a closed row opens once dragged to 30 px or more, and an open row
     * stays open while within 30 px of 90, so at 60 or more. Otherwise it closes. The listener is
     * told only of opening.
     */
    public final void settleScroll() {
        int offset = buttonWidth / 3;
        if ((!isOpen && getScrollX() >= offset) || (isOpen && (buttonWidth - getScrollX()) <= offset)) {
            this.smoothScrollTo(buttonWidth, 0);
            isOpen = true;
            if (listener != null) {
                if (listener != null) listener.onSlideOpened(SlidingButtonView.this);
            }
        } else {
            smoothScrollTo(0, 0);
            isOpen = false;
        }
    }

    /**
     * Jumps straight to closed without animation, leaving isOpen as it was.
     */
    public final void reset() {
        scrollTo(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // menuView doubles as a run-once flag: the lookup and sizing happen on the first layout
        // only.
        if (menuView == null) {
            setSmoothScrollingEnabled(false);
            menuView = findViewById(R.id.slide_menu);
            buttonWidth = menuView.getWidth();
            //获取子控件条目布局
            final View v = findViewById(R.id.slide_content);
            if (v != null) {
                //单独设置条目内容空间的宽度
                v.post(new Runnable() {

                        @Override
                        public void run() {
                            ViewGroup.LayoutParams lp = v.getLayoutParams();
                            lp.width = getWidth();
                            v.setLayoutParams(lp);
                        }
                    });
            }
        }
        // Any layout change returns the row to closed.
        if (changed) this.scrollTo(0, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    // Polls the scroll position every 10 ms until it stops changing, then settles
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Only messages with what 402 are acted on; onTouchEvent and the repost below both use
            // that code and carry this view as obj.
            if (msg.what == 402) {
                HorizontalScrollView newView = (HorizontalScrollView) msg.obj;
                if (lastScrollX == newView.getScrollX()) {
                    settleScroll();
                } else {
                    SlidingButtonView.this.handler.sendMessageDelayed(handler.obtainMessage(402, newView), 10L);
                    lastScrollX = newView.getScrollX();
                }
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With the menu disabled the event is reported consumed without reaching the scroll view,
        // so the row cannot be dragged.
        boolean consumed = true;
        if (showMenu) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    if (listener != null) listener.onSlideTouched(SlidingButtonView.this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Settling waits, through the polling handler, for any fling started by this
                // release instead of snapping at once.
                handler.sendMessageDelayed(handler.obtainMessage(402, this), 10);
                break;
            default:
                break;
            }
            // The scroll view still handles the event after the listener or handler step above.
            consumed = super.onTouchEvent(ev);
        }

        return consumed;
    }

    public final void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    public final void setSlidingButtonListener(SlidingButtonListener l) {
        listener = l;
    }

    public final void setSlidingButtonListener(SlidingButtonView swipeListener) {
        listener = listener;
    }

  /**
   * onSlideTouched fires on each down and move while the menu is enabled; onSlideOpened fires each
   * time settleScroll snaps open, even if the row was already open.
   */
  public interface SlidingButtonListener {
    public void onSlideOpened(final View slidingButtonView);
    public void onSlideTouched(final SlidingButtonView slidingButtonView);

    }

}
