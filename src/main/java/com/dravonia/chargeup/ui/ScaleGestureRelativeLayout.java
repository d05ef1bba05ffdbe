/*
 * Relative layout that feeds every touch event to a ScaleGestureDetector before deciding whether
 * children see it; while scaleActive is set, dispatch returns true and children get nothing.
 */
package com.dravonia.chargeup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

public class ScaleGestureRelativeLayout extends RelativeLayout {
    private ScaleGestureDetector scaleDetector;
    private boolean scaleActive;
    private ScaleGestureListener scaleListener;
    private boolean resetPending;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);

        // Clearing is deferred by one event: the up or cancel that ends a scale is still
        // swallowed, and the next event clears the flag before it is checked.
        if (resetPending) {
            scaleActive = false;
            resetPending = false;
        }

        // 缩放进行中时，抬起或取消后在下一个事件复位
        if (scaleActive && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL))
            resetPending = true;
        if (scaleActive) {
            return scaleActive;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scaleDetector.onTouchEvent(event);
    }

    public void setOnScaleGestureListener(ScaleGestureListener listener) {
        this.scaleListener = listener;
    }

    public ScaleGestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The detector's listener is the library's no-op simple listener.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener());
    }

    public interface ScaleGestureListener {
    }
}
