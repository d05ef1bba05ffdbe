package com.dravonia.chargeup.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
    boolean noScroll;

    /**
     * With noScroll set, touches are not intercepted, so they reach the page's views, and what
     * they leave is consumed here without reaching ViewPager, so swiping does nothing;
     * setCurrentItem calls are not affected.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // 父类抛出的异常直接忽略，视为未拦截
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll)
            return true;
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // 父类抛出的异常直接忽略，视为未处理
            return false;
        }
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
