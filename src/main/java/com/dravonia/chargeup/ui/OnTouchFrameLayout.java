/*
 * Layout that lets a still touch reach its children but takes over the gesture as soon as the
 * finger moves at all, passing the rest to the listener given by setTouchListener, or to the
 * default handling when none is set.
 */
package com.dravonia.chargeup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

// 按下后只要发生移动就拦截事件，交给自定义的 OnTouchListener 处理
public class OnTouchFrameLayout extends LinearLayout {
    private View.OnTouchListener touchListener;
    boolean intercepting = false;
    float downX, downY;

    public OnTouchFrameLayout(Context context) {
        super(context);
    }

    public OnTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new press clears the flag and records raw screen coordinates, so the
                // decision is made per gesture.
                intercepting = false;
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Any change, even one pixel on either axis, counts as movement; once this returns
                // true the children get a cancel and later events go to onTouchEvent.
                if (Math.abs(downY - ev.getRawY()) > 0 || Math.abs(downX - ev.getRawX()) > 0)
                    intercepting = true;
                break;
        }
        return intercepting;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            return touchListener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    public void setTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }
}
