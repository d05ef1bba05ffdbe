/*
 * Text view that dims to half opacity while pressed and returns to full opacity on release or
 * cancel, leaving click handling to TextView.
 */
package com.dravonia.chargeup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickTextView extends TextView {
    public ClickTextView(Context context) {
        super(context);
        // Being long-clickable makes TextView accept the down event, so the up or cancel that
        // restores alpha is delivered too.
        setLongClickable(true);
    }

    public ClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public ClickTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLongClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;
        }
        return super.onTouchEvent(event);
    }
}
